package vinno.sportinspect.bean;

/**
 * A urine analysis: the report text of each item and the date and time of the test.
 */
public class UrineMeasureResult {
    public String LEU;
    public String NIT;
    public String UBG;
    public String PRO;
    public String PH;
    public String BLD;
    public String SG;
    public String KET;
    public String BIL;
    public String GLU;
    public String VC;
    public String MAL;
    public String CR;
    public String UCA;

    public String SN;
    public String effective;
    public String TmYear;
    public String TmMon;
    public String TmDay;
    public String TmHour;
    public String TmMinute;
}
