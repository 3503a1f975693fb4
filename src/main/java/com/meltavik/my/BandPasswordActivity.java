/*
 * Band password screen. The fourth typed digit calls inputFinish, which broadcasts
 * ACTION_SET_PASSWORD with a verify or initial action; the service turns it into a band packet.
 * The band's answer comes back as ACTION_PASSWORD_REPORT. The receiver then updates the stored
 * password state, clears the field, refreshes the hint and buttons, and shows a toast. pendingPwd
 * carries the requested digits from the request to that answer.
 */
package com.meltavik.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.constant.Constant;
import com.meltavik.utils.SPUtils;

/**
 * Band password screen. Four digits either set the first password (has_init_pwd false) or are
 * checked by the band. The band's answer arrives as ACTION_PASSWORD_REPORT; only then are
 * band_password and has_init_pwd changed.
 */
public class BandPasswordActivity extends BaseActivity {

    private EditText etPassword;
    private TextView tvHint;
    private View tvForget;
    private View tvCancelPwd;
    /**
     * The digits of the last set request, stored as band_password when the band accepts them.
     */
    private String pendingPwd;

    /**
     * Routes the screen's three user events. The back icon and the system back key both go to
     * exit, which closes the screen without sending anything.
     */
    private final PasswordCallback callback = new PasswordCallback() {
        @Override
        void exit() {
            finish();
        }

        @Override
        void forgetPwd() {
            // Reset carries no typed digits, so the band receives the stored band_password.
            sendPassword(Constant.PWD_ACTION_RESET, null);
        }

        @Override
        void inputFinish() {
            String digits = etPassword.getText().toString();
            // HAS_INIT_PWD picks the meaning of the four digits. Once a password is set they are
            // checked; before that they become the new password.
            if (hasInitPwd()) {
                sendPassword(Constant.PWD_ACTION_VERIFY, digits);
            } else {
                // Held until the band answers, so band_password changes only on an accepted set; a
                // verify never touches it.
                pendingPwd = digits;
                sendPassword(Constant.PWD_ACTION_INITIAL, digits);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A report without an action reads as -1 and reaches the default branch, which leaves
            // the field, views and toast alone.
            int action = intent.getIntExtra(Constant.PWD_ACTION_TYPE, -1);
            boolean success = intent.getBooleanExtra("success", false);
            int message;
            switch (action) {
                case Constant.PWD_ACTION_INITIAL:
                case Constant.PWD_ACTION_MODIFY:
                    // This screen never sends a modify request, so a modify report finds
                    // pendingPwd null here and only shows the message.
                    if (success && pendingPwd != null) {
                        putSP(Constant.BAND_PASSWORD, pendingPwd);
                        putSP(Constant.HAS_INIT_PWD, true);
                    }
                    // Cleared on failure too, so digits from a rejected request cannot be stored
                    // by a later report.
                    pendingPwd = null;
                    message = success ? R.string.pwd_set_success : R.string.pwd_failed;
                    break;
                case Constant.PWD_ACTION_VERIFY:
                    message = success ? R.string.pwd_verify_success : R.string.pwd_verify_fail;
                    break;
                // After a cancel or a reset the band has no password, so the next four digits
                // set a new one.
                case Constant.PWD_ACTION_CANCEL:
                // Cancel and reset share the stored-state change and differ only in the success
                // message.
                case Constant.PWD_ACTION_RESET:
                    if (success) {
                        putSP(Constant.HAS_INIT_PWD, false);
                        putSP(Constant.BAND_PASSWORD, "");
                    }
                    if (!success) message = R.string.pwd_failed;
                    else if (action == Constant.PWD_ACTION_CANCEL) message = R.string.pwd_cancel_success;
                    else message = R.string.pwd_reset_success;
                    break;
                default:
                    return;
            }
            // Clearing the field calls afterTextChanged with length 0, which does not send a
            // request.
            etPassword.setText("");
            updateViews();
            Toast.makeText(BandPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected int getResourceId() {
        return R.layout.activity_band_password;
    }

    @Override
    protected void init() {
        setTitleText(R.string.pwd_title);
        etPassword = findViewById(R.id.et_password);
        tvHint = findViewById(R.id.tv_hint);
        tvForget = findViewById(R.id.tv_forget);
        tvCancelPwd = findViewById(R.id.tv_cancel_pwd);

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires each time the text reaches four characters, so deleting one digit and
                // typing another sends a new request.
                if (s.length() == 4) callback.inputFinish();
            }
        });
        findViewById(R.id.iv_left).setOnClickListener(v -> callback.exit());
        tvForget.setOnClickListener(v -> callback.forgetPwd());
        tvCancelPwd.setOnClickListener(v -> sendPassword(Constant.PWD_ACTION_CANCEL, null));
        updateViews();

        // Not exported, so only broadcasts from inside the app reach this receiver.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(Constant.ACTION_PASSWORD_REPORT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onBackPressed() {
        callback.exit();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in init.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private boolean hasInitPwd() {
        // False when the key was never stored, so a first visit shows the set-password hint.
        return (boolean) SPUtils.get(this, Constant.HAS_INIT_PWD, false);
    }

    /**
     * Without digits the service sends the stored band_password.
     */
    private void sendPassword(int action, String digits) {
        Intent intent = new Intent(Constant.ACTION_SET_PASSWORD);
        intent.putExtra(Constant.PWD_ACTION_TYPE, action);
        // Without this extra, the service uses the stored band_password, or 0000 if none is
        // stored.
        if (digits != null) intent.putExtra(Constant.PASSWORD, digits);
        sendBroadcast(intent);
    }

    /**
     * Forgot and cancel only make sense once a password is set.
     */
    private void updateViews() {
        // Called after every report, because a set, cancel or reset changes which hint and buttons
        // apply.
        boolean hasPwd = hasInitPwd();
        tvHint.setText(hasPwd ? R.string.pwd_hint_verify : R.string.pwd_hint_set);
        tvForget.setVisibility(hasPwd ? View.VISIBLE : View.GONE);
        tvCancelPwd.setVisibility(hasPwd ? View.VISIBLE : View.GONE);
    }
}
