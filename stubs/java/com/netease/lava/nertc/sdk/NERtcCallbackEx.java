/*
 * Declares every callback in one interface with no superinterface, the basic ones such as
 * onJoinChannel, onLeaveChannel and onUserJoined included. In the NERtc SDK, NERtcCallbackEx
 * extends NERtcCallback, and those basic callbacks are declared there.
 */
package com.netease.lava.nertc.sdk;

import android.graphics.Rect;

import com.netease.lava.nertc.sdk.stats.NERtcAudioVolumeInfo;
import com.netease.lava.nertc.sdk.video.NERtcVideoStreamType;

/**
 * Stand-in for the NERtc SDK's engine callback: the methods NERtcSDK's callback overrides.
 */
public interface NERtcCallbackEx {
    void onUserJoined(long uid);
    void onUserJoined(long uid, NERtcUserJoinExtraInfo joinExtraInfo);
    void onUserLeave(long uid, int reason);
    void onUserLeave(long uid, int reason, NERtcUserLeaveExtraInfo leaveExtraInfo);
    void onDisconnect(int reason);
    void onClientRoleChange(int oldRole, int newRole);
    void onUserAudioStart(long uid);
    void onUserAudioStop(long uid);
    void onUserVideoStart(long uid, int profile);
    void onUserSubStreamVideoStart(long uid, int maxProfile);
    void onUserVideoStop(long uid);
    void onUserSubStreamVideoStop(long uid);
    void onUserVideoProfileUpdate(long uid, int maxProfile);
    void onUserSubStreamAudioStart(long uid);
    void onUserSubStreamAudioStop(long uid);
    void onFirstVideoFrameDecoded(long uid, int width, int height);
    void onFirstVideoFrameDecoded(NERtcVideoStreamType type, long uid, int width, int height);
    void onLocalAudioVolumeIndication(int volume);
    void onUserAudioMute(long uid, boolean muted);
    void onUserSubStreamAudioMute(long uid, boolean muted);
    void onUserVideoMute(long uid, boolean muted);
    void onUserVideoMute(NERtcVideoStreamType type, long uid, boolean muted);
    void onAudioEffectFinished(int id);
    void onVirtualBackgroundSourceEnabled(boolean enabled, int reason);
    void onWarning(int code);
    void onError(int code);
    void onJoinChannel(int Code, long channelId, long elapsed, long uid);
    void onReJoinChannel(int code, long channelId);
    void onLeaveChannel(int result);
    void onLastmileQuality(int quality);
    void onLastmileProbeResult(LastmileProbeResult result);
    void onConnectionTypeChanged(int newConnectionType);
    void onReconnectingStart();
    void onAudioMixingStateChanged(int reason);
    void onAudioMixingTimestampUpdate(long timeStampMs);
    void onAudioEffectTimestampUpdate(long id, long timeStampMs);
    void onLocalAudioVolumeIndication(int volume, boolean enableVad);
    void onRemoteAudioVolumeIndication(NERtcAudioVolumeInfo[] speakers, int totalVolume);
    void onConnectionStateChanged(int state, int reason);
    void onLocalPublishFallbackToAudioOnly(boolean isFallback, NERtcVideoStreamType streamType);
    void onRemoteSubscribeFallbackToAudioOnly(long uid, boolean isFallback, NERtcVideoStreamType streamType);
    void onCameraFocusChanged(Rect focusRect);
    void onCameraExposureChanged(Rect exposureRect);
    void onAudioDeviceChanged(int selectedDevice);
    void onAudioDeviceStateChange(int deviceType, int deviceState);
    void onVideoDeviceStageChange(int deviceState);
    void onAudioRecording(int code, String filePath);
    void onPermissionKeyWillExpire();
    void onUpdatePermissionKey(String key, int error, int timeout);
    void onMediaRightChange(boolean isAudioBanned, boolean isVideoBanned);
    void onRecvSEIMsg(long uid, String msg);
    void onLocalVideoWatermarkState(NERtcVideoStreamType videoStreamType, int state);
    void onLiveStreamState(String taskId, String pushUrl, int liveState);
    void onFirstVideoDataReceived(long uid);
    void onFirstAudioDataReceived(long uid);
    void onFirstAudioFrameDecoded(long uid);
    void onFirstVideoDataReceived(NERtcVideoStreamType videoStreamType, long uid);
    void onMediaRelayStatesChange(int state, String channelName);
    void onMediaRelayReceiveEvent(int event, int from, String channelName);
}
