/*
 * Observes download status updates for MainActivity and acts only while its downloadDialog exists.
 * Code 2 closes the dialog and shows the no-network toast. Code 3 closes it and opens the
 * downloaded file with DownloadFileUtils. Any other code leaves the dialog showing.
 */
package app.splash;

import androidx.lifecycle.Observer;

import com.androidx.lv.base.bean.DownLoadBean;
import com.androidx.lv.base.utils.DownloadFileUtils;
import com.androidx.lv.base.utils.ToastUtils;
import com.androidx.lv.base.utils.UiUtils;
import com.miveza.mh.ui.MainActivity;

import resources.R;

import java.io.File;
import java.util.Objects;

public final class MainDownloadObserver implements Observer {

    public final MainActivity mainActivity;

    public MainDownloadObserver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        MainActivity mainActivity = this.mainActivity;
        DownLoadBean downLoadBean = (DownLoadBean) obj;
        Objects.requireNonNull(mainActivity);
        // A null update, or a dialog that has not been created yet, ends the call, so such updates
        // are dropped rather than queued.
        if (downLoadBean == null || mainActivity.downloadDialog == null) {
            return;
        }
        if (downLoadBean.getCode() == 2) {
            mainActivity.downloadDialog.dismiss();
            ToastUtils.getInstance().showWrong(UiUtils.getString(R.string.hit_no_net));
        } else if (downLoadBean.getCode() == 3) {
            File file = downLoadBean.getFile();
            mainActivity.downloadDialog.dismiss();
            DownloadFileUtils.openFile(mainActivity, file);
        }
    }
}
