/*
 * Gates video playback by type. canPlay lets type 29 through only when the stored user info has
 * hasActivityCard14 set. It lets type 30 through only inside the nightly window checked by
 * isInRange, and lets every other type through. When a gated type is refused, it opens a hint
 * dialog and returns false, so the caller must stop playback itself. The class is a lazily built
 * singleton, so all callers share the one vipDialog field.
 */
package com.miveza.mh.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.androidx.lv.base.bean.UserInfo;
import com.androidx.lv.base.utils.SpUtils;
import com.miveza.mh.ui.mine.activity.VipMemberActivity;
import com.miveza.mh.view.CustomDialog;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

import java.util.Calendar;

public class WuYiUtil {

    public static final String TAG = "WuYiUtil";
    private CustomDialog vipDialog;

    public static WuYiUtil getInstance() {
        return WuYiUtil.WuYiUtilHolder.UTIL;
    }


    //判断时间是否在区间
    private boolean isInRange() {
        boolean flag = false;
        Calendar calendar = Calendar.getInstance();

        int hour_now = calendar.get(Calendar.HOUR_OF_DAY);
        int minute_now = calendar.get(Calendar.MINUTE);
        int second_now = calendar.get(Calendar.SECOND);

        // Seconds since local midnight, for example 23:30:00 gives 23*3600+30*60 = 84600, which is
        // at least 79200 (22:00) and so in range, while 01:59:59 gives 7199, below 7200. The OR is
        // needed because the window wraps past midnight.
        int second_now_ = hour_now * 60 * 60 + minute_now * 60 + second_now;
        // 22:00 到次日 2:00 之间
        if (second_now_ >= 79200 || second_now_ < 7200) {
            flag = true;
        }
        return flag;
    }

    private void showDialog(Context context, int videoType) {
        // An earlier dialog is dismissed and dropped first, so only one is on screen, even if it
        // was built with another context.
        if (vipDialog != null) {
            if (vipDialog.isShowing()) vipDialog.dismiss();
            vipDialog = null;
        }
        vipDialog = new CustomDialog(context, R.style.custom_dialog_style);
        vipDialog.setContentView(R.layout.dialog_buy_vip);
        vipDialog.setCanceledOnTouchOutside(true);
        vipDialog.setCancelable(true);
        Window window = vipDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attributes);
        }


        TextView tvHint1 = vipDialog.findViewById(R.id.tv_hint1);
        TextView tvHint2 = vipDialog.findViewById(R.id.tv_hint2);
        TextView tvSubmit = vipDialog.findViewById(R.id.tv_submit);
        TextView tvCancel = vipDialog.findViewById(R.id.tv_cancel);

        tvHint1.setText("520专题");
        // Type 29 offers a button to the VIP member screen. Any other type (canPlay only passes 30
        // here) hides the submit button and leaves just cancel.
        if (videoType == 29) {
            tvHint2.setText("当前视频需要开通520活动卡才能观看~");
            tvSubmit.setText("去开通");
            tvSubmit.setOnClickListener(v -> {
                context.startActivity(new Intent(context, VipMemberActivity.class));
                vipDialog.dismiss();
            });
        } else {
            tvHint2.setText("当前视频只能在22:00~2:00之间观看~");
            tvSubmit.setVisibility(View.GONE);
        }

        tvCancel.setOnClickListener(v -> vipDialog.dismiss());

        vipDialog.show();
    }

    /**
     * True means playback may go on; on false the dialog is already showing. A null user info
     * counts as having no card.
     */
    public boolean canPlay(Context context, int videoType) {
        if (videoType == 29) {
            UserInfo userInfo = SpUtils.getInstance().getUserInfo();
            if (userInfo != null && userInfo.hasActivityCard14) return true;
            showDialog(context, videoType);
            return false;
        } else if (videoType == 30) {
            if (isInRange()) return true;
            showDialog(context, videoType);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holder idiom: the JVM initialises UTIL once, on the first getInstance call.
     */
    public static class WuYiUtilHolder {
        private static final WuYiUtil UTIL = new WuYiUtil();

        private WuYiUtilHolder() {
        }
    }

    private WuYiUtil() {
    }
}
