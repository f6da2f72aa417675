/*
 * Mixing options: by default one play, volumes 100.
 */
package com.netease.lava.nertc.sdk.audio;

/** Stand-in for the NERtc SDK's music mixing options. */
public class NERtcCreateAudioMixingOption {
    public String path;
    public int loopCount = 1;
    public boolean sendEnabled = true;
    public int sendVolume = 100;
    public boolean playbackEnabled = true;
    public int playbackVolume = 100;
    public long startTimeStamp;
    public NERtcAudioStreamType sendWithAudioType = NERtcAudioStreamType.kNERtcAudioStreamTypeMain;
}
