/*
 * Keeps the alarm list in step with the stored AlarmModel rows and the system alarm schedule.
 * refresh reloads the rows into alarms and notifies AlarmAdapter, which binds each row and sends
 * switch flips to setAlarmOn. setAlarmOn stores the new status before AlarmUtils schedules or
 * cancels the alarm. The add dialog turns the checked boxes into a comma-separated list of day
 * numbers, and repeatText turns that list back into day names.
 */
package com.meltavik.alarm;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.model.AlarmModel;
import com.meltavik.receiver.AlarmClockReceiver;
import com.meltavik.utils.AlarmUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Alarm list: each row switches its alarm on (scheduled) or off (cancelled); tv_add creates a new
 * alarm, switched on. The list is reloaded on start and when AlarmClockReceiver posts
 * ALARM_SINGLE after switching a one-shot alarm off.
 */
public class AlarmActivity extends BaseActivity {

    /**
     * cb_day_N stands for Calendar.DAY_OF_WEEK N (1 = Sunday).
     */
    private static final int[] DAY_BOXES = {R.id.cb_day_1, R.id.cb_day_2, R.id.cb_day_3,
            R.id.cb_day_4, R.id.cb_day_5, R.id.cb_day_6, R.id.cb_day_7};

    /**
     * Shared by refresh and the adapter; refresh clears and refills it in place, so the adapter's
     * view of the list stays current.
     */
    private final List<AlarmModel> alarms = new ArrayList<>();
    private AlarmAdapter adapter;
    /**
     * Filled from alarm_week_days in init, index 0 being Sunday to match DAY_BOXES; the dialog and
     * repeatText both read indexes 0 to 6, so the array needs at least seven entries.
     */
    private String[] weekDays;

    @Override
    protected int getResourceId() {
        return R.layout.activity_alarm;
    }

    @Override
    protected void init() {
        setTitleText(R.string.alarm_title);
        weekDays = getResources().getStringArray(R.array.alarm_week_days);
        ListView listView = findViewById(R.id.lv_alarm);
        // tv_empty is shown in place of the list while alarms is empty.
        listView.setEmptyView(findViewById(R.id.tv_empty));
        adapter = new AlarmAdapter();
        listView.setAdapter(adapter);
        findViewById(R.id.tv_add).setOnClickListener(v -> showAddDialog());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().register(this);
        // Events are not received while the screen is stopped, so the list is reloaded on each
        // start to pick up any change made meanwhile.
        refresh();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // Any other String posted on the bus is ignored.
        if (AlarmClockReceiver.ALARM_SINGLE.equals(event)) refresh();
    }

    private void refresh() {
        alarms.clear();
        // The where clause id > 0 matches every saved row, and rows are listed by ascending id.
        alarms.addAll(DataSupport.where("id > ?", "0").order("id ASC").find(AlarmModel.class));
        adapter.notifyDataSetChanged();
    }

    private void showAddDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_alarm_add, null);
        TimePicker timePicker = view.findViewById(R.id.tp_alarm);
        timePicker.setIs24HourView(true);
        CheckBox[] boxes = new CheckBox[DAY_BOXES.length];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = view.findViewById(DAY_BOXES[i]);
            // Box i is labelled weekDays[i], so box 0 is Sunday.
            boxes[i].setText(weekDays[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.alarm_add)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        addAlarm(timePicker.getHour(), timePicker.getMinute(), boxes))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void addAlarm(int hour, int minute, CheckBox[] boxes) {
        StringBuilder repeat = new StringBuilder();
        for (int i = 0; i < boxes.length; i++) {
            if (!boxes[i].isChecked()) continue;
            if (repeat.length() > 0) repeat.append(',');
            // Box index i is stored as day i + 1, so Sunday and Tuesday checked give "1,3"; with
            // no box checked the string stays empty, which repeatText shows as a one-shot alarm.
            repeat.append(i + 1);
        }
        AlarmModel alarm = new AlarmModel();
        // Zero-padded 24-hour text, so 7 and 5 give "07:05"; Locale.ENGLISH keeps ASCII digits
        // whatever the device locale.
        alarm.setTime(String.format(Locale.ENGLISH, "%02d:%02d", hour, minute));
        alarm.setRepeat_time(repeat.toString());
        alarm.setStatus(AlarmModel.STATUS_ON);
        // Only a row that was saved gets scheduled; the list is reloaded either way.
        if (alarm.save()) AlarmUtils.startAlarmClock(this, alarm);
        refresh();
    }

    private void setAlarmOn(AlarmModel alarm, boolean on) {
        alarm.setStatus(on ? AlarmModel.STATUS_ON : AlarmModel.STATUS_OFF);
        // The status is written to the stored row with this id before the alarm is scheduled or
        // cancelled.
        alarm.update(alarm.getId());
        if (on) {
            AlarmUtils.startAlarmClock(this, alarm);
        } else {
            AlarmUtils.cancelAlarmClock(this, alarm);
        }
    }

    /**
     * "Once" for a one-shot alarm, "Every day" for all seven, else the day names Sunday first.
     */
    private String repeatText(String repeat) {
        if (repeat == null || repeat.trim().isEmpty()) return getString(R.string.alarm_once);
        // Spaces are removed before splitting, so "1, 3" matches like "1,3"; entries outside 1–7
        // are never looked up and are ignored.
        List<String> days = Arrays.asList(repeat.replace(" ", "").split(","));
        StringBuilder text = new StringBuilder();
        int count = 0;
        // Walking d from 1 to 7 puts the names in week order whatever order the string uses, and
        // counts a repeated day once: "3,1,3" gives weekDays[0] then weekDays[2], with count 2.
        for (int d = 1; d <= 7; d++) {
            if (!days.contains(String.valueOf(d))) continue;
            if (text.length() > 0) text.append(' ');
            text.append(weekDays[d - 1]);
            count++;
        }
        if (count == 7) return getString(R.string.alarm_every_day);
        // count is 0 when the string held only unknown entries such as "9", which also reads as
        // once.
        return count == 0 ? getString(R.string.alarm_once) : text.toString();
    }

    private class AlarmAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public AlarmModel getItem(int position) {
            return alarms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the alarm's database id.
            return alarms.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AlarmActivity.this).inflate(R.layout.item_alarm, parent, false);
            }
            // Captured by the switch listener below, so a flip acts on the alarm this row shows
            // now, even when the row view is recycled.
            AlarmModel alarm = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_alarm_time)).setText(alarm.getTime());
            ((TextView) convertView.findViewById(R.id.tv_alarm_repeat)).setText(repeatText(alarm.getRepeat_time()));
            SwitchCompat switchView = convertView.findViewById(R.id.sc_alarm);
            // The listener is dropped while a recycled row shows this alarm's state.
            switchView.setOnCheckedChangeListener(null);
            // The listener is detached at this point, so setting the state while binding neither
            // schedules nor cancels anything.
            switchView.setChecked(AlarmModel.STATUS_ON.equals(alarm.getStatus()));
            switchView.setOnCheckedChangeListener((buttonView, isChecked) -> setAlarmOn(alarm, isChecked));
            return convertView;
        }
    }
}
