/*
 * Robolectric tests of the app's foreground LocalService, which they reach through the binder the
 * started MainActivity keeps in its localBinder field. Each test drives the activity through the
 * inherited controller: pause and stop send it to the background, and restart and resume bring it
 * back. The main looper is advanced by set amounts so the service's delayed work runs. The tests
 * check the notification and its tap intent, the near-silent clip's start, pause and delayed
 * restart, and the release of the player on destroy.
 */
package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.tianheiqingbiyan.hualu.mi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

public class LocalServiceTest extends AppHarness {

    /**
     * Reads the binder that MainActivity stored when it bound, then the binder's enclosing
     * LocalService instance; the assert fails here if the activity never bound.
     */
    private LocalService service() {
        LocalService.LocalBinder binder = field(activity, "localBinder");
        assertNotNull("MainActivity is bound to LocalService", binder);
        return field(binder, "this$0");
    }

    @Test
    public void serviceGoesForegroundWithANotificationThatOpensTheApp() {
        ShadowService shadowService = shadowOf(service());
        assertEquals(13691, shadowService.getLastForegroundNotificationId());
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals("天黑请闭眼", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在运行", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an unregistered id, so this checks that the
        // channel the notification names was created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertTrue(tap.isImmutable());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clipPlaysInTheBackgroundPausesInFrontAndRestartsFiveSecondsAfterItEnds() {
        MediaPlayer player = field(service(), "mediaPlayer");
        ShadowMediaPlayer shadowPlayer = shadowOf(player);
        assertEquals(R.raw.bgsound, shadowPlayer.getSourceResId());
        // Zero tolerance: both channels must be exactly 0.001, so the clip is all but silent.
        assertEquals(0.001f, shadowPlayer.getLeftVolume(), 0f);
        assertEquals(0.001f, shadowPlayer.getRightVolume(), 0f);
        assertFalse(player.isPlaying());

        // Pausing and stopping the activity puts the app in the background, which starts the clip;
        // restart and resume bring it to the front, which pauses it.
        controller.pause().stop();
        assertTrue(player.isPlaying());
        controller.restart().resume();
        assertFalse(player.isPlaying());

        controller.pause().stop();
        // The host's clip lasts one second; the restart follows five seconds after its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
        assertFalse(player.isPlaying());
        // 6200 ms have now passed since the stop, beyond the one-second clip plus five seconds; at
        // 5900 ms the restart was still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(player.isPlaying());
    }

    @Test
    public void destroyReleasesTheClipAndDropsTheRestartThatWaits() {
        LocalService service = service();
        MediaPlayer player = field(service, "mediaPlayer");
        controller.pause().stop();
        // Idling 1100 ms lets the clip end, so a restart is waiting when the service is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Android stops the service while the clip's restart waits.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // The 5000 ms idle covers the time the restart was due, and END shows that the player
        // stayed released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void unbindsOnDestroy() {
        controller.pause().stop().destroy();
        // The application shadow records unbindService calls, so a non-empty list shows that the
        // activity's teardown unbound the service.
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().size() > 0);
    }
}
