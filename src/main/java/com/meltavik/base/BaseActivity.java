package com.meltavik.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.meltavik.R;
import com.meltavik.utils.SPUtils;

/**
 * Sets the layout given by getResourceId, binds its views and then calls init.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getResourceId();

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResourceId());
        // The title bar's back arrow closes the screen unless the screen binds it otherwise.
        View back = findViewById(R.id.iv_left);
        if (back != null) back.setOnClickListener(v -> finish());
        ButterKnife.bind(this);
        init();
    }

    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Needs a TextView with id tv_title in the layout (the title bar).
     */
    protected void setTitleText(int resId) {
        ((TextView) findViewById(R.id.tv_title)).setText(resId);
    }

    protected void putSP(String key, Object value) {
        SPUtils.put(this, key, value);
    }

    protected String getSPString(String key, String def) {
        return (String) SPUtils.get(this, key, def);
    }

    protected int getSPInt(String key, int def) {
        return (int) SPUtils.get(this, key, def);
    }
}
