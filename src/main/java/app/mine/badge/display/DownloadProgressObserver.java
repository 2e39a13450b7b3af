/*
 * Handles download status updates for an app update shown in the activity's update dialog. Code 2
 * closes the dialog and shows a no-network error. Code 3 closes it and opens the downloaded file.
 */
package app.mine.badge.display;

import androidx.lifecycle.Observer;

import com.androidx.lv.base.bean.DownLoadBean;
import com.androidx.lv.base.utils.DownloadFileUtils;
import com.androidx.lv.base.utils.ToastUtils;
import com.androidx.lv.base.utils.UiUtils;
import com.miveza.mh.ui.mine.activity.EditUserInfoActivity;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

import java.io.File;
import java.util.Objects;

public class DownloadProgressObserver implements Observer {
    public final EditUserInfoActivity activity;

    public DownloadProgressObserver(EditUserInfoActivity p) {
        this.activity = p;
    }

    @Override
    public void onChanged(Object data) {
        DownLoadBean bean = (DownLoadBean) data;
        EditUserInfoActivity a = this.activity;
        Objects.requireNonNull(a);
        // A null update, a missing dialog, or any other code leaves everything unchanged. The
        // dialog is created by the version check observer.
        if (bean != null && a.updateDialog != null) {
            if (bean.getCode() == 2) {
                a.updateDialog.dismiss();
                ToastUtils.getInstance().showWrong(UiUtils.getString(R.string.hit_no_net));
            } else if (bean.getCode() == 3) {
                File file = bean.getFile();
                a.updateDialog.dismiss();
                DownloadFileUtils.openFile(a, file);
            }
        }
    }
}
