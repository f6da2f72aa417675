package com.tencent.trtc;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.tencent.liteav.audio.TXAudioEffectManager;

import java.util.HashSet;
import java.util.Set;

import standin.Playback;

/**
 * Stand-in for the TRTC SDK's cloud (com.tencent.trtc). The real one runs on Android native
 * libraries against the vendor's cloud; this one keeps the local side: the settings it is given,
 * the room it entered, and its music (TXAudioEffectManager). There is no cloud and no other user,
 * so nothing is sent or received. Callbacks come later on the main looper, never inside the call
 * that causes them.
 */
public class TRTCCloud {
    static final int ERR_TRTC_INVALID_SDK_APPID = -3317;
    static final int ERR_TRTC_INVALID_ROOM_ID = -3318;
    static final int ERR_TRTC_INVALID_USER_ID = -3319;
    /** The SDK's limit on one SEI message. */
    static final int SEI_MAX_BYTES = 1000;

    private static TRTCCloud cloud;

    private final TXAudioEffectManager audioEffectManager = new TXAudioEffectManager();
    private final Set<String> remoteViews = new HashSet<>();

    volatile TRTCCloudListener listener;
    int audioRoute;
    boolean volumeEvaluation;
    TRTCCloudDef.TRTCAudioVolumeEvaluateParams volumeEvaluateParams;
    boolean localAudio;
    int audioQuality;
    TRTCCloudDef.TRTCParams room;
    int scene;
    int role;
    boolean remoteAudioMuted;
    boolean localAudioMuted;
    int captureVolume = 100;
    String experimentalApi;
    int systemVolumeType;
    TRTCCloudDef.TRTCAudioFrameCallbackFormat capturedFrameFormat;
    TRTCCloudListener.TRTCAudioFrameListener audioFrameListener;

    private TRTCCloud() {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (cloud == null) {
            cloud = new TRTCCloud();
        }
        return cloud;
    }

    public static synchronized void destroySharedInstance() {
        cloud = null;
    }

    private interface Event {
        void call(TRTCCloudListener listener);
    }

    private void report(Event event) {
        Playback.post(() -> {
            TRTCCloudListener target = listener;
            if (target != null) {
                event.call(target);
            }
        });
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void enableAudioVolumeEvaluation(boolean enable, TRTCCloudDef.TRTCAudioVolumeEvaluateParams params) {
        volumeEvaluation = enable;
        volumeEvaluateParams = params;
    }

    public void startLocalAudio(int quality) {
        localAudio = true;
        audioQuality = quality;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    /** Needs an sdkAppId, a userId and a room; reports the milliseconds that entering took. */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long startedAt = SystemClock.elapsedRealtime();
        int error = 0;
        if (params == null || params.sdkAppId == 0) {
            error = ERR_TRTC_INVALID_SDK_APPID;
        } else if (params.userId == null || params.userId.isEmpty()) {
            error = ERR_TRTC_INVALID_USER_ID;
        } else if (params.roomId == 0 && (params.strRoomId == null || params.strRoomId.isEmpty())) {
            error = ERR_TRTC_INVALID_ROOM_ID;
        }
        if (error != 0) {
            int code = error;
            report(target -> {
                target.onError(code, "enterRoom: invalid parameters", null);
                target.onEnterRoom(code);
            });
            return;
        }
        room = params;
        role = params.role;
        this.scene = scene;
        report(target -> target.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - startedAt)));
    }

    public void exitRoom() {
        if (room != null) {
            room = null;
            report(target -> target.onExitRoom(0));
        }
    }

    public void switchRole(int role) {
        this.role = role;
        report(target -> target.onSwitchRole(0, ""));
    }

    public void muteAllRemoteAudio(boolean mute) {
        remoteAudioMuted = mute;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void setAudioCaptureVolume(int volume) {
        captureVolume = volume;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    /** Sends only inside a room; no other user is here to receive it. */
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        return room != null && data != null && data.length > 0 && data.length <= SEI_MAX_BYTES;
    }

    public String callExperimentalAPI(String jsonStr) {
        experimentalApi = jsonStr;
        return "";
    }

    public void setSystemVolumeType(int type) {
        systemVolumeType = type;
    }

    public int setCapturedAudioFrameCallbackFormat(TRTCCloudDef.TRTCAudioFrameCallbackFormat format) {
        capturedFrameFormat = format;
        return 0;
    }

    public void setAudioFrameListener(TRTCCloudListener.TRTCAudioFrameListener listener) {
        audioFrameListener = listener;
    }

    public void startRemoteView(String userId, int streamType, View view) {
        remoteViews.add(userId);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }
}
