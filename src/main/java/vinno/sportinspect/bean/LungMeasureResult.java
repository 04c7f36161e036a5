package vinno.sportinspect.bean;

/**
 * A spirometry result: the measured values, the predicted ones (*_PRE) and the test's date.
 */
public class LungMeasureResult {
    public float FVC;
    public float FEV1;
    public float FEV1_FVC;
    public float PEF;
    public float FEF25;
    public float FEF50;
    public float FEF75;
    public float FEF2575;

    public float FVC_PRE;
    public float FEV1_PRE;
    public float FEV1_FVC_PRE;
    public float PEF_PRE;
    public float FEF25_PRE;
    public float FEF50_PRE;
    public float FEF75_PRE;
    public float FEF2575_PRE;

    public String YEAR;
    public String MONTH;
    public String DAY;
    public String HOUR;
    public String MINUTE;
    public String SECOND;
}
