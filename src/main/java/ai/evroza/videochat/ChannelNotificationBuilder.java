/*
 * Builds Android notifications whose sound, vibration and importance also choose the notification
 * channel they go to. Callers set the public fields and builder options, then call build() or
 * post(); both run buildNotification. That method applies the chosen style and, on Oreo and later,
 * swaps in a channel id derived from the base id plus those settings. It then builds through
 * NotificationCompat, overwrites the notification's vibrate and sound fields according to the
 * ringer mode, and creates or renames the matching channel. The base channel id and the priority
 * are kept in fields so the derived id and the importance are recomputed on every build.
 */
package ai.evroza.videochat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

public class ChannelNotificationBuilder extends NotificationCompat.Builder {

    /**
     * Off and on times in milliseconds, as Android vibrate patterns use them: wait 500, buzz 100,
     * pause 100, buzz 100. Used both for the built notification's vibrate field and for newly
     * created channels.
     */
    public static final long[] vibratePattern = new long[]{500, 100, 100, 100};
    private final Context context;

    /**
     * Base id without the settings suffix. channelName maps it to a display name and throws for
     * any id outside its seven cases, so on Oreo and later only those ids can be built once a
     * manager is available.
     */
    private String channelId;

    /**
     * Copy of the last value given to setPriority, read back by getPriority and importance().
     */
    private int priority;

    /**
     * post passes tag and notificationId to NotificationManager.notify, so a later post with the
     * same pair replaces the earlier notification.
     */
    public String tag = null;
    public int notificationId;
    // 1: no extra style, 2: big text style, 3: big picture style
    public int style = 1;
    /**
     * buildNotification reads title only for style 2; contentText is the big text in style 2 and
     * the big picture title in style 3, and subText is the summary in both.
     */
    public CharSequence title;
    public CharSequence contentText;
    public CharSequence subText;
    public Bitmap bigPicture;
    /**
     * Empty or null means the default notification sound, "none" means no sound, and anything else
     * is parsed as a URI.
     */
    public String soundUri;
    /**
     * Each flag changes the derived channel id, the settings of a newly created channel and the
     * built notification's fields.
     */
    public boolean vibrate = true;
    public boolean sound = true;
    /**
     * When set, the platform's right_icon view is made invisible in the built notification's
     * layouts.
     */
    private boolean hideRightIcon = false;

    /**
     * Takes its context from AppContext, so callers need none of their own.
     */
    public static ChannelNotificationBuilder create(String channelId) {
        Context context = AppContext.getContext();
        return new ChannelNotificationBuilder(context, channelId);
    }

    private ChannelNotificationBuilder(Context context, String channelId) {
        super(context, channelId);
        this.context = context;
        this.channelId = channelId;
        initDefaults();
    }

    /**
     * getDrawable with a theme argument needs API 21, hence the Lollipop check; older devices get
     * a different small icon and no large icon. Auto-cancel removes the notification when the user
     * taps it.
     */
    private void initDefaults() {
        if (BuildChecker.isAtLeastLollipop()) {
            setSmallIcon(R.drawable.alp);
            Drawable drawable = context.getResources().getDrawable(R.drawable.alo, context.getTheme());
            if (drawable != null && drawable instanceof BitmapDrawable) {
                setLargeIcon(((BitmapDrawable) drawable).getBitmap());
            }
        } else {
            setSmallIcon(R.drawable.ak4);
        }
        setPriority(NotificationCompat.PRIORITY_DEFAULT);
        setAutoCancel(true);
    }

    /**
     * Keeps the base id so buildNotification can derive the per-settings id from it; the derived
     * id is pushed to the superclass just before building.
     */
    @Override
    public ChannelNotificationBuilder setChannelId(String channelId) {
        this.channelId = channelId;
        super.setChannelId(channelId);
        return this;
    }

    /** A null pattern turns vibration off for this notification and its channel. */
    public ChannelNotificationBuilder setVibratePattern(long[] pattern) {
        // Outside silent ringer mode, buildNotification replaces the notification's vibrate field
        // with the shared vibratePattern whenever vibrate is true, so a custom non-null pattern
        // given here survives only in silent mode or when the audio lookup fails.
        this.vibrate = pattern != null;
        setVibrate(pattern);
        return this;
    }

    /**
     * Only stored; buildNotification applies it after the notification is built.
     */
    public ChannelNotificationBuilder setHideRightIcon(boolean hideRightIcon) {
        this.hideRightIcon = hideRightIcon;
        return this;
    }

    /**
     * Recorded locally so importance() and the pre-Jelly Bean check can read it back through
     * getPriority.
     */
    @Override
    public ChannelNotificationBuilder setPriority(int priority) {
        this.priority = priority;
        super.setPriority(priority);
        return this;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * Routes the standard build through the same path as post, so the channel, sound and vibration
     * handling applies either way. Each call applies the style to this builder again.
     */
    @Override
    public Notification build() {
        return buildNotification();
    }

    /**
     * Returns false when there is no manager or nothing was built; otherwise the notification is
     * posted under tag and notificationId. On Oreo and later, channelName can throw for an unknown
     * base id before anything is posted.
     */
    public boolean post(NotificationManager manager) {
        if (manager == null) {
            return false;
        }
        Notification notification = buildNotification();
        if (notification == null) {
            return false;
        }
        manager.notify(tag, notificationId, notification);
        return true;
    }

    private Notification buildNotification() {
        // The field keeps the base id, while this local becomes the derived id used for the build
        // and for the channel lookup.
        String channelId = this.channelId;
        if (BuildChecker.isAtLeastOreo()) {
            // the channel id carries the sound, vibration and importance settings
            if (!sound && !vibrate) {
                // The app can't change a channel's sound or vibration once it is created, so each
                // combination of settings gets its own id. With both off at high priority, "Calls"
                // becomes "Calls&silent&4"; in the next two branches the marker word names the
                // setting that is off.
                channelId = channelId +
                        "&silent&" + importance();
            } else if (!vibrate) {
                channelId = channelId +
                        "&" + (!TextUtils.isEmpty(soundUri) ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) +
                        "&vibrate&" + importance();
            } else if (!sound) {
                channelId = channelId +
                        "&sound&" + importance();
            } else {
                // Example: base "Messages" with sound and vibration on, an empty soundUri and
                // default priority gives "Messages&" + the default notification URI + "&3".
                channelId = channelId +
                        "&" + (!TextUtils.isEmpty(soundUri) ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) +
                        "&" + importance();
            }
        }

        // Style 1, or any other value, leaves the builder's current style untouched.
        if (style == 2) {
            NotificationCompat.BigTextStyle bigTextStyle;
            bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(contentText);
            bigTextStyle.setSummaryText(subText);
            setStyle(bigTextStyle);
        } else if (style == 3) {
            NotificationCompat.BigPictureStyle bigPictureStyle;
            bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(contentText);
            bigPictureStyle.setSummaryText(subText);
            bigPictureStyle.bigPicture(bigPicture);
            setStyle(bigPictureStyle);
        }

        // Before Oreo the local still equals the base id, so this only changes anything on newer
        // devices.
        super.setChannelId(channelId);
        Notification notification = super.build();
        if (notification == null) {
            return null;
        }
        // getIdentifier looks the id up in the platform's "android" package and returns 0 when it
        // is absent. Any of the three layouts may be null, and failures are only printed while the
        // notification is still returned.
        if (hideRightIcon && BuildChecker.isAtLeastLollipop()) {
            try {
                int rightIconId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
                if (rightIconId != 0) {
                    if (notification.contentView != null) {
                        notification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
                    }
                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                    }
                    if (notification.bigContentView != null) {
                        notification.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // 2 is the value of PRIORITY_MAX.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                && getPriority() == 2) {
            // For pre Jelly Bean devices we force FLAG_HIGH_PRIORITY
            notification.flags |= Notification.FLAG_HIGH_PRIORITY;
        }

        // In silent ringer mode these fields stay as the builder set them. Otherwise vibration
        // gets the shared pattern, or is cleared with {0} and the DEFAULT_VIBRATE bit removed.
        // Sound is set only in normal ringer mode with no music playing; in vibrate mode or during
        // music the builder's sound is kept. Any failure is logged and the notification is still
        // returned.
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int silenceMode = audioManager.getRingerMode();
            if (silenceMode != AudioManager.RINGER_MODE_SILENT) {
                if (vibrate) {
                    notification.vibrate = ChannelNotificationBuilder.vibratePattern;
                } else {
                    notification.vibrate = new long[]{0};
                    notification.defaults &= ~Notification.DEFAULT_VIBRATE;
                }
                if (sound) {
                    if (!audioManager.isMusicActive() && silenceMode == AudioManager.RINGER_MODE_NORMAL) {
                        if (!TextUtils.isEmpty(soundUri)) {
                            notification.sound = !"none".equals(soundUri) ? Uri.parse(soundUri) : null;
                        } else {
                            notification.sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                        }
                    }
                } else {
                    notification.sound = null;
                }
            }
        } catch (Throwable e) {
            FileLogger.logWithThrowable("build NotifierRingVibrate error", e);
        }

        // Runs only when NotificationHelper supplies a manager; the lookup uses the derived id, so
        // each combination of settings maps to its own channel.
        if (BuildChecker.isAtLeastOreo()) {
            NotificationManager manager = NotificationHelper.getNotificationManager(context);
            if (manager != null) {
                NotificationChannel channel = null;
                try {
                    channel = manager.getNotificationChannel(channelId);
                } catch (Throwable e) {
                    FileLogger.logWithThrowable("Get notification channel failed : " + channelId, e);
                }
                // A failed lookup counts as missing. A missing derived channel means first use or
                // a new combination of settings; the base id is handed to deleteChannelsByPrefix
                // before the new channel is created.
                if (channel == null) {
                    NotificationChannels.deleteChannelsByPrefix(this.channelId);
                }

                if (channel == null) {
                    // Sound and vibration follow the same rules as the notification fields: an
                    // empty soundUri gives the default notification URI and "none" gives no sound.
                    channel = new NotificationChannel(channelId, channelName(this.channelId, context), importance());
                    if (vibrate) {
                        channel.enableVibration(true);
                        channel.setVibrationPattern(vibratePattern);
                    } else {
                        channel.enableVibration(false);
                        channel.setVibrationPattern(null);
                    }
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    if (sound) {
                        if (!TextUtils.isEmpty(soundUri)) {
                            channel.setSound(!"none".equals(soundUri) ? Uri.parse(soundUri) : null, audioAttributes);
                        } else {
                            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
                        }
                    } else {
                        channel.setSound(null, audioAttributes);
                    }
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    manager.createNotificationChannel(channel);
                } else {
                    // An existing channel keeps its sound and vibration; only a changed display
                    // name is pushed, and createNotificationChannel applies it to the existing id.
                    String name = channelName(this.channelId, context);
                    if (name != null && !name.equals(channel.getName())) {
                        channel.setName(name);
                        manager.createNotificationChannel(channel);
                    }
                }
            }
        }
        return notification;
    }

    /**
     * Maps each of the seven base ids to a string resource; any other id throws
     * IllegalStateException, and a null id fails in the switch itself.
     */
    public static String channelName(String channelId, Context context) {
        switch (channelId) {
            case "Calls":
                return context.getString(R.string.aaf);
            case "Friends_Request":
                return context.getString(R.string.aah);
            case "Groups":
                return context.getString(R.string.aai);
            case "Friends_Recommendations":
                return context.getString(R.string.aag);
            case "Messages":
                return context.getString(R.string.aaj);
            case "Notification":
                return context.getString(R.string.aak);
            case "Permanent_Notifications":
                return context.getString(R.string.aal);
            default:
                throw new IllegalStateException("Unknown channel id : " + channelId);
        }
    }

    /**
     * Follows the last setPriority call, which is PRIORITY_DEFAULT from initDefaults unless
     * changed and so maps to IMPORTANCE_DEFAULT.
     */
    private int importance() {
        int prio = getPriority();
        // Priorities HIGH and MAX both give IMPORTANCE_HIGH. Any value outside MIN..MAX gives
        // IMPORTANCE_UNSPECIFIED.
        switch (prio) {
            case NotificationCompat.PRIORITY_MAX:
                return android.app.NotificationManager.IMPORTANCE_HIGH;
            case NotificationCompat.PRIORITY_HIGH:
                return android.app.NotificationManager.IMPORTANCE_HIGH;
            case NotificationCompat.PRIORITY_DEFAULT:
                return android.app.NotificationManager.IMPORTANCE_DEFAULT;
            case NotificationCompat.PRIORITY_LOW:
                return android.app.NotificationManager.IMPORTANCE_LOW;
            case NotificationCompat.PRIORITY_MIN:
                return android.app.NotificationManager.IMPORTANCE_MIN;
            default:
                return android.app.NotificationManager.IMPORTANCE_UNSPECIFIED;
        }
    }
}
