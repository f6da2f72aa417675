/*
 * Tests of the TRTC voice path. The helper init sends initAgoraSDK with sdkType 2 and returns the
 * TRTCCloud that TRTCSDK keeps in its static mTRTCCloud field. The tests then send the game's
 * calls and read the fields of the cloud and of its audio effect manager. Listener callbacks,
 * including SEI messages sent by a singer, are fired by hand to check the events the game
 * receives. Coverage spans anchor and audience joins in music and Ktv rooms, room settings, music
 * states and time, changer and reverb mappings, KTV controls, and the KTV lyric clock the game
 * starts and stops.
 */
package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrario.tianheiiapppay.TXRTC.TRTCSDK;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.GameHost;

public class TRTCVoiceRoomTest extends AppHarness {
    /**
     * Returns the cloud the app created by reading TRTCSDK's static field after the success event;
     * the appId is passed as given, so "0" tests a join without an app id.
     */
    private TRTCCloud init(String appId) throws Exception {
        call("initAgoraSDK", "{\"sdkType\":2,\"appId\":\"" + appId + "\"}");
        await("initAgoraSDKSuccess");
        return field(TRTCSDK.class, "mTRTCCloud");
    }

    /**
     * Builds the joinVoiceChannel argument for room3 and user "5"; the tests pair role "1" as
     * anchor and role "2" as audience with either a "music" or a "Ktv" room.
     */
    private static String join(String role, String roomType) {
        return "{\"channelName\":\"room3\",\"token\":\"sig\",\"uidStr\":\"5\",\"cRoleStr\":\"" + role + "\",\"roomType\":\"" + roomType + "\"}";
    }

    /**
     * Sends json as an SEI message from user "singer" through the cloud's registered listener, the
     * way an audience member receives the singer's messages.
     */
    private void sei(TRTCCloud cloud, String json) {
        TRTCCloudListener listener = field(cloud, "listener");
        listener.onRecvSEIMsg("singer", json.getBytes());
    }

    @Test
    public void joinAsAnchorInAVoiceChatRoomAndLeave() throws Exception {
        TRTCCloud cloud = init("1400000001");
        assertEquals(1400000001, AppConst.TENCENT_APP_ID);
        // Init leaves audio routed to the speaker, with volume evaluation off until the game
        // enables it.
        assertField(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud, "audioRoute");
        assertField(false, cloud, "volumeEvaluation");

        mark();
        call("joinVoiceChannel", join("1", "music"));
        // joinVoiceChannelSuccess comes first, and here uid stays the string "5", unlike the
        // number the NERtc path reports.
        assertEquals("joinVoiceChannelSuccess joinVoiceChannelSuccess", events().get(0));
        assertEquals("music_join_channel_success_event {\"channel\":\"room3\",\"uid\":\"5\",\"elapsed\":0}", await("music_join_channel_success_event"));
        // A music room with role "1" uses the voice chatroom scene, as anchor, with local audio
        // on.
        assertField(TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM, cloud, "scene");
        assertField(TRTCCloudDef.TRTCRoleAnchor, cloud, "role");
        assertField(true, cloud, "localAudio");
        assertEquals(false, AppConst.mCallEnd);

        mark();
        call("leaveVoiceChannel", "");
        assertEquals("music_leave_channel_success_event {\"stats\":0}", await("music_leave_channel_success_event"));
        assertField(false, cloud, "localAudio");

        call("disposeAgoraSdk", "");
        // Dispose clears mTRTCCloud asynchronously, so the test polls until it is null.
        waitUntil(() -> field(TRTCSDK.class, "mTRTCCloud") == null);

        // Disposed and at once set up again: the new cloud stays.
        init("1400000001");
        activity.getLauncher().callNative("disposeAgoraSdk", "");
        mark();
        init("1400000001");
        // The 200 ms run gives the earlier dispose time to act; the field must still hold a cloud
        // afterwards.
        GameHost.run(200);
        assertNotNull(field(TRTCSDK.class, "mTRTCCloud"));
    }

    @Test
    public void joinAsAudienceInAKtvRoomOrWithoutAnAppId() throws Exception {
        TRTCCloud cloud = init("0");
        call("joinVoiceChannel", join("2", "Ktv"));
        // With TENCENT_APP_ID at 0, the join reports error -3317 and no room params are stored.
        assertEquals("music_agora_error_event {\"error\":-3317}", await("music_agora_error_event"));
        assertNull(field(cloud, "room"));

        // Setting the static app id is enough for the next join on the same cloud to succeed.
        AppConst.TENCENT_APP_ID = 1400000001;
        call("joinVoiceChannel", join("2", "Ktv"));
        await("music_join_channel_success_event");
        // A Ktv room with role "2" uses the live scene, as audience, with local audio off, and
        // sends an experimental API string that names enableBlackStream.
        assertField(TRTCCloudDef.TRTC_APP_SCENE_LIVE, cloud, "scene");
        assertField(TRTCCloudDef.TRTCRoleAudience, cloud, "role");
        assertField(false, cloud, "localAudio");
        assertTrue(AppHarness.<String>field(cloud, "experimentalApi").contains("enableBlackStream"));
    }

    @Test
    public void roomSettingsReachTheCloud() throws Exception {
        TRTCCloud cloud = init("1400000001");
        call("joinVoiceChannel", join("1", "music"));
        // Flag "1" mutes remote audio on muteAudio and local audio on muteMicphone; openFlag "0"
        // and "1" set capture volume 0 and 100.
        call("muteAudio", "{\"muteFlag\":\"1\"}");
        assertField(true, cloud, "remoteAudioMuted");
        await("muteAudioSuccess");
        call("muteMicphone", "{\"muteFlag\":\"1\"}");
        assertField(true, cloud, "localAudioMuted");
        await("muteMicphoneSuccess");
        call("setMicphoneState", "{\"openFlag\":\"0\"}");
        assertField(0, cloud, "captureVolume");
        call("setMicphoneState", "{\"openFlag\":\"1\"}");
        assertField(100, cloud, "captureVolume");
        call("renewToken", "{\"newToken\":\"sig2\"}");
        // renewToken replaces userSig in the stored room params in place.
        assertEquals("sig2", ((TRTCCloudDef.TRTCParams) field(cloud, "room")).userSig);
        call("setUserRole", "{\"role\":\"2\"}");
        // Switching to role "2" makes the user audience and also turns local audio off.
        assertField(TRTCCloudDef.TRTCRoleAudience, cloud, "role");
        assertField(false, cloud, "localAudio");
        call("setSpeakerState", "{\"state\":\"1\"}");
        // Speaker state "1" routes audio to the earpiece.
        assertField(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud, "audioRoute");
        call("enableAudioVolumeIndication", "{\"enableFlag\":\"1\"}");
        assertField(true, cloud, "volumeEvaluation");
        // Enabling volume indication here uses a 300 ms interval.
        assertEquals(300, ((TRTCCloudDef.TRTCAudioVolumeEvaluateParams) field(cloud, "volumeEvaluateParams")).interval);
    }

    @Test
    public void musicReportsItsStatesAndTime() throws Exception {
        TRTCCloud cloud = init("1400000001");
        TXAudioEffectManager effects = cloud.getAudioEffectManager();
        call("startAudioMixing", song(2));
        // Starting a track reports playSongState 0 and then currentTime 0; mixing volume 40
        // reaches allMusicVolume unchanged.
        assertEquals("playSongState 0", await("playSongState"));
        await("currentTime 0");
        call("adjustAudioMixingVolume", "40");
        assertField(40, effects, "allMusicVolume");

        GameHost.run(1100);
        mark();
        call("pauseAudioMixing", "");
        // Pausing after 1100 ms reports state 711, and a further 1100 ms leaves the track's
        // position unchanged.
        assertEquals("playSongState 711", await("playSongState"));
        long paused = effects.getMusicCurrentPosInMS(2);
        GameHost.run(1100);
        assertEquals(paused, effects.getMusicCurrentPosInMS(2));

        mark();
        call("resumeAudioMixing", "");
        // The 1100 ms played before the pause is reported as currentTime 1 on resume.
        assertEquals("currentTime 1", await("currentTime"));

        mark();
        call("stopAudioMixing", "");
        await("playSongState 713");
        // Stop reports state 713, after which the manager gives -1 for the track's position.
        assertEquals(-1, effects.getMusicCurrentPosInMS(2));
        // A stopped track reports no more progress and no end.
        mark();
        GameHost.run(1100);
        assertEquals("[]", events().toString());

        call("startAudioMixing", "/no/such/song.mp3");
        // A file that does not exist is reported as playSongError -4001.
        assertEquals("playSongError -4001", await("playSongError"));
    }

    @Test
    public void aTrackStartedRightAfterAStopPlaysOnWithItsTime() throws Exception {
        TRTCCloud cloud = init("1400000001");
        Object wrapper = field(activity, "trtcSDK");
        // The check passed in is that the wrapper's current musicId still has a position of zero
        // or more; no 713 may follow, so the stop of the old track does not end the new one.
        assertTrackStartedRightAfterAStopPlaysOn(() -> cloud.getAudioEffectManager().getMusicCurrentPosInMS(field(wrapper, "musicId")) >= 0);
        assertNoEvent("playSongState 713");
    }

    @Test
    public void musicLeftPlayingReportsItsProgressAndEnds() throws Exception {
        init("1400000001");
        assertMusicLeftPlayingEnds();
        int playing = events().indexOf("playSongState 710");
        // The playing state 710 must appear, and come before the 713 end, in the events.
        assertTrue(events().toString(), playing >= 0 && playing < events().indexOf("playSongState 713"));
    }

    @Test
    public void voiceChangersAndReverbsMapToTheSdkTypes() throws Exception {
        TXAudioEffectManager effects = init("1400000001").getAudioEffectManager();
        int[] changers = {0, 3, 1, 2, 8, 11, 10};
        // Each type indexes changers; for example, type 4 gives TXLiveVoiceChangerType_8.
        for (int type = 0; type < changers.length; type++) {
            call("setLocalVoiceChanger", "" + type);
            assertEquals("TXLiveVoiceChangerType_" + changers[type], field(effects, "voiceChangerType").toString());
        }
        int[] reverbs = {0, 7, 4, 6, 2, 3, 1, 9};
        // Each type indexes reverbs; for example, reverb preset 1 gives TXLiveVoiceReverbType_7.
        for (int type = 0; type < reverbs.length; type++) {
            call("setLocalVoiceReverbPreset", "" + type);
            assertEquals("TXLiveVoiceReverbType_" + reverbs[type], field(effects, "voiceReverbType").toString());
        }
        // setKtvVoiceChanger passes its type straight through as the reverb type, for every value
        // from 0 to 11.
        for (int type = 0; type <= 11; type++) {
            call("setKtvVoiceChanger", "" + type);
            assertEquals("TXLiveVoiceReverbType_" + type, field(effects, "voiceReverbType").toString());
        }
    }

    @Test
    public void ktvControlsReachTheCloud() throws Exception {
        TRTCCloud cloud = init("1400000001");
        TXAudioEffectManager effects = cloud.getAudioEffectManager();
        call("joinVoiceChannel", join("1", "Ktv"));
        call("setLocalVoiceChanger", "0");
        call("setKtvEnableVoiceEarMonitor", "1");
        assertField(true, effects, "voiceEarMonitor");
        call("setVoiceEarMonitorVolume", "70");
        assertField(70, effects, "voiceEarMonitorVolume");
        // In a Ktv room, song volume 60 sets the playout volume under key 1 to 60 and under key 0
        // to 0.
        call("ktvSetSongVolume", "60");
        Map<Integer, Integer> playout = field(effects, "playoutVolumes");
        Map<Integer, Integer> publish = field(effects, "publishVolumes");
        assertEquals("{0=0, 1=60}", playout.toString());
        // Origin type 1 swaps them, giving key 0 the 60 and key 1 the 0, in both playout and
        // publish volumes.
        call("setKtvOriginType", "1");
        assertEquals("{0=60, 1=0}", playout.toString());
        assertEquals("{0=60, 1=0}", publish.toString());
        call("setKtvPauseType", "0");
        call("ktvSetManVolume", "70");
        // ktvSetManVolume sets the capture volume directly.
        assertField(70, cloud, "captureVolume");
        // setKtvLocalAudio switches local audio off and on; the system volume type ends up as
        // media.
        call("setKtvLocalAudio", "0");
        assertField(false, cloud, "localAudio");
        call("setKtvLocalAudio", "1");
        assertField(true, cloud, "localAudio");
        assertField(TRTCCloudDef.TRTCSystemVolumeTypeMedia, cloud, "systemVolumeType");
    }

    @Test
    public void theFarSideReachesTheGame() throws Exception {
        TRTCCloud cloud = init("1400000001");
        call("joinVoiceChannel", join("1", "music"));
        await("music_join_channel_success_event");
        TRTCCloudListener listener = field(cloud, "listener");
        // The listener the app registered on the cloud is called directly: a user entering and
        // leaving becomes the joined and offline events, with the leave reason passed through.
        listener.onRemoteUserEnterRoom("8");
        assertEquals("music_user_joined_event {\"uid\":\"8\",\"elapsed\":0}", await("music_user_joined_event"));
        listener.onRemoteUserLeaveRoom("8", 1);
        assertEquals("music_user_offline_event {\"uid\":\"8\",\"reason\":1}", await("music_user_offline_event"));
        TRTCCloudDef.TRTCVolumeInfo mine = new TRTCCloudDef.TRTCVolumeInfo();
        mine.userId = "5";
        mine.volume = 44;
        // The local user's own level ("5", the joined uid) is reported with speakers "0" and total
        // volume 44.
        listener.onUserVoiceVolume(new ArrayList<>(Arrays.asList(mine)), 44);
        assertEquals("music_audio_volume_indication_event {\"speakers\":\"0\",\"totalVolume\":44}", await("music_audio_volume_indication_event"));
        TRTCCloudDef.TRTCQuality local = new TRTCCloudDef.TRTCQuality();
        local.userId = "";
        local.quality = TRTCCloudDef.TRTC_QUALITY_Poor;
        // The first argument is the local quality; TRTC_QUALITY_Poor arrives at the game as
        // KtvLocalNetworkQuality 3.
        listener.onNetworkQuality(local, new ArrayList<>());
        assertEquals("KtvLocalNetworkQuality 3", await("KtvLocalNetworkQuality"));
    }

    @Test
    public void ktvLyricClockStartsAndStopsOnTheGamesCalls() throws Exception {
        init("1400000001");
        call("joinVoiceChannel", join("2", "Ktv"));
        await("music_join_channel_success_event");
        mark();
        // Status 2 starts the song (startKtvSong 1), but no lyric ticks come until the game calls
        // startKtvPlayingSongTimer.
        call("updatePlayKtvStatusByTRtc", "{\"playSongStatus\":2,\"lastTime\":0}");
        assertEquals("startKtvSong 1", await("startKtvSong"));
        GameHost.run(200);
        assertNoEvent("ktvLyricPtsMS");
        call("startKtvPlayingSongTimer", "");
        await("ktvLyricPtsMS");

        call("tryToStopPlayKtv", "");
        // tryToStopPlayKtv sets playMusicStatus back to 0; since mark() comes first, any tick
        // after the stop would show.
        assertEquals(0, TRTCSDK.playMusicStatus);
        mark();
        GameHost.run(200);
        assertNoEvent("ktvLyricPtsMS");
    }

    @Test
    public void ktvAudienceHandlesTheSingersMessagesAndRunsTheLyricClock() throws Exception {
        TRTCCloud cloud = init("1400000001");
        call("joinVoiceChannel", join("2", "Ktv"));
        await("music_join_channel_success_event");

        mark();
        sei(cloud, "{\"sendMsg\":\"ktvAddScoreInfo\",\"ktvAddScoreInfo\":{\"currentScore\":80,\"totalScore\":160}}");
        // A score message is forwarded at once as ktvMidiSCore, carrying its inner object.
        assertEquals("ktvMidiSCore {\"currentScore\":80,\"totalScore\":160}", await("ktvMidiSCore"));
        // No song is prepared here, so the start and pitch messages wait.
        sei(cloud, "{\"sendMsg\":\"startPlayKtvSong\",\"startPlayKtvSong\":\"1\"}");
        sei(cloud, "{\"sendMsg\":\"ktvCurrentSongInfo\",\"songDuration\":9000,\"ktvCurrentSongInfo\":{\"pitch\":3}}");
        GameHost.run(200);
        assertNoEvent("startKtvSong");
        assertNoEvent("ktvPitch");

        mark();
        // Status 3 with lastTime 5000 releases the waiting start, the timer starts without a game
        // call, and ticks count on from lastTime, so the first is at least 5035.
        call("updatePlayKtvStatusByTRtc", "{\"playSongStatus\":3,\"lastTime\":5000}");
        assertEquals("startKtvSong 1", await("startKtvSong"));
        await("startKtvPlayingSongTimer");
        String tick = await("ktvLyricPtsMS");
        assertTrue(tick, Long.parseLong(tick.split(" ")[1]) >= 5035);
        assertEquals(2, TRTCSDK.playMusicStatus);

        // The singer's endPlayKtv sets playMusicStatus to 0 and stops the lyric ticks.
        sei(cloud, "{\"sendMsg\":\"endPlayKtv\"}");
        GameHost.run(100);
        assertEquals(0, TRTCSDK.playMusicStatus);
        mark();
        GameHost.run(200);
        assertNoEvent("ktvLyricPtsMS");
    }
}
