package app.mine.badge.display;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.androidx.lv.base.bean.VersionBean;
import com.androidx.lv.base.http.BaseRes;
import com.androidx.lv.base.utils.PackageUtils;
import com.androidx.lv.base.utils.ToastUtils;
import com.androidx.lv.base.utils.UiUtils;
import com.miveza.mh.dialog.DialogUpdate;
import com.miveza.mh.ui.mine.activity.EditUserInfoActivity;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

/**
 * Handles the version-check response for EditUserInfoActivity and either reports the app as
 * current or opens the update dialog.
 */
public class CheckVersionObserver implements Observer {
    public final EditUserInfoActivity activity;

    public CheckVersionObserver(EditUserInfoActivity p) {
        this.activity = p;
    }

    /** Compares two versions part by part as numbers, a missing part counting as 0. */
    public static int compareVersions(String installed, String offered) {
        String[] a = installed.split("\\.");
        String[] b = offered.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    @Override
    public void onChanged(Object data) {
        BaseRes res = (BaseRes) data;
        EditUserInfoActivity self = this.activity;
        // The progress dialog is closed first, so it goes away on every outcome, including errors.
        if (self.progressDialog != null) {
            self.progressDialog.dismiss();
        }

        // Any code other than 200, or a missing payload, shows the no-network message.
        if (res.getCode() == 200 && res.getData() != null) {
            self.versionBean = (VersionBean) res.getData();
            VersionBean v = self.versionBean;
            if (TextUtils.isEmpty(v.getVersionNum())) {
                ToastUtils.getInstance().showCorrect("已是最新版本");
            } else {
                try {
                    // Versions are compared part by part, e.g. "1.10.0" is newer than "1.9.2". A
                    // part that is not a number throws, and the catch below then
                    // shows nothing at all.
                    // An installed version equal to or newer than the offered one counts as up to
                    // date.
                    if (compareVersions(PackageUtils.getVersionName(self), v.getVersionNum()) >= 0) {
                        ToastUtils.getInstance().showCorrect("已是最新版本");
                    } else {
                        self.downloadUrl = v.getLink();
                        String txt = v.getVersionNum() + "版本升级";
                        self.updateDialog = new DialogUpdate(self, txt, v.getInfo(), v.getLink(), false, self);
                        self.updateDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ToastUtils.getInstance().showWrong(UiUtils.getString(R.string.hit_no_net));
        }
    }
}
