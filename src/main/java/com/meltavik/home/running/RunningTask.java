/*
 * Summarizes recorded MotionModel fixes for one day, week or month on a background thread. execute
 * stores the range type and callback before starting the task. doInBackground then picks a loader,
 * which queries rows by time, splits them into sessions with filterMotion and sums them with
 * calculateDistance into the distance, seconds and per_distance fields. Those fields are returned
 * as a three-item list in the order of the INDEX constants and handed to the callback on the main
 * thread.
 */
package com.meltavik.home.running;

import android.os.AsyncTask;

import com.meltavik.find.weather.Weather;
import com.meltavik.home.step.TaskCallback;
import com.meltavik.model.MotionModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

public class RunningTask extends AsyncTask<Long, Void, List<Object>> {

    public static final int TASK_DAY = 0;

    public static final int TASK_WEEK = 1;

    public static final int TASK_MONTH = 2;

    /**
     * Positions of the values in the list returned by doInBackground: a Float total distance, an
     * Integer seconds total and an int[] of per-slot distances.
     */
    public static final int INDEX_DISTANCE = 0;
    public static final int INDEX_SECOND = 1;
    public static final int INDEX_PER_DISTANCE = 2;

    private TaskCallback callback;


    private long startTime = 0;
    private float distance = 0.00f;
    private int seconds = 0;
    /**
     * Holds 24 hourly slots for a day, 7 daily slots for a week, or one slot per day of the month.
     */
    private int[] per_distance;

    /**
     * Stays a day summary when the plain AsyncTask.execute is used instead of the three-argument
     * execute.
     */
    private int task_type = TASK_DAY;

    @Override
    protected List<Object> doInBackground(Long... params) {
        // Only the first parameter is used: a time that falls inside the day, week or month to
        // summarize.
        startTime = params[0];
        if (task_type == TASK_DAY){
            loadDayData();
        }else if (task_type == TASK_WEEK){
            loadWeekData();
        }else if (task_type == TASK_MONTH){

            loadMonthData();
        }
        List<Object> list = new ArrayList<>();
        list.add(distance);
        list.add(seconds);
        list.add(per_distance);
        return list;
    }

    /**
     * Sets the callback and type before super.execute because doInBackground reads task_type on
     * the worker thread. An AsyncTask instance can be executed only once.
     */
    public void execute(Long time, int taskType, TaskCallback callback){
        this.callback = callback;
        task_type = taskType;
        super.execute(time);
    }

    @Override
    protected void onPostExecute(List map){
        // With no callback, the result is dropped.
        if (callback != null){
            callback.finish(map);
        }
    }

    //以5分钟为间隔（300000）将数据分组
    private List<List<MotionModel>> filterMotion(List<MotionModel> motionModelList) {
        List<List<MotionModel>> motionModelsList = new ArrayList<>();
        List<MotionModel> temp_list = new ArrayList<>();
        motionModelsList.add(temp_list);
        // Expects rows in ascending time. A gap of more than 300,000 ms after the previous row
        // starts a new group. For example, times 0, 60 s and 400 s give [0, 60 s] and [400 s],
        // since 340 s > 300 s. An empty input yields one empty group.
        for (int i = 0; i < motionModelList.size(); i++) {
            if (temp_list.isEmpty()) {
                temp_list.add(motionModelList.get(i));
            } else {
                if (motionModelList.get(i).getTime() - temp_list.get(temp_list.size() - 1).getTime() > 1000 * 60 * 5) {
                    temp_list = new ArrayList<>();
                    temp_list.add(motionModelList.get(i));
                    motionModelsList.add(temp_list);
                } else {
                    temp_list.add(motionModelList.get(i));
                }
            }
        }
        return motionModelsList;
    }

    private void calculateDistance(List<List<MotionModel>> motionModelsList) {
        distance = 0.00f;
        seconds = 0;
        double[] per_hour = new double[24];
        // Distance is summed only between consecutive rows of the same group, so movement across a
        // gap of more than five minutes is not counted.
        for (int i = 0; i < motionModelsList.size(); i++) {
            for (int k = 1; k < motionModelsList.get(i).size(); k++) {
                double temp_distance = Weather.getDistance(motionModelsList.get(i).get(k - 1).getLat(), motionModelsList.get(i).get(k - 1).getLng(), motionModelsList.get(i).get(k).getLat(), motionModelsList.get(i).get(k).getLng());
                distance += temp_distance;
                // The hour slot is the offset from startTime in whole hours, e.g. a row 2.5 h
                // after startTime goes to slot 2.
                int hour = (int) (motionModelsList.get(i).get(k).getTime() - startTime) / 1000/ (60 * 60);
                // records outside the day starting at startTime have no hourly slot
                if (hour >= 0 && hour < 24) {
                    per_hour[hour] += temp_distance;
                }
            }
            if (motionModelsList.get(i).size()>1){
                // Each group adds its last time minus its first time in whole seconds. A group
                // with a single row adds nothing.
                seconds += (motionModelsList.get(i).get(motionModelsList.get(i).size() - 1).getTime() - motionModelsList.get(i).get(0).getTime()) / 1000;
            }
        }
        per_distance = new int[24];
        for (int i = 0; i < 24; i++) {
            // Slot values are truncated, so 12.9 becomes 12.
            per_distance[i] = (int) per_hour[i];
        }
    }

    private void loadDayData() {
        // Formatting and reparsing the date finds the day's 00:00 and 23:59:59 in the default time
        // zone.
        String date = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(startTime));
        String dateTime = date + " 23:59:59";//当前的日期加时间

        // If parsing fails, timeA keeps the given time and timeB stays 0.
        long timeA = startTime;
        long timeB = 0;
        try {
            timeA = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).parse(date).getTime();
            timeB = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA).parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Hour slots count from the day's 00:00.
        startTime = timeA;

        // BETWEEN is inclusive at both ends, and rows are ordered by time as filterMotion
        // requires.
        List<MotionModel> motionModelList = DataSupport.where("time BETWEEN " + timeA + " AND " + timeB).order("time ASC").find(MotionModel.class);
        List<List<MotionModel>> motionModelsList = filterMotion(motionModelList);
        calculateDistance(motionModelsList);

    }

    private void loadWeekData() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and both branches move back to Monday.
        // For example, Wednesday (4) goes back 2 days and Sunday goes back 6.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, -6);
        } else {
            calendar.add(Calendar.DATE, -(dayOfWeek - 2));
        }
        int[] per_distance = new int[7];
        float distance = 0;
        int sec = 0;
        for (int i = 0; i < 7; i++) {
            // Fields are reset and read back after each day because calculateDistance overwrites
            // them. The totals build up in these locals.
            this.distance = 0;
            seconds = 0;
            long calendarTime = calendar.getTimeInMillis();
            // Each day covers calendarTime through calendarTime + 86,400,000 ms, inclusive.
            List<MotionModel> motionModelList = DataSupport.where("time BETWEEN " + calendarTime + " AND " + (calendarTime + 24 * 60 * 60 * 1000)).order("time ASC").find(MotionModel.class);
            List<List<MotionModel>> motionModelsList = filterMotion(motionModelList);

            calculateDistance(motionModelsList);
            distance += this.distance;
            sec += seconds;
            // The day's slot is its total distance truncated to int.
            per_distance[i] = (int) this.distance;

            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Writes the loop totals back to the fields that doInBackground returns.
        this.distance = distance;
        seconds = sec;
        this.per_distance = per_distance;

    }

    private void loadMonthData() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Starts from the first day of the month. getActualMaximum then gives the month's length,
        // e.g. 30 for April, with one slot per day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int[] per_distance = new int[maxDay];
        float distance = 0;
        int sec = 0;

        for (int i=0;i<maxDay;i++){
            this.distance = 0;
            seconds = 0;
            long calendarTime = calendar.getTimeInMillis();
            List<MotionModel> motionModelList = DataSupport.where("time BETWEEN " + calendarTime + " AND " + (calendarTime + 24 * 60 * 60 * 1000)).order("time ASC").find(MotionModel.class);
            List<List<MotionModel>> motionModelsList = filterMotion(motionModelList);
            calculateDistance(motionModelsList);
            distance +=this.distance;
            sec += seconds;
            per_distance[i] = (int) this.distance;

            calendar.add(Calendar.DAY_OF_MONTH,1);
        }
        this.distance = distance;
        seconds = sec;
        this.per_distance = per_distance;
    }
}
