package com.meltavik.model;

import org.litepal.crud.DataSupport;

/**
 * A phone alarm: time "HH:mm", repeat_time the repeat days as Calendar.DAY_OF_WEEK numbers
 * joined by "," (empty for one shot), status "gattOpen" or "gattClose".
 */
public class AlarmModel extends DataSupport {
    public static final String STATUS_ON = "gattOpen";
    public static final String STATUS_OFF = "gattClose";

    private long id;
    private String time;
    private String repeat_time;
    private String status;

    public long getId() { return id; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getRepeat_time() { return repeat_time; }
    public void setRepeat_time(String repeat_time) { this.repeat_time = repeat_time; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
