package vinno.sportinspect.utils.vian;

public class GlobalCache {

    /**
     * Fixed at 4250 samples. Because it is static, every user shares and overwrites one buffer.
     */
    public static short ecg_rawData[] =new short[4250];//심전도 RawCurve 데이터 저장 변수

    public static int ecgCount = 0;//그래프 갱신 관련 변수
    public static int displayCount = 0;//그래프 갱신 관련 변수
    public static int ecgSize = 1;//그래프 갱신 관련 변수

    public static int iDrawCnt = 0;//그래프 갱신 관련 변수
    public static int checkecg = 0;
    public static int ecgReadPosition = 0;
    public static boolean Measure_Header = true;

}
