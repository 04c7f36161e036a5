package vinno.sportinspect.utils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one JSON shape every outcome reaches the listener in: STATUS, PROJECT_MODEL_VALUE, model
 * and, when there is one, DATA (the entity, serialized field by field).
 */
public class MeasureResultUtils {
    private static final Gson gson = new Gson();
    private final int status;
    private final String projectModelValue;
    private final String model;
    private final Object data;

    public MeasureResultUtils(int status, String projectModelValue, String model) {
        this(status, projectModelValue, model, null);
    }

    public MeasureResultUtils(int status, String projectModelValue, String model, Object data) {
        this.status = status;
        this.projectModelValue = projectModelValue;
        this.model = model;
        this.data = data;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("STATUS", status);
            json.put("PROJECT_MODEL_VALUE", projectModelValue);
            json.put("model", model);
            if (data != null) {
                json.put("DATA", new JSONObject(gson.toJson(data)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
