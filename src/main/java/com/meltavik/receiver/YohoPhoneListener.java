/*
 * Turns phone call state changes and other apps' posted notifications into app-wide broadcasts,
 * each gated by an on/off flag read through SPUtils with a default of false. YohoPhoneListener
 * reacts to call states and, for a ringing call, resolves the number to a contact name through the
 * contacts provider. It uses timestamps shared in PhoneBroadTime to drop repeats that arrive
 * within 1000 ms. The nested NotificationService first hands all active notifications to
 * MusicManager, then routes the new one by package name to a single branch that reads its title
 * and text, filters or reformats them, and sends an action-specific intent carrying
 * "push_content". Its only own state is the last text and time seen for two packages, used to drop
 * identical posts that arrive within one second.
 */
package com.meltavik.receiver;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.meltavik.app.MyApplication;
import com.meltavik.service.nordic.MusicManager;
import com.meltavik.utils.SPUtils;

/**
 * Every broadcast and the contacts lookup go through the static MyApplication.instance, so that
 * must be set before the telephony framework delivers the first callback.
 */
public class YohoPhoneListener extends PhoneStateListener {
    private static final String TAG = YohoPhoneListener.class.getSimpleName();
    /**
     * Fixed at true, so every debug log in this class is written; it is a boxed Boolean that is
     * unboxed at each test.
     */
    private static final Boolean DEBUG = true;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // The flag is read again on each callback, so changing the stored setting takes effect at
        // the next state change. The cast unboxes the stored object, so the value must be kept as
        // a Boolean.
        boolean isCallNotification = (boolean) SPUtils.get(MyApplication.instance, "call_notification", false);
        if (!isCallNotification) {
            return;
        }
        // Any state other than these three is ignored; each case sends at most one broadcast and
        // then updates a PhoneBroadTime timestamp.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (DEBUG) {
                    Log.d(TAG, "CALL_STATE_IDLE");
                }
                // Sends the ringing action with the raw number, not a contact name, only when more
                // than 1000 ms have passed since BROAD_IDLE_TIME and the number is non-null and
                // longer than 2 characters; a null or short number sends nothing.
                if ((System.currentTimeMillis() - PhoneBroadTime.BROAD_IDLE_TIME) > 1000 && incomingNumber != null && incomingNumber.length() > 2) {
                    Intent intent = new Intent("com.gj.meltavik.ACTION_INCOMING_RINGING");
                    intent.putExtra("incoming_number", incomingNumber);
                    MyApplication.instance.sendBroadcast(intent);
                }

                // This stamp is made whether or not anything was sent, so a RINGING event within
                // the next 1000 ms is suppressed by the check in the RINGING case.
                PhoneBroadTime.BROAD_INCOMING_TIME = System.currentTimeMillis();

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (DEBUG) {
                    Log.d(TAG, "CALL_STATE_OFFHOOK");
                }
                // Because the stamp below is refreshed on every OFFHOOK event, a steady stream of
                // events keeps suppressing. For example, with events at 0, 500, 1200 and 2300 ms
                // and an old stamp, only the ones at 0 and 2300 are sent, since each gap is
                // measured from the previous event.
                if ((System.currentTimeMillis() - PhoneBroadTime.BROAD_OFFHOOK_TIME) > 1000) {
                    Intent intent = new Intent("com.gj.meltavik.ACTION_INCOMING_OFFHOOK");
                    MyApplication.instance.sendBroadcast(intent);
                }

                // Stamped unconditionally, unlike the RINGING case, which is what makes the
                // suppression window slide.
                PhoneBroadTime.BROAD_OFFHOOK_TIME = System.currentTimeMillis();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if (DEBUG) {
                    Log.d(TAG, "CALL_STATE_RINGING");
                }
                // The gap is measured from the last send (or from an IDLE stamp), because the
                // stamp is taken only inside this block. Events at 0, 500 and 1100 ms send at 0
                // and 1100. A null number sends nothing.
                if ((System.currentTimeMillis() - PhoneBroadTime.BROAD_INCOMING_TIME) > 1000 && incomingNumber != null) {
                    Intent intent = new Intent("com.gj.meltavik.ACTION_INCOMING_RINGING");
                    // The extra holds either a contact display name or the digits of the number,
                    // as chosen by getPeople. The contacts query runs synchronously inside the
                    // callback.
                    intent.putExtra("incoming_number", getPeople(incomingNumber));
                    MyApplication.instance.sendBroadcast(intent);
                    PhoneBroadTime.BROAD_INCOMING_TIME = System.currentTimeMillis();
                }

                break;
        }
    }

    /**
     * Precondition: incomingNumber is non-null, because length() is called on it at once. The
     * result is the display name of the first matching contact, or otherwise the number with every
     * space removed.
     */
    public String getPeople(String incomingNumber) {
        // Only an 11-character string with no spaces is regrouped 3-4-4, so "12345678901" is
        // queried as "123 4567 8901". Any other length, or a string that already contains a space,
        // is queried exactly as given.
        if (incomingNumber.length() == 11 && !incomingNumber.contains(" "))
            incomingNumber = String.format("%s %s %s", incomingNumber.substring(0, 3), incomingNumber
                    .substring(3, 7), incomingNumber.substring(7, 11));
        ContentResolver cr = MyApplication.instance.getContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // The match is exact string equality on the stored NUMBER column, so a contact is found
        // only if its number was saved in the same spacing as the query string built above.
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] selectionArgs = new String[]{incomingNumber};

        // ContentResolver.query may return null, for example when the provider cannot be reached,
        // which is handled just below.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        if (null == cursor) {
            if (DEBUG) {
                Log.d(TAG, "getPeople null");
            }
            // Removing spaces undoes the 3-4-4 grouping, so "123 4567 8901" is returned as
            // "12345678901".
            return incomingNumber.replace(" ", "");
        }
        if (DEBUG) {
            Log.d(TAG, "getPeople cursor.getCount() = " + cursor.getCount());
        }
        // When several contacts share the number, only the first row in the provider's order is
        // used, because no sort order was passed to the query.
        if (cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            // DISPLAY_NAME is in the projection, so getColumnIndex finds it here.
            String strName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                    .DISPLAY_NAME));
            // The cursor is closed on both the found and not-found paths before returning; the
            // null path above has no cursor to close.
            cursor.close();
            return strName;
        } else {
            cursor.close();
            return incomingNumber.replace(" ", "");
        }
    }

    /**
     * A notification listener service nested inside the call listener class; the system calls
     * onNotificationPosted for each new notification, and every other override only logs or defers
     * to the base class.
     */
    public static class NotificationService extends NotificationListenerService {
        public static final String TAG = NotificationService.class.getSimpleName();
        /**
         * Fixed at true, so the null-probing block at the start of onNotificationPosted always
         * runs.
         */
        public static final boolean DEBUG = true;

        /**
         * Package names are matched in onNotificationPosted with contains, not equals, so any
         * package name containing one of these strings is handled by that branch.
         */
        public static final String PACKAGENAME_QQ = "com.tencent.mobileqq";
        public static final String PACKAGENAME_QQ_I = "com.tencent.mobileqqi";
        public static final String PACKAGENAME_QQ_HD = "com.tencent.minihd.qq";
        public static final String PACKAGENAME_QQ_LITE = "com.tencent.qqlite";

        public static final String PACKAGENAME_WECHAT = "com.tencent.mm";
        public static final String PACKAGENAME_TWITTER = "com.twitter.android";
        public static final String PACKAGENAME_WHATSAPP = "com.whatsapp";
        public static final String PACKAGENAME_FACEBOOK = "com.facebook.katana";
        public static final String PACKAGENAME_FACEBOOK_LITE = "com.facebook.lite";
        public static final String PACKAGENAME_MESSAGE = "com.facebook.orca";
        public static final String PACKAGENAME_MESSAGE_LITE = "com.facebook.mlite";
        public static final String PACKAGENAME_LINE = "jp.naver.line.android";
        public static final String PACKAGENAME_INSTAGRAM = "com.instagram.android";

        /**
         * Per-instance dedupe state for the PACKAGENAME_TWITTER branch; it starts at 0 and "" and
         * is lost if the service instance is recreated.
         */
        private long lastTwitterTime = 0;
        private String lastTwitterText = "";

        /**
         * Same dedupe state for the PACKAGENAME_WHATSAPP branch; it is updated only for texts that
         * pass that branch's summary-phrase filter.
         */
        private long lastWhatsAppTime = 0;
        private String lastWhatsAppText = "";

        /**
         * Each branch sends at most one intent. Chat branches set "has_content" to true and put
         * "push_content"; the mail branches put only "push_content".
         */
        @Override
        public void onNotificationPosted(StatusBarNotification sbn) {
            if (sbn == null) {
                Log.i(TAG, "sbn == null");
                return;
            }
            Log.i(TAG, "sbn.getId() = " + sbn.getId());
            if (DEBUG) {
                Log.i(TAG, "onNotificationPosted() - " + sbn.getPackageName());

                // Besides logging, this block acts as the null guard. If getNotification() or its
                // extras is null, the next dereference throws, the catch returns, and no branch
                // below ever sees a null notification or null extras.
                try {
                    if (sbn.getNotification() == null) Log.i(TAG, "sbn.getNotification() == null");
                    if (sbn.getNotification().extras == null) Log.i(TAG, "sbn.getNotification().extras == null");
                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) == null) Log.i(TAG,
                            "sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) == null");
                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) == null) Log.i(TAG,
                            "sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) == null");
                } catch (NullPointerException e) {
                    return;
                }
            }

            // Runs for every posted notification from any package, before the package routing and
            // regardless of any preference flag, and passes the whole active set, not just sbn.
            MusicManager.parseNotification(getActiveNotifications());


            Intent notificationChangedIntent;
            String extraTitle;
            String extraText;
            boolean isTitleNull;
            boolean isTextNull;
            int id;
            // Title and text default to "" and are flagged false here; each branch sets its own
            // values, and the mail branches use null instead of a flag to mark a missing title.
            String packageName = sbn.getPackageName();
            extraTitle = "";
            isTitleNull = false;
            extraText = "";
            isTextNull = false;

            // The else-if chain is tested in this order, and the first branch whose package name
            // matches wins; a package that matches none is not forwarded.
            if (packageName.contains(PACKAGENAME_WECHAT)) {
                id = sbn.getId();
                Log.i(TAG, "sbn.getId() = " + sbn.getId());
                // Notifications posted with id 40 are dropped before the preference flag is even
                // read.
                if (id == 40) {
                    return;
                }
                // Each branch reads its own stored flag with a default of false, so nothing is
                // forwarded until that setting has been stored as true.
                boolean isWechat = (boolean) SPUtils.get(getBaseContext(), "wechat_notification", false);
                if (isWechat) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_WECHAT_NOTIFICATION");

                    // The extras are fetched afresh for each read; a null CharSequence is recorded
                    // as a flag rather than being turned into "".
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
                    if (DEBUG) {
                        Log.i(TAG, "PACKAGENAME_WECHAT - isTitleNull = " + isTitleNull);
                        Log.i(TAG, "PACKAGENAME_WECHAT - extraTitle = " + extraTitle);
                    }
                    // A missing text means nothing is sent for this notification, even when a
                    // title exists.
                    if (isTextNull) {
                        if (DEBUG)
                            Log.i(TAG, "PACKAGENAME_WECHAT - isTextNull = " + isTextNull);
                    } else {
                        if (DEBUG) Log.i(TAG, "PACKAGENAME_WECHAT - extraText = " + extraText);
                        // With title "Sender", the text "Sender: hi" is sent unchanged, while the
                        // text "hi" becomes "Sender: hi". With no title, the text alone is sent.
                        if (!isTitleNull) {
                            if (extraText.contains(extraTitle)) {// the text already names the sender
                                notificationChangedIntent.putExtra("has_content", true);
                                notificationChangedIntent.putExtra("push_content", extraText);
                                sendBroadcast(notificationChangedIntent);
                            } else {
                                notificationChangedIntent.putExtra("has_content", true);
                                notificationChangedIntent.putExtra("push_content", extraTitle + ": " + extraText);
                                sendBroadcast(notificationChangedIntent);
                            }

                        } else {
                            notificationChangedIntent.putExtra("has_content", true);
                            notificationChangedIntent.putExtra("push_content", extraText);
                            sendBroadcast(notificationChangedIntent);
                        }

                    }

                }
            } else if (packageName.contains(PACKAGENAME_QQ) || packageName.contains(PACKAGENAME_QQ_I) ||
                    packageName.contains(PACKAGENAME_QQ_HD) || packageName.contains(PACKAGENAME_QQ_LITE)) {
                boolean qq_notification = (boolean) SPUtils.get(getBaseContext(), "qq_notification", false);
                if (qq_notification) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_QQ_NOTIFICATION");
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
                    if (DEBUG) {
                        Log.i(TAG, "PACKAGENAME_QQ - isTitleNull = " + isTitleNull);
                        Log.i(TAG, "PACKAGENAME_QQ - extraTitle = " + extraTitle);
                    }
                    if (isTextNull) {
                        if (DEBUG)
                            Log.i(TAG, "PACKAGENAME_QQ - isTextNull = " + isTextNull);
                    } else {
                        if (DEBUG) Log.i(TAG, "PACKAGENAME_QQ - extraText = " + extraText);
                        // String.split drops trailing empty strings, so "a:" counts as 1 part and
                        // is sent, "a:b" counts as 2 and is skipped, and "a:b:c" counts as 3 and
                        // is sent.
                        int count = extraText.split(":").length;
                        if (count != 2) {// texts of the form "sender:message" are skipped
                            if (!isTitleNull) {
                                notificationChangedIntent.putExtra("has_content", true);
                                notificationChangedIntent.putExtra("push_content", extraTitle + ": " + extraText);
                                sendBroadcast(notificationChangedIntent);
                            } else {
                                notificationChangedIntent.putExtra("has_content", true);
                                notificationChangedIntent.putExtra("push_content", extraText);
                                sendBroadcast(notificationChangedIntent);
                            }
                        }
                    }
                }
            } else if (packageName.contains(PACKAGENAME_FACEBOOK) || packageName.contains(PACKAGENAME_FACEBOOK_LITE)) {
                // Both package constants share the "fb_notification" flag, and so does the
                // PACKAGENAME_MESSAGE branch below, which sends a different action.
                boolean isFacebook = (boolean) SPUtils.get(getBaseContext(), "fb_notification", false);
                if (isFacebook) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_FACEBOOK_NOTIFICATION");

                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        isTextNull = true;
                    }
                    if (isTextNull) {
                        if (DEBUG)
                            Log.i(TAG, "PACKAGENAME_FACEBOOK - isTextNull = " + isTextNull);
                    } else {
                        if (DEBUG) Log.i(TAG, "PACKAGENAME_FACEBOOK - extraText = " + extraText);
                        // A text that equals any of these fixed phrases, ignoring case, is treated
                        // as a prompt and not forwarded. One of them is the English "Tap for
                        // options"; any other text is sent as it is, with no title.
                        boolean isTap = extraText.equalsIgnoreCase("點按查看選項")
                                || extraText.equalsIgnoreCase("轻触可查看选项") ||
                                extraText.equalsIgnoreCase("Tap for options")

                                || extraText.equalsIgnoreCase("Tik voor opties")
                                || extraText.equalsIgnoreCase("Коснитесь, чтобы посмотреть меню")
                                || extraText.equalsIgnoreCase("Toca para ver las opciones")

                                || extraText.equalsIgnoreCase("Toca para obteres opções")
                                || extraText.equalsIgnoreCase("Appuyez pour afficher les options")
                                || extraText.equalsIgnoreCase("Für weitere Optionen antippen");
                        if (!isTap) {
                            notificationChangedIntent.putExtra("has_content", true);
                            notificationChangedIntent.putExtra("push_content", extraText);
                            sendBroadcast(notificationChangedIntent);
                        }
                    }
                }
            } else if (packageName.contains(PACKAGENAME_MESSAGE) || packageName.contains(PACKAGENAME_MESSAGE_LITE)) {
                // The id filter runs before the preference flag. PACKAGENAME_MESSAGE passes only
                // id 10000 and PACKAGENAME_MESSAGE_LITE passes only id 0; any other id returns at
                // once.
                id = sbn.getId();
                Log.i(TAG, "sbn.getId() = " + sbn.getId());
                if (packageName.contains(PACKAGENAME_MESSAGE)) {
                    if (id != 10000) {
                        return;
                    }
                } else if (packageName.contains(PACKAGENAME_MESSAGE_LITE)) {
                    if (id != 0) {
                        return;
                    }
                }
                // The flag is read again here because this branch is separate from the one above,
                // even though the key is the same.
                boolean isFacebook = (boolean) SPUtils.get(getBaseContext(), "fb_notification", false);
                if (isFacebook) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_FACEBOOK_MESSAGE_NOTIFICATION");

                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        isTextNull = true;
                    }
                    if (isTextNull) {
                        if (DEBUG)
                            Log.i(TAG, "isTextNull = " + isTextNull);
                    } else {
                        if (DEBUG) Log.i(TAG, "extraText = " + extraText);
                        notificationChangedIntent.putExtra("has_content", true);
                        notificationChangedIntent.putExtra("push_content", extraText);
                        sendBroadcast(notificationChangedIntent);
                    }
                }
            } else if (packageName.contains(PACKAGENAME_TWITTER)) {
                boolean isTwitter = (boolean) SPUtils.get(getBaseContext(), "twitter_notification", false);
                if (isTwitter) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_TWITTER_NOTIFICATION");


                    // Unlike most branches, a missing text returns at once instead of setting a
                    // flag.
                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        return;
                    }
                    if (DEBUG) Log.i(TAG, "PACKAGENAME_TWITTER - extraText = " + extraText);

                    // Empty texts are dropped before the dedupe state is touched, so they neither
                    // send nor reset the last text.
                    if (extraText.equals("")) return;
                    // An identical text within 1000 ms of the last identical one is dropped, and
                    // the time is refreshed, so a burst keeps suppressing. Posts of "x" at 0, 600
                    // and 1700 ms send at 0 and 1700 only, because the gaps are 600 and 1100.
                    if (extraText.equals(lastTwitterText)) {
                        if ((System.currentTimeMillis() - lastTwitterTime) < 1000) {
                            lastTwitterTime = System.currentTimeMillis();
                            return;
                        } else {
                            lastTwitterTime = System.currentTimeMillis();
                        }
                    } else {
                        // A new text always sends and becomes the reference for the next
                        // comparison.
                        lastTwitterTime = System.currentTimeMillis();
                        lastTwitterText = extraText;
                    }
                    notificationChangedIntent.putExtra("has_content", true);
                    notificationChangedIntent.putExtra("push_content", extraText);
                    sendBroadcast(notificationChangedIntent);

                }
            } else if (packageName.contains(PACKAGENAME_WHATSAPP)) {
                // Same dedupe pattern as the PACKAGENAME_TWITTER branch, but the title can be
                // prefixed and summary texts are filtered out first.
                boolean isWhatsApp = (boolean) SPUtils.get(getBaseContext(), "whatsapp_notification", false);
                if (isWhatsApp) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_WHATSAPP_NOTIFICATION");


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
                    if (DEBUG) {
                        Log.i(TAG, "PACKAGENAME_WHATSAPP - isTitleNull = " + isTitleNull);
                        Log.i(TAG, "PACKAGENAME_WHATSAPP - extraTitle = " + extraTitle);
                    }
                    if (isTextNull) {
                        if (DEBUG)
                            Log.i(TAG, "PACKAGENAME_WHATSAPP - isTextNull = " + isTextNull);
                        // Unlike the other title-reading branches, a missing text returns from the
                        // method here rather than falling through to the end.
                        return;
                    } else {
                        if (DEBUG) Log.i(TAG, "PACKAGENAME_WHATSAPP - extraText = " + extraText);
                    }
                    // Any text containing one of these fixed phrases, such as "new messages", is
                    // dropped before dedupe. Such texts therefore never replace lastWhatsAppText
                    // or refresh lastWhatsAppTime.
                    if (extraText.contains("条新信息") || extraText.contains("個新訊息") || extraText.contains("new messages")
                            || extraText.contains("neue Nachrichten") || extraText.contains("mensajes nuevos")
                            || extraText.contains("nouveaux messages") || extraText.contains("nieuwe berichten") || extraText
                            .contains("mensagens não lidas") || extraText.contains("новых сообщения") || extraText
                            .contains("новых сообщений")) {
                        return;
                    }
                    // This empty check comes after the phrase check, so an empty text also leaves
                    // the dedupe state unchanged.
                    if (extraText.equals("")) return;
                    // Within 1000 ms, an identical text is dropped and the time is refreshed.
                    // After that, the same text is sent again with the same formatting as a new
                    // text.
                    if (extraText.equals(lastWhatsAppText)) {
                        if ((System.currentTimeMillis() - lastWhatsAppTime) < 1000) {
                            lastWhatsAppTime = System.currentTimeMillis();
                            return;
                        } else {
                            lastWhatsAppTime = System.currentTimeMillis();
                            if (!isTitleNull) {
                                // A title containing both "(" and ")" is joined to the text with
                                // no separator; any other title gets ": ". For example, title
                                // "Sender" and text "hi" give "Sender: hi".
                                if (extraTitle.contains("(") && extraTitle.contains(")")) {
                                    notificationChangedIntent.putExtra("has_content", true);
                                    notificationChangedIntent.putExtra("push_content", extraTitle + extraText);
                                    sendBroadcast(notificationChangedIntent);
                                } else {
                                    notificationChangedIntent.putExtra("has_content", true);
                                    notificationChangedIntent.putExtra("push_content", extraTitle + ": " + extraText);
                                    sendBroadcast(notificationChangedIntent);
                                }
                            } else {
                                notificationChangedIntent.putExtra("has_content", true);
                                notificationChangedIntent.putExtra("push_content", extraText);
                                sendBroadcast(notificationChangedIntent);
                            }
                        }
                    } else {
                        // Storing the text before sending means the next identical post within
                        // 1000 ms is suppressed by the check above.
                        lastWhatsAppTime = System.currentTimeMillis();
                        lastWhatsAppText = extraText;

                        if (!isTitleNull) {
                            if (extraTitle.contains("(") && extraTitle.contains(")")) {
                                notificationChangedIntent.putExtra("has_content", true);
                                notificationChangedIntent.putExtra("push_content", extraTitle + extraText);
                                sendBroadcast(notificationChangedIntent);
                            } else {
                                notificationChangedIntent.putExtra("has_content", true);
                                notificationChangedIntent.putExtra("push_content", extraTitle + ": " + extraText);
                                sendBroadcast(notificationChangedIntent);
                            }
                        } else {
                            notificationChangedIntent.putExtra("has_content", true);
                            notificationChangedIntent.putExtra("push_content", extraText);
                            sendBroadcast(notificationChangedIntent);
                        }
                    }

                }
            } else if (packageName.contains(PACKAGENAME_INSTAGRAM)) {
                // Only the text is forwarded, never the title; a missing text means nothing is
                // sent.
                boolean isInstagram = (boolean) SPUtils.get(getBaseContext(), "instagram_notification", false);
                if (isInstagram) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_INSTAGRAM_NOTIFICATION");
                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        isTextNull = true;
                    }
                    if (isTextNull) {
                        if (DEBUG)
                            Log.i(TAG, "PACKAGENAME_INSTAGRAM - isTextNull = " + isTextNull);
                    } else {
                        if (DEBUG) Log.i(TAG, "PACKAGENAME_INSTAGRAM - extraText = " + extraText);
                        notificationChangedIntent.putExtra("has_content", true);
                        notificationChangedIntent.putExtra("push_content", extraText);
                        sendBroadcast(notificationChangedIntent);
                    }
                }
            } else if (packageName.contains(PACKAGENAME_LINE)) {
                // This log runs before the preference check, so it appears even when the flag is
                // off.
                Log.i(TAG, "PACKAGENAME_LINE - sbn.getId() = " + sbn.getId());
                boolean isLine = (boolean) SPUtils.get(getBaseContext(), "line_notification", false);
                if (isLine) {
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_LINE_NOTIFICATION");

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
                    if (DEBUG) {
                        Log.i(TAG, "PACKAGENAME_LINE - isTitleNull = " + isTitleNull);
                        Log.i(TAG, "PACKAGENAME_LINE - extraTitle = " + extraTitle);
                    }
                    if (isTextNull) {
                        if (DEBUG)
                            Log.i(TAG, "PACKAGENAME_LINE - isTextNull = " + isTextNull);
                    } else {
                        if (DEBUG) Log.i(TAG, "PACKAGENAME_LINE - extraText = " + extraText);
                        // "has_content" is put before the title choice, and exactly one
                        // "push_content" value follows; the result is "Title: text" or the bare
                        // text.
                        notificationChangedIntent.putExtra("has_content", true);
                        if (isTitleNull) {
                            notificationChangedIntent.putExtra("push_content", extraText);
                        } else {
                            notificationChangedIntent.putExtra("push_content", extraTitle + ": " + extraText);
                        }
                        sendBroadcast(notificationChangedIntent);
                    }
                }
            } else if (packageName.contains("com.tencent.androidqqmail")) {
                // All the mail branches below share the "mail_notification" flag and the same
                // action, and they build their content in the same way.
                boolean isMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
                if (isMail) {
                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        // A missing text becomes "", so a mail notification is still sent even
                        // when it has no text.
                        extraText = "";
                    }

                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                        extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                    } else {
                        // Here null, not an isTitleNull flag, marks a missing title; it decides
                        // the format below.
                        extraTitle = null;
                    }

                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
                    String pushContent = null;
                    if (extraTitle != null) {
                        // Mail content uses ":" with no space, unlike the ": " of the chat
                        // branches, so title "T" and text "x" give "T:x", and an empty text gives
                        // "T:".
                        pushContent = extraTitle + ":" + extraText;
                    } else {
                        pushContent = extraText;
                    }
                    // No "has_content" extra is put for mail intents, so receivers reading it get
                    // their own default.
                    notificationChangedIntent.putExtra("push_content", pushContent);
                    sendBroadcast(notificationChangedIntent);
                }
            } else if (packageName.contains("com.netease.mobimail") || packageName.contains("com.netease.mail") ||
                    (packageName.contains("com.netease") && packageName.contains("mail"))) {
                // The third test matches any package name that contains both substrings, so it
                // also covers packages the first two tests miss.
                boolean isMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
                if (isMail) {

                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        extraText = "";
                    }

                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                        extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                    } else {
                        extraTitle = null;
                    }

                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
                    String pushContent = null;
                    if (extraTitle != null) {
                        pushContent = extraTitle + ":" + extraText;
                    } else {
                        pushContent = extraText;
                    }

                    notificationChangedIntent.putExtra("push_content", pushContent);
                    sendBroadcast(notificationChangedIntent);

                }
            } else if (packageName.contains("com.microsoft.office.outlook")) {
                // Same title and text handling, format and action as the mail branch above.
                boolean isMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
                if (isMail) {
                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        extraText = "";
                    }

                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                        extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                    } else {
                        extraTitle = null;
                    }

                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
                    String pushContent = null;
                    if (extraTitle != null) {
                        pushContent = extraTitle + ":" + extraText;
                    } else {
                        pushContent = extraText;
                    }
                    notificationChangedIntent.putExtra("push_content", pushContent);
                    sendBroadcast(notificationChangedIntent);
                }
            } else if (packageName.contains("com.android.email")) {
                boolean isMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
                // Early return instead of a wrapping if; the effect is the same as in the other
                // mail branches.
                if (!isMail) return;
                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                } else {
                    extraText = "";
                }

                if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                    extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                } else {
                    extraTitle = null;
                }

                notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
                String pushContent = null;
                if (extraTitle != null) {
                    pushContent = extraTitle + ":" + extraText;
                } else {
                    pushContent = extraText;
                }
                notificationChangedIntent.putExtra("push_content", pushContent);
                sendBroadcast(notificationChangedIntent);
            } else if (packageName.contains("com.google.android.gm")) {
                // Same handling as the other mail branches, with the same flag, format and action.
                boolean isMail = (boolean) SPUtils.get(getBaseContext(), "mail_notification", false);
                if (isMail) {
                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        extraText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        extraText = "";
                    }

                    if (sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                        extraTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                    } else {
                        extraTitle = null;
                    }
                    notificationChangedIntent = new Intent("com.gj.meltavik.ACTION_MAIL_NOTIFICATION");
                    String pushContent = null;
                    if (extraTitle != null) {
                        pushContent = extraTitle + ":" + extraText;
                    } else {
                        pushContent = extraText;
                    }

                    notificationChangedIntent.putExtra("push_content", pushContent);
                    sendBroadcast(notificationChangedIntent);
                }
            }

        }

        /**
         * Logs before calling the base onCreate; there is no other setup, so all state lives in
         * the instance fields.
         */
        @Override
        public void onCreate() {
            if (DEBUG) Log.i(TAG, "onCreate()");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (DEBUG) Log.i(TAG, "onStartCommand()");
            return START_STICKY;
        }

        @Override
        public void onNotificationRemoved(StatusBarNotification p1) {
            if (DEBUG && null != p1)
                Log.i(TAG, "onNotificationRemoved() - " + p1.getPackageName());
        }

        @Override
        public void onListenerConnected() {
            if (DEBUG) Log.i(TAG, "onListenerConnected()");
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            if (DEBUG) Log.i(TAG, "onTaskRemoved()");
            super.onTaskRemoved(rootIntent);
        }
    }

}
