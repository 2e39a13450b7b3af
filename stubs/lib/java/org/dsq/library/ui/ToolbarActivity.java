/*
 * Stand-in for the dsq helper library (org.dsq.library, not served): a screen with a toolbar that
 * shows {@link #settingTitle()} above the content layout, whose binding is {@link #mBinding}.
 */
package org.dsq.library.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ToolbarActivity<VB, VM extends ViewModel> extends AppCompatActivity {
    public VB mBinding;

    public abstract void initView();

    public abstract CharSequence settingTitle();

    public abstract int getContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle(settingTitle());
        toolbar.setNavigationOnClickListener(v -> finish());
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View content = getLayoutInflater().inflate(getContentLayout(), root, false);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        mBinding = bind(content);
        initView();
    }

    @SuppressWarnings("unchecked")
    private VB bind(View content) {
        Class<?> type = getClass();
        while (type.getSuperclass() != ToolbarActivity.class) type = type.getSuperclass();
        Type arg = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return (VB) ((Class<?>) arg).getMethod("bind", View.class).invoke(null, content);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot bind " + arg, e);
        }
    }
}
