/*
 * Checks at most once a day whether an app store page lists a newer version than the installed
 * one, and if so offers to open that page. checkAppVersion gates on a stored timestamp and
 * constructs an instance, whose constructor immediately starts an asynchronous HTTP GET for the
 * store page. The response is scraped by a platform-specific parser and compared with the
 * installed versionName, and the outcome is saved under has_new_app_version before a dialog is
 * posted to the main thread. The static splatform field holds the instance while the request is in
 * flight, and both callbacks clear it.
 */
package com.meltavik.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meltavik.R;
import com.meltavik.app.MyApplication;
import com.meltavik.utils.SPUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class AppPlatform {
    /**
     * APP_QQ selects QQ_URL and parseQQ; every other value selects GOOGLE_URL and parseGoogle.
     */
    private int platform;
    static final String QQ_URL = "https://android.myapp.com/myapp/detail.htm?apkName=com.gj.meltavik";
    static final String GOOGLE_URL = "https://play.google.com/store/apps/details?id=com.gj.meltavik";

    Context context;
    private static final String TAG = AppPlatform.class.getSimpleName();
    public static final int APP_QQ = 0;
    public static final int APP_GOOGLE = 1;
    public static final int APP_XIAOMI = 2;
    public static final int APP_HUAWEI = 3;
    public static final int APP_VIVO = 4;
    private static AppPlatform splatform;
    String url = null;

    private AppPlatform(Context context, int platform) {
        this.context = context;
        this.platform = platform;
        if (platform == APP_QQ) {
            url = QQ_URL;
        } else {
            url = GOOGLE_URL;
        }
        // The system property "meltavik.store.url" points the check at another store page.
        url = System.getProperty("meltavik.store.url", url);
        requestURL(url);
    }

    /**
     * Times are in seconds: with a stored time of 1000 and now 90000, diff is 89000, above 86400,
     * so a check runs; the default stored 0 makes the first call always check.
     */
    public static void checkAppVersion(Context context, int platform) {
        long time  = System.currentTimeMillis() / 1000;
        long srcTime = (long) SPUtils.get(context, "check_app_version_time", 0L);
        long diff = time - srcTime;
        if (diff >  24 * 3600) {
            splatform = new AppPlatform(context, platform);
        }
    }

    public void requestURL(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                splatform = null;
                Log.e(TAG, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                splatform = null;
                try {
                    Context context = MyApplication.getContext();
                    // The timestamp is saved only once a response arrives, so a failed request
                    // leaves the next call free to retry.
                    SPUtils.put(context, "check_app_version_time", System.currentTimeMillis() / 1000);
                    boolean hasNew = false;
                    // An exception while reading the body or parsing is caught below, and then no
                    // alert is shown.
                    String result = response.body().string();
                    switch (platform) {
                        case APP_QQ: {
                            hasNew = parseQQ(result);
                        } break;
                        case APP_GOOGLE:
                        default: {
                            hasNew = parseGoogle(result);
                        } break;
                    }
                    SPUtils.put(context, "has_new_app_version", hasNew);
                    if (hasNew) {
                        showVersionAlert();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean parseQQ(String result) {
        String start = "\"det-othinfo-data\">V";
        String end = "</div>";
        // Takes the text between the marker, which ends in V, and the next </div>:
        // "det-othinfo-data">V2.3.1</div> yields 2.3.1.
        int index_s = result.indexOf(start);
        if (index_s == -1) {
            return false;
        }
        int index_e = result.indexOf(end, index_s);
        if (index_e == -1) {
            return false;
        }
        String version = result.substring(index_s + start.length(), index_e);
        Log.d(TAG, "app version =" + version);
        return compareVersion(version);
    }
    private boolean parseGoogle(String result) {
        String key = "key: 'ds:";
        String start = "data";
        String end = "]";
        // Tries the key blocks ds:0 to ds:29 in order and returns on the first whose data parses
        // as a three-element JSON array with a three-part name at index 1.
        for (int i = 0; i < 30; i++) {
            String key_i = key + i + '\'';
            int index_s = result.indexOf(key_i);
            if (index_s == -1) {
                continue;
            }
            index_s = result.indexOf(start, index_s);
            if (index_s == -1) {
                continue;
            }
            // The array ends at the first ] after data, so a nested array is cut short, fails to
            // parse, and the next key is tried.
            int index_e = result.indexOf(end, index_s);
            if (index_e == -1) {
                continue;
            }
            // Skips "data" and the following separator character
            String data = result.substring(index_s + start.length() + 1, index_e + 1);
            try {
                // For a block containing data:[null,"2.3.1",0] the substring is [null,"2.3.1",0],
                // whose element 1 is taken as the version.
                JSONArray array = new JSONArray(data);
                if (array.length() == 3) {
                    String name = array.getString(1);
                    String[] names = name.split("\\.");
                    if (names.length == 3) {
                        Log.d(TAG, name);
                        return compareVersion(name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    private boolean compareVersion(String version) {
        Log.d(TAG, "store version: " + version);
        PackageManager manager = MyApplication.getContext().getPackageManager();
        // Any exception, such as a version that will not parse, counts as no update.
        try {
            PackageInfo info = manager.getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            String localVersion = info.versionName;
            if (splitVersion(localVersion) < splitVersion(version)) {
                return true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    private int splitVersion(String version) {
        String[] vs = version.split("\\.");
        // Weights major by 10000 and minor by 100: 2.3.1 gives 20301, which is below 2.10.0 at
        // 21000; versions need at least three numeric fields.
        return Integer.parseInt(vs[0]) * 10000 + Integer.parseInt(vs[1]) * 100 + Integer.parseInt(vs[2]);
    }
    private void showVersionAlert() {
        // OkHttp callbacks run off the main thread, so the dialog is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = () -> {
            // The dialog needs a live activity's window.
            if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed())
                return;
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setTitle(R.string.new_app_version)
                    .setPositiveButton(R.string.ok,(dialog, which) -> {
                        // The positive button opens the store url chosen in the constructor.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }).setNegativeButton(R.string.cancel, null).create();
            alert.show();
        };
        handler.post(runnable);
    }
}
