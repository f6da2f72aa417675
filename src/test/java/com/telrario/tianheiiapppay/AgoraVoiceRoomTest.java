/*
 * Drives the Agora path from the game's side: each test sends named calls through AppHarness, then
 * checks the events sent back and private fields of the engine. init() is the common first step;
 * it selects sdkType 0 and returns the static AgoraSDK.RTC_ENGINE that later assertions inspect.
 * Events are matched by prefix among those since the last mark(), so a test marks before any
 * action whose event could already appear earlier in the log.
 */
package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrario.tianheiiapppay.Agora.AgoraEngineEventHandler;
import com.telrario.tianheiiapppay.Agora.AgoraSDK;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.json.JSONObject;
import org.junit.Test;

import standin.GameHost;

public class AgoraVoiceRoomTest extends AppHarness {
    /**
     * Fails unless initAgoraSDK both stored the app id and created the static engine.
     */
    private RtcEngine init() throws Exception {
        call("initAgoraSDK", "{\"sdkType\":0,\"appId\":\"agora-app\"}");
        assertEquals("agora-app", AppConst.AGORA_APP_ID);
        assertNotNull(AgoraSDK.RTC_ENGINE);
        return AgoraSDK.RTC_ENGINE;
    }

    private static String join(String uid, String role) {
        // A joinVoiceChannel message for room1; uid and role travel as strings.
        return "{\"channelName\":\"room1\",\"token\":\"t1\",\"uidStr\":\"" + uid + "\",\"cRoleStr\":\"" + role + "\",\"roomType\":\"music\"}";
    }

    @Test
    public void initSetsUpTheEngineAndAnEmptyAppIdLeavesNone() throws Exception {
        // An empty appId must leave RTC_ENGINE null; the init that follows shows that the same
        // call with an id creates it.
        call("initAgoraSDK", "{\"sdkType\":0,\"appId\":\"\"}");
        assertNull(AgoraSDK.RTC_ENGINE);

        RtcEngine engine = init();
        // Expected engine settings right after init, read by reflection; profile and scenario come
        // from AppConst unchanged.
        assertField(1, engine, "channelProfile");
        assertField(2, engine, "clientRole");
        assertField(true, engine, "speakerphoneByDefault");
        assertField(AppConst.AGORA_PROFILE, engine, "audioProfile");
        assertField(AppConst.AGORA_SCENARIO, engine, "audioScenario");
    }

    @Test
    public void joinWithAUidOrWithoutOneAndLeave() throws Exception {
        RtcEngine engine = init();
        call("joinVoiceChannel", join("7", "1"));
        // An event is its name, one space, then JSON; splitting with limit 2 keeps any spaces
        // inside the JSON, so index 1 is the whole JSON object.
        JSONObject joined = new JSONObject(await("music_join_channel_success_event ").split(" ", 2)[1]);
        assertEquals("room1", joined.getString("channel"));
        assertEquals(7, joined.getInt("uid"));
        assertField(1, engine, "clientRole");
        // Joining clears AppConst.mCallEnd, which startApp set true; leaving sets it back.
        assertEquals(false, AppConst.mCallEnd);

        mark();
        call("leaveVoiceChannel", "");
        await("music_leave_channel_success_event");
        assertEquals(true, AppConst.mCallEnd);

        mark();
        call("joinVoiceChannel", join("", "2"));
        joined = new JSONObject(await("music_join_channel_success_event ").split(" ", 2)[1]);
        // With an empty uid the event still reports a non-zero uid, and role "2" becomes client
        // role 2.
        assertNotEquals(0, joined.getInt("uid"));
        assertField(2, engine, "clientRole");

        mark();
        // Removing "room1" leaves an empty channelName; the game gets an error event with code 102
        // instead of a join.
        call("joinVoiceChannel", join("7", "1").replace("room1", ""));
        assertEquals("music_agora_error_event {\"error\":102}", await("music_agora_error_event"));
    }

    @Test
    public void roomSettingsReachTheEngine() throws Exception {
        RtcEngine engine = init();
        call("joinVoiceChannel", join("7", "1"));
        // Flags arrive as strings: muteFlag "1" becomes true on the engine.
        call("muteAudio", "{\"muteFlag\":\"1\"}");
        assertField(true, engine, "remoteAudioMuted");
        call("muteMicphone", "{\"muteFlag\":\"1\"}");
        assertField(true, engine, "localAudioMuted");
        // openFlag "0" sets the recording volume to 0 and "1" sets it back to 100.
        call("setMicphoneState", "{\"openFlag\":\"0\"}");
        assertField(0, engine, "recordingVolume");
        call("setMicphoneState", "{\"openFlag\":\"1\"}");
        assertField(100, engine, "recordingVolume");
        call("renewToken", "{\"newToken\":\"t2\"}");
        assertField("t2", engine, "token");
        call("setUserRole", "{\"role\":\"2\"}");
        assertField(2, engine, "clientRole");
        call("setSpeakerState", "{\"state\":\"0\"}");
        assertField(false, engine, "speakerphone");
        call("enableAudioVolumeIndication", "{\"enableFlag\":\"1\"}");
        assertField(100, engine, "volumeIndicationInterval");
        assertField(true, engine, "volumeIndicationVad");
        // These two take a bare number, which MainActivity parses, not JSON.
        call("setLocalVoiceChanger", "3");
        assertField(3, engine, "voiceChanger");
        call("setLocalVoiceReverbPreset", "6");
        assertField(6, engine, "reverbPreset");
    }

    @Test
    public void mixingReportsItsStatesAndTime() throws Exception {
        RtcEngine engine = init();
        // Two seconds: the track would end during the pause below if a pause let it run on.
        call("startAudioMixing", song(2));
        // States seen by the game: 710 on play, 711 on pause, 713 on stop; currentTime starts at
        // 0, and the default mixing volume is 50.
        assertEquals("playSongState 710", await("playSongState"));
        await("currentTime 0");
        assertField(50, engine, "mixingVolume");

        call("adjustAudioMixingVolume", "30");
        assertField(30, engine, "mixingVolume");
        // 130 is out of range, so the volume stays at 30.
        call("adjustAudioMixingVolume", "130");
        assertField(30, engine, "mixingVolume");

        // After 1100 ms the position is at least 1000; the pause must then hold it for another
        // 1100 ms and send no currentTime.
        GameHost.run(1100);
        mark();
        call("pauseAudioMixing", "");
        assertEquals("playSongState 711", await("playSongState"));
        long paused = engine.getAudioMixingCurrentPosition();
        assertTrue(paused >= 1000);
        GameHost.run(1100);
        assertEquals(paused, engine.getAudioMixingCurrentPosition());
        assertTrue(events().toString(), events().stream().noneMatch(e -> e.startsWith("currentTime")));

        mark();
        call("resumeAudioMixing", "");
        assertEquals("playSongState 710", await("playSongState"));
        // Time continues from the paused point, so the first report after resuming is 1, not 0.
        assertEquals("currentTime 1", await("currentTime"));

        mark();
        call("stopAudioMixing", "");
        assertEquals("playSongState 713", await("playSongState"));

        mark();
        call("startAudioMixing", "/no/such/song.mp3");
        // A path with no file gives playSongError 701 instead of a state event.
        assertEquals("playSongError 701", await("playSongError"));
        call("stopAudioMixing", "");
    }

    @Test
    public void aTrackStartedRightAfterAStopPlaysOnWithItsTime() throws Exception {
        RtcEngine engine = init();
        // The track counts as playing while the engine's mixing field is set.
        assertTrackStartedRightAfterAStopPlaysOn(() -> field(engine, "mixing") != null);
    }

    @Test
    public void musicLeftPlayingEndsAtTheEndOfItsFile() throws Exception {
        init();
        assertMusicLeftPlayingEnds();
    }

    @Test
    public void disposeReleasesTheEngine() throws Exception {
        init();
        call("joinVoiceChannel", join("7", "1"));
        await("music_join_channel_success_event");
        call("startAudioMixing", song(2));
        await("currentTime");
        call("disposeAgoraSdk", "");
        // Disposal finishes on a wrapper thread, so the test polls until the engine is cleared.
        waitUntil(() -> AgoraSDK.RTC_ENGINE == null);
        // The handler was removed first, so the game hears nothing more, and the time stops.
        mark();
        GameHost.run(1200);
        assertEquals("[]", events().toString());

        // Disposed and at once set up again: the new engine stays.
        init();
        // callNative, unlike call(), runs nothing between the two calls, so dispose and init are
        // queued back to back; the new engine must outlast the dispose's later work.
        activity.getLauncher().callNative("disposeAgoraSdk", "");
        activity.getLauncher().callNative("initAgoraSDK", "{\"sdkType\":0,\"appId\":\"agora-app\"}");
        GameHost.run(200);
        assertNotNull(AgoraSDK.RTC_ENGINE);
        call("joinVoiceChannel", join("7", "1"));
        await("music_join_channel_success_event");
    }

    @Test
    public void theFarSideReachesTheGame() throws Exception {
        init();
        // The static handler is called directly to act as the far side of the channel.
        IRtcEngineEventHandler handler = AgoraEngineEventHandler.mRtcEventHandler;
        handler.onUserJoined(42, 10);
        assertEquals("music_user_joined_event {\"uid\":42,\"elapsed\":10}", await("music_user_joined_event"));
        handler.onUserOffline(42, 1);
        assertEquals("music_user_offline_event {\"uid\":42,\"reason\":1}", await("music_user_offline_event"));
        IRtcEngineEventHandler.AudioVolumeInfo me = new IRtcEngineEventHandler.AudioVolumeInfo();
        me.volume = 120;
        // One entry whose uid keeps Java's default of 0, with volume 120: the event reports
        // speakers 0 and totalVolume 120.
        handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {me}, 120);
        assertEquals("music_audio_volume_indication_event {\"speakers\":0,\"totalVolume\":120}", await("music_audio_volume_indication_event"));
        // Nobody speaking.
        mark();
        handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[0], 0);
        // No speakers and a total of 0 give an event with an empty JSON object.
        assertEquals("music_audio_volume_indication_event {}", await("music_audio_volume_indication_event"));
        handler.onRemoteAudioStateChanged(42, 2, 6, 300);
        assertEquals("music_remote_audio_state_changed_event {\"uid\":42,\"state\":2,\"reason\":6,\"elapsed\":300}", await("music_remote_audio_state_changed_event"));
        handler.onTokenPrivilegeWillExpire("t1");
        assertEquals("music_token_privilege_will_expire_event {\"token\":\"t1\"}", await("music_token_privilege_will_expire_event"));
        handler.onConnectionStateChanged(4, 14);
        assertEquals("music_connection_state_changed_event {\"state\":4,\"reason\":14}", await("music_connection_state_changed_event"));
        // Set first, so the rejoin's reset to false can be seen.
        AppConst.mCallEnd = true;
        handler.onRejoinChannelSuccess("room1", 7, 20);
        assertEquals("music_rejoin_channel_success_event {\"channel\":\"room1\",\"uid\":7,\"elapsed\":20}", await("music_rejoin_channel_success_event"));
        assertEquals(false, AppConst.mCallEnd);
    }
}
