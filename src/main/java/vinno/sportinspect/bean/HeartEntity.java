package vinno.sportinspect.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A heart rate, ECG samples in POINT, or the analysis of a finished ECG in ANALYSIS.
 */
public class HeartEntity {
    public int HR;
    public List<Short> POINT = new ArrayList<>();
    public List<String> ANALYSIS = new ArrayList<>();
}
