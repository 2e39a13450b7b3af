package modules.base.lib.core.http;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of the next request: {@link #newParams()} starts an empty body in
 * {@link #jsonBody}, each {@link #put} adds a field, and the caller then reads {@link #jsonBody}.
 */
public final class RequestParams {
    private static final RequestParams INSTANCE = new RequestParams();

    public static JSONObject jsonBody = new JSONObject();

    private RequestParams() {
    }

    public static RequestParams newParams() {
        jsonBody = new JSONObject();
        return INSTANCE;
    }

    public RequestParams put(String key, Object value) {
        try {
            jsonBody.put(key, value);
        } catch (JSONException e) {
            Log.w("RequestParams", "cannot put " + key, e);
        }
        return this;
    }
}
