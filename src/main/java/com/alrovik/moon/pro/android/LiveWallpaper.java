/*
 * Renders the moon as a GL live wallpaper, with one MoonEngine per wallpaper instance that pushes
 * the current phase, eclipse, sky position and tilt for the device's place into a MoonRenderer.
 * The engine redraws when it becomes visible, on update broadcasts and commands, on a half-hour
 * inexact alarm (or per-minute time ticks during an eclipse), and when the device moves far
 * enough. Home-screen paging turns and slides the moon through onOffsetsChanged, either directly
 * or through a decaying nudge thread. Schedules and location updates run only for non-preview
 * engines: they start when the engine is shown and stop when it is hidden. Static helpers clear
 * the wallpaper and post a notification when a license result or restriction says it must not
 * stay.
 */
package com.alrovik.moon.pro.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.bitmap.PrefUtils;
import app.bitmap.PrefsWrapper;
import gl.GLWallpaperService;
import app.dravaza.HandheldApp;
import app.dravaza.MoonRenderer;
import app.moonphase.Eclipse;
import app.moonphase.MoonPhase;
import app.store.StoreChannel;
import app.time.LocationMath;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;
import dev.raltelio.geo.DeviceLocation;
import dev.raltelio.geo.LocationUtils;
import dev.raltelio.geo.NamedPlace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Simulate a real live wallpaper of the moon
 */
public class LiveWallpaper extends GLWallpaperService {
    /**
     * Shared logging switch. Every Log call in this class runs only when config.enabled is true.
     */
    private static final BaseApplication.LoggingConfig config = HandheldApp.debugLog;

    /**
     * True only when a wallpaper info exists and its package equals this app's package. A static
     * wallpaper has no info, so it yields false.
     */
    public static boolean isLiveWallpaperActive(Context context) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        if (wm == null) {
            return false;
        }
        WallpaperInfo wpi = wm.getWallpaperInfo();
        return (wpi != null) && (context != null) && context.getPackageName().equals(wpi.getPackageName());
    }

    /**
     * Accepts the two app-defined update actions and the system time-change action. Both
     * updateReceiver and onCommand use this test, so they react to the same set of actions.
     */
    public static boolean isUpdateAction(String action) {
        return "com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND".equals(action) ||
                "com.alrovik.moon.pro.android.action.MOON_UPDATE_PERIODIC".equals(action) ||
                Intent.ACTION_TIME_CHANGED.equals(action);
    }

    /**
     * Clear any active wallpaper (like this one) and optionally show an
     * explanatory notification.
     *
     * @param context get SystemService, start activity, etc.
     */
    public static void clearWallpaper(Context context, boolean showNotification) {
        // On Tiramisu and later the clear runs without the active check. Below it, the clear runs
        // only when this app's live wallpaper is the current one.
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU || isLiveWallpaperActive(context)) {
            try {
                // Any exception returns at once, so no notification is posted when clearing
                // failed.
                WallpaperManager.getInstance(context).clear();
            } catch (Exception e) {
                Log.w("LiveWallpaper", "Trouble clearing wallpaper", e);
                return;
            }
            if (showNotification) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android O, so the channel is created only
                // there.
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("notif_channel_other",
                            context.getString(R.string.notif_channel_other_title),
                            NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);
                }

                // The fixed id 1004 makes repeated calls replace one notification instead of
                // stacking copies. Tapping it opens MoonActivity in a new task, and auto-cancel
                // removes the notification.
                notificationManager.notify(
                        1004,
                        new NotificationCompat.Builder(context, "notif_channel_other")
                                .setContentTitle(context.getText(R.string.lwp_disabled))
                                .setSmallIcon(R.drawable.ic_notif_generic)
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(context, 0,
                                                new Intent(context, MoonActivity.class)
                                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                                PendingIntent.FLAG_IMMUTABLE)
                                )
                                .build()
                );
            }
        }
    }

    /**
     * An install whose purchase could not be confirmed does not keep this live wallpaper.
     */
    public static void setRestricted(Context context, boolean restricted) {
        // Acts only when restricted is true and this wallpaper is active. Passing false does
        // nothing, so lifting a restriction does not bring the wallpaper back.
        if (restricted && isLiveWallpaperActive(context)) clearWallpaper(context, true);
    }

    @Override
    public GLEngine onCreateEngine() {
        if (config.enabled) Log.d("LiveWallpaper", "onCreateEngine");
        // Each engine gets its own renderer, preferences, receivers and nudge state.
        return new MoonEngine();
    }

    static BaseApplication.LoggingConfig getConfig() {
        return config;
    }

    /**
     * Per-wallpaper engine. It is the listener for the store license result and for location-math
     * results, and it keeps all the state that its receivers, nudge thread and callbacks share.
     */
    class MoonEngine extends GLEngine implements StoreChannel.ResultListener, LocationMath.LocationCallback {

        private PrefsWrapper prefs;
        private NamedPlace place;
        private MoonRenderer renderer;

        /**
         * Starts true, so drawWallpaper applies nothing until onResume clears it.
         */
        private boolean paused = true;
        /**
         * Set only by setSchedule's non-eclipse branch. clearSchedule cancels it only when it has
         * been set.
         */
        private PendingIntent alarmIntent = null;
        private float lastXOffset = 0;
        private float lastYOffset = 0;
        /**
         * Home panel as 0 (left), .5 (middle) or 1 (right). lastPanelPosition starts at -1, which
         * matches none of these, so the first visible call resets angle and offset.
         */
        private float panelPosition = .5f;
        private float lastPanelPosition = -1f;
        /**
         * Set from preferences in onVisibilityChanged. All three are forced false for blacklisted
         * home apps.
         */
        private boolean slideEnabled, lotRotation, littleRotation;
        /**
         * Cache for onComputeColors, filled on the first call.
         */
        private WallpaperColors wallpaperColors;
        private StoreChannel adManager;

        /**
         * Registered by setSchedule for time changes and, during an eclipse, per-minute ticks.
         * drawWallpaper(false) redraws only while the engine is visible.
         */
        private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (config.enabled)
                    Log.d("LiveWallpaper", "timeReceiver.onReceive, action=" + intent.getAction());
                drawWallpaper(false);
            }
        };

        /**
         * Registered in onCreate and unregistered in onDestroy, so it lives as long as the engine.
         */
        private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (config.enabled)
                    Log.d("LiveWallpaper", "updateReceiver.onReceive, action=" + action);
                if (isUpdateAction(action)) {
                    // Setting -1 makes the next onVisibilityChanged(true) see a changed panel and
                    // zero the X angle and offset.
                    lastPanelPosition = -1; // force panel reset
                    drawWallpaper(false);
                }
            }
        };

        private final LocationUtils.OnPlaceListener locationListener = new LocationUtils.OnPlaceListener() {
            @Override
            public void onPlaceUpdated(NamedPlace here) {
                if (config.enabled)
                    Log.d("LiveWallpaper", "onLocationChanged here=" + here);
                // Redraws only for the first place or when distanceToPlace reports more than 16000
                // from the stored place. Smaller moves are ignored, which avoids redrawing on
                // every small fix.
                if (place == null || here.distanceToPlace(place) > 16000f) {
                    place = new NamedPlace(here);
                    drawWallpaper(false);
                }
            }
        };

        private AnimatorSet nudgeAnimator = null;
        /**
         * When a message arrives, this animates angleX and offsetX from their current values back
         * to 0 over 3 s, eased at both ends. It locks on itself so that only one animator is built
         * at a time.
         */
        private final Handler unNudgeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (config.enabled)
                    Log.d("LiveWallpaper", "unNudgeHandler.handleMessage");
                synchronized (unNudgeHandler) {
                    // Ending the running animator jumps it to its end values, and its end callback
                    // sets the field to null before a new animator replaces it.
                    if (nudgeAnimator != null)
                        nudgeAnimator.end();
                    if (renderer != null) {
                        List<Animator> animations = new ArrayList<>(2);
                        animations.add(ObjectAnimator.ofFloat(renderer, "angleX", renderer.getAngleX(), 0f));
                        animations.add(ObjectAnimator.ofFloat(renderer, "offsetX", renderer.getOffsetX(), 0f));
                        nudgeAnimator = new AnimatorSet();
                        nudgeAnimator.playTogether(animations);
                        nudgeAnimator.setDuration(3_000); // milliseconds
                        nudgeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        nudgeAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {
                                // Continuous rendering during the animation draws every animated
                                // frame. The end callback switches back to drawing only on
                                // request.
                                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                                nudgeAnimator = null;
                            }

                            @Override
                            public void onAnimationCancel(@NonNull Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(@NonNull Animator animation) {
                            }
                        });
                        nudgeAnimator.start();
                    }
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });

        /**
         * Null whenever no nudge thread runs. It is read and replaced under the engine's monitor
         * in both nudge and NudgeThread.
         */
        private NudgeThread nudgeThread = null;
        /**
         * nudgeVelocity adds up swipe deltas and decays by 0.9 each frame. nudgeDeadline is 6 s
         * after the latest nudge.
         */
        float nudgeVelocity = 0;
        long nudgeDeadline = 0L;


        /**
         * clear next scheduled update
         */
        private void clearSchedule() {
            if (config.enabled) Log.d("LiveWallpaper", "clearSchedule");
            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarms != null && alarmIntent != null) {
                alarms.cancel(alarmIntent);
            }
            try {
                unregisterReceiver(timeReceiver);
            } catch (IllegalArgumentException iae) {
                // no receiver for time-changed broadcasts
            }
        }

        /**
         * Synchronized on the engine, the same monitor NudgeThread uses. A zero delta is ignored.
         * Example: a scaled xOffset moving from 0.25 to 0.5 gives 0.25 * 15 = 3.75 added to the
         * velocity.
         */
        private synchronized void nudge(float addlDelta) {
            if (config.enabled)
                Log.d("LiveWallpaper", "NudgeThread.doNudge() called with: addlDelta = [" + addlDelta + "]");
            if (addlDelta == 0) return;
            nudgeVelocity += addlDelta;
            // Each call pushes the deadline out again. A thread that is already running sees the
            // changed deadline when it exits and starts a successor.
            nudgeDeadline = System.currentTimeMillis() + 6_000;
            if (nudgeThread == null) {
                nudgeThread = new NudgeThread();
                nudgeThread.start();
            }
        }

        /**
         * Spring-like loop that runs about every 17 ms. It adds velocity to the X angle, pulls the
         * angle back toward 0, and finally forces the angle to 0.
         */
        private class NudgeThread extends Thread {
            @Override
            public void run() {
                float deltaOffset = 0;
                float angle;
                long deadline;
                do {
                    synchronized (MoonEngine.this) {
                        deadline = nudgeDeadline;
                    }
                    angle = renderer.getAngleX();
                    // The previous frame's step minus a pull of 0.001 times the angle. Example:
                    // angle 10 and previous step 0 give -0.01; this opposes the angle but is under
                    // 5% of it (0.5), so it is kept.
                    float addlOffset = deltaOffset - 0.001f * angle;
                    // A step against the angle that is larger than 5% of it is clamped to -3% of
                    // the angle. Example: angle 10 and previous step -1 give -1.01, which becomes
                    // -0.3, limiting overshoot past zero.
                    if (Math.signum(angle) != Math.signum(addlOffset) &&
                            Math.abs(addlOffset) > Math.abs(angle) * .05f) {
                        addlOffset = -0.03f * angle;
                    }
                    deltaOffset = addlOffset;
                    // Velocity feeds in at 0.001 per unit. A velocity of 3.75 adds 0.00375 degrees
                    // this frame.
                    deltaOffset += nudgeVelocity * 0.001f;
                    if (config.enabled) Log.v("LiveWallpaper",
                            String.format("NudgeThread running: angle = %1.3f, velocity = %1.4f, deltaOffset = %1.3f",
                                    angle, deltaOffset, nudgeVelocity));
                    synchronized (MoonEngine.this) {
                        // Decays by 0.9 per frame, so after 22 frames (about 0.37 s) about 0.098
                        // of the velocity remains.
                        nudgeVelocity *= 0.9;
                    }
                    renderer.setAngleX(angle + deltaOffset);
                    requestRender();
                    // A sleep of about one 60 fps frame. An interrupt leaves the loop early, and
                    // the angle is still reset below.
                    try {
                        //noinspection BusyWait
                        Thread.sleep(17); // 60 FPS ~= 16.7 milliseconds per frame
                    } catch (InterruptedException e) {
                        break;
                    }
                } while ((Math.abs(angle) + Math.abs(deltaOffset)) > 0.0001 &&
                        System.currentTimeMillis() < deadline);

                if (config.enabled)
                    Log.d("LiveWallpaper", String.format("NudgeThread finished: angle = %1.3f, velocity = %1.4f, deltaOffset = %1.3f",
                            angle, deltaOffset, nudgeVelocity));
                // The angle is always set back to 0 here. If nudgeDeadline changed after the loop
                // last read it, a new thread continues the motion. Otherwise the field is cleared
                // so that the next nudge starts a thread.
                synchronized (MoonEngine.this) {
                    renderer.setAngleX(0);
                    requestRender();
                    if (nudgeDeadline != deadline) {
                        nudgeThread = new NudgeThread();
                        nudgeThread.start();
                    } else {
                        nudgeThread = null;
                    }
                }
            }
        }

        /**
         * Skips hidden engines unless forced. It builds a MoonPhase for the current time and the
         * stored place's location, then pushes it into the renderer.
         */
        private void drawWallpaper(boolean forceRedraw) {
            if (!isVisible() && !forceRedraw) return;
            Location location = place.getLocation();
            MoonPhase now = new MoonPhase(System.currentTimeMillis(), location);
            if (config.enabled)
                Log.d("LiveWallpaper", "drawWallpaper here=" + place + ", now = " + new Date(now.timeMillis));

            // With no renderer, or while paused, the phase is computed but nothing is applied or
            // rendered.
            if (renderer == null || paused) return;

            // Converts the phase fraction to degrees: 0.25 becomes 90.
            renderer.setIllumAngle((float) (now.phase * 360));
            renderer.setEclipse(Eclipse.findEclipse(now, false));
            renderer.setPosition(now.getObserver());
            renderer.setTilt(now.rotationFor(LiveWallpaper.this, location));
            renderer.refreshLabels();
            requestRender();

        }

        /**
         * Schedule wallpaper redraw
         * -- during an eclipse, every minute
         * -- otherwise, every half hour
         * -- on time change
         */
        private void setSchedule() {
            if (config.enabled) Log.d("LiveWallpaper", "setSchedule");
            // Time changes always trigger a redraw. If the no-argument MoonPhase has an eclipse,
            // the filter adds the per-minute TIME_TICK broadcast; otherwise a half-hour alarm is
            // set.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);

            Eclipse eclipse = Eclipse.findEclipse(new MoonPhase(), false);
            if (eclipse != null) {
                intentFilter.addAction(Intent.ACTION_TIME_TICK);
            } else {
                Intent alarmReceiver = new Intent().setPackage(getPackageName());
                alarmReceiver.setAction("com.alrovik.moon.pro.android.action.MOON_UPDATE_PERIODIC");
                // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time,
                // so a repeated setSchedule replaces the alarm rather than adding another.
                alarmIntent = PendingIntent.getBroadcast(LiveWallpaper.this, 0,
                        alarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarms != null) {
                    // 48 redraws a day.
                    long intervalMillis = AlarmManager.INTERVAL_HALF_HOUR;
                    // ELAPSED_REALTIME does not wake the device, and the inexact repeat lets the
                    // system batch deliveries.
                    alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + intervalMillis, // wait 30 minutes before first run
                            intervalMillis,
                            alarmIntent);
                }
            }
            registerReceiver(timeReceiver, intentFilter);
        }

        /**
         * Callback for the license check started in onCreate
         */
        @Override
        public void onResult(boolean allowed, String message) {
            // A denied result clears the wallpaper and posts the notification. Release runs in
            // both cases, so the check happens once per engine.
            if (!allowed) {
                clearWallpaper(getApplicationContext(), true);
            }
            adManager.release(); // one-time check
        }

        /**
         * stop drawing and pause the renderer
         */
        @Override
        public void onPause() {
            if (config.enabled) Log.d("LiveWallpaper", "MoonEngine.onPause");
            // paused is set before the super call, so any drawWallpaper during the pause applies
            // nothing.
            paused = true;
            super.onPause();
            if (renderer != null) renderer.onPause();
        }

        /**
         * resume the renderer and request a redraw
         */
        @Override
        public void onResume() {
            if (config.enabled) Log.d("LiveWallpaper", "MoonEngine.onResume");
            // The renderer resumes and a frame is requested before paused is cleared as the last
            // step.
            if (renderer != null) {
                renderer.onResume(LiveWallpaper.this);
                requestRender();
            }
            super.onResume();
            paused = false;
        }

        @Override
        public Bundle onCommand(final String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            if (config.enabled) Log.d("LiveWallpaper", "onCommand, action=" + action);
            // Other commands are ignored and every command returns null. Update actions refetch
            // the place, and the on-demand action forces a redraw even while the engine is hidden.
            if (isUpdateAction(action)) {
                place = DeviceLocation.getInstance(LiveWallpaper.this);
                drawWallpaper(action.equals("com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND"));
            }
            return null;
        }

        @Nullable
        @Override
        public WallpaperColors onComputeColors() {
            // Computed once from the star-field bitmap and then reused for the life of the engine.
            if (wallpaperColors == null) {
                // colors taken from the star-field image
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stars_1024_1024);
                wallpaperColors = WallpaperColors.fromBitmap(bitmap);
            }
            if (config.enabled)
                Log.d("LiveWallpaper", "onComputeColors returning " + wallpaperColors);
            return wallpaperColors;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            if (config.enabled) Log.d("LiveWallpaper", "MoonEngine.onCreate");
            adManager = StoreChannel.getInstance(LiveWallpaper.this);
            // The license check runs only for a preview engine under this exact package name. Its
            // answer arrives in onResult(boolean, String).
            if (isPreview() && getPackageName().equals("com.alrovik.moon.pro.android"))
                adManager.checkLicense(LiveWallpaper.this, this);
            prefs = new PrefsWrapper(LiveWallpaper.this);
            renderer = new MoonRenderer(LiveWallpaper.this, MoonEngine.this);
            // The tier is fixed at 0 for every engine.
            renderer.setDeviceTier(0);
            setEglConfig(8, 8, 8, 8, 0, 0);
            setRenderer(renderer);
            // Frames are drawn only after requestRender, except while the un-nudge animation runs.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND");
            filter.addAction("com.alrovik.moon.pro.android.action.MOON_UPDATE_PERIODIC");
            // Not exported, so only broadcasts from this app reach updateReceiver.
            ContextCompat.registerReceiver(LiveWallpaper.this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onDestroy() {
            if (config.enabled) Log.d("LiveWallpaper", "MoonEngine.onDestroy");
            super.onDestroy();
            // Cancels the alarm and the time receiver. The update receiver registered in onCreate
            // is removed after that.
            clearSchedule();
            unregisterReceiver(updateReceiver);
        }

        /**
         * Respond to desktop paging, if possible.
         *
         * @param xOffset current absolute screen position of wallpaper, independent of panel
         * @param yOffset the same, for vertical swipes
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            if (config.enabled)
                Log.v("LiveWallpaper", "onOffsetsChanged, xOffset=" + xOffset +
                        ", xOffsetStep=" + xOffsetStep + ", yOffsetStep=" + yOffsetStep +
                        ", yOffset=" + yOffset);
            // Horizontal handling runs only when the incoming offset differs from the stored one.
            if (lastXOffset != xOffset) {
                // A step under 0.01 means no usable page step, so the position is measured from
                // the left edge.
                if (Math.abs(xOffsetStep) < 0.01f) {
                    // no usable page step: measure from the left edge
                    panelPosition = 0f;
                }
                // Scales the offset to the home panel. For the middle panel it is unchanged; for
                // the left or right panel it is halved, so 1.0 becomes 0.5.
                xOffset = xOffset / ((panelPosition == .5f ? 1 : 2));  // relative to current panel
                if (littleRotation) {
                    nudge((xOffset - lastXOffset) * 15f);
                } else if (lotRotation) {
                    // Large rotation follows the offset directly. Example: panel .5 and offset .25
                    // give -180 * .25 = -45 degrees.
                    renderer.setAngleX(-180f * (panelPosition - xOffset));
                } else {
                    renderer.setAngleX(0f);
                }
                if (slideEnabled) {
                    // Same example: the offset becomes 2.5 * .25 = 0.625, and unless large
                    // rotation is on, the angle becomes -4.5 * .25 = -1.125, which replaces any
                    // value set above.
                    renderer.setOffsetX(2.5f * (panelPosition - xOffset));
                    if (!lotRotation) renderer.setAngleX(-4.5f * (panelPosition - xOffset));
                } else {
                    renderer.setOffsetX(0f);
                }
                // Stored after scaling, so the next nudge delta is taken between scaled values.
                lastXOffset = xOffset;
            }
            // Vertical handling needs a nonzero step, a nonzero offset and a change. Example:
            // yOffset 1 with large rotation gives -90 * (0.5 - 1) = 45 degrees.
            if (yOffsetStep != 0 && yOffset != 0 && yOffset != lastYOffset) {
                if (config.enabled)
                    Log.v("LiveWallpaper", "yOffset changed, prevYOffset = " + lastYOffset +
                            ", yOffset=" + yOffset + ", yOffsetStep=" + yOffsetStep);
                if (lotRotation) {
                    renderer.setAngleY(-90f * (0.5f - yOffset));
                } else {
                    renderer.setAngleY(0f);
                }
                if (slideEnabled) {
                    renderer.setOffsetY(-2.5f * (0.5f - yOffset));
                    if (!lotRotation) renderer.setAngleY(4.5f * (0.5f - yOffset));
                } else {
                    renderer.setOffsetY(0f);
                }
                lastYOffset = yOffset;
            }
            // A frame is requested on every call, even when neither axis changed.
            requestRender();
        }

        /**
         * When shown, reload the preferences, resume, redraw and start the schedule;
         * when hidden, stop the schedule and location updates and pause.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            if (config.enabled) Log.d("LiveWallpaper", "onVisibilityChanged, visibility=" + visible);
            if (visible) {
                // The stars preference turns renderer rotation on or off.
                boolean doStars = prefs.getBooleanOrResource("wp_stars", R.bool.wp_pref_stars_default);
                renderer.setRotationEnabled(doStars);
                // home apps listed here get no rotation or slide
                String homePackage = PrefUtils.getHomePackage(LiveWallpaper.this);
                // A home app listed in this resource array gets no rotation or slide.
                String[] transitionOmissions = getResources().getStringArray(R.array.lwp_transition_blacklist);
                boolean ok = true;
                for (String badHome : transitionOmissions) {
                    if (homePackage.equals(badHome)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    String rotations = prefs.getStringOrResource("lwp_rotation", R.string.pref_lwp_rotation_default);
                    littleRotation = rotations.equals("little");
                    lotRotation = rotations.equals("lot");
                    slideEnabled = prefs.getBooleanOrResource("wp_slide", R.bool.wp_pref_slide_default);
                    // A preview always uses the middle panel, whatever the preference says.
                    if (isPreview()) {
                        panelPosition = .5f;
                    } else {
                        switch (PrefUtils.getPositionPref(LiveWallpaper.this, "home_panel")) {
                            case "left":
                                panelPosition = 0f;
                                break;
                            case "middle":
                                panelPosition = .5f;
                                break;
                            // Any value other than left or middle gives the right panel.
                            default:
                                panelPosition = 1f;
                                break;
                        }
                    }
                    if (panelPosition != lastPanelPosition) {
                        // panel position changed: reset rotation and slide
                        renderer.setAngleX(0f);
                        renderer.setOffsetX(0f);
                        lastPanelPosition = panelPosition;
                    }
                } else {
                    slideEnabled = lotRotation = littleRotation = false;
                }
                // Resuming first clears paused, so the drawWallpaper call below actually applies
                // the phase.
                onResume();
                // The place is fetched only when none is stored. After that, the location listener
                // and update commands replace it.
                if (place == null) {
                    place = DeviceLocation.getInstance(LiveWallpaper.this);
                }
                drawWallpaper(false);
                // A preview engine gets no alarm, time receiver or location updates.
                if (!isPreview()) {
                    setSchedule();
                    DeviceLocation.startUpdates(LiveWallpaper.this, locationListener, 0);
                }
            } else {
                if (!isPreview()) {
                    clearSchedule();
                    // Location updates are stopped only when a place has been stored.
                    if (place != null)
                        DeviceLocation.stopUpdates(LiveWallpaper.this, locationListener, 0);
                }
                // Pausing last sets paused, so later broadcasts apply nothing until the engine is
                // shown again.
                onPause();
            }
        }

        @Override
        public void onResult(LocationMath.ResultStatus resultStatus) {
            // A location-math result only asks for a new frame. A NullPointerException thrown
            // while rendering is not possible is ignored.
            try {
                requestRender();
            } catch (NullPointerException npe) {
                // ignored when rendering is not possible
            }
        }
    }

}
