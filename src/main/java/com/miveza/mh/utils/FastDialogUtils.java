/*
 * Builds ready-made dialogs through one shared instance. createCommonVipDialog inflates
 * dialog_buy_vip into a CustomDialog and fills in the two hints. It wires the submit button to
 * open VipMemberActivity and then dismiss, and the cancel button to dismiss. The dialog is
 * returned already showing.
 */
package com.miveza.mh.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.miveza.mh.ui.mine.activity.VipMemberActivity;
import com.miveza.mh.view.CustomDialog;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

/** Ready-made dialogs. */
public final class FastDialogUtils {
    private static final FastDialogUtils INSTANCE = new FastDialogUtils();

    public static FastDialogUtils getInstance() {
        return INSTANCE;
    }

    /** The "become VIP" dialog: the tip, a button to the VIP screen and a cancel button. */
    public Dialog createCommonVipDialog(Context context, String tips) {
        CustomDialog dialog = new CustomDialog(context, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.dialog_buy_vip);
        ((TextView) dialog.findViewById(R.id.tv_hint1)).setText("VIP");
        ((TextView) dialog.findViewById(R.id.tv_hint2)).setText(tips);
        TextView submit = dialog.findViewById(R.id.tv_submit);
        submit.setText("开通VIP");
        submit.setOnClickListener(v -> {
            // The dialog needs an Activity context to show its window, and that same context lets
            // this start the activity without a new-task flag.
            context.startActivity(new Intent(context, VipMemberActivity.class));
            dialog.dismiss();
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());
        // The dialog is shown before it is returned, so the caller receives a visible dialog that
        // it can dismiss.
        dialog.show();
        return dialog;
    }
}
