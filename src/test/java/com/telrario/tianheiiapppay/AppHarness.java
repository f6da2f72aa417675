package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.lava.nertc.sdk.NERtcEx;
import com.telrario.tianheiiapppay.Agora.AgoraSDK;
import com.telrario.tianheiiapppay.TXRTC.TRTCSDK;
import com.tencent.trtc.TRTCCloud;

import io.agora.rtc.RtcEngine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameHost;

/**
 * Starts the app as README's start command does (GameHost) and plays the game's part: calls by
 * name, and the events the app sends back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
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
