/*
 * Relays engine callbacks to the app's external interface. One shared handler object is registered
 * by AgoraSDK.initAgoraSDK and removed by its teardown thread. Each callback it overrides ends in
 * a call to callExternalInterface on the launcher of AppConst.MAIN_ACTIVITY. Most callbacks pack
 * their arguments into a JSONObject and send its string form under an event name starting with
 * music_. Join and rejoin success also set AppConst.mCallEnd to false; leaveVoiceChannel sets that
 * flag to true and disposeAgoraSdk reads it. The mixing callback sends a bare number instead of
 * JSON, under one of two names picked by its error code.
 */
package com.telrario.tianheiiapppay.Agora;

import android.util.Log;

import com.telrario.tianheiiapppay.AppConst;

import io.agora.rtc.IRtcEngineEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agora 发来的回调监听
 */
public class AgoraEngineEventHandler {
    /**
     * Static and final, so the same instance goes to RtcEngine.create and later to removeHandler.
     * No callback checks AppConst.MAIN_ACTIVITY for null, so it must be set before the engine can
     * fire anything.
     */
    public static final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        // Sends music_user_offline_event with uid and reason; uid 42 with reason 0 gives a string
        // holding "uid":42 and "reason":0.
        @Override
        public void onUserOffline(int uid, int reason)
        {

            Log.i("AgoraEngineEventHandler", "*******************onUserOffline aaa");

            JSONObject event = new JSONObject();
            try {
                event.put("uid", uid);
                event.put("reason", reason);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_user_offline_event", event.toString());
        }

        // Sends music_user_joined_event with the joining uid and elapsed.
        @Override
        public void onUserJoined(int uid, int elapsed) {

            Log.i("AgoraEngineEventHandler", "*******************onUserJoined aaa");

            super.onUserJoined(uid, elapsed);
            JSONObject event = new JSONObject();
            try {
                event.put("uid", uid);
                event.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_user_joined_event", event.toString());
        }

        // Sends music_remote_audio_state_changed_event with all four arguments, passed on as the
        // raw ints the engine gives.
        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {

            Log.i("AgoraEngineEventHandler", "*******************onRemoteAudioStateChanged aaa");

            JSONObject event = new JSONObject();
            try {
                event.put("uid", uid);
                event.put("state", state);
                event.put("reason", reason);
                event.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_remote_audio_state_changed_event", event.toString());
        }

        // Sends music_join_channel_success_event with channel, uid and elapsed, after marking the
        // call live.
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed)
        {

            Log.i("AgoraEngineEventHandler", "*******************onJoinChannelSuccess aaa");

            super.onJoinChannelSuccess(channel, uid, elapsed);
            // mCallEnd false marks a live call. disposeAgoraSdk reads it to decide whether to stop
            // mixing.
            AppConst.mCallEnd = false;
            JSONObject event = new JSONObject();
            try {
                event.put("channel", channel);
                event.put("uid", uid);
                event.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_join_channel_success_event", event.toString());
        }

        // Sends music_leave_channel_success_event with the stats object put under "stats" as it
        // is. This callback leaves mCallEnd alone, so in this code only leaveVoiceChannel sets it
        // to true.
        @Override
        public void onLeaveChannel(RtcStats stats)
        {

            Log.i("AgoraEngineEventHandler", "*******************onLeaveChannel aaa");

            super.onLeaveChannel(stats);
            JSONObject event = new JSONObject();
            try {
                event.put("stats", stats);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_leave_channel_success_event", event.toString());
        }

        // Fires at the interval given to enableAudioVolumeIndication and, unlike the other
        // callbacks here, logs nothing.
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);
            JSONObject event = new JSONObject();
            try {
                // Only a first entry with uid 0 is reported. For any other first entry, or none
                // (nobody speaking), the event still fires, carrying "{}".
                if (speakers.length > 0 && speakers[0].uid == 0) {
                    // The value stored is the uid itself, which the check makes 0, so a sent event
                    // reads {"speakers":0,"totalVolume":N}.
                    event.put("speakers", speakers[0].uid);
                    event.put("totalVolume", totalVolume);
                }
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_audio_volume_indication_event", event.toString());
        }

        // Passes the expiring token on under music_token_privilege_will_expire_event;
        // AgoraSDK.renewToken is what hands the engine a replacement.
        @Override
        public void onTokenPrivilegeWillExpire(String token) {

            Log.i("AgoraEngineEventHandler", "*******************onTokenPrivilegeWillExpire aaa");

            JSONObject event = new JSONObject();
            try {
                event.put("token", token);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_token_privilege_will_expire_event", event.toString());
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {

            Log.i("AgoraEngineEventHandler", "*******************onRejoinChannelSuccess aaa");

            // A rejoin marks the call live again, as a first join does.
            AppConst.mCallEnd = false;
            JSONObject event = new JSONObject();
            try {
                event.put("channel", channel);
                event.put("uid", uid);
                event.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_rejoin_channel_success_event", event.toString());
        }

        // Sends music_connection_state_changed_event with state and reason.
        @Override
        public void onConnectionStateChanged(int state, int reason) {

            Log.i("AgoraEngineEventHandler", "*******************onConnectionStateChanged aaa");

            JSONObject event = new JSONObject();
            try {
                event.put("state", state);
                event.put("reason", reason);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_connection_state_changed_event", event.toString());
        }

        // Logs the code and sends it as music_agora_error_event.
        @Override
        public void onError(int error) {

            Log.i("AgoraEngineEventHandler", "*******************onError aaa");

            JSONObject event = new JSONObject();
            try {
                event.put("error", error);
            } catch (JSONException e) {
            }

            Log.i("AgoraEngineEventHandler", "*******************onError ：" + error);
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_agora_error_event", event.toString());
        }

        @Override
        public void onAudioMixingStateChanged(int state, int errorCode) {

            Log.i("AgoraEngineEventHandler", "*******************onAudioMixingStateChanged aaa");

            // A non-zero errorCode wins over state: errorCode 3 sends "3" as playSongError and the
            // state is dropped. With errorCode 0, a state of 5 goes out as "5" under
            // playSongState. Neither payload is JSON.
            if (errorCode != 0) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongError", errorCode + "");
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongState", state + "");
            }
        }
    };
}
