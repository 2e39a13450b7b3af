/*
 * Toggles a topic label on the release screen. Tapping a selected topic removes it from the
 * activity's topicPicker and restores the unselected colors. Tapping an unselected one adds it and
 * applies the selected colors. If the picker already holds maxTopics topics, only a toast with the
 * limit appears instead.
 */
package f.k.a.u.listeners;

import android.view.View;
import android.widget.TextView;

import com.androidx.lv.base.utils.ResourcesUtils;
import com.androidx.lv.base.utils.ToastUtils;
import com.miveza.mh.bean.CoterieTopic;
import com.miveza.mh.ui.community.ReleaseLabelActivity;

import app.resources.generated.ids.main.R;

public final class ReleaseLabelTopicClickListener implements View.OnClickListener {

    public final ReleaseLabelActivity activity;
    public final CoterieTopic topic;
    public final TextView label;
    public final int maxTopics;

    public ReleaseLabelTopicClickListener(ReleaseLabelActivity activity, CoterieTopic topic, TextView label, int maxTopics) {
        this.activity = activity;
        this.topic = topic;
        this.label = label;
        this.maxTopics = maxTopics;
    }

    @Override
    public void onClick(View v) {
        ReleaseLabelActivity activity = this.activity;
        CoterieTopic topic = this.topic;
        TextView label = this.label;
        int maxTopics = this.maxTopics;
        // Selection state lives in topicPicker, not in the label, so the label's colors are set by
        // hand to follow each change.
        if (activity.topicPicker.contains(topic)) {
            activity.topicPicker.remove(topic);
            label.setTextColor(ResourcesUtils.getColor(R.color.color_B93FFF));
            label.setBackground(ResourcesUtils.getDrawable(R.drawable.bg_423765_20));
        } else {
            // With maxTopics 3 and two topics selected, a tap adds a third. The next tap on a new
            // topic only shows the toast.
            if (activity.topicPicker.topic.size() == maxTopics) {
                ToastUtils.getInstance().showSigh("最多选择" + maxTopics + "个标签");
            } else {
                activity.topicPicker.addTopic(topic);
                label.setTextColor(ResourcesUtils.getColor(R.color.white));
                label.setBackground(ResourcesUtils.getDrawable(R.drawable.bg_b93fff_20));
            }
        }
    }
}
