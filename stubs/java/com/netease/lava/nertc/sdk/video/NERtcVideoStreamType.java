package com.netease.lava.nertc.sdk.video;

/** Stand-in for the NERtc SDK's video stream types; this app names none. */
public enum NERtcVideoStreamType {
}
