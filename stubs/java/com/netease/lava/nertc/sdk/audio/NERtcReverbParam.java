package com.netease.lava.nertc.sdk.audio;

/** Stand-in for the NERtc SDK's reverb parameters. */
public class NERtcReverbParam {
    public float wetGain;
    public float dryGain;
    public float damping;
    public float roomSize;
    public float decayTime;
    public float preDelay;
}
