package com.netease.lava.nertc.sdk;

import android.content.Context;
import android.os.SystemClock;

import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioMixingOption;
import com.netease.lava.nertc.sdk.audio.NERtcReverbParam;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import standin.Playback;

/**
 * Stand-in for the NERtc SDK's engine (com.netease.lava.nertc.sdk). The real engine runs only on
 * a device against the vendor's cloud; this one keeps the local side: the settings it is given,
 * the channel it joined and the music it mixes. There is no cloud and no other user. Calls before
 * a successful init, or after release, return an error code and do nothing. Callbacks come later
 * on the main looper.
 */
public class NERtcEx {
    static final int ERR_INVALID_PARAM = 30003;
    static final int ERR_INVALID_STATE = 30005;
    static final int ERR_UNINITIALIZED = 30009;

    private static final NERtcEx ENGINE = new NERtcEx();

    private final Map<String, Long> channelIds = new HashMap<>();
    private final Random random = new Random();

    NERtcCallbackEx callback;
    NERtcParameters parameters;
    NERtcOption option;
    int channelProfile;
    int clientRole;
    int audioProfile;
    int audioScenario;
    boolean volumeIndication;
    int volumeIndicationInterval;
    boolean volumeIndicationVad;
    String channelName;
    long uid;
    boolean remoteAudioSubscribed = true;
    int playbackVolume = 100;
    boolean localAudioMuted;
    int recordingVolume = 100;
    boolean speakerphone;
    boolean localAudioEnabled;
    volatile Playback mixing;
    int mixingPlaybackVolume = 100;
    int mixingSendVolume = 100;
    NERtcReverbParam reverbParam;
    int audioEffectPreset;
    int voiceBeautifierPreset;

    private NERtcEx() {
    }

    public static NERtcEx getInstance() {
        return ENGINE;
    }

    public void setParameters(NERtcParameters parameters) {
        this.parameters = parameters;
    }

    /** The SDK refuses an empty app key. */
    public void init(Context context, String appKey, NERtcCallbackEx callback, NERtcOption option) throws Exception {
        if (context == null || appKey == null || appKey.isEmpty() || callback == null) {
            throw new IllegalArgumentException("NERtcEx.init: a context, an app key and a callback are required");
        }
        this.callback = callback;
        this.option = option;
    }

    /** Leaves the channel, stops the music and forgets the callback: init is needed again. */
    public void release() {
        callback = null;
        channelName = null;
        mixing = null;
    }

    private interface Event {
        void call(NERtcCallbackEx callback);
    }

    private void report(Event event) {
        NERtcCallbackEx target = callback;
        Playback.post(() -> event.call(target));
    }

    /** 0 when the engine is ready and the value valid, else the error code. */
    private int check(boolean valid) {
        if (callback == null) {
            return ERR_UNINITIALIZED;
        }
        return valid ? 0 : ERR_INVALID_PARAM;
    }

    public int setChannelProfile(int profile) {
        int result = check(profile == 0 || profile == 1);
        if (result == 0) {
            channelProfile = profile;
        }
        return result;
    }

    /** 0 broadcaster, 1 audience. */
    public int setClientRole(int role) {
        int result = check(role == 0 || role == 1);
        if (result == 0) {
            clientRole = role;
        }
        return result;
    }

    public int setAudioProfile(int profile, int scenario) {
        int result = check(profile >= 0 && profile <= 6 && scenario >= 0 && scenario <= 3);
        if (result == 0) {
            audioProfile = profile;
            audioScenario = scenario;
        }
        return result;
    }

    /** Reports come at least 100 ms apart. */
    public int enableAudioVolumeIndication(boolean enable, int interval, boolean enableVad) {
        int result = check(!enable || interval >= 100);
        if (result == 0) {
            volumeIndication = enable;
            volumeIndicationInterval = interval;
            volumeIndicationVad = enableVad;
        }
        return result;
    }

    /** uid 0 lets the engine assign one; the channel id is the engine's own number for the name. */
    public int joinChannel(String token, String channelName, long uid, Object options) {
        int result = check(channelName != null && !channelName.isEmpty());
        if (result != 0) {
            return result;
        }
        if (this.channelName != null) {
            return ERR_INVALID_STATE;
        }
        this.channelName = channelName;
        this.uid = uid != 0 ? uid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
        long channelId = channelIds.computeIfAbsent(channelName, name -> 1000L + channelIds.size());
        long joinedUid = this.uid;
        long joinedAt = SystemClock.elapsedRealtime();
        report(target -> target.onJoinChannel(0, channelId, SystemClock.elapsedRealtime() - joinedAt, joinedUid));
        return 0;
    }

    public int leaveChannel() {
        int result = check(true);
        if (result != 0) {
            return result;
        }
        if (channelName == null) {
            return ERR_INVALID_STATE;
        }
        channelName = null;
        report(target -> target.onLeaveChannel(0));
        return 0;
    }

    public int subscribeAllRemoteAudioStreams(boolean subscribe) {
        int result = check(true);
        if (result == 0) {
            remoteAudioSubscribed = subscribe;
        }
        return result;
    }

    /** 0 to 400; 100 is the original volume. */
    public int adjustPlaybackSignalVolume(int volume) {
        int result = check(volume >= 0 && volume <= 400);
        if (result == 0) {
            playbackVolume = volume;
        }
        return result;
    }

    public int muteLocalAudioStream(boolean mute) {
        int result = check(true);
        if (result == 0) {
            localAudioMuted = mute;
        }
        return result;
    }

    /** 0 to 400; 100 is the original volume. */
    public int adjustRecordingSignalVolume(int volume) {
        int result = check(volume >= 0 && volume <= 400);
        if (result == 0) {
            recordingVolume = volume;
        }
        return result;
    }

    public int setSpeakerphoneOn(boolean enable) {
        int result = check(true);
        if (result == 0) {
            speakerphone = enable;
        }
        return result;
    }

    public int enableLocalAudio(boolean enable) {
        int result = check(true);
        if (result == 0) {
            localAudioEnabled = enable;
        }
        return result;
    }

    /** Plays the option's local file from its start time; one that can't be read is refused. */
    public int startAudioMixing(NERtcCreateAudioMixingOption option) {
        int result = check(option != null && Playback.readable(option.path));
        if (result == 0) {
            mixing = Playback.start(option.path, option.startTimeStamp, option.loopCount, this::mixingEnded);
            mixingPlaybackVolume = option.playbackVolume;
            mixingSendVolume = option.sendVolume;
        }
        return result;
    }

    /** The end of the track that still plays is reported with reason 0. */
    private void mixingEnded(Playback track) {
        if (mixing == track) {
            mixing = null;
            report(callback -> callback.onAudioMixingStateChanged(0));
        }
    }

    public int stopAudioMixing() {
        int result = check(mixing != null);
        mixing = null;
        return result;
    }

    public int pauseAudioMixing() {
        Playback track = mixing;
        int result = check(track != null);
        if (result == 0) {
            track.pause();
        }
        return result;
    }

    public int resumeAudioMixing() {
        Playback track = mixing;
        int result = check(track != null);
        if (result == 0) {
            track.resume();
        }
        return result;
    }

    /** 0 to 200; 100 is the file's own volume. */
    public int setAudioMixingPlaybackVolume(int volume) {
        int result = check(volume >= 0 && volume <= 200);
        if (result == 0) {
            mixingPlaybackVolume = volume;
        }
        return result;
    }

    /** 0 to 200; 100 is the file's own volume. */
    public int setAudioMixingSendVolume(int volume) {
        int result = check(volume >= 0 && volume <= 200);
        if (result == 0) {
            mixingSendVolume = volume;
        }
        return result;
    }

    /** Milliseconds into the file, or 0 when nothing is mixing. */
    public long getAudioMixingCurrentPosition() {
        Playback track = mixing;
        return track == null ? 0 : track.positionMs();
    }

    public int setLocalVoiceReverbParam(NERtcReverbParam param) {
        int result = check(param != null);
        if (result == 0) {
            reverbParam = param;
        }
        return result;
    }

    public int setAudioEffectPreset(int preset) {
        int result = check(preset >= 0);
        if (result == 0) {
            audioEffectPreset = preset;
        }
        return result;
    }

    public int setVoiceBeautifierPreset(int preset) {
        int result = check(preset >= 0);
        if (result == 0) {
            voiceBeautifierPreset = preset;
        }
        return result;
    }
}
