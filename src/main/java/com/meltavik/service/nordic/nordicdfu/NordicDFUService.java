package com.meltavik.service.nordic.nordicdfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service started by NordicDfu; its notification opens DfuNotificationActivity.
 */
public class NordicDFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuNotificationActivity.class;
    }
}
