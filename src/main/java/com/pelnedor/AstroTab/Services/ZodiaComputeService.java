/*
 * Runs chart computations in an Android service on a background looper and delivers each result to
 * bound clients and to status-bar notifications. Clients bind to get mMessenger and register their
 * reply Messengers through IncomingHandler. After every computation each registered client
 * receives a MSG_NOTIF_* message carrying the transit date. Start intents set the date, the speed
 * and the window request. In timed modes mUpdateTimeTask and UpdateTimeChart post each other, so
 * the transit date advances by step times speed on each tick; when paused or with no client bound,
 * the loop stops. On request, two delayed tasks fill the builder's stored results over a daily
 * window and an hourly window, then silently recompute the current mode.
 */
package com.pelnedor.AstroTab.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Script.ZodiacEventList;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.ZodiacEventListActivity;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DateUtils;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.LogUtils;
import com.pelnedor.AstroTab.util.MathHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.geonames.Toponym;

/**
 * Also listens to location updates so that a timed chart is recomputed for the new place. Static
 * members expose speed, running state, date and the last start intent to other classes without
 * binding.
 */
public class ZodiaComputeService extends Service implements LocationUpdaterService.OnLocationUpdatedListener {
    private static final String TAG = "ZodiaComputeService";

    /**
     * Prefix shared by the intent extra keys below, so that they cannot collide with other extras.
     */
    private static String PACKAGE_NAME = "com.pelnedor.AstroTab.Services";
    /**
     * DATE_EXTRA carries a serializable Date, SPEED_EXTRA an int level from INDEX (0 pauses), and
     * WINDOW_EXTRA a boolean that asks for the window computations.
     */
    public static String DATE_EXTRA = PACKAGE_NAME + ".DateExtra";
    public static String SPEED_EXTRA = PACKAGE_NAME + ".SpeedExtra";
    public static String MODE_EXTRA = PACKAGE_NAME + ".ModeExtra";
    public static String WINDOW_EXTRA = PACKAGE_NAME + ".WindowModeExtra";

    /**
     * Id of the main notification; the per-event stacked notifications use the ids 1, 2, 3 and so
     * on above it.
     */
    public static final int notificationId = 0;
    /**
     * Minimum gap in ms between two broadcasts of the same kind in updateRegisteredClientList.
     */
    private static final long REFRESH_INTERVAL = 500L;

    /**
     * Milliseconds between ticks at any speed other than real time: 112 ms gives about 9 ticks a
     * second, 60 ms about 16, and 40 ms gives 25.
     */
    public static final int FPS_9 = 112;
    public static final int FPS_16 = 60;
    public static final int FPS_25 = 40;
    public static final int MSG_UNDEFINED = -1;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * Values used as Message.what for the broadcasts to clients: one for primary chart results,
     * one for secondary chart results, one for finished window computations.
     */
    public static final int MSG_NOTIF_PRIMARY = 8;
    public static final int MSG_NOTIF_SECONDARY = 9;
    public static final int MSG_NOTIF_WINDOW = 10;

    /**
     * Multipliers of real time. Each tick adds step times speed in ms to the transit date. For
     * example, at SPEED_2 with FPS_16, each 60 ms tick adds 60 * 3600 = 216000 ms, so chart time
     * runs 3600 times faster than real time.
     */
    public static final int SPEED_1 = 1;
    public static final int SPEED_2 = 3600;
    public static final int SPEED_3 = 86400;
    public static final int SPEED_4 = 864000;
    public static final int SPEED_5 = 2592000;

    /**
     * Action codes for showNotification. They are kept distinct from the MSG_* codes, which share
     * the same switch.
     */
    private static final int NOTIFY_NATAL = 3;
    private static final int NOTIFY_SPEED = 4;
    private static final int NOTIFY_LOCATION = 5;
    private static final int NOTIFY_ZODIAC_EVENT = 6;
    private static final int NOTIFY_DATE = 7;

    /**
     * Parallel to INDEX: the level INDEX[i] selects the multiplier SPEED[i], and negative entries
     * run the chart backward. For example, level -3 sits at position 2 and selects -86400.
     */
    public static final int[] SPEED = {
        -SPEED_5,
        -SPEED_4,
        -SPEED_3,
        -SPEED_2,
        SPEED_1,
        SPEED_2,
        SPEED_3,
        SPEED_4,
        SPEED_5
    };

    /**
     * The speed levels accepted in SPEED_EXTRA. The level 0 is absent because setSpeed treats it
     * as pause; -1 is absent too, so a request for it marks the chart running but leaves the speed
     * unchanged.
     */
    public static final int[] INDEX = {
        -5,
        -4,
        -3,
        -2,
        1,
        2,
        3,
        4,
        5
    };

    /**
     * Storing types handed to the builder. Ordinary computations use WINDOW_NO_STORING; the two
     * window tasks use the short and long types.
     */
    public static final int WINDOW_NO_STORING = 0;
    public static final int WINDOW_SHORT_STORING = 1;
    public static final int WINDOW_LONG_STORING = 2;

    /**
     * The long window steps one day (86400000 ms) over 15 days on each side, which makes 30
     * iterations. The short window steps one hour over 12 hours on each side, which makes 24
     * iterations. The end bound is never included.
     */
    public static final long TIME_LONG_STEP = 86400000;
    public static final long TIME_LONG_LIMIT = TIME_LONG_STEP * 15;
    public static final long TIME_SHORT_STEP = 3600000;
    public static final long TIME_SHORT_LIMIT = TIME_SHORT_STEP * 12;

    /**
     * These fields are static so that the static getters can be read by other classes. mTimeSpeed
     * holds the multiplier from SPEED, not the level from INDEX.
     */
    private static int mTimeSpeed = SPEED_1;
    private static boolean isRunning = false;
    private static int mCurrentFPS = FPS_16;

    /**
     * Date of the last computation, returned by getDate and used by the window tasks as their
     * center.
     */
    private static Date externalDate;

    /**
     * Reply Messengers of the registered clients. The list is changed in IncomingHandler and
     * iterated during broadcasts, both under its own lock. A client whose send fails is dropped.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * Delay in ms before the next tick, and the factor by which mTimeSpeed is multiplied to get
     * the date offset of each tick.
     */
    private int mComputStep;

    private Handler mHandler;
    private Intent intentLocationService;
    private ModeManager mode;
    private cPrefsManager preference;
    private ZodiacEventList mEventList = new ZodiacEventList();
    /**
     * The list last posted as notifications; comparing against it keeps an unchanged event list
     * from being posted again.
     */
    private ZodiacEventList mOldEventList;
    /**
     * Set by any jump in date, speed or location. The next timed computation then discards the
     * builder's events, so a jump is not reported as new events.
     */
    private boolean mEventNotifDisabled;
    private IncomingHandler mServiceHandler;
    private AlarmManagerBroadcastReceiver alarm;
    private Messenger mMessenger;
    private Looper mServiceLooper;
    /**
     * Time and kind of the last broadcast, used to throttle repeats of the same kind.
     */
    private long mLastUpdate;
    private int mLastAction;

    /**
     * The builder used last, primary or secondary. It stays null until the first computation,
     * which is why flag and event calls check it.
     */
    private ZodiaCompute.Builder ZCbuilder;
    private Date transitDate;
    /**
     * Date saved by the previous instance, loaded in onCreate and used for a restart with a null
     * intent.
     */
    private Date mRestartDate;
    private LogUtils logs;
    private Bitmap mLargeIcon;
    /**
     * Last start intent with its date and speed removed; onRebind resends it.
     */
    private static Intent mCurrentIntent;

    private Intent ZodiacEventListIntent;
    private Toponym toponym;
    private float iOffset;
    /**
     * Starts at -1 so that the first start command always clears the stored window results.
     */
    private int mLastComputedMode = -1;

    /**
     * Set while a window task runs, so that a second window task or the start command does not
     * overlap with it.
     */
    private boolean isWindowComputeInProgress = false;
    private LongTimeWindowTask mUpdateLongTimeWindowTask;
    private ShortTimeWindowTask mUpdateShortTimeWindowTask;

    private String mLastSummary;

    /**
     * The tick. It drops its own pending posts and, only while running in a timed mode, advances
     * the transit date and recomputes. UpdateTimeChart posts the tick again, so the loop lasts
     * while running with clients bound; after a pause the next tick does nothing and the loop
     * ends.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        private long mLastCompute;

        public void run() {
            // Removing its own pending posts keeps the tick from being queued twice.
            mHandler.removeCallbacks(this);

            if (isRunning && mode.isTimed()) {
                if (AppFeatureHelper.DEBUG_LOG) {
                    int time = (int) (System.currentTimeMillis() - mLastCompute);
                    Log.i(TAG, "===> new compute iteration (the last was " + (time / 1000L) + " sec ago)");

                    int frame = MathHelper.multiple(time, mCurrentFPS);
                    if (frame > 1 && mTimeSpeed != SPEED_1) {
                        Log.w(TAG, "oups! we missed " + frame + " frame...");
                    }

                    mLastCompute = System.currentTimeMillis();
                    logs.newEntry(TAG, "last timed computation was " + time / 1000L + " sec ago)");
                }

                // At real time the step is 60000 ms and the speed is 1, so each tick adds one
                // minute. At speed -86400 with FPS_25, each 40 ms tick moves the date back 3456000
                // ms.
                transitDate = TimeUtils.getTransitOffsetDate(transitDate, mComputStep * mTimeSpeed);
                UpdateTimeChart(mode.isDualChart(), false);
            }
        }
    };
    /**
     * Set only by the showNotification cases that must post; it is reset after the post.
     */
    private boolean notify = false;
    /**
     * Time of the last timed computation. When no client is bound, the transit date catches up by
     * the time elapsed since then.
     */
    private long mLastComputeTime = System.currentTimeMillis();
    private boolean mWindowComputeRequested = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The messenger's handler runs on the background looper, so client messages are handled
        // there, in order.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both builder instances, false for the primary chart and true for the secondary, get this
        // service as context.
        mode = ModeManager.getInstance(getApplicationContext());
        ZodiaCompute.Builder.getInstance(false).setContext(this);
        ZodiaCompute.Builder.getInstance(true).setContext(this);
        preference = cPrefsManager.getInstance(getApplicationContext());
        AppFeatureHelper.checkAllowance(getApplicationContext());

        ZodiacEventListIntent = new Intent(this, ZodiacEventListActivity.class);
        ZodiacEventListIntent.setAction("ZodiacEventListActivity.notication");


        // On a fresh instance transitDate is still null, so the chart starts at the current time.
        if (transitDate == null) {
            transitDate = new Date();
        }
        // A separate copy, so that readers of getDate do not share the Date object that the ticks
        // replace.
        externalDate = new Date(transitDate.getTime());
        // The date saved before this start is kept for a restart with a null intent, then the
        // start date is saved.
        mRestartDate = preference.retreiveDate();
        preference.saveDate(transitDate);

        // The location service gets the start date and reports back through onLocationUpdated.
        LocationUpdaterService.setLocationUpdatedListener(this);
        intentLocationService = new Intent(this, LocationUpdaterService.class);
        startService(intentLocationService.putExtra(ZodiaComputeService.DATE_EXTRA, transitDate));


        // The ticks, client messages, held-back broadcasts and window tasks all use this thread's
        // looper, so they run one at a time and in order.
        HandlerThread thread = new HandlerThread("ZodiaComputeThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new IncomingHandler(mServiceLooper);
        mHandler = new Handler(mServiceLooper);

        mUpdateLongTimeWindowTask = new LongTimeWindowTask();
        mUpdateShortTimeWindowTask = new ShortTimeWindowTask();

        alarm = new AlarmManagerBroadcastReceiver();
        mMessenger = new Messenger(mServiceHandler);
        mLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // Log entries are recorded only when DEBUG_LOG is on.
        logs = new LogUtils(this).enable(AppFeatureHelper.DEBUG_LOG);
        logs.newEntry(TAG, "service is created");
    }

    @Override
    public void onDestroy() {
        // Removes every notification, the stacked event notifications included.
        NotificationManagerCompat.from(this).cancelAll();
        // Saved so that the next instance can resume from this date after a system restart.
        preference.saveDate(transitDate);

        // Quitting the looper stops the pending ticks and window tasks.
        mServiceLooper.quit();

        alarm.CancelAlarm(getApplicationContext());
        stopService(intentLocationService);

        logs.newEntry(TAG, "service has been killed, " + DisplayHelper.DisplayDate(transitDate) + " saved");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent means the system restarted the service after START_STICKY. A timed chart
        // resumes at real-time speed from the date the previous instance saved, kept by onCreate
        // before it saves its own.
        if (intent == null) {

            if (!mode.isTimed())
                return START_NOT_STICKY;

            // Level 1 selects the multiplier 1 and marks the chart running.
            setSpeed(SPEED_1);
            transitDate = mRestartDate;
            Log.d(TAG, "Launched with null intent");
            logs.newEntry(TAG, "probably killed by system, service has restarted with transit time : " + DisplayHelper.DisplayDate(transitDate));

        } else {

            // A null date is ignored by setDate, so the transit date is kept.
            if (intent.hasExtra(DATE_EXTRA)) {
                Bundle data = intent.getExtras();
                setDate((Date) data.getSerializable(DATE_EXTRA));
            }

            // The value is a level from INDEX; 0 pauses the chart.
            if (intent.hasExtra(SPEED_EXTRA)) {
                Bundle data = intent.getExtras();
                setSpeed(data.getInt(SPEED_EXTRA));
            }

            // Window computations are requested only by a WINDOW_EXTRA that is present and true,
            // and are cleared otherwise.
            mWindowComputeRequested = intent.hasExtra(WINDOW_EXTRA) && intent.getExtras().getBoolean(WINDOW_EXTRA);

            // A rebind or a volume key resends this intent: it keeps no date or speed of its own.
            mCurrentIntent = new Intent(intent);
            mCurrentIntent.removeExtra(DATE_EXTRA);
            mCurrentIntent.removeExtra(SPEED_EXTRA);
            Log.d(TAG, "Launched by " + intent.getComponent().getShortClassName());

        }

        // The pending tick is dropped first, so the recomputation below schedules exactly one new
        // tick.
        mHandler.removeCallbacks(mUpdateTimeTask);
        removeWindowsComputations();
        // Recomputes the current mode at once, only while running and with no window task in
        // progress.
        if (!isWindowComputeInProgress && isRunning)
            UpdateFromMode(false);

        // A mode change makes the stored window results out of date, so they are cleared.
        if (mLastComputedMode != mode.getMode())
            clearWindowResults();

        mLastComputedMode = mode.getMode();

        // Windows are computed only while paused or at real time; at faster speeds they would be
        // out of date at once.
        if (mWindowComputeRequested && (!isRunning || mTimeSpeed == SPEED_1))
            postWindowsComputations();

        // The service asks to be restarted only when zodiac events are notified and the
        // ServiceAutoRestart preference is on.
        if (!AppFeatureHelper.isZodiacEventsNotified(this) || !preference.GetBoolean("ServiceAutoRestart"))
            return START_NOT_STICKY;

        logs.newEntry(TAG, "return START_STICKY, if killed the service will restart on his own");
        return START_STICKY;
    }

    @Override
    public void onLocationUpdated(Toponym _toponym, Float offset) {

        // The offset must not be null, because it is unboxed into a float field.
        toponym = _toponym;
        iOffset = offset;

        // A move to a new place changes the chart at once, so its events are discarded before the
        // recomputation instead of being reported.
        if (mode.isTimed()) {
            mEventNotifDisabled = true;
            if (ZCbuilder != null)
                ZCbuilder.clearAllZodiacEvents();
            UpdateTimeChart(mode.isDualChart(), false);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Sets the alarm while no client is bound and saves the date. Returning true makes the
        // system call onRebind on the next bind.
        alarm.SetAlarm(getApplicationContext());
        preference.saveDate(transitDate);

        logs.newEntry(TAG, "service is unbinded");
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

        // Moves the transit date forward by the value that cancelling the alarm returns, then
        // resends the last start intent so that onStartCommand recomputes.
        long time = alarm.CancelAlarm(getApplicationContext());
        transitDate = TimeUtils.getTransitOffsetDate(transitDate, time);

        mHandler.removeCallbacks(mUpdateTimeTask);

        startService(mCurrentIntent);
    }

    /**
     * A non-zero level marks the chart running. The multiplier changes, with a speed notification,
     * only when the level is in INDEX and differs from the current one. The level 0 pauses the
     * chart and posts a date notification. Either way the event flag is updated last.
     */
    private void setSpeed(int speed) {

        if (speed != 0) {
            isRunning = true;
            for (int i = 0; i < INDEX.length; i++) {
                if (INDEX[i] == speed) {
                    if (mTimeSpeed != SPEED[i]) {
                        mTimeSpeed = SPEED[i];
                        showNotification(NOTIFY_SPEED);
                    }
                    break;
                }
            }
            // A speed change would make events appear in bulk, so they are discarded once.
            mEventNotifDisabled = true;
            if (ZCbuilder != null)
                ZCbuilder.clearAllZodiacEvents();
        } else {
            isRunning = false;
            showNotification(NOTIFY_DATE);
        }
        setEventFlag();
    }

    /** Flag 5 drives the zodiac event detection: on at real-time speed when events are notified. */
    private void setEventFlag() {
        if (ZCbuilder != null) {
            if (mTimeSpeed == SPEED_1 && AppFeatureHelper.isZodiacEventsNotified(this))
                ZCbuilder.setFlag(ZodiaCompute.Builder.FLAG_NOTIF);
            else
                ZCbuilder.clearFlag(ZodiaCompute.Builder.FLAG_NOTIF);
        }
    }

    /**
     * A null date leaves the state unchanged. Otherwise the jump discards pending events and posts
     * a date notification.
     */
    private void setDate(Date date) {
        if (date == null)
            return;

        transitDate = date;
        mEventNotifDisabled = true;
        if (ZCbuilder != null)
            ZCbuilder.clearAllZodiacEvents();
        showNotification(NOTIFY_DATE);
    }

    /**
     * Any value other than the three FPS_* delays is ignored. The value becomes the tick delay on
     * the next timed computation.
     */
    public void setFPS(int fps) {
        if (fps == FPS_9 || fps == FPS_16 || fps == FPS_25)
            mCurrentFPS = fps;
    }

    public static int getFPS() {
        return mCurrentFPS;
    }

    /**
     * Maps the current multiplier back to its level in INDEX. If no entry matches, it returns 1,
     * the real-time level.
     */
    public static int getSpeed() {
        for (int i = 0; i < SPEED.length; i++) {
            if (SPEED[i] == mTimeSpeed)
                return INDEX[i];
        }
        return SPEED_1;
    }

    /**
     * Position of the current multiplier in SPEED and INDEX, or -1 when no entry matches.
     */
    public static int getSpeedIndex() {
        for (int i = 0; i < SPEED.length; i++) {
            if (SPEED[i] == mTimeSpeed)
                return i;
        }
        return -1;
    }

    public static int[] getSpeedTable() {
        return INDEX;
    }

    /**
     * Returns the current time until a date has been set, which onCreate does.
     */
    public static Date getDate() {
        return externalDate == null ? new Date() : externalDate;
    }

    /**
     * Only clears the flag; the next tick then skips the computation and posts no further tick.
     */
    public static void pause() {
        isRunning = false;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public static Intent getCurrentIntent() {
        return mCurrentIntent;
    }

    /**
     * Builds the main notification for an action. Only the date, natal, speed, location and
     * new-event cases set notify, so the other cases build a notification that is never posted.
     * When the NotifActivation preference is off, every notification is removed instead.
     */
    private void showNotification(int action) {

        if (!preference.GetBoolean("NotifActivation")) {
            NotificationManagerCompat.from(this).cancelAll();
            return;
        }

        String pTickerText = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(getText(R.string.app_name));

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(contentIntent);
        builder.setLargeIcon(mLargeIcon);
        builder.setAutoCancel(true);

        switch (action) {
            case MSG_REGISTER_CLIENT:
                pTickerText = "client registered";
                break;

            case MSG_UNREGISTER_CLIENT:
                pTickerText = "client unregistered";
                break;

            case NOTIFY_DATE:
            case NOTIFY_NATAL:
                builder.setWhen(System.currentTimeMillis());

                // Mode numbers: 0 and 2 show the transit date, 1 shows the last primary entry, and
                // 3 shows the last primary and secondary entries. If an entry is missing, no text
                // is set.
                switch (ModeManager.getInstance().getMode()) {
                    case 0: // skymap
                    case 2: // transit
                        String sDate = DateFormat.getDateInstance(DateFormat.SHORT).format(transitDate);
                        String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(transitDate);
                        pTickerText = getString(R.string.notif_update_time, sDate, sTime);
                        break;

                    case 1: // natal
                        AbstractNameEntry Primary = ZodiaCompute.Builder.getInstance(false).getEntriesList().getLast();
                        if (Primary != null)
                            pTickerText = getString(R.string.notif_update_name, Primary.getName());

                        break;

                    case 3: // synastry
                        Primary = ZodiaCompute.Builder.getInstance(false).getEntriesList().getLast();
                        AbstractNameEntry Secondary = ZodiaCompute.Builder.getInstance(true).getEntriesList().getLast();

                        if (Primary != null && Secondary != null)
                            pTickerText = getString(R.string.notif_update_names, Primary.getName(), Secondary.getName());

                        break;
                    default:
                        break;
                }

                notify = true;
                break;

            case NOTIFY_SPEED:
                // The text shows the multiplier, not the level; for example, level 2 shows 3600.
                if (isRunning)
                    pTickerText = getString(R.string.notif_update_speed, mTimeSpeed);
                else
                    pTickerText = getString(R.string.notif_update_pause);

                builder.setWhen(System.currentTimeMillis());
                notify = true;
                break;

            case NOTIFY_LOCATION:
                builder.setWhen(System.currentTimeMillis());
                // The toponym must be set by a location update before this case is used.
                pTickerText = getString(R.string.notif_update_location, toponym.getName());
                notify = true;
                break;

            case NOTIFY_ZODIAC_EVENT:

                // When zodiac events are not notified, notify stays false and nothing is posted.
                if (!AppFeatureHelper.isZodiacEventsNotified(this))
                    break;

                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

                ZodiacEventListIntent.putExtra(ZodiaComputeService.DATE_EXTRA, transitDate);
                PendingIntent summaryPendingIntent = PendingIntent.getActivity(this, 0, ZodiacEventListIntent, 0);

                String mNotifSummary;

                NotificationCompat.Action summaryAction = new NotificationCompat.Action.Builder(R.drawable.on_phone, getString(R.string.notif_wearable_open), summaryPendingIntent).build();
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                inboxStyle.setBigContentTitle(getString(R.string.notif_list_event));

                // Makes the main notification the group summary for the stacked per-event
                // notifications that follow.
                builder.extend(wearableExtender.addAction(summaryAction));
                builder.setGroup("group_key_events");
                builder.setGroupSummary(true);

                String[] events = mEventList.toArray(getResources(), transitDate);
                int length = events.length;
                int stackid = 1;

                // Posts only a non-empty list that differs, by ZodiacEventList.equals, from the
                // list last posted.
                if (length > 0 && !mEventList.equals(mOldEventList)) {

                    logs.newEntry(TAG, "find " + length + " new events");

                    // Each event becomes one inbox line and one stacked notification. Their ids
                    // start at 1, and their item extras start at 0, in list order.
                    for (String str : events) {
                        inboxStyle.addLine(str);

                        NotificationCompat.Builder stackBuilder = new NotificationCompat.Builder(this);

                        stackBuilder.setGroup("group_key_events");
                        stackBuilder.setContentTitle(getString(R.string.notif_wearable_even));
                        stackBuilder.setContentText(str);

                        ZodiacEventListIntent.putExtra("ZodiacEventListActivity.item", stackid - 1);

                        PendingIntent actionPendingIntent = PendingIntent.getActivity(this, 0, ZodiacEventListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action action2 = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_info_details, getString(R.string.notif_wearable_open), actionPendingIntent).build();

                        stackBuilder.extend(new NotificationCompat.WearableExtender().addAction(action2));
                        NotificationManagerCompat.from(this).notify(notificationId + stackid++, stackBuilder.build());
                    }

                    String time = "[" + DateFormat.getTimeInstance(DateFormat.SHORT).format(transitDate) + "]";
                    // On the first post, or when the list did not grow, every event counts as new.
                    // Otherwise the count is the growth in list size.
                    int newEventNumber = (mOldEventList == null || mEventList.size() <= mOldEventList.size())? events.length : mEventList.size() - mOldEventList.size();
                    // The plural string is chosen from the total number of events; the number
                    // shown is the count of new events.
                    pTickerText = getString((events.length > 1) ? R.string.notif_new_events : R.string.notif_new_event, newEventNumber);
                    mNotifSummary = time + " " + pTickerText;
                    mLastSummary = mNotifSummary;


                    inboxStyle.setSummaryText(mNotifSummary);
                    builder.setStyle(inboxStyle);
                    builder.setContentIntent(summaryPendingIntent);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setNumber(events.length);
                    builder.setDefaults(Notification.DEFAULT_ALL);
                    // Remembered so that the same list is not posted again on the next real-time
                    // tick.
                    mOldEventList = mEventList;
                    notify = true;
                }
                break;

            default:

                pTickerText = "unknown operation";
                break;
        }

        int notifLed;

        // In timed modes the small icon shows play or pause; in the other modes it shows idle.
        if (mode.isTimed())
            notifLed = isRunning ? R.drawable.ic_stat_play : R.drawable.ic_stat_pause;
        else
            notifLed = R.drawable.ic_stat_idle;

        builder.setSmallIcon(notifLed);

        if (pTickerText != null) {
            builder.setContentText(pTickerText);
            // The ticker text is set only when the TickerDisplayed preference is on.
            if (preference.GetBoolean("TickerDisplayed"))
                builder.setTicker(pTickerText);
        }

        if (notify) {
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
            notify = false;
        }
    }

    /**
     * Sends every client a message with what as kind, how as arg1, when as arg2 and the transit
     * date as obj.
     */
    private void updateRegisteredClientList(final int what, final int how, final int when) {

        // Repeats of the same message kind are throttled to one broadcast per 500 ms. A repeat that
        // comes sooner is held back, in place of any repeat held before it, and goes out once the
        // 500 ms have passed, so the last state always reaches the clients. A different kind always
        // goes out at once.
        Runnable broadcast = new Runnable() {
            public void run() {
                mLastUpdate = System.currentTimeMillis();
                mLastAction = what;
                synchronized (mClients) {
                    // Iterating from the end keeps the remaining indices valid when a failed
                    // client is removed.
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null, what, how, when, transitDate));
                        } catch (RemoteException e) {
                            mClients.remove(i);
                        }
                    }
                }
            }
        };
        // held-back broadcasts carry their kind as what, so the ticks' hasMessages(0) ignores them
        mHandler.removeMessages(what);
        // For example, a broadcast of the same kind sent at 1000 and a call at 1300 give a wait of
        // 200 ms, so the broadcast is held back for 200 ms.
        long wait = mLastUpdate + REFRESH_INTERVAL - System.currentTimeMillis();
        if (wait <= 0 || mLastAction != what) {
            broadcast.run();
        } else {
            Message heldBack = Message.obtain(mHandler, broadcast);
            heldBack.what = what;
            mHandler.sendMessageDelayed(heldBack, wait);
        }
    }

    /**
     * Mode numbers: 0 computes the primary timed chart, 1 the primary entry chart, 2 the primary
     * entry plus the secondary timed chart, and 3 both entry charts. Any other mode computes
     * nothing. silent suppresses the builders' notifications.
     */
    private void UpdateFromMode(boolean silent) {
        switch (mode.getMode()) {

            case 0:
                Log.i(TAG, "### compute skymap chart ### ");
                UpdateTimeChart(false, silent);

                break;
            case 1:
                Log.i(TAG, "### compute natal chart ### ");
                UpdateEntryChart(false, silent);

                break;
            case 2:
                Log.i(TAG, "### compute natal chart for transit ### ");
                UpdateEntryChart(false, silent);

                Log.i(TAG, "### compute transit chart for transit ### ");
                UpdateTimeChart(true, silent);

                break;

            case 3:
                UpdateEntryChart(false, silent);
                UpdateEntryChart(true, silent);
                break;


        }
    }

    /**
     * Computes the chart of the chosen builder's entry without storing. externalDate is then taken
     * from that builder's local date, and the result is broadcast with NOTIFY_NATAL as arg1.
     */
    private void UpdateEntryChart(boolean isSecondary, boolean silent) {

        // ZCbuilder now points to this builder, so later flag and event calls act on it.
        ZCbuilder = ZodiaCompute.Builder.getInstance(isSecondary);

        ZCbuilder.setAllFlags();
        ZCbuilder.setStoringType(WINDOW_NO_STORING);

        if (silent)
            ZCbuilder.forceNoNotification();

        ZCbuilder.computeNamed();

        externalDate = ZCbuilder.getLocalDate();
        updateRegisteredClientList(isSecondary ? MSG_NOTIF_SECONDARY : MSG_NOTIF_PRIMARY, NOTIFY_NATAL, 0);

        showNotification(NOTIFY_NATAL);
    }

    /**
     * Schedules the next tick, or catches the date up when no client is bound. It then computes
     * the chosen builder at the transit date, place and offset, broadcasts the result, and posts
     * new events only at real time.
     */
    private void UpdateTimeChart(boolean isSecondary, boolean silent) {

        // At real time the next tick comes one minute later; at any other speed it comes after the
        // FPS delay.
        mComputStep = mCurrentFPS;
        if (mTimeSpeed == SPEED_1){
            mComputStep = 60 * 1000;

        }

        if (mClients.size() > 0) {
            // Runnables posted with postDelayed carry what 0, so this check is true while a tick
            // or a pending window task is queued. The loop therefore posts at most one tick, and
            // posts none while such a runnable waits.
            while (!mHandler.hasMessages(0)) {
                mHandler.postDelayed(mUpdateTimeTask, mComputStep);

                if (AppFeatureHelper.DEBUG_LOG)
                    Log.i(TAG, "Reschedule next computation in " + mComputStep / 1000L + " sec ===>");

                logs.newEntry(TAG, "Reschedule next computation in " + mComputStep / 1000L + " sec");
            }

        } else {
            // With no bound client no tick is scheduled. The transit date instead catches up by
            // the real time elapsed since the last computation.
            transitDate = TimeUtils.getTransitOffsetDate(transitDate, System.currentTimeMillis() - mLastComputeTime);
        }
        // Taken after the catch-up, so the next catch-up counts only the time from here.
        mLastComputeTime = System.currentTimeMillis();

        ZCbuilder = ZodiaCompute.Builder.getInstance(isSecondary);

        ZCbuilder.setAllFlags();
        ZCbuilder.setComputeData(iOffset);
        ZCbuilder.setComputeData(true, transitDate);
        ZCbuilder.setComputeData(toponym);
        ZCbuilder.setStoringType(WINDOW_NO_STORING);

        if (silent)
            ZCbuilder.forceNoNotification();

        ZCbuilder.computeTimed();

        externalDate = transitDate;

        logs.newEntry(TAG,"New timed computation done for " + DisplayHelper.DisplayDate(transitDate));

        // After a jump the builder's events are replaced by an empty list, and the flag is cleared
        // so that the next computation reports events again.
        if (mEventNotifDisabled) {
            mEventList = new ZodiacEventList();
            mEventNotifDisabled = false;
        } else {
            mEventList = ZCbuilder.getComputedZodiacEvents().getNewEventList();
        }

        // Clients are told of every timed computation, with NOTIFY_ZODIAC_EVENT as arg1.
        updateRegisteredClientList(isSecondary ? MSG_NOTIF_SECONDARY : MSG_NOTIF_PRIMARY, NOTIFY_ZODIAC_EVENT, 0);

        if (mTimeSpeed == SPEED_1)
            showNotification(NOTIFY_ZODIAC_EVENT);
    }

    /**
     * Cancels the pending window tasks and clears the stored results of the current builder.
     */
    private void clearWindowResults() {
        removeWindowsComputations();

        if (ZCbuilder != null)
            ZCbuilder.clearResult();
    }

    /**
     * Both tasks run 3000 ms later, one after the other on the looper. The warning fires when any
     * posted runnable, a tick included, is already queued.
     */
    private void postWindowsComputations() {
        if (mHandler.hasMessages(0))
            Log.w(TAG, "computation are already in the pool");

        mHandler.postDelayed(mUpdateLongTimeWindowTask, 3000);
        mHandler.postDelayed(mUpdateShortTimeWindowTask, 3000);
    }

    private void removeWindowsComputations() {

        mHandler.removeCallbacks(mUpdateLongTimeWindowTask);
        mHandler.removeCallbacks(mUpdateShortTimeWindowTask);
    }

    /**
     * Fills the stored results with one entry per day around externalDate, rounded to the day.
     * Each new entry is computed without notification, aspects or transits, and existing entries
     * are skipped. Afterwards clients get MSG_NOTIF_WINDOW and the current mode is silently
     * recomputed, because the passes left the builder at window dates and storing types.
     */
    private class LongTimeWindowTask implements Runnable {

        @Override
        public void run() {
            if (ZCbuilder == null)
                return;

            if (isWindowComputeInProgress){
                Log.w(TAG, "compute is already in progress, cancel this launch");
                return;
            }
            isWindowComputeInProgress = true;

            // Drops a second queued run of this task, for example from a repeated start command.
            mHandler.removeCallbacks(this);

            long time = System.currentTimeMillis();

            Log.i(TAG, "### Initiated long window compute");

            if(externalDate == null)
                return;

            Date centralDate = DateUtils.round(externalDate, Calendar.DAY_OF_MONTH);
            Date minDate = new Date(centralDate.getTime() - TIME_LONG_LIMIT);
            Date maxDate = new Date(centralDate.getTime() + TIME_LONG_LIMIT);

            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(minDate);
            currentCal.getTime();

            while (currentCal.getTime().before(maxDate)) {

                Date inputTime = DateUtils.round(currentCal.getTime(), Calendar.DAY_OF_MONTH);
                // addEntry returns false when the entry cannot be created, and that date is then
                // skipped.
                boolean entryCreated = ZCbuilder.getStoredResult().addEntry(inputTime, 0f, ZodiaComputeService.WINDOW_LONG_STORING);

                if (entryCreated) {

                    ZCbuilder.setComputeData(true, inputTime);
                    ZCbuilder.setAllFlags();
                    ZCbuilder.clearFlag(ZodiaCompute.Builder.FLAG_NOTIF, ZodiaCompute.Builder.FLAG_ASPECT, ZodiaCompute.Builder.FLAG_TRANSIT);

                    ZCbuilder.setStoringType(WINDOW_LONG_STORING);
                    ZCbuilder.forceNoNotification();
                    // The window passes must not change the event list that the notifications use.
                    ZCbuilder.forceNoListModification();// do not alter listing event

                    ZCbuilder.computeTimed();

                } else Log.w(TAG, "cannot create record for " + DisplayHelper.DisplayDate(inputTime));

                // Steps by a fixed 86400000 ms; the rounding above aligns each date to its day.
                currentCal.setTimeInMillis(currentCal.getTimeInMillis() + TIME_LONG_STEP);
            }

            updateRegisteredClientList(MSG_NOTIF_WINDOW, 0, 0);
            Log.i(TAG, "### time to compute long window : " + (System.currentTimeMillis() - time) + " ms");

            UpdateFromMode(true);
            // The window's passes cleared the event flag; it is set again as setSpeed sets it.
            setEventFlag();
            isWindowComputeInProgress = false;
        }
    }


    /**
     * Same as the long task, but it runs hourly over 12 hours on each side, for 24 entries. It
     * clears only the notification flag, so aspects and transits are computed too.
     */
    private class ShortTimeWindowTask implements Runnable {

        @Override
        public void run() {
            if (ZCbuilder == null)
                return;
            if (isWindowComputeInProgress){
                Log.w(TAG, "compute is already in progress, cancel this launch");
                return;
            }
            isWindowComputeInProgress = true;

            mHandler.removeCallbacks(this);

            long time = System.currentTimeMillis();

            Log.i(TAG, "### Initiated short window compute");

            if(externalDate == null)
                return;

            Date centralDate = DateUtils.round(externalDate, Calendar.HOUR);
            Date minDate = new Date(centralDate.getTime() - TIME_SHORT_LIMIT);
            Date maxDate = new Date(centralDate.getTime() + TIME_SHORT_LIMIT);

            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(minDate);
            currentCal.getTime();

            while (currentCal.getTime().before(maxDate)) {

                Date inputTime = DateUtils.round(currentCal.getTime(), Calendar.HOUR);
                boolean entryCreated = ZCbuilder.getStoredResult().addEntry(inputTime, 0f, ZodiaComputeService.WINDOW_SHORT_STORING);

                if (entryCreated) {

                    ZCbuilder.setComputeData(true, inputTime);
                    ZCbuilder.setAllFlags();
                    ZCbuilder.clearFlag(ZodiaCompute.Builder.FLAG_NOTIF);

                    ZCbuilder.setStoringType(WINDOW_SHORT_STORING);
                    ZCbuilder.forceNoNotification();
                    ZCbuilder.forceNoListModification();  // do not alter listing event

                    ZCbuilder.computeTimed();

                } else Log.w(TAG, "cannot create record for " + DisplayHelper.DisplayDate(inputTime));

                // Steps by a fixed 3600000 ms; the rounding above aligns each date to its hour.
                currentCal.setTimeInMillis(currentCal.getTimeInMillis() + TIME_SHORT_STEP);
            }

            updateRegisteredClientList(MSG_NOTIF_WINDOW, 0, 0);
            Log.i(TAG, "### time to compute short window : " + (System.currentTimeMillis() - time) + " ms");

            UpdateFromMode(true);
            // The window's passes cleared the event flag; it is set again as setSpeed sets it.
            setEventFlag();
            isWindowComputeInProgress = false;
        }
    }


    /**
     * Handles client messages on the background looper. A client that registers twice is added
     * twice, and each unregister removes one copy. Any other message goes to the default Handler,
     * which does nothing with it.
     */
    class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // The list changes only on this looper, under the same lock that broadcasting
                    // holds while iterating it.
                    synchronized (mClients) { mClients.add(msg.replyTo); }
                    if (AppFeatureHelper.DEBUG_LOG)
                        Log.v(TAG, "new client ==>" + msg.getData().getString("class"));
                    break;

                case MSG_UNREGISTER_CLIENT:
                    synchronized (mClients) { mClients.remove(msg.replyTo); }
                    if (AppFeatureHelper.DEBUG_LOG)
                        Log.v(TAG, "removed client ==>" + msg.getData().getString("class"));
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }
}
