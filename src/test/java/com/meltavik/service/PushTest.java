/*
 * Robolectric tests for what the app forwards to a connected band and how it answers band
 * commands. connect starts the service, bonds a simulated band, connects and waits for the first
 * sync to end. post feeds notifications through a real NotificationService, while phoneState and
 * SMS broadcasts feed calls and texts. Each test then reads what the band received per push type,
 * or which activity, media key or preference the app produced. myTab and open launch MainActivity
 * on the My tab and open a settings screen from one of its rows.
 */
package com.meltavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.android.material.tabs.TabLayout;
import com.meltavik.R;
import com.meltavik.activity.FindPhoneActivity;
import com.meltavik.activity.MainActivity;
import com.meltavik.constant.Constant;
import com.meltavik.stubs.AppHost;
import com.meltavik.stubs.BandStandIn;
import com.meltavik.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The per-app switches that decide which pushes are sent are written to preferences through
     * this context.
     */
    private final Context app = AppHost.app();
    /**
     * Created on a test's first post and reused for the rest of that test.
     */
    private NotificationService listener;

    /**
     * features is the band's feature bit mask; waits up to 5 s for both a live connection and a
     * sync-end broadcast.
     */
    public static BandStandIn connect(int features) {
        AppHost.startService();
        BandStandIn band = AppHost.bondBand(BandStandIn.OTA_NONE);
        band.setFeatures(features);
        BluetoothLeService.connect(AppHost.BAND_ADDRESS);
        assertTrue(AppHost.runUntil(() -> BluetoothLeService.getConnectionState() && shadowOf(AppHost.app())
                .getBroadcastIntents().stream().anyMatch(i -> Constant.ACTION_SYNC_END.equals(i.getAction())), 5000));
        return band;
    }

    private void post(String pkg, int id, String title, String text) {
        if (listener == null) {
            // create() runs only onCreate, so the listener's connect callback is invoked by hand
            // before the first post.
            listener = Robolectric.buildService(NotificationService.class).create().get();
            listener.onListenerConnected();
        }
        Notification n = new Notification();
        // A null title leaves EXTRA_TITLE unset, as the Twitter and Facebook posts use.
        if (title != null) n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, text);
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), 0);
        // Also marked active on the shadow, so a lookup of active notifications finds it.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        // Runs queued work so the push has reached the band before the caller checks it.
        AppHost.idle();
    }

    @Test
    public void weChatPostReachesTheBand() {
        // No feature bits set; WeChat is pushed as title, colon, space and text under type 4.
        BandStandIn band = connect(0);
        SPUtils.put(app, Constant.WECHAT_NOTIFICATION, true);
        post("com.tencent.mm", 1, "Ann", "Dinner at seven, bring the wine please");
        assertEquals("Ann: Dinner at seven, bring the wine please", band.lastPush(4));
    }

    // push rules: repeats, placeholders, QQ form, switch off
    @Test
    public void filtersDropWhatTheBandShouldNotShow() {
        BandStandIn band = connect(0);
        for (String key : new String[]{Constant.WHATSAPP_NOTIFICATION, Constant.TWITTER_NOTIFICATION,
                Constant.FACEBOOK_NOTIFICATION, Constant.QQ_NOTIFICATION}) SPUtils.put(app, key, true);
        post("com.whatsapp", 1, "Ann", "hi");
        // Same text as the post before but another title: expected dropped, so type 9 holds only
        // Ann's two.
        post("com.whatsapp", 2, "Bob", "hi");
        post("com.whatsapp", 3, "Ann", "bye");
        assertEquals(Arrays.asList("Ann: hi", "Ann: bye"), band.pushes(9));
        post("com.twitter.android", 1, null, "tweet");
        // An identical repeat is pushed once.
        post("com.twitter.android", 1, null, "tweet");
        assertEquals(Arrays.asList("tweet"), band.pushes(8));
        // The placeholder text is dropped and only the real one is pushed.
        post("com.facebook.katana", 1, null, "Tap for options");
        post("com.facebook.katana", 1, null, "Liked your photo");
        assertEquals(Arrays.asList("Liked your photo"), band.pushes(6));
        // Text already in name:text form is pushed unchanged; a plain post gains its title and a
        // colon-space.
        post("com.tencent.mobileqq", 1, "Group", "Ann:hi");
        post("com.tencent.mobileqq", 1, "Ann", "hello");
        assertEquals(Arrays.asList("Ann:hi", "Ann: hello"), band.pushes(5));
        // Posted while the mail switch is off and not pushed; once on, mail is joined as
        // title:text with no space.
        post("com.android.email", 1, "Ann", "mail off");
        SPUtils.put(app, "mail_notification", true);
        post("com.android.email", 1, "Ann", "mail on");
        assertEquals(Arrays.asList("Ann:mail on"), band.pushes(12));
        // Neither switch is set in this test, so both types stay empty.
        post("jp.naver.line.android", 1, "Ann", "off");
        post("com.tencent.mm", 1, "Ann", "off");
        assertTrue(band.pushes(10).isEmpty() && band.pushes(4).isEmpty());
    }

    // an incoming call, and the band's mute and reject
    @Test
    public void callsAndSmsReachTheBandAndTheBandRejects() {
        BandStandIn band = connect(0);
        SPUtils.put(app, Constant.CALL_NOTIFICATION, true);
        SPUtils.put(app, Constant.MESSAGE_NOTIFICATION, true);
        // A ringing broadcast pushes the incoming number under type 1.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("13800138000", band.lastPush(1));
        band.sendCommand(0x03, 1); // mute: ignored on P and later, the link goes on
        // Command 0x01 starts FindPhoneActivity, seen as the next started activity.
        band.sendCommand(0x01);
        AppHost.idle();
        assertEquals(FindPhoneActivity.class.getName(), AppHost.nextActivity().getComponent().getClassName());
        // With ANSWER_PHONE_CALLS granted, 0x03 with 0 rejects the call and one type-2 push
        // follows; the idle broadcast adds a second.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        band.sendCommand(0x03, 0);
        AppHost.idle();
        assertEquals(1, band.pushes(2).size());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(2, band.pushes(2).size());

        // pdus holds raw PDUs; sender and body are pushed as number, colon, space and text under
        // type 3.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("Hi there")}));
        AppHost.idle();
        assertEquals("+15551234567: Hi there", band.lastPush(3));
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("See you "), pdu("at noon")})); // one message in two parts
        AppHost.idle();
        // The two parts are joined in order before pushing.
        assertEquals("+15551234567: See you at noon", band.lastPush(3));
    }

    /**
     * Fixed header bytes followed by the body in UTF-16BE; the last header value is the body
     * length in bytes, e.g. 16 for the eight characters of Hi there. write keeps one byte, so the
     * length fits only for bodies up to 127 characters.
     */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        for (int b : new int[]{0x00, 0x04, 0x0B, 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, 0xF7, 0x00, 0x08,
                0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00, text.length}) pdu.write(b);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /**
     * Sends the phone-state broadcast with the number the call test expects on the band, then runs
     * queued work.
     */
    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000"));
        AppHost.idle();
    }

    @Test
    public void musicPushedAndBandKeysBecomeMediaKeys() {
        // 0x01 sets only bit 0, which BandSyncTest ties to has_music; title and artist are pushed
        // joined by a space under type 48.
        BandStandIn band = connect(0x01);
        post("com.netease.cloudmusic", 1, "Yesterday", "The Beatles");
        assertEquals("Yesterday The Beatles", band.lastPush(48));
        // Command 0x02 with argument 3 is expected to dispatch KEYCODE_MEDIA_NEXT twice through
        // AudioManager.
        band.sendCommand(0x02, 3);
        AppHost.idle();
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), shadowOf(audio)
                .getDispatchedMediaKeyEvents().stream().map(KeyEvent::getKeyCode).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void findPhoneOpensAndClosesItself() {
        BandStandIn band = connect(0);
        band.sendCommand(0x01);
        AppHost.idle();
        Intent intent = AppHost.nextActivity();
        assertEquals(FindPhoneActivity.class.getName(), intent.getComponent().getClassName());
        Activity find = Robolectric.buildActivity(FindPhoneActivity.class, intent).setup().get();
        // The screen must still be open after 1800 ms and finishing by 1900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertFalse(find.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(find.isFinishing());
    }

    @Test
    public void notificationSwitchesAreStoredAndObeyed() throws Exception {
        BandStandIn band = connect(0);
        // Each switch starts off, so one click stores true under the key at the same index.
        Activity screen = open(myTab(), R.id.rl_app_notify);
        int[] ids = {R.id.sc_call, R.id.sc_message, R.id.sc_wechat, R.id.sc_qq, R.id.sc_fb, R.id.sc_twitter,
                R.id.sc_whatsapp, R.id.sc_line, R.id.sc_instagram, R.id.sc_mail};
        String[] keys = {"call_notification", "message_notification", "wechat_notification", "qq_notification",
                "fb_notification", "twitter_notification", "whatsapp_notification", "line_notification",
                "instagram_notification", "mail_notification"};
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            assertEquals(keys[i], true, SPUtils.get(app, keys[i], false));
        }
        // Pushed while WeChat is on; after switching it off, the second post must not reach the
        // band.
        post("com.tencent.mm", 1, "Ann", "on");
        screen.findViewById(R.id.sc_wechat).performClick();
        assertEquals(false, SPUtils.get(app, "wechat_notification", true));
        post("com.tencent.mm", 1, "Ann", "off");
        assertEquals(Arrays.asList("Ann: on"), band.pushes(4));
    }

    /**
     * Starts the app from its launcher (consent given, today's store check done: no network) and
     * opens the My tab.
     */
    public static MainActivity myTab() {
        // The check time is stored in seconds since the epoch, the unit UpdateTest also uses for
        // its day window.
        SPUtils.put(AppHost.app(), "privacy_policy_version", "1.0");
        SPUtils.put(AppHost.app(), "check_app_version_time", System.currentTimeMillis() / 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppHost.app().getPackageManager()
                .getLaunchIntentForPackage(AppHost.app().getPackageName())).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabLayout)).getTabAt(3).select();
        AppHost.idle();
        return main;
    }

    /**
     * Clicks a row and builds the screen the app started.
     */
    public static Activity open(Activity from, int row) throws Exception {
        from.findViewById(row).performClick();
        AppHost.idle();
        Intent intent = AppHost.nextActivity();
        while (intent.getComponent() == null) intent = AppHost.nextActivity(); // the find tab's permission request
        // The class is loaded by name from the intent, so any Activity a row starts is built and
        // set up the same way.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        AppHost.idle();
        return screen;
    }
}
