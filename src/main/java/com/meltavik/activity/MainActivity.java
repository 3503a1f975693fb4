/*
 * Hosts the app's four tab pages in a ViewPager tied to a TabLayout, and reacts to app-internal
 * broadcasts about data syncing and firmware updates. init builds the pages and tabs, shows the
 * privacy prompt and registers the receiver that onDestroy unregisters. The receiver drives two
 * dialogs: a sync spinner with a 70-second timeout posted by initHandler, and an OTA progress bar
 * whose maximum depends on the OTA type. A GATT disconnect closes both and reports failure if
 * progress fell short. confirmedOTA checks the battery, then starts the update path chosen by
 * BluetoothLeService.sOtaType.
 */
package com.meltavik.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.base.BaseFragment;
import com.meltavik.find.FindFragment;
import com.meltavik.find.weather.Weather;
import com.meltavik.health.HealthFragment;
import com.meltavik.home.HomeFragment;
import com.meltavik.home.HomeFragmentAdapter;
import com.meltavik.my.MyFragment;
import com.meltavik.my.PrivacyPolicyActivity;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.dialog.SuotaManager;
import com.meltavik.update.AppPlatform;
import com.meltavik.update.TelinkOta;
import com.meltavik.utils.SPUtils;
import com.google.android.material.tabs.TabLayout;
import com.xdandroid.hellodaemon.IntentWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    /**
     * Battery status codes compared against the "batt_status" preference in confirmedOTA, where a
     * missing value counts as not charging.
     */
    public static final int BATT_STATE_CHARGING = 1;// 充电
    public static final int BATT_STATE_CHARGED = 2; // 充满电
    public static final int BATT_STATE_NOT_CHARGING = 3; // 没有充电
    /**
     * Whether the sleep background may show on the home tab; setSleepBG stores it and updateTab
     * passes it to setTranslucentStatus.
     */
    private boolean isSleepBG = false;
    public static boolean isFindPhoneShown = false;
    public static boolean isForeground = false;

    /**
     * These four are assigned by the view binder and nulled by its unbind.
     */
    TabLayout tabbar;
    ViewPager pager;
    View rootView;
    RelativeLayout rl_ad;

    HomeFragmentAdapter adapter;
    FindFragment findFragment;
    HealthFragment healthFragment;
    MyFragment myFragment;
    BaseFragment selectedFragment;
    HomeFragment homeFragment;
    /**
     * Index last passed to updateTab; setTranslucentStatus shows the sleep image only while it is
     * 0.
     */
    private int fragmentPosition = 0;


    @Override
    protected int getResourceId() {
        return R.layout.activity_main;
    }

    /**
     * Page order fixes tab positions: index 2 must stay the FindFragment, which
     * onRequestPermissionsResult casts to.
     */
    ArrayList<BaseFragment> fragmentsList = new ArrayList<>();
    private ArrayList<TextView> tabitems = new ArrayList<>();

    @Override
    protected void init() {

        // Both arrays are indexed by tab position, so they must follow the fragmentsList order and
        // hold one entry per page.
        String[] titles = {getString(R.string.pedometer),getString(R.string.health),getString(R.string.find),getString(R.string.my)};
        int[] icons = {R.mipmap.sport,R.mipmap.health,R.mipmap.find,R.mipmap.my};

        homeFragment = new HomeFragment();
        healthFragment = new HealthFragment();
        findFragment = new FindFragment();
        myFragment = new MyFragment();

        fragmentsList.add(homeFragment);
        fragmentsList.add(healthFragment);
        fragmentsList.add(findFragment);
        fragmentsList.add(myFragment);
        adapter = new HomeFragmentAdapter(getSupportFragmentManager(),fragmentsList,titles);
        pager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter, so custom views can only be set
        // after it.
        tabbar.setupWithViewPager(pager);
        for (int i = 0; i < tabbar.getTabCount(); i++) {
            tabbar.getTabAt(i).setCustomView(R.layout.tab_item);
            TextView tv_title = tabbar.getTabAt(i).getCustomView().findViewById(R.id.tab_title);
            ImageView iv_icon = tabbar.getTabAt(i).getCustomView().findViewById(R.id.tab_icon);
            tv_title.setText(titles[i]);
            iv_icon.setImageResource(icons[i]);
            tabitems.add(tv_title);
            // Tab 0 starts selected before the listener exists, so its selected color and icon are
            // applied here by hand.
            if (i==0){
                tv_title.setTextColor(getResources().getColor(R.color.tabbar_color));
                iv_icon.setImageResource(R.mipmap.sport_selected);
            }
        }

        tabbar.setTabMode(TabLayout.MODE_FIXED);//MODE_FIXED
        // updateTab runs for the tab being left as well as for the one entered.
        tabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTab(tab,true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTab(tab,false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("","a");
            }
        });

        pager.setCurrentItem(0);
        // A limit of 4 exceeds the three other pages, so none of the four fragments is torn down
        // when switching tabs.
        pager.setOffscreenPageLimit(4);
        tabbar.getTabAt(0).select();
        // selectedFragment and the home page's onSelected are set directly rather than through the
        // listener.
        selectedFragment = homeFragment;
        homeFragment.onSelected(rootView);
        setupPrivacyPolicy();
        initBroadcast();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs the version check on every resume, not only at start.
        AppPlatform.checkAppVersion(this, AppPlatform.APP_GOOGLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initBroadcast, which runs from init.
        unregisterReceiver(receiver);
    }

    /**
     * getDrawable takes a resource id; a color id, such as the broadcast's transparent default,
     * gives a plain color background.
     */
    public void setTabbarColor(int colorID){
        tabbar.setBackground(getDrawable(colorID));
    }

    private void initBroadcast() {
        // Every action added here has a matching case in receiver; a case with no filter entry
        // would never fire.
        IntentFilter filter = new IntentFilter("com.gj.meltavik.ACTION_START_SYNCING");
        filter.addAction("com.gj.meltavik.ACTION_SYNC_END");
        filter.addAction("com.gj.meltavik.ACTION_MXD_OTA_SET_PROGRESS");
        filter.addAction("com.gj.meltavik.ACTION_MXD_OTA_PROGRESS");
        filter.addAction("com.gj.meltavik.ACTION_TELINK_OTA_PROGRESS");
        filter.addAction("com.gj.meltavik.ACTION_OTA_CONFIRMED");
        filter.addAction("com.gj.meltavik.ACTION_DIALOG_OTA_PROGRESS");
        filter.addAction("com.gj.meltavik.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.gj.meltavik.ACTION_DIALOG_OTA_SET_PROGRESS");
        filter.addAction("com.gj.meltavik.ACTION_UPDATE_TABBAR");
        filter.addAction("com.gj.meltavik.ACTION_PXIART_OTA_SET_PROGRESS");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    
    /**
     * Called for both selection and unselection, so the index-based side effects (calendar
     * permission request, gray background, homeFragment.onSelected) also fire for the tab being
     * left, and fragmentPosition and selectedFragment end at whichever tab was handled last.
     */
    private void updateTab(TabLayout.Tab tab ,boolean isSelected){
        int index = tab.getPosition();
        fragmentPosition = index;
        TextView tv_tab_title = tab.getCustomView().findViewById(R.id.tab_title);
        ImageView iv_tab_icon = tab.getCustomView().findViewById(R.id.tab_icon);
        if (isSelected)
            tv_tab_title.setTextColor(getResources().getColor(R.color.tabbar_color));
        else
            tv_tab_title.setTextColor(getResources().getColor(R.color.text_blue));

        switch (index)
        {
            case 0:
                iv_tab_icon.setImageResource(isSelected?R.mipmap.sport_selected:R.mipmap.sport);
                // The home tab keeps the sleep image off while a sub view is open; otherwise it
                // follows the stored isSleepBG.
                if (homeFragment.getSubView()!=null)
                    setTranslucentStatus(false);
                else{
                    setTranslucentStatus(isSleepBG);
                }
                homeFragment.onSelected(rootView);
                break;
            case 1:
                iv_tab_icon.setImageResource(isSelected?R.mipmap.health_selected:R.mipmap.health);
                setTranslucentStatus(false);
                rootView.setBackgroundColor(getResources().getColor(R.color.gray_background));
                break;
            case 2:
                // Entering or leaving the find tab asks for calendar access when it is missing.
                requestPermission();
                iv_tab_icon.setImageResource(isSelected?R.mipmap.find_selected:R.mipmap.find);
                setTranslucentStatus(false);
                rootView.setBackgroundColor(getResources().getColor(R.color.gray_background));
                break;
            case 3:
                iv_tab_icon.setImageResource(isSelected?R.mipmap.my_selected:R.mipmap.my);
                setTranslucentStatus(false);
                rootView.setBackgroundColor(getResources().getColor(R.color.gray_background));
                break;
        }
        selectedFragment = fragmentsList.get(index);

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores requestCode and scans the returned permissions; only a granted fine-location
        // entry acts, telling the find page at index 2, and the loop stops there. Denials and
        // other permissions do nothing.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                //定位权限申请成功，打开定位
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    ((FindFragment)(fragmentsList.get(2))).locationPermission();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("TAG","onBackPressed()");
        try {
            // A fragment returning true has consumed the back press; otherwise IntentWrapper
            // handles it. If selectedFragment is null or the call throws one of the caught
            // exceptions, the default back behavior runs.
            if (!selectedFragment.backPress())
                IntentWrapper.onBackPressed(this);
        }catch (NullPointerException e){
            e.printStackTrace();
            super.onBackPressed();
        }catch (IllegalStateException e){
            e.printStackTrace();
            super.onBackPressed();
        }catch (SecurityException e){
            e.printStackTrace();
            super.onBackPressed();
        }

    }


    @Override
    public void setTranslucentStatus(boolean isSleepBG) {
        // Both the flag and the position must allow it: true with fragmentPosition 1 still hides
        // the image. The parameter shadows the field, so the stored value counts only when a
        // caller passes it in.
        findViewById(R.id.iv_sleep_bg).setVisibility(isSleepBG&&fragmentPosition==0?View.VISIBLE:View.GONE);
    }

    public void setSleepBG(boolean isSleepBG) {
        this.isSleepBG = isSleepBG;
    }
    /**
     * Reuses an existing dialog, showing it again if hidden, and otherwise builds a non-cancelable
     * spinner; either way the 70-second timeout restarts.
     */
    private void initSyncDialog() {
        if (syncDialog != null) {
            if (!syncDialog.isShowing())
                syncDialog.show();
        } else {
            syncDialog = new ProgressDialog(this);
            syncDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
            syncDialog.setCancelable(false);
            syncDialog.setMessage(getString(R.string.syncing));
            syncDialog.show();
        }
        initHandler();
    }

    private void unboundAllMSDevice() {
        Log.i("TAG", "unboundAllMSDevice()");
        // Removes the bond of each bonded device whose name contains "MS", calling removeBond
        // through reflection; a failure on one device is logged and the loop goes on. Devices with
        // no name are skipped.
        for (BluetoothDevice device : BluetoothLeService.getBoundDevices()) {
            String name = device.getName();
            if (name != null && name.contains("MS")) {
                try {
                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setupPrivacyPolicy() {
        // The stored version defaults to "0.0", so a fresh install sees the prompt. Agreeing
        // stores "1.0", making 1.0 > 1.0 false next time; disagreeing only dismisses, so the
        // prompt returns at the next init. A stored value that is not a number makes parseFloat
        // throw.
        String sp_privacy_policy_version = (String) SPUtils.get(this, "privacy_policy_version", "0.0");
        float local_version = Float.parseFloat(sp_privacy_policy_version);
        float service_version = Float.parseFloat("1.0");
        if (service_version > local_version) {
            View view = LayoutInflater.from(this).inflate(R.layout.privacy_policy_alert, null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .create();
            dialog.show();

            View tv_agree = view.findViewById(R.id.tv_agree);
            View tv_disagree = view.findViewById(R.id.tv_disagree);
            View tv_detail = view.findViewById(R.id.tv_detail);

            tv_disagree.setOnClickListener(v -> dialog.dismiss());
            tv_agree.setOnClickListener(v -> {
                SPUtils.put(this, "privacy_policy_version", "1.0");
                dialog.dismiss();
            });
            tv_detail.setOnClickListener(v -> startActivity(new Intent(this, PrivacyPolicyActivity.class)));
        }
    }

    /**
     * Replaces any pending timeout with one 70000 ms runnable on the main looper. When it fires,
     * the dialog is dismissed only while the activity is alive, but the references are cleared
     * either way, so the next sync builds a fresh dialog.
     */
    private void initHandler() {
        if (syncHandler != null)
            syncHandler.removeCallbacks(syncRunnable);
        syncHandler = new Handler(Looper.getMainLooper());
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                if (syncDialog != null) {
                    if (syncDialog.isShowing()) {
                        if (!isFinishing() && !isDestroyed())
                            syncDialog.dismiss();
                        syncDialog = null;
                    } else {
                        syncDialog = null;
                    }
                }
                syncHandler = null;
            }
        };
        syncHandler.postDelayed(syncRunnable, 70000);
    }
    /**
     * Shows the failure notice and closes it after 5 seconds if it is still showing; the empty
     * tick and dismiss handlers do nothing.
     */
    private void showOTAFailDialog() {
        Log.i("TAG", "showOTAFailDialog()");
        otaFailDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.fw_ota_fail))
                .positiveText(getString(R.string.ok))
                .negativeText("")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                })
                .show();

        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                if (otaFailDialog != null && otaFailDialog.isShowing()) {
                    otaFailDialog.dismiss();
                }
            }
        }.start();
    }

    /**
     * The maximum is the unit count of the matching progress path: Telink blocks for type 1, the
     * MXD bin count for 2, the SUOTA block counter for 5; any other type keeps the dialog's
     * default. Sets "is_ota" to true, which a GATT disconnect resets to false.
     */
    private void initOTAProgressDialog(int otaType) {
        otaProgressDialog = new ProgressDialog(MainActivity.this);
        otaProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (otaType == 1) {
            otaProgressDialog.setMax(TelinkOta.getBlockCount());
        } else if (otaType == 2) {
            otaProgressDialog.setMax(BluetoothLeService.mxdBinCnt);
        } else if (otaType == 5) {
            otaProgressDialog.setMax(SuotaManager.getInstance().getBlockCounter());
        }

        otaProgressDialog.setCancelable(false);
        otaProgressDialog.setMessage(getString(R.string.updating));
        otaProgressDialog.show();
        SPUtils.put(MainActivity.this, "is_ota", true);
    }
    /**
     * Streams the Telink firmware on a background thread; onPreExecute shows the progress dialog
     * and keeps the screen on, and onPostExecute clears that flag.
     */
    public class TelinkOtaTask extends AsyncTask<Void, Void, Void> {

        /**
         * Pause in milliseconds after each block write.
         */
        long delay = 100;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initOTAProgressDialog(1);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The loop runs blockCount + 3 times: i 0 does nothing, i 1 sends the start command
            // and waits a second, the last i sends the end command, closes TelinkOta and unbonds
            // MS devices, and each i in between writes one block. With 3 blocks, i 2 to 4 write
            // blocks 0 to 2 and i 5 ends, so progress reaches 3, the dialog's max.
            for (int i = 0; i < TelinkOta.getBlockCount() + 3; i++) {
                if (i == 0) continue;

                if (i == 1) {
                    // prepare for the loop
                    BluetoothLeService.writeOtaCharacteristic(new byte[] { 1, (byte) 0xff });
                    SystemClock.sleep(1*1000);
                    continue;
                } else if (i == TelinkOta.getBlockCount() + 2) {
                    // done
                    BluetoothLeService.writeOtaCharacteristic(TelinkOta.getEndCmd());
                    TelinkOta.close();
                    SystemClock.sleep(1000);
                    unboundAllMSDevice();
                    continue;
                }

                if (TelinkOta.getCurrentCount() % 100 == 0) {
                    SystemClock.sleep(0);
                }

                // The block index comes from TelinkOta's own counter, which currentCountPlus
                // advances, not from i.
                BluetoothLeService.writeOtaCharacteristic(TelinkOta.getBlock(TelinkOta.getCurrentCount()));
                TelinkOta.currentCountPlus();
                SystemClock.sleep(delay);
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread once per written block.
            otaProgressDialog.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }
    /**
     * Set by initHandler and cleared by its runnable and by the sync-end and disconnect cases.
     */
    Handler syncHandler;
    Runnable syncRunnable;
    private ProgressDialog otaProgressDialog, syncDialog;
    private MaterialDialog otaFailDialog;



    /**
     * Runs on the main thread and dispatches on the action string.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "com.gj.meltavik.ACTION_START_SYNCING"://同步数据
                    initSyncDialog();
                    break;
                case "com.gj.meltavik.ACTION_SYNC_END"://同步结束
                    if (syncDialog != null) {
                        syncDialog.dismiss();
                        syncDialog = null;
                    }
                    if (syncHandler != null) {
                        syncHandler.removeCallbacks(syncRunnable);
                        syncHandler = null;
                        syncRunnable = null;
                    }
                    // Weather refreshes after a sync only while "has_weather" is set, which
                    // confirmedOTA clears; with no existing instance, one is created instead.
                    if ((boolean) SPUtils.get(MainActivity.this, "has_weather", false)) {
                        Weather weather = Weather.getInstance();
                        if (weather != null)
                            weather.refreshWeather();
                        else
                            Weather.InitWeather(MainActivity.this);
                    }
                    break;
                // MXD and PixArt share the type 2 maximum.
                case "com.gj.meltavik.ACTION_MXD_OTA_SET_PROGRESS":
                case "com.gj.meltavik.ACTION_PXIART_OTA_SET_PROGRESS":
                    initOTAProgressDialog(2);
                    break;
                case "com.gj.meltavik.ACTION_DIALOG_OTA_SET_PROGRESS":
                    initOTAProgressDialog(5);
                    break;
                // MXD sends increments, the Dialog path an absolute value and Telink a step of 1;
                // a missing extra gives 0.
                case "com.gj.meltavik.ACTION_MXD_OTA_PROGRESS":
                    int mxd_progress_size = intent.getIntExtra("mxd_progress_size", 0);
                    if (otaProgressDialog != null)
                        otaProgressDialog.incrementProgressBy(mxd_progress_size);
                    break;
                case "com.gj.meltavik.ACTION_DIALOG_OTA_PROGRESS":
                    int dialog_progress = intent.getIntExtra("dialog_progress", 0);
                    if (otaProgressDialog != null)
                        otaProgressDialog.setProgress(dialog_progress);
                    break;
                case "com.gj.meltavik.ACTION_TELINK_OTA_PROGRESS":
                    if (otaProgressDialog != null)
                        otaProgressDialog.incrementProgressBy(1);
                    break;
                case "com.gj.meltavik.ACTION_OTA_CONFIRMED":
                    confirmedOTA();
                    break;
                case "com.gj.meltavik.ACTION_GATT_DISCONNECTED"://断开连接
                    // Only a dialog still showing belongs to the OTA this drop ends.
                    if (otaProgressDialog != null && otaProgressDialog.isShowing()) {
                        otaProgressDialog.dismiss();
                        // Progress equal to max counts as success: 120 of 120 stays silent, 119 of
                        // 120 shows the failure dialog.
                        if (otaProgressDialog.getProgress() != otaProgressDialog.getMax())
                            showOTAFailDialog();
                    }
                    if (syncDialog != null) {
                        syncDialog.dismiss();
                        syncDialog = null;
                    }
                    if (syncHandler != null)
                        syncHandler.removeCallbacks(syncRunnable);
                    syncHandler = null;
                    syncRunnable = null;
                    // Clears the flag set in initOTAProgressDialog, whether or not an update was
                    // running.
                    putSP("is_ota", false);
                    break;
                case "com.gj.meltavik.ACTION_UPDATE_TABBAR"://修改tabbar颜色
                    int colorID = intent.getIntExtra("colorid",R.color.transparent);
                    setTabbarColor(colorID);
                    break;
            }
        }
    };

    /**
     * Refuses below 50% battery unless charging: 40% while charging proceeds, 40% not charging
     * shows the notice. A missing percentage reads as 0, so with nothing stored it refuses.
     */
    private void confirmedOTA() {
        int mPower = (int) SPUtils.get(this, "batt_percentage", 0);
        int powerState = (int) SPUtils.get(this, "batt_status", BATT_STATE_NOT_CHARGING);
        if (mPower < 50 && powerState == BATT_STATE_NOT_CHARGING) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.force_ota_failed)
                    .setNegativeButton(R.string.ok, null)
                    .create().show();
            Log.i("TAG", "can not upgrade firmware while battery is less than 50%");
            return;
        }

        // Cleared before any update starts, so a sync end during the update skips the weather
        // refresh.
        SPUtils.put(this, "has_weather", false);
        if (BluetoothLeService.sOtaType == 1) {
            // A Telink image with no bytes starts nothing.
            if (TelinkOta.getBytesCount() == 0) return;
            new TelinkOtaTask().execute();
        } else if (BluetoothLeService.sOtaType == 2) {
            BluetoothLeService.setMxdCmdCharNotify(BluetoothLeService.getBluetoothGatt());
        } else if (BluetoothLeService.sOtaType == 5) {
            new SuotaManager().startOTA(BluetoothLeService.getBluetoothGatt());
            // The type 5 path opens its own progress dialog by sending the set-progress action
            // this activity's receiver handles.
            sendBroadcast(new Intent("com.gj.meltavik.ACTION_DIALOG_OTA_SET_PROGRESS"));
        }
    }

    /**
     * On API 23 and up, asks for both calendar permissions with request code 1000 if either is
     * missing; below that nothing is requested.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    ||checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR},1000);
            }
        }
    }
}
