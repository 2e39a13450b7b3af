/*
 * Receives the answer to an error report request: the call name goes to ResponseCallback, the
 * LoginModel stays on a public field, and a successful response is ignored.
 */
package base.model;

import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.model.LoginModel;

import modules.base.lib.core.http.callback.ResponseCallback;

/** Callback of an error report: the answer is not used. */
public final class ErrorReportCallback extends ResponseCallback<BaseRes<Object>> {
    public final LoginModel loginModel;

    public ErrorReportCallback(LoginModel loginModel, String callName) {
        super(callName);
        this.loginModel = loginModel;
    }

    @Override
    public void onLvSuccess(BaseRes<Object> response) {
    }
}
