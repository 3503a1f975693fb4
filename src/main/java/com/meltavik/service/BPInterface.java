/*
 * Callback that receives one blood-pressure reading as systolic and diastolic integers.
 */
package com.meltavik.service;

public interface BPInterface {

    void reportBP(int systolic, int diastolic);
}
