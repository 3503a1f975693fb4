/*
 * Shows the step totals of the last seven days, today first, one text row per day. initView finds
 * midnight six days back and runs StepTask from there for the band in data_address. The callback
 * passes the records to showHistory, which keeps each calendar day's highest step value and
 * rebuilds the rows in llHistory.
 */
package com.meltavik.home.step;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltavik.R;
import com.meltavik.base.BaseFragment;
import com.meltavik.home.HomeFragment;
import com.meltavik.model.StateModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sub view of the steps tab: the step totals of the last 7 days, today first. The band's step
 * records hold running day totals, so a day's total is its highest record.
 */
public class StepHistoryFragment extends BaseFragment {
    /**
     * The query starts DAYS - 1 days before today's midnight, so it covers today plus the six days
     * before it.
     */
    private static final int DAYS = 7;

    LinearLayout llHistory;

    @Override
    public int getViewID() {
        return R.layout.step_history_fragment;
    }

    @Override
    public void initView() {
        View view = getView();
        llHistory = view.findViewById(R.id.ll_history);
        view.findViewById(R.id.iv_back).setOnClickListener(v -> HomeFragment.getInstance().backPress());

        // With DAYS at 7 and a Friday afternoon as now, first becomes the previous Saturday at
        // 00:00:00.000, the start of the oldest row.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        first.add(Calendar.DAY_OF_MONTH, -(DAYS - 1));
        new StepTask(new TaskCallback() {
            @Override
            public void finish(List dbDatas) {
                showHistory(dbDatas);
            }
        }).execute(first.getTimeInMillis(), StepTask.TYPE_FROM, getSPString("data_address"));
    }

    private void showHistory(List<StateModel> dbDatas) {
        // The task can finish after the view is gone; without this guard the views and resources
        // used below would not be there.
        if (llHistory == null || getContext() == null) return;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Map<String, Integer> totals = new HashMap<>();
        if (dbDatas != null) {
            for (StateModel model : dbDatas) {
                // Records and rows are both keyed by the same local yyyy-MM-dd string. For
                // example, 1200 steps at 08:00 and 5400 at 18:00 on one day give that day 5400.
                String day = sdf.format(model.getRecvTime());
                Integer max = totals.get(day);
                if (max == null || model.getSteps() > max) totals.put(day, model.getSteps());
            }
        }
        // Clearing first keeps a second delivery from appending another seven rows.
        llHistory.removeAllViews();
        // Starts at now and goes back one day per row, so the first row is today and the last is
        // six days ago.
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < DAYS; i++) {
            String date = sdf.format(day.getTime());
            Integer steps = totals.get(date);
            TextView item = new TextView(getContext());
            item.setText(getString(R.string.step_history_item, date, steps == null ? 0 : steps));
            item.setTextColor(getResources().getColor(R.color.black));
            item.setTextSize(16);
            // 12 dp in pixels; at density 2.0 that is 24 px above and below.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            item.setPadding(0, padding, 0, padding);
            llHistory.addView(item);
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
    }
}
