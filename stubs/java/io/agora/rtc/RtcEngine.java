package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Playback;

/**
 * Stand-in for the Agora voice SDK's engine (io.agora.rtc). The real engine runs on Android native
 * libraries against the vendor's cloud; this one keeps the local side only: the settings it is
 * given, the channel it joined and the music it mixes. There is no cloud and no other user, so no
 * audio is sent or received. Callbacks come later on the main looper, as the SDK's come on its own
 * schedule. Return codes and states are the SDK's.
 */
public class RtcEngine {
    static final int ERR_INVALID_ARGUMENT = 2;
    static final int ERR_NOT_READY = 3;
    static final int ERR_INVALID_CHANNEL_NAME = 102;
    static final int ERR_NOT_IN_CHANNEL = 113;
    static final int MIXING_PLAYING = 710;
    static final int MIXING_PAUSED = 711;
    static final int MIXING_STOPPED = 713;
    static final int MIXING_FAILED = 714;
    static final int MIXING_CAN_NOT_OPEN = 701;

    private static RtcEngine engine;

    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    int channelProfile;
    int clientRole = 2;
    boolean speakerphoneByDefault;
    boolean speakerphone;
    int volumeIndicationInterval;
    int volumeIndicationSmooth;
    boolean volumeIndicationVad;
    int audioProfile;
    int audioScenario;
    String channel;
    String token;
    int uid;
    long joinedAt;
    boolean remoteAudioMuted;
    boolean localAudioMuted;
    int recordingVolume = 100;
    int mixingVolume = 100;
    int voiceChanger;
    int reverbPreset;
    volatile Playback mixing;

    private RtcEngine() {
    }

    /** One engine for the process; the SDK refuses an empty app id. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("RtcEngine.create: a context and an app id are required");
        }
        if (engine == null) {
            engine = new RtcEngine();
        }
        if (handler != null && !engine.handlers.contains(handler)) {
            engine.handlers.add(handler);
        }
        return engine;
    }

    public static synchronized void destroy() {
        if (engine != null) {
            engine.handlers.clear();
            engine.mixing = null;
            engine = null;
        }
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    private interface Callback {
        void call(IRtcEngineEventHandler handler);
    }

    private void report(Callback callback) {
        Playback.post(() -> {
            for (IRtcEngineEventHandler handler : handlers) {
                callback.call(handler);
            }
        });
    }

    public int setChannelProfile(int profile) {
        if (profile < 0 || profile > 2) {
            return -ERR_INVALID_ARGUMENT;
        }
        channelProfile = profile;
        return 0;
    }

    /** 1 broadcaster, 2 audience. */
    public int setClientRole(int role) {
        if (role != 1 && role != 2) {
            return -ERR_INVALID_ARGUMENT;
        }
        clientRole = role;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean enabled) {
        speakerphoneByDefault = enabled;
        speakerphone = enabled;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    /** interval 0 or less turns the reports off; smooth is 0 to 10. */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        if (smooth < 0 || smooth > 10) {
            return -ERR_INVALID_ARGUMENT;
        }
        // These values are only recorded. This stub never fires onAudioVolumeIndication, whereas
        // the SDK reports it every interval milliseconds while the interval is above 0.
        volumeIndicationInterval = interval;
        volumeIndicationSmooth = smooth;
        volumeIndicationVad = reportVad;
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        if (profile < 0 || profile > 5 || scenario < 0 || scenario > 8) {
            return -ERR_INVALID_ARGUMENT;
        }
        audioProfile = profile;
        audioScenario = scenario;
        return 0;
    }

    /** uid 0 lets the engine assign one. The channel name is 1 to 64 characters. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        // Only the name's length is checked here. The SDK also refuses a channel name with
        // characters outside its allowed set.
        if (channelName == null || channelName.isEmpty() || channelName.length() > 64) {
            report(handler -> handler.onError(ERR_INVALID_CHANNEL_NAME));
            return -ERR_INVALID_ARGUMENT;
        }
        this.token = token;
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
        long startedAt = SystemClock.elapsedRealtime();
        joinedAt = startedAt;
        int joinedUid = uid;
        report(handler -> handler.onJoinChannelSuccess(channelName, joinedUid, (int) (SystemClock.elapsedRealtime() - startedAt)));
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
            channel = null;
            report(handler -> handler.onLeaveChannel(stats));
        }
        return 0;
    }

    public int renewToken(String newToken) {
        if (channel == null) {
            return -ERR_NOT_IN_CHANNEL;
        }
        if (newToken == null || newToken.isEmpty()) {
            return -ERR_INVALID_ARGUMENT;
        }
        token = newToken;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        remoteAudioMuted = muted;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    /** 0 to 400; 100 is the original volume. */
    public int adjustRecordingSignalVolume(int volume) {
        if (volume < 0 || volume > 400) {
            return -ERR_INVALID_ARGUMENT;
        }
        recordingVolume = volume;
        return 0;
    }

    public int setLocalVoiceChanger(int voiceChanger) {
        if (voiceChanger < 0) {
            return -ERR_INVALID_ARGUMENT;
        }
        this.voiceChanger = voiceChanger;
        return 0;
    }

    public int setLocalVoiceReverbPreset(int preset) {
        if (preset < 0) {
            return -ERR_INVALID_ARGUMENT;
        }
        reverbPreset = preset;
        return 0;
    }

    private void reportMixing(int state, int errorCode) {
        report(handler -> handler.onAudioMixingStateChanged(state, errorCode));
    }

    /** Plays a local file; one that can't be read is reported as failed. */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (cycle == 0 || cycle < -1) {
            return -ERR_INVALID_ARGUMENT;
        }
        // Playback.start accepts only a readable local file and plays no sound. An online URL,
        // which the SDK can mix and play, is reported here as MIXING_FAILED with
        // MIXING_CAN_NOT_OPEN.
        mixing = Playback.start(filePath, 0, cycle, this::mixingEnded);
        if (mixing == null) {
            reportMixing(MIXING_FAILED, MIXING_CAN_NOT_OPEN);
        } else {
            reportMixing(MIXING_PLAYING, 0);
        }
        return 0;
    }

    /** The end of the track that still plays is reported as a stop. */
    private void mixingEnded(Playback track) {
        if (mixing == track) {
            mixing = null;
            reportMixing(MIXING_STOPPED, 0);
        }
    }

    public int stopAudioMixing() {
        if (mixing == null) {
            return -ERR_NOT_READY;
        }
        mixing = null;
        reportMixing(MIXING_STOPPED, 0);
        return 0;
    }

    public int pauseAudioMixing() {
        Playback track = mixing;
        if (track == null || track.isPaused()) {
            return -ERR_NOT_READY;
        }
        track.pause();
        reportMixing(MIXING_PAUSED, 0);
        return 0;
    }

    public int resumeAudioMixing() {
        Playback track = mixing;
        if (track == null || !track.isPaused()) {
            return -ERR_NOT_READY;
        }
        track.resume();
        reportMixing(MIXING_PLAYING, 0);
        return 0;
    }

    /** 0 to 100. */
    public int adjustAudioMixingVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return -ERR_INVALID_ARGUMENT;
        }
        mixingVolume = volume;
        return 0;
    }

    /** Milliseconds played, or the SDK's error code when nothing is mixing. */
    public int getAudioMixingCurrentPosition() {
        Playback track = mixing;
        return track == null ? -ERR_NOT_READY : (int) track.positionMs();
    }
}
