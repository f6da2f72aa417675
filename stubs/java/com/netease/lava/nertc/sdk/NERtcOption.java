package com.netease.lava.nertc.sdk;

/** Stand-in for the NERtc SDK's engine options. */
public class NERtcOption {
    public int logLevel;
}
