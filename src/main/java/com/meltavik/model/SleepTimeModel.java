/*
 * LitePal row for the band's sleep split of one day, with deep, light and awake minutes, tagged
 * with the band's address and the day string in recv_date. It has only plain accessors; LitePal
 * uses the id field as the row key.
 */
package com.meltavik.model;

import org.litepal.crud.DataSupport;

/**
 * The band's sleep analysis of one day, in minutes.
 */
public class SleepTimeModel extends DataSupport {
    private long id;
    private String address;
    private int deep;
    private int light;
    private int awake;
    private String recv_date;

    public void setAddress(String address) { this.address = address; }
    public int getDeep() { return deep; }
    public void setDeep(int deep) { this.deep = deep; }
    public int getLight() { return light; }
    public void setLight(int light) { this.light = light; }
    public int getAwake() { return awake; }
    public void setAwake(int awake) { this.awake = awake; }
    public String getRecv_date() { return recv_date; }
    public void setRecv_date(String recv_date) { this.recv_date = recv_date; }
}
