/*
 * Listens to status-bar notifications posted by other apps and turns selected ones into broadcasts
 * addressed only to this app's own package. onNotificationPosted drops notifications without a
 * notification object or extras and skips system packages except the system mail app. It may
 * refresh music state from all active notifications, then picks one branch by package-name
 * substring. Each branch checks a per-app boolean preference, builds a push_content string from
 * the title and text extras, and broadcasts it with its own action. listenerConnected gates the
 * music refresh, and the last-text and last-time fields carry duplicate suppression from one call
 * to the next.
 */
package com.meltavik.service;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.meltavik.app.MyApplication;
import com.meltavik.service.nordic.MusicManager;
import com.meltavik.utils.SPUtils;

/*
 *  Description: This service must be enabled in Settings -> Security -> Notification access, or the notification won't be received.
 */
public class NotificationService extends NotificationListenerService {

    /**
     * Compile-time switch for most of the Log.i calls below; the PACKAGENAME_MESSAGE branch logs
     * without checking it.
     */
    public static final boolean     DEBUG = true;
    public static final String      TAG = NotificationService.class.getSimpleName();

    /**
     * Matched with String.contains, not equals, so any package whose name includes one of these
     * strings takes that branch; "com.tencent.mobileqqi" already contains PACKAGENAME_QQ, so the
     * first QQ test catches it.
     */
    public static final String PACKAGENAME_QQ          = "com.tencent.mobileqq";
    public static final String PACKAGENAME_QQ_HD       = "com.tencent.minihd.qq";
    public static final String PACKAGENAME_QQ_LITE     = "com.tencent.qqlite";             // QQ 轻聊版
    public static final String PACKAGENAME_QQ_I        = "com.tencent.mobileqqi";          // QQi
    public static final String PACKAGENAME_WECHAT      = "com.tencent.mm";
    public static final String PACKAGENAME_FACEBOOK    = "com.facebook.katana";
    public static final String PACKAGENAME_FACEBOOK_LITE   = "com.facebook.lite";
    public static final String PACKAGENAME_MESSAGE         = "com.facebook.orca";
    public static final String PACKAGENAME_MESSAGE_LITE    = "com.facebook.mlite";
    public static final String PACKAGENAME_TWITTER         = "com.twitter.android";
    public static final String PACKAGENAME_WHATSAPP        = "com.whatsapp";
    public static final String PACKAGENAME_LINE            = "jp.naver.line.android";
    public static final String PACKAGENAME_INSTAGRAM       = "com.instagram.android";

    /**
     * Per-instance duplicate-suppression state, read and written only by the PACKAGENAME_TWITTER
     * and PACKAGENAME_WHATSAPP branches; the empty-string start value never equals a forwarded
     * text, because empty texts return before the comparison.
     */
    private long lastTwitterTime    = 0;
    private String lastTwitterText  = "";
    private long lastWhatsAppTime   = 0;
    private String lastWhatsAppText = "";

    /**
     * Set only by onListenerConnected and cleared only by onListenerDisconnected, so
     * getActiveNotifications is called only while the listener is bound.
     */
    private boolean listenerConnected = false;
    
    @Override
    public void onCreate() {

        if (DEBUG) Log.i(TAG, "onCreate()");
        
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (DEBUG) Log.i(TAG, "onStartCommand()");
        
        // START_STICKY asks the system to recreate the service after it is killed, instead of
        // leaving it stopped.
        return START_STICKY;
    }
    
    /**
     * Runs for every posted notification; at most one package branch runs per call, and each
     * branch returns early when its preference is off or its text is missing.
     */
    @Override
	public void onNotificationPosted(StatusBarNotification sbn) {

        if (sbn == null) {
            if (DEBUG) Log.i(TAG, "sbn == null");
            return;
        }

        if (DEBUG) Log.i(TAG, "sbn.getId() = " + sbn.getId());
        if (DEBUG) Log.i(TAG, "onNotificationPosted() - " + sbn.getPackageName());
        
        // Only the first two null checks can end the method: if getNotification() or extras is
        // null, the next dereference throws NullPointerException, the catch returns, and all later
        // code may assume both are non-null.
        try {
            if (sbn.getNotification() == null) {
                if (DEBUG) Log.i(TAG, "sbn.getNotification() == null");
            }

            if (sbn.getNotification().extras == null) {
                if (DEBUG) Log.i(TAG, "sbn.getNotification().extras == null");
            }

            // A null title or text is only logged here; each branch below handles those nulls
            // itself.
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) == null) {
                if (DEBUG) Log.i(TAG, "sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) == null");
            }

            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) == null) {
                if (DEBUG) Log.i(TAG, "sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) == null");
            }
        } catch (NullPointerException e) {
            return;
        }

        // The null-sbn return above guarantees sbn here; the package-name prefix test that follows
        // lets "com.android.email" through so it can reach the system mail branch at the end of
        // the chain.
        String packageName = sbn.getPackageName();

        // System packages return before the music parse and before every branch, except the
        // system email app, which has its own branch below.
        if (packageName.startsWith("com.android.") && !packageName.contains("com.android.email")) {
            return;
        }

        // Music control
        if (listenerConnected && (boolean) SPUtils.get(MyApplication.getInstance(), "has_music", false)) {
            MusicManager.parseNotification(getActiveNotifications());
        }

        // Branches are tested in order and the first match wins, so a package whose name holds two
        // of the constants takes the earlier branch.
        if (packageName.contains(PACKAGENAME_WECHAT)) {
            
            int id = sbn.getId();
            if (DEBUG) Log.i(TAG, "sbn.getId() = " + sbn.getId());
            // Notifications with id 40 return here, before the preference is even read.
            if(id==40){
                return;
            }
            // Every per-app preference defaults to false, so no notification is forwarded until
            // its key has been stored as true.
            boolean setWeChat = (boolean) SPUtils.get(getBaseContext(), "wechat_notification", false);

            // if the user enabled this notification type
            if (setWeChat) {
                
                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_WECHAT_NOTIFICATION");
                // setPackage limits delivery to receivers inside this app; the same holds for
                // every intent built below.
                messageIntent.setPackage(getPackageName());
                String extraText = "";
                String extraTitle = "";
                boolean isTitleNull = false;
                boolean isTextNull = false;

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    isTextNull = true;
                }

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                    extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                } else {
                    isTitleNull = true;
                }

                if (DEBUG) Log.i(TAG, "PACKAGENAME_WECHAT - isTitleNull = " + isTitleNull);
                if (DEBUG) Log.i(TAG, "PACKAGENAME_WECHAT - extraTitle = " + extraTitle);

                if (isTextNull) {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_WECHAT - isTextNull = " + isTextNull);
                    return;
                } else {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_WECHAT - extraText = " + extraText);
                }

                // Example: title "Alice" and text "hello" give "Alice: hello", while text "Alice:
                // hello" already contains "Alice" and is sent as it is; an empty title is
                // contained in every text, so the text then goes out alone.
                if (!isTitleNull) {

                    // prepend the title unless the text already contains it
                    if (!extraText.contains(extraTitle)) {

                        messageIntent.putExtra("has_content", true);
                        messageIntent.putExtra("push_content", extraTitle + ": " + extraText);
                        this.sendBroadcast(messageIntent);
                    } else {

                        messageIntent.putExtra("has_content", true);
                        messageIntent.putExtra("push_content", extraText);
                        this.sendBroadcast(messageIntent);
                    }
                } else {

                    messageIntent.putExtra("has_content", true);
                    messageIntent.putExtra("push_content", extraText);
                    this.sendBroadcast(messageIntent);
                }
            }
        } else if (packageName.contains(PACKAGENAME_QQ) || packageName.contains(PACKAGENAME_QQ_I)
                || packageName.contains(PACKAGENAME_QQ_HD)|| packageName.contains(PACKAGENAME_QQ_LITE)) {

            // All four QQ constants share the "qq_notification" preference and the QQ action.
            boolean setQQ = (boolean) SPUtils.get(getBaseContext(), "qq_notification", false);

            // if the user enabled this notification type
            if (setQQ) {

                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_QQ_NOTIFICATION");
                messageIntent.setPackage(getPackageName());
                String extraText = "";
                String extraTitle = "";
                boolean isTitleNull = false;
                boolean isTextNull = false;

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    isTextNull = true;
                }

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                    extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                } else {
                    isTitleNull = true;
                }

                if (DEBUG) Log.i(TAG, "PACKAGENAME_QQ - isTitleNull = " + isTitleNull);
                if (DEBUG) Log.i(TAG, "PACKAGENAME_QQ - extraTitle = " + extraTitle);

                if (isTextNull) {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_QQ - isTextNull = " + isTextNull);
                    return;
                } else {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_QQ - extraText = " + extraText);
                }

                // text already has the "sender:message" form
                if (extraText.split(":").length == 2) {

                    // Reached when splitting the text on ':' yields exactly two pieces: "Bob:hi"
                    // gives ["Bob","hi"] and is sent unchanged, while "hi" (one piece) or "a:b:c"
                    // (three) go to the title prefix; split drops trailing empty pieces, so "Bob:"
                    // counts as one piece.
                    messageIntent.putExtra("has_content", true);
                    messageIntent.putExtra("push_content", extraText);
                    this.sendBroadcast(messageIntent);
                } else {

                    if (!isTitleNull) {

                        messageIntent.putExtra("has_content", true);
                        messageIntent.putExtra("push_content", extraTitle + ": " + extraText);
                        this.sendBroadcast(messageIntent);
                    } else {

                        messageIntent.putExtra("has_content", true);
                        messageIntent.putExtra("push_content", extraText);
                        this.sendBroadcast(messageIntent);
                    }
                }
            }
        } else if(packageName.contains(PACKAGENAME_FACEBOOK) || packageName.contains(PACKAGENAME_FACEBOOK_LITE)){

            // The "fb_notification" key also controls the PACKAGENAME_MESSAGE branch, so one
            // switch enables or disables both.
            boolean setFacebook = (boolean) SPUtils.get(getBaseContext(), "fb_notification", false);

            // if the user enabled this notification type
            if (setFacebook) {
                
                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_FACEBOOK_NOTIFICATION");
                messageIntent.setPackage(getPackageName());
                String extraText = "";
                boolean isTextNull = false;
                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    isTextNull = true;
                }

                if (isTextNull) {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_FACEBOOK - isTextNull = " + isTextNull);
                    return;
                } else {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_FACEBOOK - extraText = " + extraText);
                }

                // skip the "tap for options" placeholder text
                if (extraText.equalsIgnoreCase("點按查看選項") ||
                        extraText.equalsIgnoreCase("轻触可查看选项") ||
                        extraText.equalsIgnoreCase("Tap for options") ||
                        extraText.equalsIgnoreCase("Tik voor opties") ||
                        extraText.equalsIgnoreCase("Коснитесь, чтобы посмотреть меню") ||
                        extraText.equalsIgnoreCase("Toca para ver las opciones") ||
                        extraText.equalsIgnoreCase("Toca para obteres opções") ||
                        extraText.equalsIgnoreCase("Appuyez pour afficher les options") ||
                        extraText.equalsIgnoreCase("Für weitere Optionen antippen")) {
                    // Only whole, case-insensitive matches are dropped; a longer text that merely
                    // includes one of these phrases is still forwarded.
                    return;
                }

                messageIntent.putExtra("has_content", true);
                messageIntent.putExtra("push_content", extraText);
                this.sendBroadcast(messageIntent);
            }
        /// start of FB message/orca
        } else if (packageName.contains(PACKAGENAME_MESSAGE) || packageName.contains(PACKAGENAME_MESSAGE_LITE)) {

            int id = sbn.getId();
            if (DEBUG) Log.i(TAG, "sbn.getId() = " + sbn.getId());
            // only the message notification ids are forwarded
            if (packageName.contains(PACKAGENAME_MESSAGE)){
                // The id filter runs before the preference read: PACKAGENAME_MESSAGE forwards only
                // id 10000 and PACKAGENAME_MESSAGE_LITE only id 0, and any other id ends the call.
                if(id!=10000){
                    return;
                }
            }else if(packageName.contains(PACKAGENAME_MESSAGE_LITE)){
                if(id!=0){
                    return;
                }
            }

            boolean setFacebook = (boolean) SPUtils.get(getBaseContext(), "fb_notification", false);

            // if the user enabled this notification type
            if (setFacebook){

                // The intent carries the text alone; this branch never reads the title.
                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_FACEBOOK_MESSAGE_NOTIFICATION");
                messageIntent.setPackage(getPackageName());
                String extraText = "";
                boolean isTextNull=false;

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                }else{
                    isTextNull=true;
                }

                if(isTextNull){
                    Log.i(TAG,"isTextNull = "+isTextNull);
                    return;
                }else{
                    Log.i(TAG,"extraText = "+extraText);
                }

                messageIntent.putExtra("has_content", true);
                messageIntent.putExtra("push_content", extraText);
                this.sendBroadcast(messageIntent);
            }
        /// end of FB message/orca
        } else if(packageName.contains(PACKAGENAME_TWITTER)){

            boolean setTwitter = (boolean) SPUtils.get(getBaseContext(), "twitter_notification", false);

            // if the user enabled this notification type
            if (setTwitter) {

                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_TWITTER_NOTIFICATION");
                messageIntent.setPackage(getPackageName());
                String extraText = "";
                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    // Unlike the other branches, a null text returns without logging.
                    return;
                }
                if (DEBUG) Log.i(TAG, "PACKAGENAME_TWITTER - extraText = " + extraText);

                // Empty text returns before the duplicate check, so lastTwitterText never holds an
                // empty string.
                if (extraText.equals("")) {
                    return;
                }

                // drop the same text repeated within one second
                if (extraText.equals(lastTwitterText)) {

                    // The window slides, because a dropped repeat also refreshes lastTwitterTime:
                    // "hi" sent at 0 ms, repeated at 600 ms (dropped, time 600) and at 1500 ms
                    // (900 < 1000, dropped), is sent again only at 2600 ms or later.
                    if (System.currentTimeMillis() - lastTwitterTime < 1000) {

                        lastTwitterTime = System.currentTimeMillis();
                        return;
                    } else {

                        lastTwitterTime = System.currentTimeMillis();
                        messageIntent.putExtra("has_content", true);
                        messageIntent.putExtra("push_content", extraText);
                        this.sendBroadcast(messageIntent);
                    }
                } else {
                    lastTwitterTime = System.currentTimeMillis();
                    // lastTwitterText changes only when a different text arrives, so after a gap
                    // of 1000 ms or more the same text is sent again with the stored text left as
                    // it was.
                    lastTwitterText = extraText;
                    messageIntent.putExtra("has_content", true);
                    messageIntent.putExtra("push_content", extraText);
                    this.sendBroadcast(messageIntent);
                }
            }
        } else if(packageName.contains(PACKAGENAME_WHATSAPP)){

            boolean setWhatsApp = (boolean) SPUtils.get(getBaseContext(), "whatsapp_notification", false);

            // if the user enabled this notification type
            if (setWhatsApp) {

                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_WHATSAPP_NOTIFICATION");
                messageIntent.setPackage(getPackageName());
                String extraText = "";
                String extraTitle = "";
                boolean isTextNull = false;
                boolean isTitleNull = false;

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    isTextNull = true;
                }

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                    extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                } else {
                    isTitleNull = true;
                }

                if (DEBUG) Log.i(TAG, "PACKAGENAME_WHATSAPP - isTitleNull = " + isTitleNull);
                if (DEBUG) Log.i(TAG, "PACKAGENAME_WHATSAPP - extraTitle = " + extraTitle);

                if (isTextNull) {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_WHATSAPP - isTextNull = " + isTextNull);
                    return;
                } else {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_WHATSAPP - extraText = " + extraText);
                }

                // neglect these non-content messages, which are triggered only when a new message coming
                if (extraText.contains("条新信息") || extraText.contains("個新訊息") ||
                        extraText.contains("new messages") || extraText.contains("neue Nachrichten") ||
                        extraText.contains("mensajes nuevos") || extraText.contains("nouveaux messages") ||
                        extraText.contains("nieuwe berichten") || extraText.contains("mensagens não lidas") ||
                        extraText.contains("новых сообщения") || extraText.contains("новых сообщений")) {
                    // These are substring tests, so any text containing one of the phrases
                    // anywhere is dropped, not only exact matches.
                    return;
                }

                // Checked after the phrase filter; an empty text never reaches the dedupe fields,
                // so lastWhatsAppText is never empty.
                if (extraText.equals("")) {
                    return;
                }

                // drop the same text repeated within one second
                if (extraText.equals(lastWhatsAppText)) {

                    // Same sliding one-second window as the PACKAGENAME_TWITTER branch: a dropped
                    // repeat pushes lastWhatsAppTime forward, so a stream of identical texts under
                    // 1000 ms apart stays suppressed.
                    if (System.currentTimeMillis() - lastWhatsAppTime < 1000) {

                        lastWhatsAppTime = System.currentTimeMillis();
                        return;
                    } else {

                        lastWhatsAppTime = System.currentTimeMillis();

                        if (!isTitleNull) {

                            // A title holding both '(' and ')' is joined to the text with no
                            // separator, e.g. "X (Y)" and "hi" give "X (Y)hi"; any other title
                            // gives "title: text".
                            if (extraTitle.contains("(") && extraTitle.contains(")")) {

                                messageIntent.putExtra("has_content", true);
                                messageIntent.putExtra("push_content", extraTitle + extraText);
                                this.sendBroadcast(messageIntent);
                            } else {

                                messageIntent.putExtra("has_content", true);
                                messageIntent.putExtra("push_content", extraTitle + ": " + extraText);
                                this.sendBroadcast(messageIntent);
                            }
                        } else {

                            messageIntent.putExtra("has_content", true);
                            messageIntent.putExtra("push_content", extraText);
                            this.sendBroadcast(messageIntent);
                        }
                    }
                } else {

                    lastWhatsAppTime = System.currentTimeMillis();
                    // Both send paths build push_content the same way; they differ only in that
                    // this one also stores the new text for the next comparison.
                    lastWhatsAppText = extraText;

                    if (!isTitleNull) {

                        if (extraTitle.contains("(") && extraTitle.contains(")")) {

                            messageIntent.putExtra("has_content", true);
                            messageIntent.putExtra("push_content", extraTitle + extraText);
                            this.sendBroadcast(messageIntent);
                        } else {

                            messageIntent.putExtra("has_content", true);
                            messageIntent.putExtra("push_content", extraTitle + ": " + extraText);
                            this.sendBroadcast(messageIntent);
                        }
                    } else {

                        messageIntent.putExtra("has_content", true);
                        messageIntent.putExtra("push_content", extraText);
                        this.sendBroadcast(messageIntent);
                    }
                }
            }
        } else if(packageName.contains(PACKAGENAME_INSTAGRAM)){

            boolean setInstagram = (boolean) SPUtils.get(getBaseContext(), "instagram_notification", false);

            // if the user enabled this notification type
            if (setInstagram) {

                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_INSTAGRAM_NOTIFICATION");
                messageIntent.setPackage(getPackageName());
                String extraText = "";

                boolean isTextNull = false;
                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    isTextNull = true;
                }

                // Null text ends the call; an empty text is still forwarded, since this branch has
                // no empty check.
                if (isTextNull) {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_INSTAGRAM - isTextNull = " + isTextNull);
                    return;
                } else {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_INSTAGRAM - extraText = " + extraText);
                }

                messageIntent.putExtra("has_content", true);
                messageIntent.putExtra("push_content", extraText);
                this.sendBroadcast(messageIntent);
            }
        } else if(packageName.contains(PACKAGENAME_LINE)){

            if (DEBUG) Log.i(TAG, "PACKAGENAME_LINE - sbn.getId() = " + sbn.getId());

            boolean setLINE = (boolean) SPUtils.get(getBaseContext(), "line_notification", false);

            // if the user enabled this notification type
            if (setLINE) {

                Intent messageIntent = new Intent("com.gj.meltavik.ACTION_LINE_NOTIFICATION");
                messageIntent.setPackage(getPackageName());
                String extraText = "";
                String extraTitle = "";
                boolean isTextNull = false;
                boolean isTitleNull = false;

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    isTextNull = true;
                }

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                    extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                } else {
                    isTitleNull = true;
                }

                if (DEBUG) Log.i(TAG, "PACKAGENAME_LINE - isTitleNull = " + isTitleNull);
                if (DEBUG) Log.i(TAG, "PACKAGENAME_LINE - extraTitle = " + extraTitle);

                if (isTextNull) {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_LINE - isTextNull = " + isTextNull);
                    return;
                } else {
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_LINE - extraText = " + extraText);
                }

                // has_content is set before the title test, so every LINE broadcast carries it
                // whichever content form is chosen.
                messageIntent.putExtra("has_content", true);

                if(isTitleNull){
                    messageIntent.putExtra("push_content", extraText);
                }else{
                    messageIntent.putExtra("push_content", extraTitle + ": " + extraText);
                }
                this.sendBroadcast(messageIntent);
            }


        } else if (packageName.contains("com.tencent.androidqqmail")) {
            // qq mail

            boolean setMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
            // All five mail branches share the "mail_notification" key and the mail action, and
            // none of them drops a notification for null or empty text.
            if (!setMail) {
                return;
            }

            String extraText = "";
            String extraTitle = null;
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            }
            // The mail intents set only push_content; has_content, which the messaging branches
            // add, is not put here.
            Intent mailIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
            // Joined with ':' and no space, unlike the ": " of the other branches; a null text
            // stays "", so title "Inbox" with no text gives "Inbox:", and with no title the
            // possibly empty text is sent alone.
            mailIntent.putExtra("push_content", extraTitle != null ? extraTitle+":"+extraText:extraText);
            mailIntent.setPackage(getPackageName());
            this.sendBroadcast(mailIntent);
        } else if (packageName.contains("com.netease.mobimail") || packageName.contains("com.netease.mail")
                || (packageName.contains("com.netease") && packageName.contains("mail"))) {
            // 网易邮箱
            boolean setMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
            // The third condition on this branch already covers both named packages, so any
            // package containing both "com.netease" and "mail" lands here.
            if (!setMail) {
                return;
            }
            String extraText = "";
            String extraTitle = null;
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            }
            Intent mailIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
            mailIntent.putExtra("push_content", extraTitle != null ? extraTitle+":"+extraText:extraText);
            mailIntent.setPackage(getPackageName());
            this.sendBroadcast(mailIntent);
        } else if (packageName.contains("com.microsoft.office.outlook")) {
            // outlook
            boolean setMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
            if (!setMail) {
                return;
            }
            String extraText = "";
            String extraTitle = null;
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            }
            Intent mailIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
            mailIntent.putExtra("push_content", extraTitle != null ? extraTitle+":"+extraText:extraText);
            mailIntent.setPackage(getPackageName());
            this.sendBroadcast(mailIntent);
        } else if (packageName.contains("com.android.email")) {
            // 系统自带邮箱
            boolean setMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
            // Reachable only because the system-package filter at the top of the method exempts
            // names containing "com.android.email".
            if (!setMail) {
                return;
            }
            String extraText = "";
            String extraTitle = null;
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            }
            Intent mailIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
            mailIntent.putExtra("push_content", extraTitle != null ? extraTitle+":"+extraText:extraText);
            mailIntent.setPackage(getPackageName());
            this.sendBroadcast(mailIntent);
        } else if (packageName.contains("com.google.android.gm")) {
            // gmail

            boolean setMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
            // Matched by substring, so any package name containing "com.google.android.gm" takes
            // this branch, provided no earlier branch matched first.
            if (!setMail) {
                return;
            }

            String extraText = "";
            String extraTitle = null;
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
            if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            }
            Intent mailIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
            mailIntent.putExtra("push_content", extraTitle != null ? extraTitle+":"+extraText:extraText);
            mailIntent.setPackage(getPackageName());
            this.sendBroadcast(mailIntent);
        }
	}
    
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    	
    	// Removal triggers no broadcast; at most it logs the package name.
    	if (sbn != null) {

    	    if (DEBUG) Log.i(TAG, "onNotificationRemoved() - " + sbn.getPackageName());
        }
    }

    @Override
    public void onListenerConnected() {

        if (DEBUG) Log.i(TAG, "onListenerConnected()");
        super.onListenerConnected();

        // Set after the super call; from here on, music parsing in onNotificationPosted may run
        // when its preference allows.
        listenerConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();

        // Once cleared, onNotificationPosted skips the getActiveNotifications call until the
        // listener connects again.
        listenerConnected = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (DEBUG) Log.i(TAG, "onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
    }
    
}
