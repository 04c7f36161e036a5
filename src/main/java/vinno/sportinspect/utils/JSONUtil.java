package vinno.sportinspect.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JSONUtil {
    private static final Gson gson = new Gson();

    /**
     * JSON text to an object of the class; text that does not fit the class gives null.
     */
    public static <T> T DeserializeObject(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
