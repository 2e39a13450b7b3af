/*
 * Checks one candidate API base URL as an RxJava mapping step. It sends a blocking GET to that URL
 * plus /api/sys/live, and passes the URL through if the reply code is 200. Any other code, or an
 * exception, sends the URL as logInfo in a JSON POST to the current environment's error-log
 * endpoint and returns an empty string, which marks the line as failed.
 */
package app.splash;

import com.androidx.lv.base.model.LoginModel;
import com.miveza.mh.ui.SplashActivity;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;

import app.util.format.StringFormat;

import base.model.ErrorReportCallback;
import modules.base.lib.core.http.ApiEnvironment;
import modules.base.lib.core.http.RequestParams;
import modules.base.lib.core.http.callback.ResponseCallback;

import base.android.app.AppContext;

import io.reactivex.functions.Function;

import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class SplashLineCheckFunction implements Function {

    public final SplashActivity splashActivity;

    public SplashLineCheckFunction(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final Object apply(Object obj) {
        SplashActivity splashActivity = this.splashActivity;
        String str = (String) obj;
        Objects.requireNonNull(splashActivity);
        String liveUrl = str + "/api/sys/live";
        int code;
        // execute() blocks, so this must run off the main thread. Try-with-resources closes the
        // response.
        try (Response response = AppContext.getHttpClient().newCall(new Request.Builder().url(liveUrl).build()).execute()) {
            code = response.code();
        } catch (Exception e) {
            e.printStackTrace();
            // Setting code to 0 sends connection failures down the same reporting path as a reply
            // that is not 200.
            code = 0;
        }
        if (code == 200) {
            return str;
        }
        // The line is not reachable: report it and hand back an empty line
        LoginModel loginModel = splashActivity.loginModel;
        Objects.requireNonNull(loginModel);
        String appendCallName = StringFormat.appendCallName(ApiEnvironment.Holder.INSTANCE, new StringBuilder(), "/api/sys/mtErrorLog");
        // put fills the static RequestParams.jsonBody, which the next line reads, so the two steps
        // must stay together.
        RequestParams.newParams().put("logInfo", str);
        JSONObject jSONObject = RequestParams.jsonBody;
        ResponseCallback callback = new ErrorReportCallback(loginModel, "reportError");
        PostRequest postRequest = (PostRequest) new PostRequest<>(appendCallName).tag(callback.getTag());
        ((PostRequest) ((PostRequest) ((PostRequest) StringFormat.cacheKeyFromJson(jSONObject, StringFormat.newBuilderTwo(appendCallName, "_"), postRequest)).upJson(jSONObject)).cacheMode(CacheMode.NO_CACHE)).execute(callback);
        // The report is sent asynchronously, and the empty string is returned without waiting for
        // it.
        return "";
    }
}
