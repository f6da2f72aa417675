package com.tencent.liteav.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Playback;

/**
 * Stand-in for the TRTC SDK's audio effect manager (com.tencent.liteav.audio): music tracks that
 * play locally by id, their volumes, and the voice effects. No sound is decoded or played. A
 * track's observer hears onStart, its progress and its end later on the main looper.
 */
public class TXAudioEffectManager {
    /** The SDK's code for a music file that can't be opened. */
    static final int ERR_MUSIC_OPEN_FAILED = -4001;
    static final long PROGRESS_INTERVAL_MS = 1000;

    public enum TXVoiceChangerType {
        TXLiveVoiceChangerType_0,
        TXLiveVoiceChangerType_1,
        TXLiveVoiceChangerType_2,
        TXLiveVoiceChangerType_3,
        TXLiveVoiceChangerType_8,
        TXLiveVoiceChangerType_10,
        TXLiveVoiceChangerType_11
    }

    public enum TXVoiceReverbType {
        TXLiveVoiceReverbType_0,
        TXLiveVoiceReverbType_1,
        TXLiveVoiceReverbType_2,
        TXLiveVoiceReverbType_3,
        TXLiveVoiceReverbType_4,
        TXLiveVoiceReverbType_5,
        TXLiveVoiceReverbType_6,
        TXLiveVoiceReverbType_7,
        TXLiveVoiceReverbType_8,
        TXLiveVoiceReverbType_9,
        TXLiveVoiceReverbType_10,
        TXLiveVoiceReverbType_11
    }

    public static class AudioMusicParam {
        public int id;
        public String path;
        public int loopCount;
        public boolean publish;
        public long startTimeMS;
        public long endTimeMS;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    private final Map<Integer, TXMusicPlayObserver> observers = new ConcurrentHashMap<>();
    private final Map<Integer, Playback> tracks = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> playoutVolumes = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> publishVolumes = new ConcurrentHashMap<>();

    int allMusicVolume = 100;
    TXVoiceChangerType voiceChangerType = TXVoiceChangerType.TXLiveVoiceChangerType_0;
    TXVoiceReverbType voiceReverbType = TXVoiceReverbType.TXLiveVoiceReverbType_0;
    boolean voiceEarMonitor;
    int voiceEarMonitorVolume = 100;

    /**
     * Starts a local file, played once and then loopCount times more; the observer of that id
     * hears onStart(id, 0), or a negative code.
     */
    public boolean startPlayMusic(AudioMusicParam param) {
        int id = param.id;
        Playback track = Playback.start(param.path, param.startTimeMS, param.loopCount + 1, ended -> complete(id, ended));
        if (track != null) {
            tracks.put(id, track);
        } else {
            tracks.remove(id);
        }
        int code = track != null ? 0 : ERR_MUSIC_OPEN_FAILED;
        Playback.post(() -> {
            TXMusicPlayObserver observer = observers.get(id);
            if (observer != null) {
                observer.onStart(id, code);
            }
        });
        if (track != null) {
            reportProgress(id, track, 0);
        }
        return track != null;
    }

    /** While the track of that id plays, its observer hears its progress about once a second. */
    private void reportProgress(int id, Playback track, long delayMs) {
        Playback.postDelayed(() -> {
            if (tracks.get(id) == track) {
                TXMusicPlayObserver observer = observers.get(id);
                if (observer != null && !track.isPaused()) {
                    observer.onPlayProgress(id, track.positionMs(), track.lengthMs());
                }
                reportProgress(id, track, PROGRESS_INTERVAL_MS);
            }
        }, delayMs);
    }

    /** The end of the track that still plays under that id: its observer hears onComplete(id, 0). */
    private void complete(int id, Playback track) {
        TXMusicPlayObserver observer = observers.get(id);
        if (tracks.remove(id, track) && observer != null) {
            observer.onComplete(id, 0);
        }
    }

    public void stopPlayMusic(int id) {
        tracks.remove(id);
    }

    public void pausePlayMusic(int id) {
        Playback track = tracks.get(id);
        if (track != null) {
            track.pause();
        }
    }

    public void resumePlayMusic(int id) {
        Playback track = tracks.get(id);
        if (track != null) {
            track.resume();
        }
    }

    /** A null observer removes the one of that id. */
    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        if (observer == null) {
            observers.remove(id);
        } else {
            observers.put(id, observer);
        }
    }

    public void setAllMusicVolume(int volume) {
        allMusicVolume = volume;
    }

    public void setMusicPlayoutVolume(int id, int volume) {
        playoutVolumes.put(id, volume);
    }

    public void setMusicPublishVolume(int id, int volume) {
        publishVolumes.put(id, volume);
    }

    /** Milliseconds into the file of a playing track, or -1 for an id not playing. */
    public long getMusicCurrentPosInMS(int id) {
        Playback track = tracks.get(id);
        return track == null ? -1 : track.positionMs();
    }

    /** The file's length where it can be read (a PCM WAV file), else 0. */
    public long getMusicDurationInMS(String path) {
        return Playback.durationMs(path);
    }

    public void setVoiceChangerType(TXVoiceChangerType type) {
        voiceChangerType = type;
    }

    public void setVoiceReverbType(TXVoiceReverbType type) {
        voiceReverbType = type;
    }

    public void enableVoiceEarMonitor(boolean enable) {
        voiceEarMonitor = enable;
    }

    public void setVoiceEarMonitorVolume(int volume) {
        voiceEarMonitorVolume = volume;
    }
}
