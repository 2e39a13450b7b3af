/*
 * Starts WebActivity with the given url as its "url" extra.
 */
package modules.app.main;

import android.content.Context;
import android.content.Intent;

import com.miveza.mh.ui.WebActivity;

/** Opens a link inside the app. */
public final class WebLinkOpener {
    private final Context context;

    /**
     * The context is kept for the object's whole life and used for every open.
     */
    public WebLinkOpener(Context context) {
        this.context = context;
    }

    public void open(String url) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("url", url));
    }
}
