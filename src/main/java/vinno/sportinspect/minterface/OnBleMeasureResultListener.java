package vinno.sportinspect.minterface;

import org.json.JSONObject;

public interface OnBleMeasureResultListener {
    /**
     * Every outcome: the status, the device's names and, when there is one, DATA.
     */
    void onMeasureResult(JSONObject result);
}
