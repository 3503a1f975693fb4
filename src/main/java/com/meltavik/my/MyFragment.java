/*
 * Settings screen for a connected band: restores and edits the long-sit reminder, its interval and
 * the lift-to-view option from stored preferences, shows rows that depend on device capabilities,
 * and drives firmware update checks. initView restores switch states, registers a receiver for the
 * app's broadcasts, creates the Aliyun client and calls chkUpgrade. Changes are written through
 * SPUtils or putSP and then announced with broadcasts such as ACTION_SET_LONGSIT,
 * ACTION_SET_DISPLAY, ACTION_OTA_CONFIRMED and ACTION_RESET. The firmware flow goes from the
 * rl_ota tap (getOTAFiles, guarded by Aliyun.otaGetting) through the receiver's search and request
 * cases to dialogs that clear otaGetting when they are dismissed. onDestroy unregisters the
 * receiver.
 */
package com.meltavik.my;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.meltavik.R;
import com.meltavik.activity.MainActivity;
import com.meltavik.alarm.AlarmActivity;
import com.meltavik.base.BaseFragment;
import com.meltavik.constant.Constant;
import com.meltavik.menstrual.MenstrualActivity;
import com.meltavik.profile.ProfileActivity;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.dialog.SuotaManager;
import com.meltavik.update.Aliyun;
import com.meltavik.utils.SPUtils;

public class MyFragment extends BaseFragment {
    /**
     * These fields are filled and later nulled by MyFragment$$ViewBinder.
     */
    @BindView(R.id.sc_sendary)
    SwitchCompat scSendary;
    @BindView(R.id.sc_lift)
    SwitchCompat scLift;
    @BindView(R.id.rl_menstrual)
    RelativeLayout rlMenstrual;
    @BindView(R.id.tv_ota_state)
    TextView tvUpgradeState;
    @BindView(R.id.tv_app_state)
    TextView tvAPPVersionState;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    @BindView(R.id.rl_password)
    RelativeLayout llPassword;
    @BindView(R.id.tv_sendary_value)
    TextView tvSendary;
    @BindView(R.id.rl_reset)
    RelativeLayout rlReset;
    /**
     * Created in initView; the ACTION_OTA_SEARCHED case dereferences it without a check, while
     * chkUpgrade's posted block tests it for null.
     */
    private Aliyun aliyun;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Once the firmware version has been read, the capability flags are re-read and
                // the menstrual, password and reset rows are shown or hidden to match.
                case "com.gj.meltavik.ACTION_READ_FIRMWARE_VERSION":
                    rlMenstrual.setVisibility(getSPBoolean("has_menstrual")?View.VISIBLE:View.GONE);
                    llPassword.setVisibility(getSPBoolean("has_pwd",false)?View.VISIBLE:View.GONE);
                    rlReset.setVisibility(getSPBoolean("has_pwd",false)?View.VISIBLE:View.GONE);
                    break;
                // Asks the user to confirm the update, or confirms it at once when OTA_FORCE is
                // stored.
                case "com.gj.meltavik.ACTION_OTA_REQUEST":
                    showOTAUpdateDialog();
                    break;
                // If chkOta returns true, the battery gate decides between downloading and
                // warning; otherwise the user is told the firmware is already current.
                case "com.gj.meltavik.ACTION_OTA_SEARCHED":
                    if (aliyun.chkOta()) {
                        // With nothing stored, the defaults are not charging and 0 %, so lowBatt
                        // comes out true and the low battery dialog is shown.
                        int status = (int) SPUtils.get(getContext(), "batt_status", MainActivity.BATT_STATE_NOT_CHARGING);
                        int battPercentage = (int) SPUtils.get(getContext(), "batt_percentage", 0);
                        // charging lets the update through even below 50 %
                        boolean lowBatt = battPercentage < 50 && status != MainActivity.BATT_STATE_CHARGING;
                        // Example: 45 % while not charging gives lowBatt and a warning, and 45 %
                        // while charging starts the download.
                        if (lowBatt)
                            showLowBattDialog();
                        else {
                            aliyun.downloadOtaFile();
                        }
                    } else {
                        showLatestDialog();
                    }
                    break;
                case "com.gj.meltavik.ACTION_CHK_UPGRADE":
                    chkUpgrade();
                    break;
            }
        }
    };
    SuotaManager suotaManager;


    public MyFragment() {
    }


    @Override
    public int getViewID() {
        return R.layout.my_fragment;
    }

    @Override
    public void initView() {
        // Only 60, 90 and 120 are accepted, the three picker choices; a stored 75, for example, is
        // replaced with DEFAULT_LONG_SIT and then read back below.
        int offsetTime=getSPInt("long_sit_time",Constant.DEFAULT_LONG_SIT);
        if (offsetTime!=60&&offsetTime!=90&&offsetTime!=120){
            putSP("long_sit_time",Constant.DEFAULT_LONG_SIT);
        }
        offsetTime = (int) SPUtils.get(getContext(), "long_sit_time", Constant.DEFAULT_LONG_SIT);
        // Shows the interval as, for example, "90 " followed by the minutes string.
        tvSendary.setText(offsetTime + " " + getResources().getString(R.string.minutes));
        // The checked state is restored before the listener is attached, so restoring it opens no
        // dialog and sends no broadcast.
        scSendary.setChecked(getSPBoolean("long_sit"));
        tvSendary.setVisibility(scSendary.isChecked() ? View.VISIBLE : View.GONE);
        scSendary.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the switch on saves nothing here; the picker's positive button stores
            // long_sit true, and if the dialog closes without that, its dismiss handler turns the
            // switch back off.
            if (isChecked) {
                showLongSitSetDialog();
            } else {
                // Turning the switch off stores false, hides the interval text and broadcasts
                // ACTION_SET_LONGSIT with long_sit false.
                SPUtils.put(getContext(), "long_sit", false);
                tvSendary.setVisibility(View.GONE);
                Intent intent = new Intent("com.gj.meltavik.ACTION_SET_LONGSIT");
                intent.putExtra("long_sit", false);
                getContext().sendBroadcast(intent);
            }
        });
        // Lift-to-view is stored as an int, where any nonzero value counts as on; it is set before
        // the listener so restoring it sends no broadcast.
        scLift.setChecked(getSPInt("display_lift_to_view") != 0);
        scLift.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The broadcast carries no extra; the new 0 or 1 exists only in the preference written
            // just before it.
            putSP("display_lift_to_view",isChecked?1:0);
            Intent intent = new Intent("com.gj.meltavik.ACTION_SET_DISPLAY");
            getContext().sendBroadcast(intent);
        });
        rlMenstrual.setVisibility(getSPBoolean("has_menstrual")?View.VISIBLE:View.GONE);
        IntentFilter intentFilter = new IntentFilter("com.gj.meltavik.ACTION_READ_FIRMWARE_VERSION");
        intentFilter.addAction("com.gj.meltavik.ACTION_OTA_SEARCHED");
        intentFilter.addAction("com.gj.meltavik.ACTION_OTA_REQUEST");
        intentFilter.addAction("com.gj.meltavik.ACTION_OTA_CONFIRMED");
        intentFilter.addAction("com.gj.meltavik.ACTION_TELINK_OTA_PROGRESS");
        intentFilter.addAction("com.gj.meltavik.ACTION_MXD_OTA_PROGRESS");
        intentFilter.addAction("com.gj.meltavik.ACTION_CHK_UPGRADE");
        intentFilter.addAction("com.gj.meltavik.ACTION_MXD_OTA_SET_PROGRESS");
        // Registered here and unregistered in onDestroy.
        getContext().registerReceiver(receiver,intentFilter);
        // aliyun must exist before chkUpgrade runs. chkUpgrade posts its work to the main looper,
        // so that work runs only after initView returns.
        aliyun = new Aliyun(getContext());
        aliyun.initOSSClient();
        chkUpgrade();
        // Shows the app's versionName; if the lookup fails, the trace is printed and the text
        // keeps its layout value.
        try {
            PackageInfo info = getContext().getPackageManager().
                    getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //是否有设备的权限密码 hasPwd==ture  有密码  hasPwd==false  无密码
        llPassword.setVisibility(getSPBoolean("has_pwd",false)?View.VISIBLE:View.GONE);
        rlReset.setVisibility(getSPBoolean("has_pwd",false)?View.VISIBLE:View.GONE);
    }

    @OnClick({R.id.rl_menstrual, R.id.rl_sendary, R.id.rl_info, R.id.rl_device, R.id.rl_alarm, R.id.rl_app_notify,R.id.rl_ota, R.id.rl_audio,
            R.id.rl_privacy_policy,R.id.rl_password,R.id.rl_reset})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.rl_menstrual:
                // The intent declared in the first case shares the switch's scope, so the later
                // cases reuse the variable.
                Intent intent = new Intent(getContext(), MenstrualActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_info:
                intent = new Intent(getContext(), ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_device:
                intent = new Intent(getContext(), DeviceActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_alarm:
                intent = new Intent(getContext(), AlarmActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_app_notify:
                intent = new Intent(getContext(), AppNotifyActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_ota:
                // A firmware search needs a connected device; otherwise a toast is shown and
                // nothing starts.
                if (BluetoothLeService.sConnectionState != BluetoothProfile.STATE_CONNECTED) {
                    Toast.makeText(getContext(), getString(R.string.device_not_connect), Toast.LENGTH_LONG).show();
                    return;
                }
                // While a search or its dialog is active, otaGetting is set, and further taps are
                // ignored; the three firmware dialogs clear it on dismiss.
                if (Aliyun.otaGetting) return;
                aliyun.getOTAFiles();
                break;
            case R.id.rl_sendary:
                // The interval row only opens the picker while the reminder is on.
                if (scSendary.isChecked())
                    showLongSitSetDialog();
                break;
            case R.id.rl_privacy_policy:
                intent = new Intent(getContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_password:
                startActivity(new Intent(getContext(), BandPasswordActivity.class));
                break;
            case R.id.rl_reset:
                showResetDialog();
                break;
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so the new-version badge follows the flag even if it changed
        // while another screen was showing.
        tvAPPVersionState.setVisibility(getSPBoolean("has_new_app_version")?View.VISIBLE:View.GONE);
    }

    @Override
    public void onDestroy() {
        // getContext is null once the fragment is detached; in that case the receiver is not
        // unregistered here.
        if (getContext()!=null)
            getContext().unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void showLongSitSetDialog() {
        final View notifyView = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(notifyView, false);
        final MaterialDialog materialDialog = builder.show();
        final TextView positiveButton = (TextView) materialDialog.findViewById(R.id.tv_positive);
        final TextView negativeButton = (TextView) materialDialog.findViewById(R.id.tv_negative);
        TextView tvTitle = (TextView) materialDialog.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.longsit_notify));
        final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
        // Blocking descendant focus keeps the picker's text field from taking keyboard input, so
        // only the three listed values can be chosen.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Picker indexes 0, 1 and 2 map to 60, 90 and 120 minutes.
        final String[] values = new String[]{"60", "90", "120"};
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setDisplayedValues(values);
        int time = (int) SPUtils.get(getContext(), "long_sit_time", Constant.DEFAULT_LONG_SIT);
        // Preselects the stored interval; any other stored time leaves the picker where it was,
        // which initView's normalisation prevents.
        switch (time) {
            case 60:
                numberPicker.setValue(0);
                break;
            case 90:
                numberPicker.setValue(1);
                break;
            case 120:
                numberPicker.setValue(2);
                break;
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
                SPUtils.put(getContext(), "long_sit", true);
                // The chosen label is parsed back to minutes: index 1 gives "90", which is stored
                // as 90.
                SPUtils.put(getContext(), "long_sit_time", Integer.parseInt(values[numberPicker.getValue()]));
                tvSendary.setText(values[numberPicker.getValue()] + " " + getResources().getString(R.string.minutes));
                tvSendary.setVisibility(View.VISIBLE);
                Intent intent = new Intent("com.gj.meltavik.ACTION_SET_LONGSIT");
                intent.putExtra("long_sit", true);
                getContext().sendBroadcast(intent);
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When turning the reminder on and closing the dialog without saving, long_sit is
                // still false and the switch reverts. When the row reopens the dialog for an
                // active reminder, long_sit is true and the switch stays on.
                boolean long_sit = (boolean) SPUtils.get(getContext(), "long_sit", false);
                if (!long_sit)
                    scSendary.setChecked(false);
            }
        });
    }

    /**
     * Both flags are read before the post and the battery values inside it. Low battery means below
     * 50 % and not status 1, as in the receiver: status 3 at 40 % is low, so a forced OTA waits.
     */
    private void chkUpgrade() {
        boolean otaAvailable = (boolean) SPUtils.get(getContext(), "ota_available", false);
        boolean forceOta = (boolean) SPUtils.get(getContext(), "OTA_FORCE", false);
        // The badge and the forced download are decided in a block posted to the main looper,
        // after the current work on that thread finishes.
        new Handler(Looper.getMainLooper()).post(() -> {
            int status = (int) SPUtils.get(getContext(), "batt_status", MainActivity.BATT_STATE_NOT_CHARGING);
            int battPercentage = (int) SPUtils.get(getContext(), "batt_percentage", 0);
            boolean lowBatt = battPercentage < 50 && status != MainActivity.BATT_STATE_CHARGING;
            if (aliyun != null) {
                // A forced update downloads only when the battery is not low; with no battery data
                // stored, the defaults make it low, so nothing starts.
                if (forceOta && (!lowBatt) ) {
                    aliyun.downloadOtaFile();
                }
            }
            // The badge follows ota_available as read before the post, not at the moment the block
            // runs.
            if (otaAvailable)
                tvUpgradeState.setVisibility(View.VISIBLE);
            else
                tvUpgradeState.setVisibility(View.GONE);
        });
    }

    private void showOTAUpdateDialog() {
        // When forced, confirmation is broadcast without showing a dialog, so this path does not
        // clear Aliyun.otaGetting.
        boolean forceOta = (boolean) SPUtils.get(getContext(), "OTA_FORCE", false);
        if (forceOta){
            Intent intent = new Intent("com.gj.meltavik.ACTION_OTA_CONFIRMED");
            getContext().sendBroadcast(intent);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.fw_could_upgrade);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("com.gj.meltavik.ACTION_OTA_CONFIRMED");
                    getContext().sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Runs after either button or a back press, clearing otaGetting so rl_ota can start a new
        // search.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Aliyun.otaGetting = false;
            }
        });
        builder.show();
    }

    private void showLatestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.fw_latest_version);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the search guard the same way once the latest-version message is closed.
                Aliyun.otaGetting = false;
            }
        });
        builder.show();
    }

    private void showLowBattDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.low_battery_for_ota);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the search guard when the low-battery warning closes, so the user can
                // retry after charging.
                Aliyun.otaGetting = false;
            }
        });
        builder.show();
    }


    private void showResetDialog() {
        // Reset needs a connected device; this check uses the boolean getConnectionState instead
        // of comparing sConnectionState, as the rl_ota case does.
        if (!BluetoothLeService.getConnectionState()) {
            Toast.makeText(getContext(), R.string.device_not_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.reset_setting)
                .setMessage(R.string.reset_setting_tip)
                .setPositiveButton(R.string.ok, (dialog, which)->{
                    // Only the positive button broadcasts ACTION_RESET; cancel just closes the
                    // dialog.
                    Intent intent = new Intent("com.gj.meltavik.ACTION_RESET");
                    getContext().sendBroadcast(intent);
                })
                .setNegativeButton(R.string.cancel, (dialog1, which1)->{

                }).create().show();
    }
}
