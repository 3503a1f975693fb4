package com.meltavik.my;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;

/**
 * Shows the privacy policy text; opened from the consent dialog and from the My tab.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected int getResourceId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    protected void init() {
        setTitleText(R.string.privacy_policy_title);
    }
}
