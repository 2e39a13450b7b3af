package core.base.common.net.http;

import com.lzy.okgo.OkGo;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/** Cancels the app requests, queued or running, whose tag is the given call name. */
public final class RequestCanceller {

    private RequestCanceller() {
    }

    public void cancel(String tag) {
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public static final class Holder {
        public static final RequestCanceller INSTANCE = new RequestCanceller();

        private Holder() {
        }
    }
}
