package vinno.sportinspect.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An oximeter reading, or one block of wave points in POINT.
 */
public class Spo2Entity {
    public int SPO2;
    public int PULSE;
    public List<Integer> POINT = new ArrayList<>();
}
