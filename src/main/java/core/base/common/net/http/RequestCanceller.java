/*
 * Cancels OkGo requests by call name through the shared OkHttp client, reached through the single
 * Holder.INSTANCE.
 */
package core.base.common.net.http;

import app.util.format.StringFormat;
import com.lzy.okgo.OkGo;

import java.util.Iterator;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/** Cancels the app requests, queued or running, whose tag is the given call name. */
public final class RequestCanceller {

    private RequestCanceller() {
    }

    /**
     * Queued calls are searched before running ones, and both iterators come from StringFormat.
     */
    public void cancel(String tag) {
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        cancel(StringFormat.queuedCallsIterator(client), tag);
        cancel(StringFormat.runningCallsIterator(client), tag);
    }

    private static void cancel(Iterator<Call> calls, String tag) {
        while (calls.hasNext()) {
            Call call = calls.next();
            // A call is cancelled only when StringFormat.isTagMatch accepts it for tag; other
            // calls are left alone.
            if (StringFormat.isTagMatch(call, tag)) call.cancel();
        }
    }

    public static final class Holder {
        public static final RequestCanceller INSTANCE = new RequestCanceller();

        private Holder() {
        }
    }
}
