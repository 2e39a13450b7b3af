package com.miveza.mh.databinding;

import android.view.View;
import android.widget.EditText;

import com.miveza.mh.R;

/** The views of layout activity_im_chat, by the names the app's code gives them. */
public final class ActivityImChatBinding {
    public final EditText editMessage;

    private ActivityImChatBinding(EditText editMessage) {
        this.editMessage = editMessage;
    }

    public static ActivityImChatBinding bind(View root) {
        return new ActivityImChatBinding(
                (EditText) root.findViewById(R.id.editMessage));
    }
}
