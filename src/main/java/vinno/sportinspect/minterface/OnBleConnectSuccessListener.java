package vinno.sportinspect.minterface;

import com.clj.fastble.data.BleDevice;

public interface OnBleConnectSuccessListener {
    /**
     * @param isFirst 0 after a fresh connect, 1 when a live link is reused
     */
    void onBleConnectSuccess(BleDevice bleDevice, int isFirst);
}
