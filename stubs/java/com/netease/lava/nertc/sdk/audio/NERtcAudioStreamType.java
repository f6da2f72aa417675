package com.netease.lava.nertc.sdk.audio;

/** Stand-in for the NERtc SDK's audio stream types. */
public enum NERtcAudioStreamType {
    kNERtcAudioStreamTypeMain
}
