/*
 * Runs as a process-wide singleton on the application context. refreshWeather creates one AMap
 * client on first use and starts it. onLocationChanged then sends an asynchronous OkHttp GET,
 * parses the answer on OkHttp's thread and posts setWeather to the main thread. setWeather stores
 * the values, passes them to BluetoothLeService when has_weather is set, and broadcasts the change
 * within this package; getWeatherText and displayTemp read the same keys back. getDistance is a
 * standalone helper.
 */
package com.meltavik.find.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.meltavik.constant.Constant;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.utils.SPUtils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Weather of the phone's location: one AMap fix, then GET &lt;base&gt;weather?lat=..&amp;lng=..
 * answered with {"temp": °C, "code": condition, "text": description}. The result is stored
 * (weather_temp, weather_code, weather_text), sent to the band when it has_weather, and announced
 * with ACTION_WEATHER_CHANGED. The base is the system property meltavik.weather.url, by default
 * Constant.BASE_URL.
 */
public class Weather implements AMapLocationListener {
    private static final String TAG = "Weather";
    public static final String ACTION_WEATHER_CHANGED = "com.gj.meltavik.ACTION_WEATHER_CHANGED";
    /**
     * Mean earth radius in metres, used only by getDistance.
     */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Replaced on each InitWeather call, so callers check getInstance first.
     */
    private static Weather instance;

    private final Context context;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClient locationClient;

    private Weather(Context context) {
        // Holding the application context keeps the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Null until InitWeather has run.
     */
    public static Weather getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance with its own location client.
     */
    public static void InitWeather(Context context) {
        instance = new Weather(context);
        instance.refreshWeather();
    }

    /**
     * Asks for one location fix; onLocationChanged continues with the weather request.
     */
    public void refreshWeather() {
        try {
            // The client is created once per instance and reused; setOnceLocation makes each start
            // give a single fix.
            if (locationClient == null) {
                locationClient = new AMapLocationClient(context);
                AMapLocationClientOption option = new AMapLocationClientOption();
                option.setOnceLocation(true);
                locationClient.setLocationOption(option);
                locationClient.setLocationListener(this);
            }
            // An exception from creating or starting the client is logged and no weather request
            // follows.
            locationClient.startLocation();
        } catch (Exception e) {
            Log.e(TAG, "location not started", e);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Error code 0 means a valid fix; otherwise no request is made and the stored weather
        // stays as it was.
        if (location == null || location.getErrorCode() != 0) {
            Log.w(TAG, "no location fix: " + (location == null ? "null" : location.getErrorCode()));
            return;
        }
        // The base is joined directly to "weather", so it must end with a slash.
        String base = System.getProperty("meltavik.weather.url", Constant.BASE_URL);
        String url = base + "weather?lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
        Log.d(TAG, "GET " + url);
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "weather request failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "weather server answered " + response.code());
                        return;
                    }
                    // body().string() reads the whole body; a missing temp or code throws into the
                    // catch below, so nothing is stored.
                    JSONObject json = new JSONObject(response.body().string());
                    int temp = json.getInt("temp");
                    int code = json.getInt("code");
                    String text = json.optString("text", "");
                    // Preferences, the band update and the broadcast all run on the main thread
                    // through this post.
                    mainHandler.post(() -> setWeather(temp, code, text));
                } catch (Exception e) {
                    Log.e(TAG, "bad weather answer", e);
                } finally {
                    // Runs in finally on every path, including the early return for an
                    // unsuccessful status.
                    response.close();
                }
            }
        });
    }

    private void setWeather(int temp, int code, String text) {
        SPUtils.put(context, "weather_temp", temp);
        SPUtils.put(context, "weather_code", code);
        SPUtils.put(context, "weather_text", text);
        // has_weather defaults to false, so nothing goes to the band until that flag is stored as
        // true.
        if ((boolean) SPUtils.get(context, "has_weather", false)) {
            BluetoothLeService.sendWeather(displayTemp(context, temp), code);
        }
        Intent intent = new Intent(ACTION_WEATHER_CHANGED);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * °C as stored, or °F when weather_unit is 1.
     */
    private static int displayTemp(Context context, int celsius) {
        if ((int) SPUtils.get(context, Constant.WEATHER_UNIT, 0) == 1)
            return Math.round(celsius * 9 / 5f + 32);
        return celsius;
    }

    /**
     * The stored weather as "&lt;temp&gt;°C &lt;text&gt;" (°F when weather_unit is 1), or "" before the first.
     */
    public static String getWeatherText(Context context) {
        // Integer.MIN_VALUE marks that no weather has been stored yet.
        int celsius = (int) SPUtils.get(context, "weather_temp", Integer.MIN_VALUE);
        if (celsius == Integer.MIN_VALUE) return "";
        boolean fahrenheit = (int) SPUtils.get(context, Constant.WEATHER_UNIT, 0) == 1;
        String text = (String) SPUtils.get(context, "weather_text", "");
        // trim drops the trailing space when text is empty, so 20 °C with no text gives "20°C".
        return (displayTemp(context, celsius) + (fahrenheit ? "°F " : "°C ") + text).trim();
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // 2·atan2(√a, √(1−a)) is the central angle in radians. Example: from latitude 0 to 1 at
        // the same longitude, a ≈ 7.615e-5, the angle ≈ 0.017453 and the distance ≈ 111195 m.
        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
