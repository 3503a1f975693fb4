/*
 * Queries, off the UI thread, the StateModel rows for one address whose recvTime falls between
 * start and end and whose State is 3 or above, sorted by recvTime ascending. It then hands the
 * list to the TaskCallback on the UI thread.
 */
package com.meltavik.home.sleep;

import android.os.AsyncTask;
import android.util.Log;

import com.meltavik.home.step.TaskCallback;
import com.meltavik.model.StateModel;

import java.util.List;

import org.litepal.crud.DataSupport;

public class SleepTask extends AsyncTask<String, Integer, List<StateModel>> {
    private static final String TAG = "SleepTask";
    TaskCallback callback;

    public SleepTask(TaskCallback taskCallback) {
        this.callback = taskCallback;
    }

    @Override
    protected List<StateModel> doInBackground(String... strings) {
        // Callers must pass start, end and address; with fewer, the callback receives null.
        if (strings.length < 3) {
            return null;
        }

        try {
            // string array params: start,end,address

            long start = Long.parseLong(strings[0]);
            long end = Long.parseLong(strings[1]);
            String address = strings[2];

            Log.d(TAG, "sleep task: start " + start + " end " + end + " address " + address);
            return DataSupport.where("recvTime BETWEEN " + start + " AND " + end + " AND address=? AND (State >= 3)", String.valueOf(address)).order("recvTime ASC").find(StateModel.class);

        } catch (Exception e) {
            // A non-numeric start or end, or a failed query, also yields null, so the callback
            // cannot tell these cases apart.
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
