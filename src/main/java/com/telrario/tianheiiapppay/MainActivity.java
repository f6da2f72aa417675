/*
 * Connects the game running inside the Egret launcher to native voice, music, KTV download and
 * video features, each reached by a call name. onCreate builds the launcher view, creates all
 * three voice wrappers, registers every game call, then starts and binds LocalService, in that
 * order. Voice calls pass through voice(), which reads AppConst.AUDIO_SDKTYPE at the moment of
 * each call, so initAgoraSDK decides which wrapper later calls reach. KTV and video calls go
 * straight to their target. Once the service connects, onStart and onStop use its binder to pause
 * and restart its playback.
 */
package com.telrario.tianheiiapppay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.telrario.tianheiiapppay.Agora.AgoraSDK;
import com.telrario.tianheiiapppay.NERtc.NERtcSDK;
import com.telrario.tianheiiapppay.TXRTC.TRTCSDK;

import org.egret.launcher.EgretLauncher;
import org.json.JSONObject;

/**
 * The app's start. Shows the game engine (the launcher), hands the game's calls to the voice SDK
 * that AppConst.AUDIO_SDKTYPE selects (0 Agora, 1 NERtc, 2 TRTC), and keeps LocalService running
 * beside it: its near-silent clip plays while the app is in the background.
 */
public class MainActivity extends Activity {
    private EgretLauncher launcher;
    private AgoraSDK agoraSDK;
    private NERtcSDK neRtcSDK;
    private TRTCSDK trtcSDK;
    /**
     * Null until onServiceConnected delivers the binder, and null again after
     * onServiceDisconnected; binding completes asynchronously, so an early onStart can find it
     * null and skip the pause.
     */
    private LocalService.LocalBinder localBinder;

    /**
     * Keeps localBinder in step with the service connection; onStart and onStop only read it.
     */
    private final ServiceConnection localServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localBinder = (LocalService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            localBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this instance in the static AppConst.MAIN_ACTIVITY and hands it to
        // AppConst.addActivity before any game call is registered.
        AppConst.MAIN_ACTIVITY = this;
        AppConst.addActivity(this);

        // The launcher must exist before setExternalInterfaces, because register attaches every
        // handler to it; in the other order register would throw a NullPointerException.
        launcher = new EgretLauncher(this);
        setContentView(launcher.getRootView());

        // All three wrappers are built whatever AUDIO_SDKTYPE holds, since voice() reads it per
        // call and initAgoraSDK can change it later. They must exist before setExternalInterfaces:
        // method references such as trtcSDK::setKtvOriginType, passed straight to register, are
        // evaluated at registration and would throw on a null field.
        agoraSDK = new AgoraSDK();
        neRtcSDK = new NERtcSDK();
        trtcSDK = new TRTCSDK();
        setExternalInterfaces();

        Intent intent = new Intent(this, LocalService.class);
        // From Android 8 (API 26) the service is started with startForegroundService, after which
        // Android expects it to call startForeground soon; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Binding as well as starting gives this activity the LocalBinder; because the service was
        // also started, unbinding in onDestroy does not by itself stop it.
        bindService(intent, localServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in the foreground, so the background clip is paused; the null check covers a start
        // that comes before the service connects.
        if (localBinder != null) {
            localBinder.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (localBinder != null) {
            localBinder.play();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate while the activity is still valid, before
        // super.onDestroy.
        unbindService(localServiceConnection);
        super.onDestroy();
    }

    public EgretLauncher getLauncher() {
        return launcher;
    }

    /**
     * Like Runnable but may throw checked exceptions, so handlers can call JSONObject methods that
     * throw JSONException without wrapping them.
     */
    private interface GameCall {
        void run(String message) throws Exception;
    }

    /** A message that can't be parsed is logged and dropped. */
    private void register(String name, GameCall call) {
        // The try also catches exceptions thrown by the wrapper itself, not only parse errors; the
        // log line carries the call name and the raw message, e.g. "adjustAudioMixingVolume
        // dropped: abc" for a non-numeric volume.
        launcher.setExternalInterface(name, message -> {
            try {
                call.run(message);
            } catch (Exception e) {
                Log.e("MainActivity", name + " dropped: " + message, e);
            }
        });
    }

    private void voice(Runnable agora, Runnable neRtc, Runnable trtc) {
        // Runs exactly one of the three actions: 1 runs neRtc. Any other value, such as 3 or -1,
        // matches no case, and the call does nothing and logs nothing.
        switch (AppConst.AUDIO_SDKTYPE) {
            case 0:
                agora.run();
                break;
            case 1:
                neRtc.run();
                break;
            case 2:
                trtc.run();
                break;
        }
    }

    private void setExternalInterfaces() {
        register("initAgoraSDK", message -> {
            JSONObject json = new JSONObject(message);
            // AUDIO_SDKTYPE is set first, so the init below and every later voice call go to the
            // SDK this message names; a message that lacks appId has already changed it by the
            // time getString throws.
            AppConst.AUDIO_SDKTYPE = json.getInt("sdkType");
            String appId = json.getString("appId");
            voice(() -> {
                AppConst.AGORA_APP_ID = appId;
                // Agora receives the id as an argument, with profile and scenario taken from
                // AppConst; the other two init methods take no arguments, so their key is written
                // to AppConst first.
                agoraSDK.initAgoraSDK(AppConst.AGORA_APP_ID, AppConst.AGORA_PROFILE, AppConst.AGORA_SCENARIO);
            }, () -> {
                AppConst.NERTC_APP_KEY = appId;
                neRtcSDK.initNERtcSDK();
            }, () -> {
                // TRTC needs a numeric id: "1400000001" becomes the int 1400000001, while a
                // non-numeric id throws NumberFormatException, which register logs.
                AppConst.TENCENT_APP_ID = Integer.parseInt(appId);
                trtcSDK.initTRTCSDK();
            });
        });
        // Most voice calls pass the game's raw message to the wrapper unparsed; each wrapper reads
        // its own fields from it.
        register("joinVoiceChannel", m -> voice(() -> agoraSDK.joinVoiceChannel(m), () -> neRtcSDK.joinVoiceChannel(m), () -> trtcSDK.joinVoiceChannel(m)));
        register("muteAudio", m -> voice(() -> agoraSDK.muteAudio(m), () -> neRtcSDK.muteAudio(m), () -> trtcSDK.muteAudio(m)));
        register("muteMicphone", m -> voice(() -> agoraSDK.muteMicphone(m), () -> neRtcSDK.muteMicphone(m), () -> trtcSDK.muteMicphone(m)));
        register("setMicphoneState", m -> voice(() -> agoraSDK.setMicphoneState(m), () -> neRtcSDK.setMicphoneState(m), () -> trtcSDK.setMicphoneState(m)));
        register("renewToken", m -> voice(() -> agoraSDK.renewToken(m), () -> neRtcSDK.renewToken(m), () -> trtcSDK.renewToken(m)));
        register("setUserRole", m -> voice(() -> agoraSDK.setUserRole(m), () -> neRtcSDK.setUserRole(m), () -> trtcSDK.setUserRole(m)));
        register("setSpeakerState", m -> voice(() -> agoraSDK.setSpeakerState(m), () -> neRtcSDK.setSpeakerState(m), () -> trtcSDK.setSpeakerState(m)));
        register("enableAudioVolumeIndication", m -> voice(() -> agoraSDK.enableAudioVolumeIndication(m), () -> neRtcSDK.enableAudioVolumeIndication(m), () -> trtcSDK.enableAudioVolumeIndication(m)));
        // Calls with nothing to pass ignore the message and bind each wrapper's no-argument
        // method.
        register("leaveVoiceChannel", m -> voice(agoraSDK::leaveVoiceChannel, neRtcSDK::leaveVoiceChannel, trtcSDK::leaveVoiceChannel));
        register("startAudioMixing", m -> voice(() -> agoraSDK.startAudioMixing(m), () -> neRtcSDK.startAudioMixing(m), () -> trtcSDK.startAudioMixing(m)));
        register("stopAudioMixing", m -> voice(agoraSDK::stopAudioMixing, neRtcSDK::stopAudioMixing, trtcSDK::stopAudioMixing));
        register("pauseAudioMixing", m -> voice(agoraSDK::pauseAudioMixing, neRtcSDK::pauseAudioMixing, trtcSDK::pauseAudioMixing));
        register("resumeAudioMixing", m -> voice(agoraSDK::resumeAudioMixing, neRtcSDK::resumeAudioMixing, trtcSDK::resumeAudioMixing));
        register("adjustAudioMixingVolume", m -> {
            // The message is a bare integer such as "30", parsed before voice() runs, so a
            // non-number reaches no SDK.
            int volume = Integer.parseInt(m);
            voice(() -> agoraSDK.adjustAudioMixingVolume(volume), () -> neRtcSDK.adjustAudioMixingVolume(volume), () -> trtcSDK.adjustAudioMixingVolume(volume));
        });
        register("setLocalVoiceChanger", m -> {
            int type = Integer.parseInt(m);
            voice(() -> agoraSDK.setLocalVoiceChanger(type), () -> neRtcSDK.setLocalVoiceChanger(type), () -> trtcSDK.setLocalVoiceChanger(type));
        });
        register("setLocalVoiceReverbPreset", m -> {
            int preset = Integer.parseInt(m);
            voice(() -> agoraSDK.setLocalVoiceReverbPreset(preset), () -> neRtcSDK.setLocalVoiceReverbPreset(preset), () -> trtcSDK.setLocalVoiceReverbPreset(preset));
        });
        // One game call name disposes whichever SDK is active, through each wrapper's own dispose
        // method.
        register("disposeAgoraSdk", m -> voice(agoraSDK::disposeAgoraSdk, neRtcSDK::disposeNERtcSDK, trtcSDK::disposeTRTCSdk));
        // Only NERtc has a remote-volume setting; with Agora or TRTC active, the empty actions
        // make the call do nothing.
        register("setRemoteVolume", m -> voice(() -> { }, () -> neRtcSDK.setRemoteVolume(m), () -> { }));

        // KTV and song downloads, on TRTC only.
        register("initDownLoadPath", m -> {
            // These handlers bypass voice(), so they reach trtcSDK whatever AUDIO_SDKTYPE holds;
            // every listed key must be present, or getString throws and the call is dropped.
            JSONObject json = new JSONObject(m);
            trtcSDK.initDownLoadPath(json.getString("baseCachePath"), json.getString("url"));
        });
        register("startDownLoadSongResource", m -> {
            JSONObject json = new JSONObject(m);
            trtcSDK.startDownLoadSongResource(json.getString("allSongInfo"), json.getString("preloadFlg"),
                    json.getString("songDownloadFlg"), json.getString("lyricMidiDownloadFlg"));
        });
        register("startDownloadKtvSong", m -> {
            JSONObject json = new JSONObject(m);
            trtcSDK.startDownloadKtvSong(json.getString("allSongInfo"), json.getString("singerFlgStr"));
        });
        register("stopDownLoadSongResource", m -> trtcSDK.stopDownLoadSongResource());
        register("tryToStopPlayKtv", m -> trtcSDK.tryToStopPlayKtv());
        register("startKtvPlayingSongTimer", m -> trtcSDK.startKtvPlayingSongTimer());
        // These pass the raw message straight to trtcSDK through method references bound at
        // registration.
        register("setKtvEnableVoiceEarMonitor", trtcSDK::setKtvEnableVoiceEarMonitor);
        register("setVoiceEarMonitorVolume", trtcSDK::setVoiceEarMonitorVolume);
        register("setKtvOriginType", trtcSDK::setKtvOriginType);
        register("setKtvPauseType", trtcSDK::setKtvPauseType);
        register("setKtvVoiceChanger", trtcSDK::setKtvVoiceChanger);
        register("setKtvLocalAudio", trtcSDK::setKtvLocalAudio);
        register("ktvSetSongVolume", m -> trtcSDK.ktvSetSongVolume(Integer.parseInt(m)));
        register("ktvSetManVolume", m -> trtcSDK.ktvSetManVolume(Integer.parseInt(m)));
        register("startPlayKtvSong", m -> {
            JSONObject json = new JSONObject(m);
            // songVolume and manVolume are read with getInt and the rest with getString, so
            // earMonitorVolume reaches the wrapper as a string.
            trtcSDK.startPlayKtvSong(json.getString("songId"), json.getInt("songVolume"), json.getInt("manVolume"),
                    json.getString("originFlg"), json.getString("earMonitorFlg"), json.getString("earMonitorVolume"));
        });
        register("updatePlayKtvStatusByTRtc", m -> {
            JSONObject json = new JSONObject(m);
            trtcSDK.updatePlayKtvStatusByTRtc(json.getInt("playSongStatus"), json.getInt("lastTime"));
        });

        register("playNetVideo", m -> {
            JSONObject json = new JSONObject(m);
            // The two URLs reach NetVideoPlayActivity through AppConst statics rather than Intent
            // extras, so they are set before startActivity.
            AppConst.videoUrl = json.getString("videoUrl");
            AppConst.videoReviewPicUrl = json.getString("videoReviewPicUrl");
            startActivity(new Intent(this, NetVideoPlayActivity.class));
        });
        register("exitApp", m -> AppConst.exit());
    }
}
