package com.tencent.txcopyrightedmedia;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import standin.Playback;

/**
 * Stand-in for the licensed-music SDK (com.tencent.txcopyrightedmedia). The real one is the client
 * of the vendor's licensed-music server, which fetches a song only for a play token it accepts.
 * That server is not here, and this stand-in ALWAYS REFUSES: every preload ends with
 * ERR_LICENCE_REFUSED, no song is ever fetched, so none is preloaded and no song has a URI. No
 * setting, start or test makes it accept. Callbacks come later on the main looper.
 */
public class TXCopyrightedMedia {
    /** The preload's error code: the licence server refused the play token. */
    public static final int ERR_LICENCE_REFUSED = -1;
    static final int ERR_SCORE_FILE_MISSING = -2;

    private static TXCopyrightedMedia media;

    private final Map<String, String> extInfo = new HashMap<>();
    int musicCacheMaxCount;
    boolean initialized;

    public static synchronized TXCopyrightedMedia instance() {
        if (media == null) {
            media = new TXCopyrightedMedia();
        }
        return media;
    }

    /** The local URI of a fetched song's track; empty, as no song is ever fetched here. */
    public static String genMusicURI(String musicId, int bgmType, String bitrateDefinition) {
        return "";
    }

    public void init() {
        initialized = true;
    }

    public void destroy() {
        initialized = false;
        extInfo.clear();
    }

    public void setExtInfo(String key, String value) {
        extInfo.put(key, value);
    }

    public void setMusicCacheMaxCount(int maxCount) {
        musicCacheMaxCount = maxCount;
    }

    public boolean isMusicPreloaded(String musicId, String bitrateDefinition) {
        return false;
    }

    /** Always refused: onPreloadStart, then onPreloadComplete with ERR_LICENCE_REFUSED. */
    public void preloadMusic(String musicId, String bitrateDefinition, String playToken, ITXMusicPreloadCallback callback) {
        Playback.post(() -> {
            callback.onPreloadStart(musicId, bitrateDefinition);
            callback.onPreloadComplete(musicId, bitrateDefinition, ERR_LICENCE_REFUSED,
                    "the licence server refused the play token");
        });
    }

    public ITXSongScore createSongScore(TXSongScoreConfig config) {
        return new SongScore(config);
    }

    /** Scoring follows a fetched song, so it is a plain stand-in: no pitch analysis, no notes. */
    private static class SongScore implements ITXSongScore {
        private final TXSongScoreConfig config;
        private ITXSongScoreCallback callback;

        SongScore(TXSongScoreConfig config) {
            this.config = config;
        }

        @Override
        public void setSongScoreCallback(ITXSongScoreCallback callback) {
            this.callback = callback;
        }

        @Override
        public void prepare() {
            boolean ready = config.lyricFilePath != null && new File(config.lyricFilePath).isFile()
                    && config.noteFilePath != null && new File(config.noteFilePath).isFile();
            Playback.post(() -> {
                if (ready) {
                    callback.onMIDIScorePrepared();
                } else {
                    callback.onMIDIScoreError(ERR_SCORE_FILE_MISSING, "lyric or note file missing");
                }
            });
        }

        @Override
        public void process(byte[] data, int length, long timeMs) {
        }

        @Override
        public void finish() {
            Playback.post(() -> callback.onMIDIScoreFinish(new int[0], 0));
        }

        @Override
        public void destroy() {
        }

        @Override
        public int calculateTotalScore() {
            return 0;
        }

        @Override
        public TXSongScoreNoteItem[] getAllGrove() {
            return new TXSongScoreNoteItem[0];
        }
    }
}
