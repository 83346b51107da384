/*
 * Builds and posts Android notifications through one lazily created shared instance, and records
 * each posted notification's click handler and action buttons in a map keyed by notification id.
 * doShowNotification resolves icon names to drawables and makes sure a channel matching the sound
 * file exists. It then fills a NotificationCompat builder and wires every tap and button to a
 * broadcast to XOneNotificationClickReceiver that carries the ids as extras. Before each post, the
 * LED setters change the lights used for it. dismissNotification drops the map entry and cancels
 * the system notification.
 */
package com.pelvera.android.framework.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import xone.utils.NumberUtils;

public class XOneNotificationManager {
    public static final String NOTIFICATION_CHANNEL_ID = "XOneFrameworkNotificationChannel";
    public static final String NOTIFICATION_CHANNEL_NAME = "XOneFramework notification channel";

    /**
     * Intent extra keys; the click and button broadcasts built below put the notification id, the
     * button id and the button parameters under these names.
     */
    public static final String NOTIFICATION_ID_EXTRA = "notificationId";
    public static final String NOTIFICATION_PARAMETERS_EXTRA = "notificationParameters";
    public static final String NOTIFICATION_BUTTON_ID_EXTRA = "notificationButtonId";
    public static final String NOTIFICATION_BUTTON_REPLY_EXTRA = "notificationButtonReply";

    /**
     * LED settings shared by every later notification; a zero color or a non-positive duration
     * makes doShowNotification fall back to white, 1000 ms on and 1000 ms off.
     */
    private int nLedColor = 0;
    private int nLedOnMilliseconds, nLedOffMilliseconds;

    private static XOneNotificationManager instance;
    /**
     * Maps each notification id to its click runnable and buttons; an entry is reused when the
     * same id is shown again and removed by dismissNotification.
     */
    private final HashMap<Integer, XOneNotification> mapNotifications = new HashMap<>();

    private XOneNotificationManager() {
    }

    public static boolean isInstantiated() {
        return (instance != null);
    }

    /**
     * Creates the instance on the first call; later calls return that same object, so the LED
     * settings and the map persist between notifications.
     */
    public static XOneNotificationManager getInstance() {
        if (instance == null) {
            instance = new XOneNotificationManager();
        }

        return instance;
    }

    /**
     * On Android 8.0 and later, the channel must exist before notify, so addNotificationChannel
     * runs first with the same sound file that picks the builder's channel id.
     */
    public void doShowNotification(
            Context context,
            String strSmallIcon,
            String strLargeIcon,
            CharSequence strTitle,
            CharSequence strText,
            CharSequence strTicker,
            IXoneObject dataObject,
            CharSequence nodeName,
            int notificationId,
            File sound,
            String strVibration,
            Serializable serializableParameters,
            XOneNotificationButton[] buttons) {

        Context applicationContext = context.getApplicationContext();

        final int resSmallIcon = resolveIconId(strSmallIcon);
        final int resLargeIcon = resolveLargeIconId(strLargeIcon);

        addNotificationChannel(sound);

        NotificationCompat.Builder builder;

        //@ Obtenemos el servicio de notificaciones
        NotificationManagerCompat notificationManager = getNotificationManagerCompat();

        builder = new NotificationCompat.Builder(applicationContext, getNotificationChannelId(sound));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(resSmallIcon);

        if (resLargeIcon != 0) {
            // Large icons are scaled to 48 dp square, converted to pixels for the device density.
            int px = (int) Utils.toPixels(applicationContext, 48);
            Bitmap bmpIcon = BitmapFactory.decodeResource(applicationContext.getResources(), resLargeIcon);

            // decodeResource returns null for resources it cannot decode as a bitmap, such as
            // vector drawables, so those are rendered through the vector path instead.
            if (bmpIcon == null) {
                bmpIcon = PicturesUtils.getBitmapFromVectorDrawable(applicationContext, resLargeIcon);
            }

            if (bmpIcon != null) {
                Bitmap largeIcon = Bitmap.createScaledBitmap(bmpIcon, px, px, false);
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
            }
        }

        if (!TextUtils.isEmpty(strTicker)) {
            builder.setTicker(strTicker);
        }
        builder.setContentText(strText);
        builder.setContentTitle(strTitle);
        // Auto-cancel removes the notification from the shade once the user taps its body.
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (nLedColor != 0 && nLedOnMilliseconds > 0 && nLedOffMilliseconds > 0) {
                builder.setLights(nLedColor, nLedOnMilliseconds, nLedOffMilliseconds);
            } else {
                builder.setLights(Color.WHITE, 1000, 1000);
            }
        }

        // Only a real existing file becomes the sound; on Android 8.0 and later, the channel's own
        // sound takes precedence over this builder value.
        if (sound != null && sound.exists() && sound.isFile()) {
            builder.setSound(Uri.fromFile(sound));
        }

        // Comma-separated durations in milliseconds follow Android's vibrate pattern: the first is
        // a wait, then vibrate and pause alternate. For example, "0,300,200,300" becomes {0, 300,
        // 200, 300}.
        if (!TextUtils.isEmpty(strVibration)) {
            String[] awVibrations = strVibration.split(",");
            final long[] arrVibratePattern = new long[awVibrations.length];
            for (int i = 0; i < awVibrations.length; ++i)
                arrVibratePattern[i] = NumberUtils.SafeToLong(awVibrations[i]);

            builder.setVibrate(arrVibratePattern);
        }

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strText));

        // Collects the notification id and every button id seen so far, so a button can be checked
        // against all ids used in this call.
        ArrayList<Integer> aiNotificationIds = new ArrayList<>();
        aiNotificationIds.add(notificationId);

        // An existing entry for this id keeps its earlier buttons and click handler; the handler
        // is replaced only when a data object and a node name are both given.
        XOneNotification xOneNotification = mapNotifications.get(notificationId);
        if (xOneNotification == null) {
            xOneNotification = new XOneNotification();

            mapNotifications.put(notificationId, xOneNotification);
        }

        if (dataObject != null && !TextUtils.isEmpty(nodeName)) {
            xOneNotification.setOnClick(new NotificationExecuteNodeRunnable(dataObject, nodeName, notificationId, serializableParameters));
        }

        Intent intent = new Intent(applicationContext, XOneNotificationClickReceiver.class);
        intent.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
        // The notification id doubles as the PendingIntent request code, so each id gets its own
        // intent; FLAG_CANCEL_CURRENT discards any earlier one with the same code and extras.
        builder.setContentIntent(PendingIntent.getBroadcast(applicationContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        // Buttons are attached only on Lollipop and later; on older versions, they are ignored and
        // never registered in the map.
        if (buttons != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (final XOneNotificationButton xOnebutton : buttons) {
                final Integer id = xOnebutton.getId();
                final CharSequence title = xOnebutton.getTitle();
                final IXoneObject dataObjectButton = xOnebutton.getDataObject();
                final String nodeNameButton = xOnebutton.getNodeName();
                final Serializable parametersButton = xOnebutton.getParameters();

                // Button ids serve as PendingIntent request codes and RemoteInput keys, so they
                // must differ from the notification id and from each other. With notification 7
                // and buttons 8 and 8, the second 8 throws here, after the map entry exists and
                // earlier buttons were registered, and nothing is posted.
                if (aiNotificationIds.contains(id)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("All notification IDs must be different. Notification ID ").append(id).append(" is repeated.");
                    if (!TextUtils.isEmpty(title)) {
                        sb.append("\nNotification title: ").append(title);
                    }

                    throw new IllegalArgumentException(sb.toString());
                }

                aiNotificationIds.add(id);

                xOnebutton.setOnClick(new NotificationExecuteNodeRunnable(dataObjectButton, nodeNameButton, id, parametersButton));

                Intent intentButton = new Intent(applicationContext, XOneNotificationClickReceiver.class);
                // The broadcast carries both ids, so the receiver can tell a button press from a
                // tap on the notification body.
                intentButton.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
                intentButton.putExtra(NOTIFICATION_BUTTON_ID_EXTRA, id);
                intentButton.putExtra(NOTIFICATION_PARAMETERS_EXTRA, parametersButton);

                NotificationCompat.Action.Builder notiBuilder = new NotificationCompat.Action.Builder(0,
                        title,
                        PendingIntent.getBroadcast(applicationContext, id, intentButton, PendingIntent.FLAG_CANCEL_CURRENT));
                // For direct reply, the typed text is stored under the button id as a string, for
                // example "8" for button 8.
                if (xOnebutton.isDirectReply()) {
                    RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder(String.valueOf(id));
                    remoteInputBuilder.setLabel(xOnebutton.getDirectReplyLabel());

                    notiBuilder.addRemoteInput(remoteInputBuilder.build());
                }

                NotificationCompat.Action build = notiBuilder.build();
                builder.addAction(build);

                xOneNotification.addButton(id, xOnebutton);
            }
        }

        // Posting under notificationId replaces any notification already shown with the same id.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Maps a small-icon name to a drawable; null or any unknown name gives the default
     * notification icon, so a small icon is always set.
     */
    private int resolveIconId(String strSmallIcon) {
        if (strSmallIcon == null) {
            return R.drawable.iconfornotifications;
        }

        switch(strSmallIcon) {
            case "app_icon1":
                return R.drawable.ic_app_custom_notification1;
            case "app_icon2":
                return R.drawable.ic_app_custom_notification2;
            case "app_icon3":
                return R.drawable.ic_app_custom_notification3;
            case "app_icon4":
                return R.drawable.ic_app_custom_notification4;
            case "app_icon5":
                return R.drawable.ic_app_custom_notification5;
            case "app_icon6":
                return R.drawable.ic_app_custom_notification6;
            case "app_icon7":
                return R.drawable.ic_app_custom_notification7;
            case "app_icon8":
                return R.drawable.ic_app_custom_notification8;
            case "app_icon9":
                return R.drawable.ic_app_custom_notification9;
            case "app_icon10":
                return R.drawable.ic_app_custom_notification10;
            case "app":
                return R.drawable.iconfornotifications;
            case "message":
                return R.drawable.ic_new_message;
            default:
                return R.drawable.iconfornotifications;
        }
    }

    /**
     * Returns 0 for null or unknown names, which skips the large icon; "app" and "message" use
     * different drawables than their small-icon versions.
     */
    private int resolveLargeIconId(String strLargeIcon) {
        if (strLargeIcon == null) {
            return 0;
        }

        switch(strLargeIcon) {
            case "app_icon1":
                return R.drawable.ic_app_custom_notification1;
            case "app_icon2":
                return R.drawable.ic_app_custom_notification2;
            case "app_icon3":
                return R.drawable.ic_app_custom_notification3;
            case "app_icon4":
                return R.drawable.ic_app_custom_notification4;
            case "app_icon5":
                return R.drawable.ic_app_custom_notification5;
            case "app_icon6":
                return R.drawable.ic_app_custom_notification6;
            case "app_icon7":
                return R.drawable.ic_app_custom_notification7;
            case "app_icon8":
                return R.drawable.ic_app_custom_notification8;
            case "app_icon9":
                return R.drawable.ic_app_custom_notification9;
            case "app_icon10":
                return R.drawable.ic_app_custom_notification10;
            case "app":
                return R.drawable.icon;
            case "message":
                return R.drawable.ic_new_message_large;
            default:
                return 0;
        }
    }

    /**
     * Each sound file gets its own channel, because a channel's sound cannot be changed after it
     * is created. For example, a file named ding.ogg gives
     * "XOneFrameworkNotificationChannelSoundding.ogg"; with no sound, the base id is used.
     */
    private String getNotificationChannelId(File sound) {
        if (sound != null && (sound.exists() || sound.isFile())) {
            return NOTIFICATION_CHANNEL_ID + "Sound" + sound.getName();
        }

        return NOTIFICATION_CHANNEL_ID;
    }

    //@ this is needed on Android 8.0
    private void addNotificationChannel(File sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String notificationChannelId = getNotificationChannelId(sound);

        NotificationManager notificationManager = getNotificationManager();
        // An existing channel is left untouched, so its first lights, vibration and sound settings
        // stay in force for that id.
        if (notificationManager.getNotificationChannel(notificationChannelId) != null) {
            return;
        }

        // High importance lets the notification make a sound and appear as a heads-up.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(notificationChannelId, NOTIFICATION_CHANNEL_NAME, importance);
        channel.enableLights(true);
        channel.enableVibration(true);
        if (sound != null && sound.exists() && sound.isFile()) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

            channel.setSound(Uri.fromFile(sound), builder.build());
        }

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Exceptions are printed and swallowed; a null id reaches the unboxing cast and ends up there,
     * after the map removal.
     */
    public void dismissNotification(Integer id) {
        try {
            mapNotifications.remove(id);

            getNotificationManagerCompat().cancel((int) id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(xoneApp.get());
    }

    /**
     * Fails with a NullPointerException that carries a message if the system returns no
     * notification service, rather than failing later on the cast result.
     */
    private static NotificationManager getNotificationManager() {
        Object notificationService = xoneApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationService == null)
            throw new NullPointerException("Cannot obtain notification manager");

        return (NotificationManager) notificationService;
    }

    /**
     * Takes effect on the next doShowNotification call, together with both duration setters.
     */
    public void setLedColor(int ledColor) {
        nLedColor = ledColor;
    }

    public void setLedOnMilliseconds(int nLedOnMilliseconds) {
        this.nLedOnMilliseconds = nLedOnMilliseconds;
    }

    public void setLedOffMilliseconds(int nLedOffMilliseconds) {
        this.nLedOffMilliseconds = nLedOffMilliseconds;
    }

    /**
     * Returns the live map itself, so changes made by a caller also affect this manager's records.
     */
    public HashMap<Integer, XOneNotification> getPostedNotifications() {
        return mapNotifications;
    }
}
