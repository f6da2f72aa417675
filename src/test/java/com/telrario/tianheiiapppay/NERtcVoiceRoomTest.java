/*
 * Tests of the NERtc voice path. Each test first sends initAgoraSDK with sdkType 1 and waits for
 * success, then sends the game's voice calls and reads the fields of the NERtcEx instance to see
 * what reached the engine. Engine callbacks are fired by hand to check the events the game
 * receives. Mixing tests advance host time with GameHost.run to check positions across pause,
 * resume, restart and stop. The dispose test waits for the engine and wrapper to release before
 * initialising again.
 */
package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.lava.nertc.sdk.NERtcCallbackEx;
import com.netease.lava.nertc.sdk.NERtcEx;
import com.netease.lava.nertc.sdk.NERtcUserJoinExtraInfo;
import com.netease.lava.nertc.sdk.audio.NERtcReverbParam;

import org.junit.Test;

import standin.GameHost;

public class NERtcVoiceRoomTest extends AppHarness {
    /**
     * The instance comes from NERtcEx.getInstance(), the same call pattern the app uses, so its
     * fields show what the app's calls set.
     */
    private final NERtcEx engine = NERtcEx.getInstance();

    /**
     * Sets up the NERtc path and waits for initAgoraSDKSuccess, so later calls find the engine
     * ready; the appId is kept as NERTC_APP_KEY.
     */
    private void init() throws Exception {
        call("initAgoraSDK", "{\"sdkType\":1,\"appId\":\"nertc-key\"}");
        await("initAgoraSDKSuccess");
        assertEquals("nertc-key", AppConst.NERTC_APP_KEY);
    }

    @Test
    public void initOnceThenJoinAndLeave() throws Exception {
        init();
        call("initAgoraSDK", "{\"sdkType\":1,\"appId\":\"nertc-key\"}");
        GameHost.run(100);
        // The event text repeats the name as its argument, so a count of 1 means the second,
        // identical init raised no second success.
        assertEquals(1, count("initAgoraSDKSuccess initAgoraSDKSuccess"));
        assertField(AppConst.NERTC_PROFILE, engine, "audioProfile");
        assertField(AppConst.NERTC_SCENARIO, engine, "audioScenario");

        mark();
        call("joinVoiceChannel", "{\"channelName\":\"room2\",\"token\":\"t\",\"uidStr\":\"9\",\"cRoleStr\":\"1\",\"roomType\":\"music\"}");
        // joinVoiceChannelSuccess is the first event since mark(), ahead of the engine's join
        // event, and uidStr "9" appears in that event as the number 9.
        assertEquals(0, events().indexOf("joinVoiceChannelSuccess joinVoiceChannelSuccess"));
        String joined = await("music_join_channel_success_event");
        assertTrue(joined, joined.contains("\"channel\":\"room2\"") && joined.contains("\"uid\":9"));
        // cRoleStr "1" leaves clientRole at 0, while setUserRole with role "2" below gives 1.
        assertField(0, engine, "clientRole");
        assertEquals(false, AppConst.mCallEnd);

        mark();
        call("leaveVoiceChannel", "");
        assertEquals("music_leave_channel_success_event {\"stats\":0}", await("music_leave_channel_success_event"));
        // mCallEnd is false while in the channel and becomes true once the channel is left.
        assertEquals(true, AppConst.mCallEnd);
    }

    @Test
    public void roomSettingsReachTheEngine() throws Exception {
        init();
        // Flags arrive as strings: muteFlag "1" on muteAudio turns remote subscription off, and
        // setMicphoneState maps openFlag "0" and "1" to recording volume 0 and 100.
        call("muteAudio", "{\"muteFlag\":\"1\"}");
        assertField(false, engine, "remoteAudioSubscribed");
        await("muteAudioSuccess");
        call("setRemoteVolume", "80");
        assertField(80, engine, "playbackVolume");
        assertEquals("setRemoteVolumeSuccess 80", await("setRemoteVolumeSuccess"));
        call("muteMicphone", "{\"muteFlag\":\"1\"}");
        assertField(true, engine, "localAudioMuted");
        await("muteMicphoneSuccess");
        call("setMicphoneState", "{\"openFlag\":\"0\"}");
        assertField(0, engine, "recordingVolume");
        call("setMicphoneState", "{\"openFlag\":\"1\"}");
        assertField(100, engine, "recordingVolume");
        call("setUserRole", "{\"role\":\"2\"}");
        assertField(1, engine, "clientRole");
        call("setSpeakerState", "{\"state\":\"1\"}");
        // setSpeakerState "1" turns the speakerphone off and "0" turns it back on.
        assertField(false, engine, "speakerphone");
        call("setSpeakerState", "{\"state\":\"0\"}");
        assertField(true, engine, "speakerphone");
        call("enableAudioVolumeIndication", "{\"enableFlag\":\"1\"}");
        // Enabling volume indication sets a 500 ms interval on this engine.
        assertField(500, engine, "volumeIndicationInterval");
    }

    @Test
    public void mixingStartsPausesResumesRestartsAndStops() throws Exception {
        init();
        String song = song(2);
        call("startAudioMixing", song);
        assertNotNull(field(engine, "mixing"));
        assertField(true, engine, "localAudioEnabled");
        await("currentTime 0");
        call("adjustAudioMixingVolume", "50");
        assertField(100, engine, "mixingPlaybackVolume");
        assertField(100, engine, "mixingSendVolume");

        GameHost.run(600);
        call("pauseAudioMixing", "");
        long paused = engine.getAudioMixingCurrentPosition();
        // 600 ms of host time after the start, the paused position is at least 600 ms.
        assertTrue(paused >= 600);
        // The same url while paused resumes where it was.
        mark();
        call("startAudioMixing", song);
        assertTrue(engine.getAudioMixingCurrentPosition() >= paused);
        await("currentTime 0");
        // The same url again starts over.
        GameHost.run(300);
        call("startAudioMixing", song);
        assertTrue(engine.getAudioMixingCurrentPosition() < paused);

        GameHost.run(300);
        call("pauseAudioMixing", "");
        paused = engine.getAudioMixingCurrentPosition();
        GameHost.run(300);
        // While paused, 300 ms of host time leave the position unchanged; after resume, 100 ms
        // move it forward.
        assertEquals(paused, engine.getAudioMixingCurrentPosition());
        call("resumeAudioMixing", "");
        GameHost.run(100);
        assertTrue(engine.getAudioMixingCurrentPosition() > paused);

        call("stopAudioMixing", "");
        // Stop finishes asynchronously, so the test polls until the engine's mixing state is
        // cleared.
        waitUntil(() -> field(engine, "mixing") == null);
    }

    @Test
    public void musicLeftPlayingEndsAtTheEndOfItsFile() throws Exception {
        init();
        assertMusicLeftPlayingEnds();
    }

    @Test
    public void voiceChangersMapToThePresets() throws Exception {
        init();
        int[] presets = {4, 5, 7, 6, 1, 2};
        // Types 1 to 6 pick presets 4, 5, 7, 6, 1, 2 in order; for example, type 3 reads
        // presets[2], which is 7.
        for (int type = 1; type <= 6; type++) {
            call("setLocalVoiceChanger", "" + type);
            assertField(presets[type - 1], engine, "audioEffectPreset");
        }
        // After type 6 the voice beautifier preset is also set, to 8.
        assertField(8, engine, "voiceBeautifierPreset");
        call("setLocalVoiceChanger", "3");
        // Type 3 also sets a reverb whose decay time is 10.0.
        NERtcReverbParam reverb = field(engine, "reverbParam");
        assertEquals(10.0f, reverb.decayTime, 0f);
        call("setLocalVoiceReverbPreset", "3");
        assertField(3, engine, "voiceBeautifierPreset");
    }

    @Test
    public void theFarSideReachesTheGameAndDisposeReleasesForANewInit() throws Exception {
        init();
        // The callback the app registered on the engine is called directly: user 11 joining and a
        // local level of 37 become game events with elapsed 0 and speakers "0".
        NERtcCallbackEx callback = field(engine, "callback");
        callback.onUserJoined(11L, new NERtcUserJoinExtraInfo());
        assertEquals("music_user_joined_event {\"uid\":11,\"elapsed\":0}", await("music_user_joined_event"));
        callback.onLocalAudioVolumeIndication(37, true);
        assertEquals("music_audio_volume_indication_event {\"speakers\":\"0\",\"totalVolume\":37}", await("music_audio_volume_indication_event"));

        // Music plays on after the channel is left; the engine's release stops its time.
        call("startAudioMixing", song(2));
        call("leaveVoiceChannel", "");
        call("disposeAgoraSdk", "");
        Object wrapper = field(activity, "neRtcSDK");
        // Dispose completes asynchronously: the test waits until the engine's callback is cleared
        // and the wrapper's initFlag is false.
        waitUntil(() -> field(engine, "callback") == null && !(Boolean) field(wrapper, "initFlag"));
        mark();
        GameHost.run(1100);
        assertNoEvent("currentTime");

        // The released engine is set up again on the next init, and a join is heard.
        mark();
        init();
        call("joinVoiceChannel", "{\"channelName\":\"room2\",\"token\":\"t\",\"uidStr\":\"9\",\"cRoleStr\":\"1\",\"roomType\":\"music\"}");
        await("music_join_channel_success_event");

        // Disposed and at once set up again.
        activity.getLauncher().callNative("disposeAgoraSdk", "");
        mark();
        // init() must still see a fresh success and the app key even though the dispose was issued
        // just before it.
        init();
    }
}
