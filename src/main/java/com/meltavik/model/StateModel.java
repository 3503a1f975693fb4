package com.meltavik.model;

import org.litepal.crud.DataSupport;

/**
 * One record from the band: a step count (state 1/2) or a sleep state (3 light, 4 awake, 5 deep)
 * that starts at recvTime and lasts mins minutes.
 */
public class StateModel extends DataSupport {
    private long id;
    private String address;
    private int isSync;
    private int isCurrent;
    private long baseTime;
    private long recvTime;
    private int state;
    private int mins;
    private int steps;

    public long getId() { return id; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public void setIsSync(int isSync) { this.isSync = isSync; }
    public void setIsCurrent(int isCurrent) { this.isCurrent = isCurrent; }
    public void setBaseTime(long baseTime) { this.baseTime = baseTime; }
    public long getRecvTime() { return recvTime; }
    public void setRecvTime(long recvTime) { this.recvTime = recvTime; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getMins() { return mins; }
    public void setMins(int mins) { this.mins = mins; }
    public int getSteps() { return steps; }
    public void setSteps(int steps) { this.steps = steps; }
}
