/*
 * Wraps one process-wide RtcEngine for a voice channel and background music mixing, driven by
 * methods that mostly take a JSON string of string fields. initAgoraSDK creates the engine in the
 * static RTC_ENGINE, and the other methods check it for null before touching it. disposeAgoraSdk
 * tears the engine down on a background thread that initAgoraSDK joins before creating a new one.
 * Starting or resuming mixing runs a Timer that reports the playback position each second as
 * currentTime; isPause keeps pause and resume from cancelling or rebuilding it twice.
 * startAudioMixing and the stopAudioMixing thread share the object lock and the mixingStarts
 * counter, so a stop cannot end a newer track.
 */
package com.telrario.tianheiiapppay.Agora;

import android.util.Log;

import com.telrario.tianheiiapppay.AppConst;

import io.agora.rtc.RtcEngine;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AgoraSDK {
    /**
     * Static, so every AgoraSDK instance shares it; it is set only in initAgoraSDK and nulled only
     * on the teardown thread.
     */
    public static RtcEngine RTC_ENGINE = null;
    public static String CHANNEL_NAME_MAIN = "100";

    /**
     * Mixing volume from 0 to 100, applied again after each start; adjustAudioMixingVolume changes
     * it only for values in range.
     */
    int volume = 50;
    /**
     * These three go unchanged into each engine startAudioMixing call; nothing in this class
     * changes them.
     */
    int loopCount = 1;

    boolean shouldLoop = false;
    boolean replaceMic = false;

    /**
     * A cancelled java.util.Timer takes no new tasks and a TimerTask runs on only one schedule, so
     * each restart goes through destroyTimer and initTimer and makes a fresh pair.
     */
    Timer mTimer = null;
    TimerTask mTimerTask = null;

    /**
     * True from pauseAudioMixing until the next resume, start, stop or teardown.
     */
    boolean isPause = false;

    /** Counts the tracks started, so a stop's thread leaves alone a track started after it. */
    int mixingStarts = 0;

    /** The thread of the last disposeAgoraSdk; initAgoraSDK waits for it to end. */
    static Thread disposeThread = null;

    /**
     * 初始化Agora SDK
     */
    public void initAgoraSDK(String appId, int agoraProfile, int agoraScenario) {
        Log.i("AgoraSDK", "*******************initAgoraSDK aaa");
        Log.i("AgoraSDK", "*******************initAgoraSDK appid" + appId);
        Log.i("AgoraSDK", "*******************initAgoraSDK profile" + agoraProfile);
        Log.i("AgoraSDK", "*******************initAgoraSDK scenario" + agoraScenario);
        // The engine is created only once. Later calls with a different appId or profile are
        // ignored until disposeAgoraSdk sets RTC_ENGINE back to null. If create throws, RTC_ENGINE
        // stays null and every other method does nothing. A teardown still running would leave the
        // old engine here and null it afterwards, so it is waited for first.
        try {
            if (disposeThread != null) {
                // Blocks the caller until the old engine is destroyed and RTC_ENGINE is null.
                // Joining a thread that has already finished returns at once. An interrupt skips
                // the wait and falls through to the null check.
                disposeThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (RTC_ENGINE == null) {
            try {
                RTC_ENGINE = RtcEngine.create(AppConst.MAIN_ACTIVITY, appId, AgoraEngineEventHandler.mRtcEventHandler);
                // Role 2 is only the starting value; joinVoiceChannel sets the role again from
                // cRoleStr before joining.
                RTC_ENGINE.setChannelProfile(1);
                RTC_ENGINE.setClientRole(2);

                RTC_ENGINE.setDefaultAudioRoutetoSpeakerphone(true);
                // Interval of 200 ms and smoothing of 3, with the last flag false;
                // enableAudioVolumeIndication later replaces these.
                RTC_ENGINE.enableAudioVolumeIndication(200, 3, false);
                RTC_ENGINE.setAudioProfile(agoraProfile, agoraScenario);

                Log.i("AgoraSDK", "*******************initAgoraSDK bbb");

            } catch (Exception e) {
                Log.e("InitAgoraSdkFunction", "error:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * 加入语音频道
     */
    public void joinVoiceChannel(final String json) {

        Log.i("joinVoiceChannel", "*******************joinVoiceChannel aaa");

        try {
            // Needs string fields channelName, token, uidStr, cRoleStr and roomType. If any one is
            // missing, getString throws and the method stops before storing roomType or joining.
            JSONObject jsonObject = new JSONObject(json);

            Log.i("joinVoiceChannel", "*******************joinVoiceChannel bbb");

            String channelName = jsonObject.getString("channelName");
            String accessToken = jsonObject.getString("token");
            String uidStr = jsonObject.getString("uidStr");
            String cRoleStr = jsonObject.getString("cRoleStr");
            AppConst.roomType = jsonObject.getString("roomType");

            Log.i("joinVoiceChannel", "*******************joinVoiceChannel ccc");


            // An empty uidStr keeps uid 0 and an empty cRoleStr keeps role 1, so
            // {"uidStr":"","cRoleStr":"2"} joins with uid 0 and role 2. A non-numeric value throws
            // NumberFormatException, which this catch does not handle, so it reaches the caller.
            int uid = 0;
            int cRole = 1;
            if (uidStr != null && !uidStr.equals("")) {
                uid = Integer.parseInt(uidStr);
            }
            if (cRoleStr != null && !cRoleStr.equals("")) {
                cRole = Integer.parseInt(cRoleStr);
            }

            Log.i("joinVoiceChannel", "*******************joinVoiceChannel ddd");


            if (RTC_ENGINE != null) {

                Log.i("joinVoiceChannel", "*******************joinVoiceChannel eee");


                RTC_ENGINE.setClientRole(cRole);

                Log.i("joinVoiceChannel", "*******************joinVoiceChannel fff");


                // "OpenVCall" fills the optional info argument. The return code is not read, so
                // success shows only through onJoinChannelSuccess.
                RTC_ENGINE.joinChannel(accessToken, channelName, "OpenVCall", uid);

                Log.i("joinVoiceChannel", "*******************joinVoiceChannel ggg");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 离开语音频道
     */
    public void leaveVoiceChannel() {

        try {
            if (RTC_ENGINE != null) {
                // Set before leaveChannel, so a later disposeAgoraSdk skips stopping mixing.
                AppConst.mCallEnd = true;
                RTC_ENGINE.leaveChannel();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 屏蔽/启用所有远端用户的音频
     */
    public void muteAudio(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String muteFlagStr = jsonObject.getString("muteFlag");

            Boolean muteFlag = false;
            // Only the exact string "1" mutes; "0", "true" or any other value unmutes all remote
            // streams.
            if ("1".equals(muteFlagStr)) {
                muteFlag = true;
            }

            if (RTC_ENGINE != null) {

                RTC_ENGINE.muteAllRemoteAudioStreams(muteFlag);

                Log.i("AgoraSDK", "*******************RTC_ENGINE aaa");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开关本地语音功能
     * 此方法用于允许/禁止往网络发送本地音频流。
     */
    public void muteMicphone(final String json) {
        Log.i("MainActivity", "*******************muteMicphone ddd");

        try {
            JSONObject jsonObject = new JSONObject(json);
            String muteFlagStr = jsonObject.getString("muteFlag");
            Log.i("MainActivity", "*******************muteMicphone muteFlag:" + muteFlagStr);
            Boolean muteFlag = false;
            // Uses the same "1" rule, but it stops publishing the local stream, whereas
            // setMicphoneState keeps publishing and changes only the capture volume.
            if ("1".equals(muteFlagStr)) {
                muteFlag = true;
            }

            if (RTC_ENGINE != null) {

                RTC_ENGINE.muteLocalAudioStream(muteFlag);

                Log.i("AgoraSDK", "*******************RTC_ENGINE bbb");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开/关闭麦克风
     */
    public void setMicphoneState(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            final String openFlagStr = jsonObject.getString("openFlag");

            if (RTC_ENGINE != null) {

                Log.i("AgoraSDK", "*******************RTC_ENGINE ccc");


                // Opening sets the recording volume to 100 and closing sets 0.
                if ("1".equals(openFlagStr)) {

                    RTC_ENGINE.adjustRecordingSignalVolume(100);

                } else {

                    RTC_ENGINE.adjustRecordingSignalVolume(0);

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新Token
     */
    public void renewToken(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String newToken = jsonObject.getString("newToken");

            if (RTC_ENGINE != null) {

                Log.i("AgoraSDK", "*******************RTC_ENGINE ddd");

                // The result code is only logged; the caller gets nothing back.
                int result = RTC_ENGINE.renewToken(newToken);
                Log.i("AgoraSDK", "更新Token处理结果：" + result);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置Client 角色（观众&主播）
     */
    public void setUserRole(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String role = jsonObject.getString("role");
            // An empty role falls back to 1, the same default joinVoiceChannel uses.
            int cRole = 1;
            if (role != null && !role.equals("")) {
                cRole = Integer.parseInt(role);
            }

            if (RTC_ENGINE != null) {

                Log.i("AgoraSDK", "*******************RTC_ENGINE eee");


                int result = RTC_ENGINE.setClientRole(cRole);
                Log.i("AgoraSDK", "更新角色处理结果：" + result);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启用/关闭扬声器
     */
    public void setSpeakerState(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String state = jsonObject.getString("state");

            if (RTC_ENGINE != null) {

                Log.i("AgoraSDK", "*******************RTC_ENGINE fff");


                // Only "1" turns the speakerphone on; any other value turns it off.
                if ("1".equals(state)) {
                    RTC_ENGINE.setEnableSpeakerphone(true);
                } else {
                    RTC_ENGINE.setEnableSpeakerphone(false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 使能音量回调
     */
    public void enableAudioVolumeIndication(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String enableFlagStr = jsonObject.getString("enableFlag");

            Boolean enableFlag = false;
            if ("1".equals(enableFlagStr)) {
                enableFlag = true;
            }

            if (RTC_ENGINE != null) {

                Log.i("AgoraSDK", "*******************RTC_ENGINE ggg");


                // The interval is 100 ms whatever flag is sent. The flag fills only the third
                // argument, and this call replaces the 200 ms setting from initAgoraSDK.
                RTC_ENGINE.enableAudioVolumeIndication(100, 3, enableFlag);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始播放混音
     */
    public synchronized void startAudioMixing(String filePath) {
        Log.i("MusicNative", "开始播放混音 - startAudioMixing: " + filePath);

        //调用SDK开始播放
        if (RTC_ENGINE != null) {
            // Bumping the count under the lock makes any stop thread queued before this call skip.
            // For example, a stop captures 3, this start raises the count to 4, and that stop
            // thread then does nothing.
            mixingStarts++;

            Log.i("AgoraSDK", "*******************RTC_ENGINE hhh");


            // Track settings come from the fields, and volume is set after each start so that a
            // level chosen earlier carries over to the new track.
            RTC_ENGINE.startAudioMixing(filePath, shouldLoop, replaceMic, loopCount);
            RTC_ENGINE.adjustAudioMixingVolume(volume);

            //开启定时器，获取开当前播放时间
            destroyTimer();
            // The old Timer is cancelled and a fresh pair is built; delay 0 sends the first
            // position report at once, then one every 1000 ms.
            initTimer();
            if (mTimer != null) {
                mTimer.schedule(mTimerTask, 0, 1000);
            }

            isPause = false;
        }
    }

    /**
     * 结束混音播放
     */
    public void stopAudioMixing() {
        Log.i("MusicNative", "停止混音播放 - stopAudioMixing");

        // Runs on a new thread, so the caller returns before mixing stops. A track started since
        // has replaced the stopped one, and the thread then leaves it and its timer alone. Only
        // mTimer is cancelled; both fields keep their values until the next destroyTimer.
        final int starts = mixingStarts;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the same lock as startAudioMixing, so a start either finishes before this
                // check or waits until this stop is done.
                synchronized (AgoraSDK.this) {
                    if (RTC_ENGINE != null && starts == mixingStarts) {
                        RTC_ENGINE.stopAudioMixing();
                        isPause = false;
                        //停止定时器
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 暂停混音播放
     */
    public void pauseAudioMixing() {
        Log.i("MusicNative", "暂停混音播放 - pauseAudioMixing");

        if (RTC_ENGINE != null) {

            Log.i("AgoraSDK", "*******************RTC_ENGINE iii");


            // The engine gets the pause every time, but only the first pause cancels the timer; a
            // second pause changes nothing else.
            RTC_ENGINE.pauseAudioMixing();

            if (!isPause) {
                isPause = true;
                if (mTimer != null) {
                    mTimer.cancel();
                }
            }

        }
    }

    /**
     * 恢复播放混音
     */
    public void resumeAudioMixing() {
        Log.i("MusicNative", "恢复混音播放 - resumeAudioMixing");

        if (RTC_ENGINE != null) {

            Log.i("AgoraSDK", "*******************RTC_ENGINE jjj");

            RTC_ENGINE.resumeAudioMixing();

            // Without an earlier pause, resume only calls the engine and leaves the running timer
            // as it is.
            if (isPause) {
                destroyTimer();
                initTimer();
                if (mTimer != null) {
                    mTimer.schedule(mTimerTask, 0, 1000);
                }
                isPause = false;
            }

        }
    }

    /**
     * 调整混音播放音量
     */
    public void adjustAudioMixingVolume(int volume) {

        if (RTC_ENGINE != null) {

            Log.i("AgoraSDK", "*******************RTC_ENGINE kkk");


            // Out-of-range values are dropped without notice: 150 leaves both the field and the
            // engine volume unchanged. The field is also left alone while RTC_ENGINE is null.
            if (volume <= 100 && volume >= 0) {
                this.volume = volume;
                RTC_ENGINE.adjustAudioMixingVolume(volume);
            }
        }
    }

    /**
     * 初始化定时器
     */
    public void initTimer() {
        // Only builds the pair; nothing runs until a caller schedules mTimerTask on mTimer.
        // Callers run destroyTimer first, so the previous Timer is cancelled before the field is
        // overwritten.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Read once, as disposeAgoraSdk may null RTC_ENGINE on its own thread meanwhile.
                RtcEngine engine = RTC_ENGINE;
                if (engine != null) {

                    Log.i("AgoraSDK", "*******************RTC_ENGINE lll");


                    // The position comes back in milliseconds, and integer division gives whole
                    // seconds: 61500 is sent as "61".
                    String msg = "" + engine.getAudioMixingCurrentPosition() / 1000;
                    // Runs on the Timer's own thread, once per second while mixing is active.
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("currentTime", msg);
                }
            }
        };

        mTimer = new Timer();
    }

    /**
     * 销毁定时器
     */
    public void destroyTimer() {
        // Each field is checked for null, so this works before any timer exists, as on the first
        // startAudioMixing.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer = null;
        mTimerTask = null;
    }

    /**
     * Changes the voice effect of the local user.
     *
     * @param voiceChanger audio setting type
     */
    public int setLocalVoiceChanger(final int voiceChanger) {

        // Returns -1 when no engine exists; otherwise it returns the engine's own result code.
        int result = -1;

        if (RTC_ENGINE != null) {

            Log.i("AgoraSDK", "*******************RTC_ENGINE mmm");

            result = RTC_ENGINE.setLocalVoiceChanger(voiceChanger);
        }

        return result;
    }

    /**
     * Sets the reverberation preset of the local user's voice.
     *
     * @param preset audio setting type
     */
    public int setLocalVoiceReverbPreset(final int preset) {

        // Same -1 fallback as setLocalVoiceChanger when there is no engine.
        int result = -1;

        if (RTC_ENGINE != null) {

            Log.i("AgoraSDK", "*******************RTC_ENGINE nnn");

            result = RTC_ENGINE.setLocalVoiceReverbPreset(preset);
        }

        return result;
    }

    /**
     * 释放SDK资源
     */
    public void disposeAgoraSdk() {
        try {
            // Teardown runs on a new thread. RTC_ENGINE becomes null only after destroy, so calls
            // made meanwhile still reach the old engine; initAgoraSDK waits for the thread.
            disposeThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (RTC_ENGINE != null) {

                        Log.i("AgoraSDK", "*******************RTC_ENGINE ooo");


                        // Mixing is stopped only when leaveVoiceChannel has not already ended the
                        // call. The timer stops either way.
                        if (!AppConst.mCallEnd) {
                            RTC_ENGINE.stopAudioMixing();
                        }
                        destroyTimer();
                        // Resetting isPause keeps a later resume from rebuilding the timer for a
                        // track that has ended.
                        isPause = false;
                        // The steps run in order: leave the channel, detach the shared handler,
                        // destroy the engine, then clear the field that initAgoraSDK checks.
                        RTC_ENGINE.leaveChannel();
                        RTC_ENGINE.removeHandler(AgoraEngineEventHandler.mRtcEventHandler);
                        RtcEngine.destroy();
                        RTC_ENGINE = null;
                    }
                }
            });
            // Returns at once. Each call overwrites disposeThread, so initAgoraSDK waits only for
            // the latest teardown.
            disposeThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
