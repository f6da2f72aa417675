package com.netease.lava.nertc.sdk;

/** Stand-in for the NERtc SDK's NERtcParameters, a plain data type; nothing here reads its contents. */
public class NERtcParameters {
}
