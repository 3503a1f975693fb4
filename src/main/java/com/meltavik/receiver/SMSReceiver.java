/*
 * When "message_notification" is true, turns an incoming SMS broadcast into ACTION_RECV_SMS,
 * limited to this app. "has_content" marks whether the broadcast had extras. With extras, every
 * PDU is decoded and "push_content" gets the sender name, a colon and the joined message text. The
 * broadcast is sent whether or not extras were present.
 */
package com.meltavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.meltavik.service.BluetoothLeService;
import com.meltavik.utils.SPUtils;

/**
 *  短信广播监听
 */
public class SMSReceiver extends BroadcastReceiver {

    public static final String TAG = "SMSReceiver";
    public static final boolean DEBUG = true;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (DEBUG) Log.i(TAG, "onReceive() - " + action);
        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            Boolean msg_noti = (boolean) SPUtils.get(context, "message_notification", false);
            if (!msg_noti) return;

            Intent msgIntent = new Intent("com.gj.meltavik.ACTION_RECV_SMS");
            // setPackage limits delivery to this app's own receivers.
            msgIntent.setPackage(context.getPackageName());
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                msgIntent.putExtra("has_content", false);
                if (DEBUG) Log.i(TAG, "bundle == null");
            } else {
                msgIntent.putExtra("has_content", true);
                // Each element of the "pdus" extra is one raw PDU, cast to byte[] for decoding
                // below.
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdus.length];
                if (DEBUG) Log.i(TAG, "pdus.length = " + pdus.length);

                // Starts empty so the first body is not prefixed. Bodies "Hel" and "lo" from one
                // sender end as "Name: Hello".
                String msg = "";
                for (int i=0; i<pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    // A message split over several PDUs is joined part by part; each pass puts
                    // the text so far with the sender name.
                    msg += messages[i].getMessageBody();
                    // Each putExtra replaces the earlier value, so the intent carries only the
                    // last pass, named from that PDU's sender.
                    msgIntent.putExtra("push_content",
                            BluetoothLeService.getSMSName(messages[i].getOriginatingAddress())+ ": " + msg);
                }
            }
            // Reached in both branches, so a broadcast without extras still sends one with
            // has_content false.
            context.sendBroadcast(msgIntent);
        }
    }
}
