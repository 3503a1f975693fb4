package com.meltavik.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds state for one outgoing push: its type, its size, a count, and a list of byte arrays.
 */
public class PushMessage {
    private int pushType;
    private int pushSize = 0;
    private int pushCount = 0;
    private List<byte[]> pushList = new ArrayList<>();

    /**
     * Clears every queued byte array. pushType becomes -1, and pushSize and pushCount return to 0.
     */
    private void resetPush(){
        pushList.clear();
        pushType = -1;
        pushSize = 0;
        pushCount = 0;
    }

    public void pushIncoming(String name){

    }

    public void pushNext(){

    }

    public void pushMessage(String body, int type){

    }

    public void pushCalendar(){

    }

    public void pushMusic(){

    }


}
