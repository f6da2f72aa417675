/*
 * Bridges a host launcher to the NERtc audio engine. Most public methods take a JSON string from
 * the host, read one or more keys, call the NERtcEx singleton, and some report back through
 * callExternalInterface on AppConst.MAIN_ACTIVITY's launcher. initNERtcSDK must run before the
 * join, mute, volume and mixing calls. disposeNERtcSDK releases the engine on a background thread,
 * and the next init waits for that thread. Background-music mixing shares audioMixingOption,
 * isPause, mixingStarts and a one-second Timer that sends the playback position. The callback
 * object turns engine events into JSON messages sent under the MUSIC_* event names.
 */
package com.telrario.tianheiiapppay.NERtc;

import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;

import com.telrario.tianheiiapppay.AppConst;
import com.netease.lava.nertc.sdk.LastmileProbeResult;
import com.netease.lava.nertc.sdk.NERtcCallbackEx;
import com.netease.lava.nertc.sdk.NERtcEx;
import com.netease.lava.nertc.sdk.NERtcOption;
import com.netease.lava.nertc.sdk.NERtcParameters;
import com.netease.lava.nertc.sdk.NERtcUserJoinExtraInfo;
import com.netease.lava.nertc.sdk.NERtcUserLeaveExtraInfo;
import com.netease.lava.nertc.sdk.audio.NERtcAudioStreamType;
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioMixingOption;
import com.netease.lava.nertc.sdk.audio.NERtcReverbParam;
import com.netease.lava.nertc.sdk.stats.NERtcAudioVolumeInfo;
import com.netease.lava.nertc.sdk.video.NERtcVideoStreamType;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NERtcSDK {
    /**
     * Event names are the first argument of callExternalInterface. Within this class, only the
     * callback object below sends any of them, and it uses the MUSIC_* ones.
     */
    public static final String CONNECTION_STATE_CHANGED_EVENT = "connection_state_changed_event";
    public static final String ALLOW_RECORD_AUDIO_PERMISSION_EVENT = "allow_record_audio_permission_event";
    public static final String REFUSE_RECORD_AUDIO_PERMISSION_EVENT = "refuse_record_audio_permission_event";
    public static final String JOIN_CHANNEL_SUCCESS_EVENT = "join_channel_success_event";
    public static final String REJOIN_CHANNEL_SUCCESS_EVENT = "rejoin_channel_success_event";
    public static final String LEAVE_CHANNEL_SUCCESS_EVENT = "leave_channel_success_event";
    public static final String AUDIO_VOLUME_INDICATION_EVENT = "audio_volume_indication_event";
    public static final String USER_JOINED_EVENT = "user_joined_event";
    public static final String REMOTE_AUDIO_STATE_CHANGED_EVENT = "remote_audio_state_changed_event";
    public static final String USER_OFFLINE_EVENT = "user_offline_event";
    public static final String AGORA_ERROR_EVENT = "agora_error_event";
    public static final String WOLFVOICE_CONNECTION_STATE_CHANGED_EVENT = "wolfvoice_connection_state_changed_event";
    public static final String WOLFVOICE_JOIN_CHANNEL_SUCCESS_EVENT = "wolfvoice_join_channel_success_event";
    public static final String WOLFVOICE_REJOIN_CHANNEL_SUCCESS_EVENT = "wolfvoice_rejoin_channel_success_event";
    public static final String WOLFVOICE_LEAVE_CHANNEL_SUCCESS_EVENT = "wolfvoice_leave_channel_success_event";
    public static final String WOLFVOICE_AUDIO_VOLUME_INDICATION_EVENT = "wolfvoice_audio_volume_indication_event";
    public static final String WOLFVOICE_USER_JOINED_EVENT = "wolfvoice_user_joined_event";
    public static final String WOLFVOICE_REMOTE_AUDIO_STATE_CHANGED_EVENT = "wolfvoice_remote_audio_state_changed_event";
    public static final String WOLFVOICE_USER_OFFLINE_EVENT = "wolfvoice_user_offline_event";
    public static final String WOLFVOICE_AGORA_ERROR_EVENT = "wolfvoice_agora_error_event";
    public static final String MUSIC_CONNECTION_STATE_CHANGED_EVENT = "ne_music_connection_state_changed_event";
    public static final String MUSIC_JOIN_CHANNEL_SUCCESS_EVENT = "music_join_channel_success_event";
    public static final String MUSIC_REJOIN_CHANNEL_SUCCESS_EVENT = "music_rejoin_channel_success_event";
    public static final String MUSIC_LEAVE_CHANNEL_SUCCESS_EVENT = "music_leave_channel_success_event";
    public static final String MUSIC_AUDIO_VOLUME_INDICATION_EVENT = "music_audio_volume_indication_event";
    public static final String MUSIC_USER_JOINED_EVENT = "music_user_joined_event";
    public static final String MUSIC_REMOTE_AUDIO_STATE_CHANGED_EVENT = "music_remote_audio_state_changed_event";
    public static final String MUSIC_USER_OFFLINE_EVENT = "music_user_offline_event";
    public static final String MUSIC_AGORA_ERROR_EVENT = "music_agora_error_event";
    public static final String WOLFWORDS_CONNECTION_STATE_CHANGED_EVENT = "wolfwords_connection_state_changed_event";
    public static final String WOLFWORDS_JOIN_CHANNEL_SUCCESS_EVENT = "wolfwords_join_channel_success_event";
    public static final String WOLFWORDS_REJOIN_CHANNEL_SUCCESS_EVENT = "wolfwords_rejoin_channel_success_event";
    public static final String WOLFWORDS_LEAVE_CHANNEL_SUCCESS_EVENT = "wolfwords_leave_channel_success_event";
    public static final String WOLFWORDS_AUDIO_VOLUME_INDICATION_EVENT = "wolfwords_audio_volume_indication_event";
    public static final String WOLFWORDS_USER_JOINED_EVENT = "wolfwords_user_joined_event";
    public static final String WOLFWORDS_REMOTE_AUDIO_STATE_CHANGED_EVENT = "wolfwords_remote_audio_state_changed_event";
    public static final String WOLFWORDS_USER_OFFLINE_EVENT = "wolfwords_user_offline_event";
    public static final String WOLFWORDS_AGORA_ERROR_EVENT = "wolfwords_agora_error_event";
    public static final String WOLFSCRIPT_CONNECTION_STATE_CHANGED_EVENT = "wolfscript_connection_state_changed_event";
    public static final String WOLFSCRIPT_JOIN_CHANNEL_SUCCESS_EVENT = "wolfscript_join_channel_success_event";
    public static final String WOLFSCRIPT_REJOIN_CHANNEL_SUCCESS_EVENT = "wolfscript_rejoin_channel_success_event";
    public static final String WOLFSCRIPT_LEAVE_CHANNEL_SUCCESS_EVENT = "wolfscript_leave_channel_success_event";
    public static final String WOLFSCRIPT_AUDIO_VOLUME_INDICATION_EVENT = "wolfscript_audio_volume_indication_event";
    public static final String WOLFSCRIPT_USER_JOINED_EVENT = "wolfscript_user_joined_event";
    public static final String WOLFSCRIPT_REMOTE_AUDIO_STATE_CHANGED_EVENT = "wolfscript_remote_audio_state_changed_event";
    public static final String WOLFSCRIPT_USER_OFFLINE_EVENT = "wolfscript_user_offline_event";
    public static final String WOLFSCRIPT_AGORA_ERROR_EVENT = "wolfscript_agora_error_event";
    public static final String SCRIPTHALL_CONNECTION_STATE_CHANGED_EVENT = "scripthall_connection_state_changed_event";
    public static final String SCRIPTHALL_JOIN_CHANNEL_SUCCESS_EVENT = "scripthall_join_channel_success_event";
    public static final String SCRIPTHALL_REJOIN_CHANNEL_SUCCESS_EVENT = "scripthall_rejoin_channel_success_event";
    public static final String SCRIPTHALL_LEAVE_CHANNEL_SUCCESS_EVENT = "scripthall_leave_channel_success_event";
    public static final String SCRIPTHALL_AUDIO_VOLUME_INDICATION_EVENT = "scripthall_audio_volume_indication_event";
    public static final String SCRIPTHALL_USER_JOINED_EVENT = "scripthall_user_joined_event";
    public static final String SCRIPTHALL_REMOTE_AUDIO_STATE_CHANGED_EVENT = "scripthall_remote_audio_state_changed_event";
    public static final String SCRIPTHALL_USER_OFFLINE_EVENT = "scripthall_user_offline_event";
    public static final String SCRIPTHALL_AGORA_ERROR_EVENT = "scripthall_agora_error_event";
    public static final String TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "token_privilege_will_expire_event";
    public static final String WOLFVOICE_TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "wolfvoice_token_privilege_will_expire_event";
    public static final String MUSIC_TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "music_token_privilege_will_expire_event";
    public static final String WOLFWORDS_TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "wolfwords_token_privilege_will_expire_event";
    public static final String WOLFSCRIPT_TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "wolfscript_token_privilege_will_expire_event";
    public static final String SCRIPTHALL_TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "scripthall_token_privilege_will_expire_event";

    /**
     * Mixing volume copied into audioMixingOption when it is first built. It starts at 100, and
     * adjustAudioMixingVolume stores twice its input, so it ranges from 0 to 200.
     */
    int volume=100;
    /**
     * Copied into the mixing option's loopCount when the option is first built. Later changes
     * reach only a newly built option.
     */
    int loopCount = 1;
    public static String APP_KEY = "YOUR_NERTC_APP_KEY";
    /**
     * Created together by initTimer and cleared together by destroyTimer. A cancelled Timer cannot
     * schedule again, so every restart of the position reports builds a fresh pair.
     */
    Timer mTimer = null;
    TimerTask mTimerTask = null;
    boolean isPause = false;//标识当前是否是暂停状态 默认不是
    /**
     * Built on the first startAudioMixing with an engine present and reused after that. Its path
     * holds the last URL started, which decides whether a call starts a new track, restarts it or
     * resumes it.
     */
    private NERtcCreateAudioMixingOption audioMixingOption = null;
    /**
     * Set only when joinChannel returns 0. onJoinChannel reports it as "channel" because the
     * engine's callback gives only a numeric channel id.
     */
    private String joinedChannelName = "";
    /**
     * Keeps the engine from being configured twice. The dispose thread clears it after release so
     * the next init runs every step again.
     */
    private boolean initFlag = false;
    /** Counts the tracks started or resumed, so a stop's thread leaves alone one started after it. */
    int mixingStarts = 0;
    /** The thread of the last disposeNERtcSDK; initNERtcSDK waits for it to end. */
    private Thread disposeThread = null;

    /**
     * Configures the engine on the calling thread and may block while an earlier dispose thread
     * finishes. The callback field is passed to init, so engine events from then on reach the
     * handlers below. The host hears initAgoraSDKSuccess only after initFlag is set.
     */
    public void initNERtcSDK(){
        try {
            // initFlag is set only after every step below succeeds. An exception leaves it false,
            // so a later call retries the whole sequence. A release still running would find it
            // set here and clear it afterwards, so it is waited for first.
            if (disposeThread != null) {
                // join blocks the caller until the release thread ends. An InterruptedException
                // lands in the catch below, which skips the whole setup and leaves initFlag
                // unchanged.
                disposeThread.join();
            }
            if (!initFlag) {
                NERtcParameters parameters = new NERtcParameters();
                // Parameters are applied before init, using a freshly built NERtcParameters
                // object.
                NERtcEx.getInstance().setParameters(parameters);

                // 初始化引擎
                NERtcOption option = new NERtcOption();
                option.logLevel = 3;
                // callback is an instance field, so it is already built by the time any method of
                // this object runs and is never null here.
                NERtcEx.getInstance().init(AppConst.MAIN_ACTIVITY, AppConst.NERTC_APP_KEY, callback, option);

                // 设置房间模式
                NERtcEx.getInstance().setChannelProfile(1);

                // 设置用户角色
                NERtcEx.getInstance().setClientRole(1);

                // Profile and scenario come from AppConst, so changing the audio quality needs no
                // edit in this class.
                NERtcEx.getInstance().setAudioProfile(AppConst.NERTC_PROFILE, AppConst.NERTC_SCENARIO);
                // Turns on volume reports every 200 ms, which drive the volume-indication handlers
                // of the callback. enableAudioVolumeIndication later replaces this with a 500 ms
                // interval.
                NERtcEx.getInstance().enableAudioVolumeIndication(true, 200, false);
                Log.e("NERtcSDK", "initAgoraSDKSuccess");
                // Set before the host is notified, so a host that calls straight back into this
                // object sees the engine as ready.
                initFlag = true;
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("initAgoraSDKSuccess", "initAgoraSDKSuccess");
            }
        } catch (Exception e) {
            // A failed step is only logged. The host gets no message, and initFlag stays false so
            // the next call retries.
            Log.e("InitNERtcSdkFunction","error:"+e);
            e.printStackTrace();
        }

    }

    public void initVideoLive(FrameLayout video,JSONObject paramJSON){
    }

    public void setBeautyEffect(boolean openFlag){
    }

    public void previewVideoLive(String canvasStr){
    }

    public void startVideoLive(){
    }

    public void renderRemoteUser(String remoteUidStr){
    }

    public void removeRemoteUser(FrameLayout canvas,String remoteUidStr){
    }

    public void stopVideoLive(FrameLayout canvas,String uid){
    }

    public void switchCamera(){
    }

    public void removeRtcVideo(int uid,boolean isOnlyMe){
    }
    /**
     * 加入音频房间
     * token,channelName,uidStr,cRoleStr,roomType
     */
    public void joinVoiceChannel(String paramsJson){
        try {
            // All five keys are required. A missing one throws JSONException, caught below, and
            // nothing is joined. roomType is read last, so it keeps its old value if any earlier
            // key fails.
            JSONObject jsonObject = new JSONObject(paramsJson);
            String channelName = jsonObject.getString("channelName");
            String token = jsonObject.getString("token");
            String uidStr = jsonObject.getString("uidStr");
            String cRoleStr = jsonObject.getString("cRoleStr");
            AppConst.roomType = jsonObject.getString("roomType");
            // An empty uidStr passes uid 0. A non-numeric value throws NumberFormatException,
            // which is not a JSONException and so reaches the caller.
            long uid = 0;
            if(uidStr != null && !"".equals(uidStr)){
                uid = Long.parseLong(uidStr);
            }
            // The host's role is one-based, so "1" becomes engine role 0 and "2" becomes 1. An
            // empty string keeps 1.
            int cRole = 1;
            if(cRoleStr != null && !"".equals(cRoleStr)){
                cRole = Integer.parseInt(cRoleStr);
                cRole -=1;
            }
            Log.e("NERtcSDK","joinVoiceChannel  token=="+token+"; channelName=="+channelName);
            if(NERtcEx.getInstance()!=null){
                NERtcEx.getInstance().setClientRole(cRole); // 用户角色
                // The fourth argument is null. A return of 0 means only that the request was
                // accepted; the join itself is confirmed later in onJoinChannel.
                int res = NERtcEx.getInstance().joinChannel(token, channelName, uid,null);
                // On a non-zero result, joinedChannelName keeps the previous channel.
                if(res == 0){
                    joinedChannelName = channelName;
                }
                Log.e("NERtcSDK","joinVoiceChannel  res=="+res);
                // Sent whatever joinChannel returned. The host learns the real outcome from
                // MUSIC_JOIN_CHANNEL_SUCCESS_EVENT.
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("joinVoiceChannelSuccess", "joinVoiceChannelSuccess");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets AppConst.mCallEnd before leaving. disposeNERtcSDK then skips stopAudioMixing, and the
     * flag stays true until onJoinChannel or onReJoinChannel clears it.
     */
    public void leaveVoiceChannel(){
        if(NERtcEx.getInstance()!=null){
          AppConst.mCallEnd = true;
            NERtcEx.getInstance().leaveChannel();
        }
    }

    public void muteAudio(String muteFlagStr){
        try {
            // Expects an object such as {"muteFlag":"1"}. Only "1" mutes; any other value
            // subscribes to remote audio again.
            JSONObject jsonObject = new JSONObject(muteFlagStr);
            muteFlagStr = jsonObject.getString("muteFlag");
            boolean muteFlag = "1".equals(muteFlagStr);
            if(NERtcEx.getInstance()!=null){
                //muteFlag为true时不订阅所有远程音频流，反之则订阅
                NERtcEx.getInstance().subscribeAllRemoteAudioStreams(!muteFlag);
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("muteAudioSuccess", "muteAudioSuccess");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike its neighbours, this takes a bare number string, not JSON. A non-numeric string
     * throws NumberFormatException to the caller, and on success the host gets the same string
     * back.
     */
    public void setRemoteVolume(String remoteVolume){
        int volumeInt = Integer.parseInt(remoteVolume);
        if(NERtcEx.getInstance()!=null){
            NERtcEx.getInstance().adjustPlaybackSignalVolume(volumeInt);
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("setRemoteVolumeSuccess", remoteVolume);
        }
    }


    public  void muteMicphone(String muteFlagStr){
        try {
            // Only "1" stops the local audio stream from being sent; any other muteFlag value
            // sends it again.
            JSONObject jsonObject = new JSONObject(muteFlagStr);
            String muteFlagStr1 = jsonObject.getString("muteFlag");
            Boolean muteFlag = false;
            if("1".equals(muteFlagStr1)){
                muteFlag = true;
            }
            if(NERtcEx.getInstance()!=null){
                NERtcEx.getInstance().muteLocalAudioStream(muteFlag);
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("muteMicphoneSuccess", "muteMicphoneSuccess");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the local stream published and switches the recording gain between 100 and 0 instead.
     * The host is not notified.
     */
    public void setMicphoneState(String openFlagStr){
        try {
            JSONObject jsonObject = new JSONObject(openFlagStr);
            openFlagStr = jsonObject.getString("openFlag");
            if(NERtcEx.getInstance()!=null){
                if("1".equals(openFlagStr)){
                    NERtcEx.getInstance().adjustRecordingSignalVolume(100);
                }else{
                    NERtcEx.getInstance().adjustRecordingSignalVolume(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void renewToken(String paramsJson){
        try {
            JSONObject jsonObject = new JSONObject(paramsJson);
            jsonObject.getString("newToken");
            NERtcEx.getInstance();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same one-based mapping as joinVoiceChannel. For example, {"role":"2"} sets engine
     * role 1.
     */
    public void setUserRole(String cRoleStr){
        try {
            JSONObject jsonObject = new JSONObject(cRoleStr);
            cRoleStr = jsonObject.getString("role");
            int cRole = 1;
            if(cRoleStr != null && !"".equals(cRoleStr)){
                cRole = Integer.parseInt(cRoleStr);
                cRole -=1;
            }
            if(NERtcEx.getInstance()!=null){
                NERtcEx.getInstance().setClientRole(cRole); // 用户角色
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The mapping is inverted: state "1" turns the speakerphone off, and any other value turns it
     * on.
     */
    public void setSpeakerState(String stateStr){
        try {
            JSONObject jsonObject = new JSONObject(stateStr);
            stateStr = jsonObject.getString("state");
            if(NERtcEx.getInstance()!=null){
                if("1".equals(stateStr)){
                    NERtcEx.getInstance().setSpeakerphoneOn(false);
                }else{
                    NERtcEx.getInstance().setSpeakerphoneOn(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Only "1" enables the reports, here at a 500 ms interval, which replaces the 200 ms set
     * during init.
     */
    public void enableAudioVolumeIndication(String enableFlagStr){
        try {
            JSONObject jsonObject = new JSONObject(enableFlagStr);
            enableFlagStr = jsonObject.getString("enableFlag");
            Boolean enableFlag = false;
            if("1".equals(enableFlagStr)){
                enableFlag = true;
            }
            if(NERtcEx.getInstance()!=null){
                NERtcEx.getInstance().enableAudioVolumeIndication(enableFlag, 500, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this object, the same monitor the stop thread takes, so a start and a
     * pending stop's counter check never interleave.
     */
    public synchronized void startAudioMixing(String url){
        Log.e("Music", "startAudioMixing: start url:"+url);
        if(NERtcEx.getInstance()!=null){
            Log.e("Music", "startAudioMixing: start aaa");
            // Local audio is enabled only on this first build, not on each start.
            if (audioMixingOption == null) {
                Log.e("Music", "startAudioMixing: start bbb");
                audioMixingOption = new NERtcCreateAudioMixingOption();
                audioMixingOption.playbackEnabled = true;
                audioMixingOption.playbackVolume = volume;
                audioMixingOption.sendEnabled = true;
                audioMixingOption.sendVolume = volume;
                audioMixingOption.loopCount = loopCount;
                audioMixingOption.startTimeStamp = 0;
                audioMixingOption.sendWithAudioType = NERtcAudioStreamType.kNERtcAudioStreamTypeMain;
                NERtcEx.getInstance().enableLocalAudio(true);

            }
            int res = -1;
            // A non-empty URL that differs from the last path starts that track from the
            // beginning. For example, start A then start B plays B from startTimeStamp 0.
            if(url != null && !"".equals(url) && !url.equals(audioMixingOption.path)){
                Log.e("Music", "startAudioMixing: start ccc");
                audioMixingOption.path = url;
                res = NERtcEx.getInstance().startAudioMixing(audioMixingOption);
            }else if (url != null && url.equals(audioMixingOption.path)) {
                Log.e("Music", "startAudioMixing: start ddd");
                if (isPause) {
                    Log.e("Music", "startAudioMixing: start eee");
                    //正在暂停时点击播放 直接调用恢复播放
                    res = NERtcEx.getInstance().resumeAudioMixing();
                } else {
                    Log.e("Music", "startAudioMixing: start fff");
                    audioMixingOption.path = url;
                    res = NERtcEx.getInstance().startAudioMixing(audioMixingOption);
                }
            }

            Log.e("Music", "audioMixingOption.path===" + audioMixingOption.path);
            // Only a zero result touches the counter, timer and pause flag, so a failed start
            // leaves an earlier track's state as it was.
            if (res == 0) {
                Log.e("Music", "startAudioMixing: start ggg");
                // Bumping the counter makes any stop thread still queued see a mismatch and leave
                // this track playing.
                mixingStarts++;
                destroyTimer();//先销毁再开启
                initTimer();
                if (mTimer != null) {
                    // The first position report is sent at once, then one follows every 1000 ms.
                    mTimer.schedule(mTimerTask, 0, 1000);
                }
                isPause = false;
            } else {
                Log.e("Music", "startAudioMixing: 创建伴音任务失败！");
            }
        }
    }

    /**
     * Runs on a new thread, so the stop happens after this method returns. A track started since
     * has replaced the stopped one, and the thread then leaves it and its timer alone. The timer
     * is cancelled but not nulled. The next destroyTimer cancels it again, and repeat cancels on a
     * Timer have no effect.
     */
    public void stopAudioMixing(){
        // Snapshot of the start counter. For example, stop captures 3, a start then raises it to 4
        // before the thread runs, and the thread skips the stop.
        final int starts = mixingStarts;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same monitor as startAudioMixing, so no start can slip in between the
                // counter check and the engine stop.
                synchronized (NERtcSDK.this) {
                    if(NERtcEx.getInstance()!=null && starts == mixingStarts){
                        NERtcEx.getInstance().stopAudioMixing();
                        isPause = false;
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                    }
                }
            }
        }).start();
    }

    public void pauseAudioMixing(){
        if(NERtcEx.getInstance()!=null){
            // The engine pause is always issued. The timer is cancelled only on the first pause,
            // so repeated pauses keep isPause true and have no further effect.
            NERtcEx.getInstance().pauseAudioMixing();
            if (!isPause) {
                isPause = true;
                if (mTimer != null) {
                    mTimer.cancel();
                }
            }
        }
    }

    public void resumeAudioMixing(){
        if(NERtcEx.getInstance()!=null){
            // The engine resume is always issued. The timer is rebuilt only when isPause is set,
            // so resuming after a stop, which clears isPause, sends no position reports.
            NERtcEx.getInstance().resumeAudioMixing();
            if (isPause) {
                destroyTimer();//先销毁再开启
                initTimer();
                if (mTimer != null) {
                    mTimer.schedule(mTimerTask, 0, 1000);
                }
                isPause = false;
            }
        }
    }

    public void adjustAudioMixingVolume(int vol){
        if(NERtcEx.getInstance()!=null){
            // Values outside 0 to 100 are ignored without a message. Inside the range, 50 becomes
            // 100 and 100 becomes 200.
            if(vol<=100&&vol>=0){
                volume = vol*2;
                // Updating the stored option carries the level into the next start, while the two
                // setters below change the current track.
                if (audioMixingOption != null) {
                    audioMixingOption.playbackVolume = volume;
                    audioMixingOption.sendVolume = volume;
                }
                NERtcEx.getInstance().setAudioMixingPlaybackVolume(volume);
                NERtcEx.getInstance().setAudioMixingSendVolume(volume);
            }
        }
    }

    /**
     * Only builds the pair; callers schedule the task. Each tick divides the position in
     * milliseconds by 1000 with integer division, so 65432 becomes "65", and sends it as
     * currentTime from the Timer's own thread.
     */
    public void initTimer() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if(NERtcEx.getInstance()!=null){
                    String curTime = NERtcEx.getInstance().getAudioMixingCurrentPosition()/1000+"";
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("currentTime", curTime);
                }
            }
        };
        mTimer = new Timer();
    }

    /**
     * Works when either field is already null. Nulling both lets a later start or resume build and
     * schedule a fresh pair.
     */
    public void destroyTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer = null;
        mTimerTask = null;
    }

    // 将变声类型映射为音效预设，未列出的类型原样传入
    public int setLocalVoiceChanger(int voiceChangerType){
        // Returns -1 without an engine, otherwise the result of setAudioEffectPreset. The reverb
        // and beautifier calls' results are not returned.
        int res = -1;
        if(NERtcEx.getInstance()!=null){
            int effectPreset = voiceChangerType;
            // Types 1 and 2 set the same reverb and differ only in the preset, 4 versus 5.
            if (voiceChangerType == 1) {
                effectPreset = 4;
                NERtcReverbParam params = new NERtcReverbParam();
                params.damping = 0.5F;
                params.decayTime = 0.2F;
                params.dryGain = 1.0F;
                params.preDelay = 0.0F;
                params.roomSize = 0.2F;
                params.wetGain = 1.0F;
                NERtcEx.getInstance().setLocalVoiceReverbParam(params);
            } else if (voiceChangerType == 2) {
                effectPreset = 5;
                NERtcReverbParam params = new NERtcReverbParam();
                params.damping = 0.5F;
                params.decayTime = 0.2F;
                params.dryGain = 1.0F;
                params.preDelay = 0.0F;
                params.roomSize = 0.2F;
                params.wetGain = 1.0F;
                NERtcEx.getInstance().setLocalVoiceReverbParam(params);
            } else if (voiceChangerType == 3) {
                effectPreset = 7;
                NERtcReverbParam params = new NERtcReverbParam();
                params.damping = 0.5F;
                params.decayTime = 10.0F;
                params.dryGain = 0.5F;
                params.preDelay =0.5F;
                params.roomSize = 1.0F;
                params.wetGain = 0.5F;
                NERtcEx.getInstance().setLocalVoiceReverbParam(params);
            } else {
                // Types 4, 5 and 6 map to presets 6, 1 and 2, and type 5 also sets beautifier
                // preset 8. Any other type goes through unchanged, so type 9 becomes preset 9.
                if (voiceChangerType == 4) {
                    effectPreset = 6;
                } else if (voiceChangerType == 5) {
                    effectPreset = 1;
                    NERtcEx.getInstance().setVoiceBeautifierPreset(8);
                } else if (voiceChangerType == 6) {
                    effectPreset = 2;
                }
            }
            res = NERtcEx.getInstance().setAudioEffectPreset(effectPreset);
        }
        return res;
    }

    /**
     * Passes the value unchanged to setVoiceBeautifierPreset and returns its result, or -1 without
     * an engine.
     */
    public int setLocalVoiceReverbPreset(int preset){
        int res = -1;
        if(NERtcEx.getInstance()!=null){
            res = NERtcEx.getInstance().setVoiceBeautifierPreset(preset);
        }
        return res;
    }


    /**
     * Runs on a new thread, which initNERtcSDK waits for. Mixing is stopped only when no leave was
     * requested since the last join. The timer stops either way, then the channel is left and the
     * engine released.
     */
    public void disposeNERtcSDK(){
        try {
            // Each call replaces disposeThread, and initNERtcSDK joins only the thread started
            // last.
            disposeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(NERtcEx.getInstance()!=null) {
                        if (!AppConst.mCallEnd) {
                            NERtcEx.getInstance().stopAudioMixing();
                        }
                        // The timer is destroyed whether or not mixing was stopped, so position
                        // reports end with the engine.
                        destroyTimer();
                        isPause = false;
                        NERtcEx.getInstance().leaveChannel();
                        NERtcEx.getInstance().release();
                        // Written on this thread and read by initNERtcSDK after join, which makes
                        // the write visible to the initializing thread.
                        initFlag = false;
                    }
                }
            });
            disposeThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only handlers with a body send anything to the host; the others are empty. put with literal
     * keys does not throw, so the empty catches exist only because JSONException is checked.
     */
    private NERtcCallbackEx callback = new NERtcCallbackEx() {
        @Override
        public void onUserJoined(long uid) {

        }

        @Override
        public void onUserJoined(long uid, NERtcUserJoinExtraInfo joinExtraInfo) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uid",uid);
                jsonObject.put("elapsed",0);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_USER_JOINED_EVENT, jsonObject.toString());
        }

        @Override
        public void onUserLeave(long uid, int reason) {

        }

        @Override
        public void onUserLeave(long uid, int reason, NERtcUserLeaveExtraInfo leaveExtraInfo) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uid",uid);
                jsonObject.put("reason",reason);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_USER_OFFLINE_EVENT, jsonObject.toString());
        }

        @Override
        public void onDisconnect(int reason) {

        }

        @Override
        public void onClientRoleChange(int oldRole, int newRole) {

        }

        @Override
        public void onUserAudioStart(long uid) {

        }

        @Override
        public void onUserAudioStop(long uid) {

        }

        @Override
        public void onUserVideoStart(long uid, int profile) {

        }

        @Override
        public void onUserSubStreamVideoStart(long uid, int maxProfile) {

        }

        @Override
        public void onUserVideoStop(long uid) {

        }

        @Override
        public void onUserSubStreamVideoStop(long uid) {

        }

        @Override
        public void onUserVideoProfileUpdate(long uid, int maxProfile) {

        }

        @Override
        public void onUserSubStreamAudioStart(long uid) {

        }

        @Override
        public void onUserSubStreamAudioStop(long uid) {

        }

        @Override
        public void onFirstVideoFrameDecoded(long uid, int width, int height) {

        }

        @Override
        public void onFirstVideoFrameDecoded(NERtcVideoStreamType type, long uid, int width, int height) {

        }

        @Override
        public void onLocalAudioVolumeIndication(int volume) {

        }

        @Override
        public void onUserAudioMute(long uid, boolean muted) {

        }

        @Override
        public void onUserSubStreamAudioMute(long uid, boolean muted) {

        }

        @Override
        public void onUserVideoMute(long uid, boolean muted) {

        }

        @Override
        public void onUserVideoMute(NERtcVideoStreamType type, long uid, boolean muted) {

        }

        @Override
        public void onAudioEffectFinished(int id) {

        }

        @Override
        public void onVirtualBackgroundSourceEnabled(boolean enabled, int reason) {

        }

        @Override
        public void onWarning(int code) {

        }

        @Override
        public void onError(int code) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("error",code);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_AGORA_ERROR_EVENT, jsonObject.toString());
        }

        @Override
        public void onJoinChannel(int Code, long channelId, long elapsed, long uid) {
            // A non-zero code sends nothing to the host. On success, mCallEnd is cleared so that a
            // later dispose stops mixing again.
            if(Code == 0){
                AppConst.mCallEnd = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("channel",joinedChannelName);
                    jsonObject.put("uid",uid);
                    jsonObject.put("elapsed",elapsed);
                } catch (JSONException jsonException) {
                }
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_JOIN_CHANNEL_SUCCESS_EVENT, jsonObject.toString());
            }
        }

        @Override
        public void onReJoinChannel(int code, long channelId) {
            // The code is not checked here. The "channel" value is the numeric channel id, unlike
            // onJoinChannel, which sends the stored name, and uid and elapsed are fixed at 0.
            AppConst.mCallEnd = false;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channel",channelId);
                jsonObject.put("uid",0);
                jsonObject.put("elapsed",0);
            } catch (JSONException jsonException) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_REJOIN_CHANNEL_SUCCESS_EVENT, jsonObject.toString());
        }

        @Override
        public void onLeaveChannel(int result) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The leave result goes under "stats" unchanged.
                jsonObject.put("stats",result);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_LEAVE_CHANNEL_SUCCESS_EVENT, jsonObject.toString());
        }

        @Override
        public void onLastmileQuality(int quality) {

        }

        @Override
        public void onLastmileProbeResult(LastmileProbeResult result) {

        }

        @Override
        public void onConnectionTypeChanged(int newConnectionType) {

        }

        @Override
        public void onReconnectingStart() {

        }

        @Override
        public void onAudioMixingStateChanged(int reason) {
            Log.e("Music","onAudioMixingStateChanged: playSongError:"+reason);
            // A non-zero reason is sent as playSongError with the reason as text. A zero reason
            // sends playSongState with a fixed value.
            if(reason!=0){
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongError",""+reason);
            }else{
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongState","713");
            }
        }

        @Override
        public void onAudioMixingTimestampUpdate(long timeStampMs) {

        }

        @Override
        public void onAudioEffectTimestampUpdate(long id, long timeStampMs) {

        }

        @Override
        public void onLocalAudioVolumeIndication(int volume, boolean enableVad) {
            Log.e("NERtcSDK", "onLocalAudioVolumeIndication  volume=" + volume);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("speakers","0");
                jsonObject.put("totalVolume",volume);
                Log.e("NERtcSDK", "onLocalAudioVolumeIndication  aaa");
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_AUDIO_VOLUME_INDICATION_EVENT, jsonObject.toString());
                Log.e("NERtcSDK", "onLocalAudioVolumeIndication  bbb");
            } catch (JSONException e) {
            }
        }

        @Override
        public void onRemoteAudioVolumeIndication(NERtcAudioVolumeInfo[] speakers, int totalVolume) {
            JSONObject jsonObject = new JSONObject();
            // AppConst.SpeakingID is rebuilt on each non-empty report as a comma-prefixed list, so
            // uids 7 and 12 give ",7,12". A null or empty array leaves the previous list in place.
            if(speakers!=null&&speakers.length>0){
                try {
                    AppConst.SpeakingID = "";
                    for(int i = 0;i<speakers.length;i++){
                        jsonObject.put("speaker_"+speakers[i].uid,speakers[i].volume);
                        AppConst.SpeakingID += ","+speakers[i].uid;
                    }
                } catch (JSONException e) {
                }
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state",state);
                jsonObject.put("reason",reason);
            } catch (JSONException e) {
            }
            Log.e("NERtcSDK","onConnectionStateChanged  jsonObject="+jsonObject.toString());
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface(MUSIC_CONNECTION_STATE_CHANGED_EVENT, jsonObject.toString());
        }

        @Override
        public void onLocalPublishFallbackToAudioOnly(boolean isFallback, NERtcVideoStreamType streamType) {

        }

        @Override
        public void onRemoteSubscribeFallbackToAudioOnly(long uid, boolean isFallback, NERtcVideoStreamType streamType) {

        }

        @Override
        public void onCameraFocusChanged(Rect focusRect) {

        }

        @Override
        public void onCameraExposureChanged(Rect exposureRect) {

        }

        @Override
        public void onAudioDeviceChanged(int selectedDevice) {

        }

        @Override
        public void onAudioDeviceStateChange(int deviceType, int deviceState) {

        }

        @Override
        public void onVideoDeviceStageChange(int deviceState) {

        }

        @Override
        public void onAudioRecording(int code, String filePath) {

        }

        @Override
        public void onPermissionKeyWillExpire() {

        }

        @Override
        public void onUpdatePermissionKey(String key, int error, int timeout) {

        }

        @Override
        public void onMediaRightChange(boolean isAudioBanned, boolean isVideoBanned) {

        }

        @Override
        public void onRecvSEIMsg(long uid, String msg) {

        }

        @Override
        public void onLocalVideoWatermarkState(NERtcVideoStreamType videoStreamType, int state) {

        }

        @Override
        public void onLiveStreamState(String taskId, String pushUrl, int liveState) {

        }

        @Override
        public void onFirstVideoDataReceived(long uid) {

        }

        @Override
        public void onFirstAudioDataReceived(long uid) {

        }

        @Override
        public void onFirstAudioFrameDecoded(long uid) {

        }

        @Override
        public void onFirstVideoDataReceived(NERtcVideoStreamType videoStreamType, long uid) {

        }

        @Override
        public void onMediaRelayStatesChange(int state, String channelName) {

        }

        @Override
        public void onMediaRelayReceiveEvent(int event, int from, String channelName) {

        }
    };
}
