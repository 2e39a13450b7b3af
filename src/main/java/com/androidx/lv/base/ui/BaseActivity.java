package com.androidx.lv.base.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A screen shown from a layout: {@link #getLayoutId()} is set as the content, {@link #binding}
 * (the type argument, a view-binding class with a static {@code bind(View)}) is bound to it, then
 * {@link #initImmersionBar()} and {@link #initView()} run.
 */
public abstract class BaseActivity<VB> extends AppCompatActivity {
    public VB binding;

    public abstract int getLayoutId();

    public abstract void initView();

    /** The status bar; screens with a title bar add it after calling this. */
    public void initImmersionBar() {
        ImmersionBar.with(this).init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        binding = bind(root);
        initImmersionBar();
        initView();
    }

    @SuppressWarnings("unchecked")
    private VB bind(View root) {
        Class<?> type = getClass();
        while (type.getSuperclass() != BaseActivity.class) type = type.getSuperclass();
        Type arg = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return (VB) ((Class<?>) arg).getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot bind " + arg, e);
        }
    }
}
