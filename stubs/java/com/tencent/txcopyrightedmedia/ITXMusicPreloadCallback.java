package com.tencent.txcopyrightedmedia;

/** Stand-in for the licensed-music SDK's preload callback. */
public interface ITXMusicPreloadCallback {
    void onPreloadStart(String musicId, String bitrateDefinition);

    void onPreloadProgress(String musicId, String bitrateDefinition, float progress);

    void onPreloadComplete(String musicId, String bitrateDefinition, int errorCode, String msg);
}
