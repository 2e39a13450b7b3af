package com.miveza.mh.view;

import android.app.Dialog;
import android.content.Context;

/** A dialog in the app's dialog style; its content is set by the caller. */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
