package agent.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON of the agent protocol. Field names are the wire names; dates are written as SII dates
 * (yyyy-MM-dd); null fields are left out.
 */
public class JsonUtils {

    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    /** A null value gives "null". */
    public static String encode(Object value) {
        return gson.toJson(value);
    }

    /** "null" or an empty text gives null. */
    public static <T> T decode(Class<T> type, String json) {
        return gson.fromJson(json, type);
    }
}
