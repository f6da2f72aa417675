package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import com.netease.lava.nertc.sdk.NERtcEx;
import com.telrario.tianheiiapppay.Agora.AgoraSDK;
import com.telrario.tianheiiapppay.NERtc.NERtcSDK;
import com.telrario.tianheiiapppay.TXRTC.TRTCSDK;
import com.tencent.trtc.TRTCCloud;

import io.agora.rtc.RtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameHost;

/**
 * Starts the app as README's start command does (GameHost) and plays the game's part: calls by
 * name, and the events the app sends back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /** raw/bgsound: a PCM WAV file of one second. */
    protected static final String MUSIC = "src/main/res/raw/bgsound.wav";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int from;

    @Before
    public void startApp() throws Exception {
        // Robolectric keeps static fields between tests; a new process starts from these.
        AppConst.AUDIO_SDKTYPE = 0;
        AppConst.roomType = "";
        AppConst.mCallEnd = true;
        AgoraSDK.RTC_ENGINE = null;
        RtcEngine.destroy();
        NERtcEx.getInstance().release();
        TRTCCloud.destroySharedInstance();
        Field cloud = TRTCSDK.class.getDeclaredField("mTRTCCloud");
        cloud.setAccessible(true);
        cloud.set(null, null);
        TRTCSDK.playMusicStatus = 0;

        controller = GameHost.startApp();
        activity = controller.get();
    }

    /** A process ends with its test: the wrappers' music timers, which run on after a song ends, stop. */
    @After
    public void endProcess() {
        ((AgoraSDK) field(activity, "agoraSDK")).destroyTimer();
        ((NERtcSDK) field(activity, "neRtcSDK")).destroyTimer();
        ((TRTCSDK) field(activity, "trtcSDK")).destroyTimer();
    }

    /** The game calls the app, then the app's work runs for a moment. */
    protected void call(String name, String message) throws InterruptedException {
        assertTrue("no game call " + name, activity.getLauncher().callNative(name, message));
        GameHost.run(30);
    }

    /** Events sent to the game since the last mark. */
    protected List<String> events() {
        List<String> all = activity.getLauncher().getEvents();
        return all.subList(Math.min(from, all.size()), all.size());
    }

    protected void mark() {
        from = activity.getLauncher().getEvents().size();
    }

    /** Waits up to 5 s for an event since the mark that starts with prefix. */
    protected String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            for (String event : events()) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            GameHost.run(20);
        } while (System.currentTimeMillis() < end);
        fail("no event " + prefix + " in " + events());
        return null;
    }

    /** Waits up to 2 s for work on the wrappers' own threads to reach done. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            GameHost.run(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A silent PCM WAV file (8 kHz, 16-bit, mono) that plays for the given seconds. */
    protected static String song(int seconds) throws IOException {
        int size = 16000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        File file = File.createTempFile("song", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }

    /** MUSIC left playing ends after its second: the game hears playSongState 713, and the time never passes 1. */
    protected void assertMusicLeftPlayingEnds() throws InterruptedException {
        mark();
        long start = SystemClock.elapsedRealtime();
        call("startAudioMixing", MUSIC);
        await("playSongState 713");
        assertTrue(SystemClock.elapsedRealtime() - start >= 1000);
        GameHost.run(1100);
        for (String event : events()) {
            assertTrue(event, !event.startsWith("currentTime") || Long.parseLong(event.substring(12)) <= 1);
        }
    }

    /** The game stops the music and at once starts it again, ten times: each new track plays, and its time runs on. */
    protected void assertTrackStartedRightAfterAStopPlaysOn(BooleanSupplier playing) throws IOException, InterruptedException {
        String song = song(2);
        call("startAudioMixing", song);
        for (int i = 0; i < 10; i++) {
            activity.getLauncher().callNative("stopAudioMixing", "");
            activity.getLauncher().callNative("startAudioMixing", song);
            GameHost.run(50);
            assertTrue(playing.getAsBoolean());
        }
        mark();
        GameHost.run(1100);
        assertTrue(events().toString(), events().stream().anyMatch(e -> e.startsWith("currentTime")));
    }

    protected void assertNoEvent(String prefix) {
        for (String event : events()) {
            assertTrue("unexpected " + event, !event.startsWith(prefix));
        }
    }

    protected long count(String event) {
        return events().stream().filter(event::equals).count();
    }

    /** The value of a field, private or not, of target (a Class for a static field). */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    protected static void assertField(Object expected, Object target, String name) {
        assertEquals(name, expected, field(target, name));
    }
}
