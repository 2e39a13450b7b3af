package modules.base.lib.core.http.callback;

import android.util.Log;

import com.androidx.lv.base.http.BaseRes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback of an app request: the body {@code {code, msg, data}} is parsed into the subclass's
 * type argument (a {@link BaseRes}; {@code BaseRes<Object>} when none is given) and handed to
 * {@link #onLvSuccess}; a failed request (no answer, an HTTP error, a body that is not JSON) hands on
 * {@code BaseRes{code -1, msg "网络异常"}}. The call name is the request's tag.
 */
public abstract class ResponseCallback<T> implements Callback<T> {
    private static final Gson GSON = new Gson();

    private final String tag;

    public ResponseCallback(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public abstract void onLvSuccess(T response);

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        String body = response.body() == null ? null : response.body().string();
        T parsed = GSON.fromJson(body, resultType());
        if (parsed == null) throw new IllegalStateException("empty response");
        return parsed;
    }

    @Override
    public void onSuccess(Response<T> response) {
        onLvSuccess(response.body());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onError(Response<T> response) {
        Log.w("ResponseCallback", "request " + tag + " failed", response.getException());
        onLvSuccess((T) new BaseRes<Object>(-1, "网络异常"));
    }

    private Type resultType() {
        Class<?> type = getClass();
        while (type.getSuperclass() != ResponseCallback.class) type = type.getSuperclass();
        Type superType = type.getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
            Type raw = arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg;
            if (raw == BaseRes.class) return arg;
        }
        return new TypeToken<BaseRes<Object>>() { }.getType();
    }
}
