/*
 * Callback that receives one heart-rate reading as a single integer.
 */
package com.meltavik.service;

public interface  HRInterface {
    void reportHR(int bHR);
}
