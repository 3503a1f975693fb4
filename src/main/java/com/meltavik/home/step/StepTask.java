package com.meltavik.home.step;

import android.os.AsyncTask;
import android.util.Log;

import com.meltavik.model.StateModel;

import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * Loads a band's step records (State &lt; 3) off the main thread. Parameters: day start millis
 * (long), type (int), address (String).
 * Type 0: the records of that day, dayStart to dayStart + StepFragment.DAY_SECONDSMILLS.
 * Type 1: every record from dayStart on (StepHistoryFragment's days).
 * Both are ordered by recvTime ascending; a failure hands null to the callback.
 */
public class StepTask extends AsyncTask<Object, Void, List<StateModel>> {
    private static final String TAG = "StepTask";
    public static final int TYPE_DAY = 0;
    public static final int TYPE_FROM = 1;

    private TaskCallback callback;

    public StepTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<StateModel> doInBackground(Object... params) {
        try {
            long dayStart = ((Number) params[0]).longValue();
            int type = ((Number) params[1]).intValue();
            String address = String.valueOf(params[2]);
            long end = type == TYPE_DAY ? dayStart + StepFragment.DAY_SECONDSMILLS : Long.MAX_VALUE;
            Log.d(TAG, "step task: type " + type + " start " + dayStart + " end " + end + " address " + address);
            return DataSupport.where("recvTime BETWEEN ? AND ? AND State < 3 AND address = ?",
                    String.valueOf(dayStart), String.valueOf(end), address)
                    .order("recvTime ASC, id ASC").find(StateModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<StateModel> dbDatas) {
        if (callback != null) {
            callback.finish(dbDatas);
        }
    }
}
