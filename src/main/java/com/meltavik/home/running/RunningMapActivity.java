/*
 * Records a run on an AMap 2D map. onCreate binds the views, sets up the map with this activity as
 * its location source, and starts a location client that reports a fix every 2000 ms to
 * onLocationChanged. Each good fix recenters the camera. While recording, which onMapPlay toggles,
 * the fix is also saved as a MotionModel row and appended to the track, and the polyline, distance
 * and kcal texts are redrawn. A Timer started with the run updates the elapsed-time text once per
 * second. The activity's lifecycle calls are forwarded to the MapView so it stays in step with the
 * activity.
 */
package com.meltavik.home.running;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.meltavik.R;
import com.meltavik.base.RomUtils;
import com.meltavik.constant.Constant;
import com.meltavik.find.weather.Weather;
import com.meltavik.model.MotionModel;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.utils.SPUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves both as the AMapLocationClient's listener, which receives raw fixes, and as the map's
 * LocationSource, so it decides which fixes reach the my-location dot.
 */
public class RunningMapActivity extends AppCompatActivity implements AMapLocationListener,LocationSource {
    public static final String TAG = RunningMapActivity.class.getSimpleName();
    public static final boolean DEBUG = true;
    public static final boolean MOTION_TRACKING_ENABLED = false;

    private Context mContext;
    private Resources mRes;

    //定位
    private AMapLocationClient mLocationClient;
    private AMap mAMap;
    /**
     * The map sets this through activate and clears it through deactivate. onLocationChanged
     * passes each good fix to it, which moves the my-location dot.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private MapView mMapView;

    //轨迹线
    private Polyline mPolyline;
    /**
     * Points of the current run in arrival order. The list is cleared when a run starts and is
     * used both to draw the polyline and to place the stop marker.
     */
    private List<LatLng> mList = new ArrayList<>();

    //起点标注坐标
    private Marker mStartMarker;
    private Marker mStopMarker;
    //起点时间
    private long mTime;
    //起点步数
    private int mSteps;
    // 是否正在记录
    private boolean isRecording = false;
    /**
     * Set when a run starts so that the next good fix places the start marker, then cleared. The
     * marker therefore sits at the first recorded point, not where the user pressed play.
     */
    private boolean isFirstLocation = false;

    /**
     * User height read from preferences. The formulas in createPolyline treat a stride as 0.41 ×
     * height / 100 meters.
     */
    private float height;


    /**
     * Formats with at most two decimals and drops trailing zeros, e.g. 1.5 → "1.5" and 2.0 → "2".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    // bound by RunningMapActivity$$ViewBinder
    ImageView iv_player;
    TextView tvTime;
    TextView tvDistance;
    TextView tvKcal;

    /** 跑步距离 **/
    private double mDistance = 0;
    /** 跑步秒数 **/
    private int mSec;
    /** 定时器 **/
    private Timer mTimer;
    /** 卡路里 **/
    private double mkcal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_map);
        // Must follow setContentView, because the generated binder looks the views up by id in the
        // inflated layout.
        ButterKnife.bind(this);

        mContext = getApplicationContext();
        mRes = getResources();

        // The preference is cast to int, so it has to be stored as an Integer. It is then widened
        // to float for the formulas.
        height = (int)SPUtils.get(this,"user_height", Constant.DEFAULT_HEIGHT);
        

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        initSystemBarColor();
        initView();
        // initMap runs before initLocation so that mAMap and the location source exist before the
        // client starts delivering fixes.
        initMap(savedInstanceState);
        initLocation();

    }


    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // The MapView needs the activity's resume and pause calls to start and stop its own
        // rendering.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Stops the continuous 2000 ms location updates started in initLocation, and the run timer.
        mLocationClient.onDestroy();
        if (mTimer != null) stopTimer();
        mMapView.onDestroy();
    }



    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its state, which onCreate passes back to it through initMap.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (DEBUG)
            Log.i(TAG, "onLocationChanged() - " + aMapLocation.getErrorCode());

        // An error code of 0 marks a valid fix. Any other fix is only logged and changes nothing.
        if (aMapLocation.getErrorCode() == 0) {
            mListener.onLocationChanged(aMapLocation);
            LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            if (DEBUG) {
                Log.i(TAG, "lat = " + latLng.latitude);
                Log.i(TAG, "lng = " + latLng.longitude);
            }

            // Recenters on every good fix at zoom 18 with no tilt or rotation, whether or not a
            // run is being recorded.
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 0, 0));
            mAMap.moveCamera(cu);

            if (isRecording) {
                if (isFirstLocation) {
                    isFirstLocation = false;
                    removeStartMarker();
                    createStartMarker(latLng);
                }
                // 保存数据
                MotionModel motionModel = new MotionModel();
                // Each row gets its fix time, so RunningTask can sum the seconds between fixes.
                motionModel.setTime(System.currentTimeMillis());
                motionModel.setLat(latLng.latitude);
                motionModel.setLng(latLng.longitude);
                // Steps are counted from the baseline taken when the run started, e.g. 5,320 now
                // minus 5,000 at the start stores 320.
                motionModel.setSteps((int) BluetoothLeService.getTodayLastSteps() - mSteps);
                // Saved rows are what RunningTask later reads back by time range to build its
                // summaries.
                motionModel.save();

                // 画线
                mList.add(latLng);
                // Must be called once for each appended point, because createPolyline adds only
                // the distance between the last two points.
                createPolyline(mList);
            }
        }
    }

    //设置透明状态栏
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent-status bit and leaves the other window flags as they
        // are.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected void initSystemBarColor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Only MIUI, Flyme and stock Android get dark status bar icons. Any other ROM type
            // leaves the status bar as it is.
            int romType = RomUtils.getLightStatusBarAvailableRomType();
            switch (romType) {
                case RomUtils.ROM_MIUI:
                    RomUtils.MIUISetStatusBarLightMode(this, true);
                    break;
                case RomUtils.ROM_FLYME:
                    RomUtils.setFlymeLightStatusBar(this, true);
                    break;
                case RomUtils.ROM_ANDROID_NATIVE:
                    RomUtils.setAndroidNativeLightStatusBar(this, true);
                    break;
            }
        }
    }

    private void initView() {
        Log.i(TAG, "initView()");
    }

    private void initMap(Bundle savedInstanceState) {
        Log.i(TAG, "initMap()");
        mMapView = findViewById(R.id.amap);
        // The MapView must receive onCreate, with any saved state, before getMap is used.
        mMapView.onCreate(savedInstanceState);

        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setLogoPosition(2);
        mAMap.getUiSettings().setZoomControlsEnabled(false);

        MyLocationStyle locationStyle = new MyLocationStyle();
        // Draws the my-location dot without an accuracy circle, using zero stroke and a
        // transparent fill.
        locationStyle.interval(2000);
        locationStyle.strokeWidth(0);
        locationStyle.strokeColor(Color.TRANSPARENT);
        locationStyle.radiusFillColor(Color.TRANSPARENT);
        locationStyle.showMyLocation(true);
        mAMap.setMyLocationStyle(locationStyle);
        // Registering this activity as the location source makes the map call activate with its
        // listener. Enabling my-location then shows the dot as fixes are forwarded.
        mAMap.setLocationSource(this);
        mAMap.setMyLocationEnabled(true);
    }

    private void initLocation() {
        Log.i(TAG, "initLocation()");
        AMapLocationClientOption option = new AMapLocationClientOption();
        // The sport purpose and high-accuracy mode request frequent, precise fixes suited to
        // tracking a run.
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // 设置连续定位
        option.setInterval(2000);

        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(this);
        mLocationClient.setLocationOption(option);
        // Fixes arrive through onLocationChanged until onDestroy stops the client.
        mLocationClient.startLocation();
    }

    /**
     * 跑步键事件
     */
    public void onMapPlay(View view){
        // Starting a run clears the previous track, markers, distance and seconds, starts a new
        // timer, and records the start time and the step baseline.
        if(!isRecording){
            if (DEBUG) Log.i(TAG, "Start recording.");
            mList.clear();
            mDistance = 0;
            removeStartMarker();
            removeStopMarker();
            removePolyLine();
            createTimer();
            // The timer's first tick comes 1000 ms after it is scheduled, so resetting mSec here
            // still happens before any counting.
            mSec = 0;
            iv_player.setImageResource(R.mipmap.pause);
            // 初始化数据
            isFirstLocation = true;
            mTime = System.currentTimeMillis();
            mSteps = (int) BluetoothLeService.getTodayLastSteps();
            isRecording = true;
        }
        else {
            if (DEBUG) Log.i(TAG, "Stop recording.");
            isRecording = false;
            isFirstLocation = false;
            mTime = 0;
            mSteps = 0;

            // A stop marker needs at least two points. With zero or one point no line was drawn,
            // so no marker is placed.
            if (mList.size() > 1) {
                LatLng latLng = mList.get(mList.size() - 1);
                removeStopMarker();
                createStopMarker(latLng);
            }
            stopTimer();
            iv_player.setImageResource(R.mipmap.play);

        }
    }

    private void createStartMarker(LatLng latLng) {
        if (DEBUG) Log.i(TAG, "createStartMarker()");
        // Decodes the start icon from resources on each call and keeps the marker so that
        // removeStartMarker can take it off the map.
        mStartMarker = mAMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.motion_tracking_marker_start))));
    }

    private void removeStartMarker() {
        if (DEBUG) Log.i(TAG, "removeStartMarker()");
        // The null check and the reset make repeated removals harmless, since later calls find
        // nothing to remove.
        if (mStartMarker != null) {
            mStartMarker.remove();
            mStartMarker = null;
        }
    }

    private void createStopMarker(LatLng latLng) {
        if (DEBUG) Log.i(TAG, "createStopMarker()");
        mStopMarker = mAMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.motion_tracking_marker_stop))));
    }

    private void removeStopMarker() {
        if (DEBUG) Log.i(TAG, "removeStopMarker()");
        if (mStopMarker != null) {
            mStopMarker.remove();
            mStopMarker = null;
        }
    }

    private void createPolyline(List<LatLng> list) {
        if (DEBUG) Log.i(TAG, "createPolyline()");
        // A line needs two points, so the first fix of a run only stores a point and leaves
        // distance and kcal unchanged.
        if (list.size() >= 2) {
            // The whole track is redrawn as a new polyline each time, replacing the previous one.
            removePolyLine();
            mPolyline = mAMap.addPolyline(new PolylineOptions()
                    .addAll(list)
                    .width(20)
                    .color(Color.argb(255, 255, 128, 0)));
            // Only the newest segment is added, so mDistance stays a running sum in meters. The
            // text shows it divided by 1000 as kilometers.
            mDistance +=Weather.getDistance(list.get(list.size()-1).latitude,list.get(list.size()-1).longitude,list.get(list.size()-2).latitude,list.get(list.size()-2).longitude);
            tvDistance.setText(decimalFormat.format(mDistance/1000)+"\n" + getString(R.string.km));
            // Divides the distance by a 0.41 × height / 100 m stride. For example, 1000 m at
            // height 170 gives 10,000,000 / 41 / 170 = 1434 steps.
            int steps = (int) (100*100*mDistance/41/height);       //算出步数
            boolean isMetric = "kilometers".equals(SPUtils.get(this,"unit","kilometers"));
            // When the unit preference is not "kilometers", the count is divided by 0.62, e.g.
            // 1434 becomes 2312, and kcal is then derived from that count.
            if(!isMetric){                  //如果是英寸
                steps = (int) (steps/0.62f);
            }
            float weight = (float)SPUtils.get(this,"user_weight",55f);
            // Multiplies steps × stride in km by weight × 1.036. For example, 55 kg, 1434 steps
            // and height 170 give about 56.95 kcal, roughly 1.036 kcal per kg per km.
            mkcal = weight * steps *height *41 /100 /100000*1036/1000;    //线性相关
            tvKcal.setText(decimalFormat.format(mkcal)+"\n" + getString(R.string.kcal));
        }
    }

    private void removePolyLine() {
        if (DEBUG) Log.i(TAG, "removePolyLine()");
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
    }

    private void createTimer() {
        if (DEBUG) Log.i(TAG, "createTimer()");
        // Cancels any running timer first so that only one timer counts seconds.
        if (mTimer != null) {
            stopTimer();
        }
        mTimer = new Timer();
        // Ticks run on the Timer's background thread, first after 1000 ms and then every 1000 ms.
        // The text is set through runOnUiThread because views may only be changed on the main
        // thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mSec++;
                Log.d(TAG, "mSec = " + mSec);
                RunningMapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, mSec = 3725 shows as 01:02:05.
                        tvTime.setText(String.format("%02d:%02d:%02d",mSec/3600,(mSec/60)%60,mSec%60));
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopTimer() {
        if (DEBUG) Log.i(TAG, "stopTimer()");
        // Requires a running timer, which is why onDestroy and createTimer check for null before
        // calling this.
        mTimer.cancel();
        mTimer = null;
    }

    /**
     * 通过点集算里程
     * @param list
     * @return km
     */
    private float getDistance(List<LatLng> list) {
        // Sums AMap straight-line distances, in meters, between consecutive points and converts
        // the total to kilometers. Zero or one point gives 0.
        if (list.size() <= 1)
            return 0;
        float sum = 0;
        for (int i = 0; i < list.size() - 1; i++) {
            sum += AMapUtils.calculateLineDistance(list.get(i), list.get(i + 1));
        }
        return sum/1000;
    }

    /**
     * 通过步数算里程
     * @param start
     * @return km
     */
    private float getDistance(int start) {
        // Multiplies the steps since start by a 0.41 × height stride. Height 168 and 1000 steps
        // give 0.01 × 168 × 1000 × 0.41 × 0.001 ≈ 0.69 km. Height defaults to 168 when unset.
        int end = (int) BluetoothLeService.getTodayLastSteps();
        int userHeight = (int) SPUtils.get(mContext, "user_height", 168);
        return 0.01f * userHeight * (end - start) * 0.41f * 0.001f;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mListener = null;
    }
}
