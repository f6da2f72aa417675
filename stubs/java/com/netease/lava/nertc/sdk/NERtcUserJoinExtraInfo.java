package com.netease.lava.nertc.sdk;

/** Stand-in for the NERtc SDK's NERtcUserJoinExtraInfo, a plain data type; nothing here reads its contents. */
public class NERtcUserJoinExtraInfo {
}
