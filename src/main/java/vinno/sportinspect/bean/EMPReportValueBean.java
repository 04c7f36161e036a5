package vinno.sportinspect.bean;

/**
 * Report text of the eleven urine items for one grade; null where an item has no such grade.
 */
public class EMPReportValueBean {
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
}
