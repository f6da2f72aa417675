/*
 * Robolectric tests of MainActivity as the host of the game, which reaches the app through named
 * calls with string arguments. One test checks that starting the activity registers it in
 * AppConst, installs the launcher view and creates the three voice SDK wrappers. Another plays a
 * sample game through GameHost and matches its printed events. Others check that an init selects
 * the voice SDK and that malformed arguments raise no event, and they open the network video
 * player to drive its touch controls, seek bar, completion and close button.
 */
package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telrario.tianheiiapppay.Agora.AgoraSDK;
import com.tianheiqingbiyan.hualu.mi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.GameHost;

public class MainActivityTest extends AppHarness {

    @Test
    public void startCommandPlaysTheSampleCalls() throws Exception {
        // System.out is swapped for a UTF-8 buffer while the game plays and restored in finally,
        // so a failing play cannot leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new GameHost().play();
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        // The first printed line must be the join event for room1 with uid 7; the rest is checked
        // as one joined string.
        assertTrue(lines[0], lines[0].startsWith("music_join_channel_success_event {\"channel\":\"room1\",\"uid\":7"));
        String all = String.join("\n", lines);
        // The one-second song left playing ends while the game waits.
        assertTrue(all, all.matches("(?s).*playSongState 710.*currentTime 0.*playSongState 713.*music_leave_channel_success_event.*"));
    }

    @Test
    public void startSetsUpTheLauncherAndTheSdks() {
        // The activity is registered in AppConst, and the first child of the content view is the
        // launcher's root view.
        assertSame(activity, AppConst.MAIN_ACTIVITY);
        assertSame(activity.getLauncher().getRootView(), ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(field(activity, "agoraSDK"));
        assertNotNull(field(activity, "neRtcSDK"));
        assertNotNull(field(activity, "trtcSDK"));
    }

    @Test
    public void voiceCallsGoToTheSelectedSdkAndBadMessagesAreDropped() throws Exception {
        // sdkType 2 sets AUDIO_SDKTYPE and parses the numeric appId into TENCENT_APP_ID;
        // AgoraSDK.RTC_ENGINE stays null, so no Agora engine is created.
        call("initAgoraSDK", "{\"sdkType\":2,\"appId\":\"1400000001\"}");
        assertEquals(2, AppConst.AUDIO_SDKTYPE);
        assertEquals(1400000001, AppConst.TENCENT_APP_ID);
        assertNull(AgoraSDK.RTC_ENGINE);
        await("initAgoraSDKSuccess");

        // After mark(), a non-JSON join, a non-numeric volume and an init without sdkType must all
        // be dropped: 200 ms pass with no event, and AUDIO_SDKTYPE keeps the 2 set above.
        mark();
        call("joinVoiceChannel", "not json");
        call("adjustAudioMixingVolume", "loud");
        call("initAgoraSDK", "{\"appId\":\"x\"}");
        GameHost.run(200);
        assertEquals("[]", events().toString());
        assertEquals(2, AppConst.AUDIO_SDKTYPE);
    }

    @Test
    public void playNetVideoOpensThePlayerSizedToThePreviewWithWorkingControls() throws Exception {
        File preview = File.createTempFile("preview", ".png");
        // The preview is 720 by 1280 pixels and the video is a one-byte file; the test only needs
        // the paths and the preview's shape.
        ImageIO.write(new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB), "png", preview);
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[] {0});

        call("playNetVideo", "{\"videoUrl\":\"" + video + "\",\"videoReviewPicUrl\":\"" + preview + "\"}");
        GameHost.run(500);
        // The player is the first activity GameHost.openedActivities holds once the call has run.
        NetVideoPlayActivity player = (NetVideoPlayActivity) GameHost.openedActivities.get(0);
        VideoView videoView = player.findViewById(R.id.netVideoView);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        assertEquals(video.toString(), shadowVideo.getVideoPath());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        int width = player.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, videoView.getLayoutParams().width);
        // The height keeps the 9:16 shape using integer division: on a screen 480 pixels wide, 480
        // * 640 / 360 = 853.
        assertEquals(width * 640 / 360, videoView.getLayoutParams().height);

        // A finger's tap on the video shows the controls, another hides them.
        View pauseBtn = player.findViewById(R.id.pauseBtn);
        tap(player, videoView);
        assertEquals(View.VISIBLE, pauseBtn.getVisibility());
        tap(player, videoView);
        assertEquals(View.INVISIBLE, pauseBtn.getVisibility());

        // Pause and resume.
        tap(player, videoView);
        pauseBtn.performClick();
        assertFalse(videoView.isPlaying());
        pauseBtn.performClick();
        assertTrue(videoView.isPlaying());

        // Seek: a drag of the bar moves the video.
        shadowVideo.setDuration(10000);
        SeekBar bar = player.findViewById(R.id.sBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        assertEquals(4000, videoView.getCurrentPosition());

        // The end returns to the preview; play starts again.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        View playBtn = player.findViewById(R.id.playBtn);
        assertEquals(View.VISIBLE, playBtn.getVisibility());
        // On completion the time label is reset to 00:00 along with the play button.
        assertEquals("00:00", ((TextView) player.findViewById(R.id.timeText)).getText().toString());
        playBtn.performClick();
        assertEquals(View.INVISIBLE, playBtn.getVisibility());
        assertTrue(videoView.isPlaying());

        player.findViewById(R.id.closeBtn).performClick();
        // closeBtn finishes the player activity.
        assertTrue(player.isFinishing());
    }

    /** A finger down and up at the middle of view, handed to the activity as Android hands a touch. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives window coordinates, the frame dispatchTouchEvent uses, so
        // adding half the size aims the touch at the view's center.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point, so the activity sees a tap with no movement.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
