package vinno.sportinspect.utils.vivachek;

/**
 * 혈압계 Call Back을 구현하기 위한 인터페이스
 */
public interface BloodObserver {

    /**
     * 혈압계를 로드하는 함수를 생성하기 위한 인터페이스
     */
    public void    sendCommand(byte[] cmd);

    /**
     * 혈압계의 결과를 Activity에 반영하기 위한 인터페이스
     */
    public void     sendResult(float value, String unit);

    /**
     * 혈압계 Alert 메시지를 반영하기 위한 인터페이스
     */
    public void     sendToast(String msg);
}
