/*
 * LitePal row for one location fix of a run, holding latitude, longitude and a step count; all
 * fixes of one run share the same time value, which groups them.
 */
package com.meltavik.model;

import org.litepal.crud.DataSupport;

/**
 * One location fix of a run; time is the run's start time.
 */
public class MotionModel extends DataSupport {
    private long id;
    private long time;
    private double lat;
    private double lng;
    private int steps;

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public int getSteps() { return steps; }
    public void setSteps(int steps) { this.steps = steps; }
}
