/*
 * Shows one switch per notification kind the band can show. IDS and KEYS are parallel arrays: the
 * switch at IDS[i] shows and writes the boolean stored under KEYS[i]. Each toggle is stored at
 * once; the screen has no save step.
 */
package com.meltavik.my;

import androidx.appcompat.widget.SwitchCompat;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.constant.Constant;
import com.meltavik.utils.SPUtils;

/**
 * One switch per notification kind the band can show; each stores its boolean (default off).
 */
public class AppNotifyActivity extends BaseActivity {
    /**
     * Must stay index-aligned with KEYS. The loop runs over IDS.length, so a missing key throws,
     * and a shifted entry makes a switch store another kind's setting.
     */
    private static final int[] IDS = {R.id.sc_call, R.id.sc_message, R.id.sc_wechat, R.id.sc_qq, R.id.sc_fb,
            R.id.sc_twitter, R.id.sc_whatsapp, R.id.sc_line, R.id.sc_instagram, R.id.sc_mail};
    private static final String[] KEYS = {Constant.CALL_NOTIFICATION, Constant.MESSAGE_NOTIFICATION,
            Constant.WECHAT_NOTIFICATION, Constant.QQ_NOTIFICATION, Constant.FACEBOOK_NOTIFICATION,
            Constant.TWITTER_NOTIFICATION, Constant.WHATSAPP_NOTIFICATION, Constant.LINE_NOTIFICATION,
            Constant.INSTAGRAM_NOTIFICATION, Constant.MAIL_NOTIFICATION};

    @Override
    protected int getResourceId() {
        return R.layout.activity_app_notify;
    }

    @Override
    protected void init() {
        setTitleText(R.string.my_app_notify);
        for (int i = 0; i < IDS.length; i++) {
            String key = KEYS[i];
            SwitchCompat sc = findViewById(IDS[i]);
            // Restored before the listener is set, so restoring stores nothing.
            sc.setChecked((boolean) SPUtils.get(this, key, false));
            // key is a fresh local in each iteration, so each listener writes its own setting.
            sc.setOnCheckedChangeListener((buttonView, isChecked) -> putSP(key, isChecked));
        }
    }
}
