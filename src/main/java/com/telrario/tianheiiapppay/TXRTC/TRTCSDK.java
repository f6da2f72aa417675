package com.telrario.tianheiiapppay.TXRTC;

import android.os.Bundle;
import android.util.Log;

import com.telrario.tianheiiapppay.AppConst;
import com.telrario.tianheiiapppay.MainActivity;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.txcopyrightedmedia.ITXCMMusicTrack;
import com.tencent.txcopyrightedmedia.ITXMusicPreloadCallback;
import com.tencent.txcopyrightedmedia.ITXSongScore;
import com.tencent.txcopyrightedmedia.ITXSongScoreCallback;
import com.tencent.txcopyrightedmedia.TXCMMusicExtParams;
import com.tencent.txcopyrightedmedia.TXCopyrightedMedia;
import com.tencent.txcopyrightedmedia.TXSongScoreConfig;
import com.tencent.txcopyrightedmedia.TXSongScoreNoteItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-room state lives in instance fields, but the cloud handle, the dispose thread and
 * playMusicStatus are static, so every instance of this class shares one room connection and one
 * play status.
 */
public class TRTCSDK{
    /**
     * Event names for the launcher. TRTCCloudImplListener passes the music_ and ktv_ strings as
     * literals rather than through these constants, so editing a value here does not change what
     * the listener sends.
     */
    public static final String MUSIC_CONNECTION_STATE_CHANGED_EVENT = "music_connection_state_changed_event";
    public static final String MUSIC_JOIN_CHANNEL_SUCCESS_EVENT = "music_join_channel_success_event";
    public static final String MUSIC_LEAVE_CHANNEL_SUCCESS_EVENT = "music_leave_channel_success_event";
    public static final String MUSIC_REJOIN_CHANNEL_SUCCESS_EVENT = "music_rejoin_channel_success_event";
    public static final String MUSIC_REMOTE_AUDIO_STATE_CHANGED_EVENT = "music_remote_audio_state_changed_event";
    public static final String MUSIC_AGORA_ERROR_EVENT = "music_agora_error_event";
    public static final String MUSIC_USER_JOINED_EVENT = "music_user_joined_event";
    public static final String MUSIC_USER_OFFLINE_EVENT = "music_user_offline_event";
    public static final String MUSIC_AUDIO_VOLUME_INDICATION_EVENT = "music_audio_volume_indication_event";
    public static final String MUSIC_TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "music_token_privilege_will_expire_event";

    public static final String WOLFVOICE_CONNECTION_STATE_CHANGED_EVENT = "wolfvoice_connection_state_changed_event";
    public static final String WOLFVOICE_JOIN_CHANNEL_SUCCESS_EVENT = "wolfvoice_join_channel_success_event";
    public static final String WOLFVOICE_LEAVE_CHANNEL_SUCCESS_EVENT = "wolfvoice_leave_channel_success_event";
    public static final String WOLFVOICE_REJOIN_CHANNEL_SUCCESS_EVENT = "wolfvoice_rejoin_channel_success_event";
    public static final String WOLFVOICE_REMOTE_AUDIO_STATE_CHANGED_EVENT = "wolfvoice_remote_audio_state_changed_event";
    public static final String WOLFVOICE_AGORA_ERROR_EVENT = "wolfvoice_agora_error_event";
    public static final String WOLFVOICE_USER_JOINED_EVENT = "wolfvoice_user_joined_event";
    public static final String WOLFVOICE_USER_OFFLINE_EVENT = "wolfvoice_user_offline_event";
    public static final String WOLFVOICE_AUDIO_VOLUME_INDICATION_EVENT = "wolfvoice_audio_volume_indication_event";
    public static final String WOLFVOICE_TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "wolfvoice_token_privilege_will_expire_event";

    public static final String KTV_USER_JOINED_EVENT = "ktv_user_joined_event";
    public static final String KTV_USER_OFFLINE_EVENT = "ktv_user_offline_event";
    public static final String KTV_REMOTE_AUDIO_STATE_CHANGED_EVENT = "ktv_remote_audio_state_changed_event";

    public static final String USER_JOINED_EVENT = "user_joined_event";
    public static final String USER_OFFLINE_EVENT = "user_offline_event";
    public static final String CONNECTION_STATE_CHANGED_EVENT = "connection_state_changed_event";
    public static final String JOIN_CHANNEL_SUCCESS_EVENT = "join_channel_success_event";
    public static final String LEAVE_CHANNEL_SUCCESS_EVENT = "leave_channel_success_event";
    public static final String REJOIN_CHANNEL_SUCCESS_EVENT = "rejoin_channel_success_event";
    public static final String REMOTE_AUDIO_STATE_CHANGED_EVENT = "remote_audio_state_changed_event";
    public static final String AGORA_ERROR_EVENT = "agora_error_event";
    public static final String AUDIO_VOLUME_INDICATION_EVENT = "audio_volume_indication_event";
    public static final String TOKEN_PRIVILEGE_WILL_EXPIRE_EVENT = "token_privilege_will_expire_event";
    public static final String ALLOW_RECORD_AUDIO_PERMISSION_EVENT = "allow_record_audio_permission_event";
    public static final String REFUSE_RECORD_AUDIO_PERMISSION_EVENT = "refuse_record_audio_permission_event";

    private TXAudioEffectManager audioEffectManager = null;
    /**
     * Applied to all music by setAllMusicVolume each time a track starts and on
     * adjustAudioMixingVolume; out-of-range values are rejected there, so this always holds the
     * last accepted value.
     */
    private int volume = 50;//控制混音音量 0~100
    /**
     * Id of the current background track. startAudioMixing stops the old id and then increments,
     * so the first track plays as 2; the stop thread and the progress timer read this field when
     * they run, not when they were created.
     */
    private int musicId = 1;
    private int loopCount = 0;//只播放一次
    private boolean publish = true;//启动远端播放
    Timer mTimer = null;
    TimerTask mTimerTask = null;
    /**
     * Set by the first pauseAudioMixing so that resumeAudioMixing rebuilds the progress timer only
     * after a real pause; pauseProgress keeps the position in milliseconds at that pause and is
     * cleared by start, stop and resume.
     */
    boolean isPause = false;
    private long pauseProgress = 0;

    private TXCopyrightedMedia copyrightedMedia = null;//版权音乐实例
    /**
     * Song entries as JSON with songId and playToken; downloadScoreList holds lyric and midi
     * entries with fileType, fileTag and fileUrl. Both lists are reused and cleared at the start
     * of every download request.
     */
    private ArrayList<JSONObject> downloadList = null;//所有要下载的音频列表
    private List<JSONObject> downloadScoreList = null;//所有要下载的歌词列表
    /**
     * Set by initDownLoadPath and always ending in "QiangGeResource/", so file names are appended
     * directly; DownloadOneFile writes and startKtvScore reads lyric and pitch files under this
     * same prefix.
     */
    private String cacheFilePath = "";//下载地址
    //线程池执行过程中的状态、和遇到问题后的处理措施
    private CountDownLatch downLatch;//计数器
    private ExecutorService executor;//线程池对象
    private int threadCount = 0;//总线程数
    /**
     * The pool in downloadSongResourceFile is sized threadCore+1 because one thread is always held
     * by the latch waiter; raising this adds parallel file downloads.
     */
    private int threadCore = 1;//线程池核心个数
    /**
     * Checked by the download read loop, the preload callback and the result listeners; set by
     * stopDownLoadSongResource and by the first failing file, and cleared only when a new download
     * request starts.
     */
    private boolean stop = false;//停止全部下载文件任务
    /**
     * Built once in initCopyrightedMedia and never rebuilt, so its clip type follows the room type
     * and localSongFlg of that first call; its toString() is the parameter string for every
     * preload check, preload and URI lookup, which all need it non-null.
     */
    private TXCMMusicExtParams extParams;//版权音乐下载配置
    /**
     * When 1, DownloadOneFile saves into testCacheFilePath and a finished file of type "song" is
     * reported as testDownloadOneSongComplete; startDownLoadSongResource resets it to 0 on each
     * call.
     */
    public int testFlg = 0;//调试标识
    private String testCacheFilePath = "";//调试用例本地存放地址
    private int localSongFlg = 0;//本地唱标识
    private int ysdMusicId = 0;
    private int localMusicId = 1;

    Timer ktvPlayingSongTimer = null;
    TimerTask ktvPlayingSongTimerTask = null;
    /**
     * Advanced by 35 on every tick of the KTV sync timer; the singer snaps it to the real track
     * position about once a second, and listeners overwrite it with each ktvLyricPtsMS value that
     * arrives by SEI.
     */
    private long ktvPlayingSongTimestampMs = 0;//正在播放的音乐进度时间
    /**
     * Fixed ids for the two KTV tracks played together; only the origin id gets the play observer,
     * so its start and completion drive the KTV timer and the end of the session.
     */
    private int originMusicId = 0;//歌曲主唱id
    private int accompMusicId = 1;//歌曲伴唱id
    /**
     * Each of the three download flags becomes 1 when its piece finishes. A singer starts scoring
     * once all three are 1 and a listener once song and midi are 1, so whichever completion comes
     * last triggers it.
     */
    private int ktvDownloadLyricFlg = 0;//KTV歌词下载状态
    private int ktvDownloadMidiFlg = 0;//KTV-midi文件下载状态
    private int ktvDownloadSongFlg = 0;//KTV-歌曲源文件下载状态
    /**
     * 1 makes this device score its microphone, send SEI updates and stop playback for others; set
     * per song by startDownloadKtvSong and cleared by tryToStopPlayKtv.
     */
    private int isSingerFlg = 0;//是否是演唱者
    private ITXSongScore score;
    private String originFlg = "0";//0-伴唱，1-原唱
    private int songVolume = 0;//歌曲音量
    /**
     * Pitch and hit are written by the scorer callback and read by the sync timer; the two
     * timestamps are wall-clock milliseconds of the last position send and last pitch send, and
     * resetting them to 0 makes the next tick send both.
     */
    private int currentPitch = 0;//当前音高
    private String isHitFlg = "0";//是否命中
    private long lastUpdateTime = 0;//最后一次同步歌词时间
    private long lastUpdatePitchTime = 0;//最后一次同步音高时间
    /**
     * Pitch and hit are recorded only while this is 1; setKtvLocalAudio switches it when a playing
     * singer turns capture on or off.
     */
    private int singerLocalFlg = 1;//0-本地没开声音  1-本地开了声音
    private long songDuration = 0;//歌曲总长度
    private boolean readyToScore = false;//是否开启打分
    private boolean initCopyRightFlg = false;//进房后，copyrightedMedia是否已初始化完成
    private boolean waitDownloadFlg = false;//copyrightedMedia是否等待下载歌曲
    /**
     * Set to 1 in onMIDIScorePrepared and cleared by tryToStopPlayKtv; listeners ignore the start
     * and sync SEI messages until it is 1.
     */
    private int ktvPrepareSongFlg = 0;//0-未准备好，1-歌曲准备好
    /**
     * Holds the TRTC role constant rather than the launcher's 1-or-other value; setKtvLocalAudio
     * restarts capture only when it equals the anchor role.
     */
    private int currentRole = -1;//当前角色：主播-20  观众-21
    /**
     * Sent to the launcher as SetSongHasOriginAndAccomp when a song starts; if neither track URI
     * exists it keeps its earlier value.
     */
    private int songHasOriginAndAccomp = 0;//是否有原唱和伴唱  0-都有 1-只有原唱 2-只有伴唱
    private int ktvTotalScore = 0;//ktv唱歌总得分

    /**
     * Static, so it outlives this object; initTRTCSDK creates it only while it is null and the
     * dispose thread sets it back to null, which lets a later init build a fresh one.
     */
    private static TRTCCloud mTRTCCloud;
    /** The thread of the last disposeTRTCSdk; initTRTCSDK waits for it to end. */
    private static Thread disposeThread = null;
    private TRTCCloudDef.TRTCParams mTRTCParams;

    private ITXCMMusicTrack mMusicTrack;

    /**
     * Static and public; 2 while a KTV song plays. It gates scoring of captured frames, the sync
     * timer's work and the singer checks in setKtvLocalAudio, and stopPlayKtvSong and
     * tryToStopPlayKtv set it back to 0.
     */
    public static int playMusicStatus = 0;//播放状态    0-未播放   2-播放中

    //歌曲媒体播放事件监听
    public TXAudioEffectManager.TXMusicPlayObserver mTXMusicPlayObserver = new TXAudioEffectManager.TXMusicPlayObserver() {
        //开始播放音乐的回调
        @Override
        public void onStart(int id, int errCode) {
            // In a KTV room a successful start begins the sync timer that playKtvSongWithTRtc
            // rebuilt, tells listeners by SEI to start theirs with the song length, and tells the
            // launcher; elsewhere the launcher gets state 0 or the error code.
            if ("Ktv".equals(AppConst.roomType)) {
                if (errCode == 0) {
                    startKtvPlayingSongTimer();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("sendMsg","startKtvPlayingSongTimer");
                        jsonObject.put("songDuration",songDuration);
                        Log.i("ktv", "startKtvPlayingSongTimer--sendCustomCmdMsg");
                        mTRTCCloud.sendSEIMsg(jsonObject.toString().getBytes(), 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startKtvPlayingSongTimer", ""+songDuration);
                }
            } else {
                if (errCode == 0) {
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongState", "0");
                } else {
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongError", ""+errCode);
                }
            }
        }

        @Override
        public void onPlayProgress(int id, long curPtsMS, long durationMS) {
            // Outside KTV every progress callback reports state 710; the position itself reaches
            // the launcher through the one-second timer, not from here.
            if (!"Ktv".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongState", "710");
            }
        }
        //播放音乐结束的回调
        @Override
        public void onComplete(int id, int errCode) {
            // Completion ends the KTV session through tryToStopPlayKtv, which also notifies
            // listeners when this device sings; in other rooms it runs the threaded stop, which
            // reports state 713 if the track is still current.
            if ("Ktv".equals(AppConst.roomType)) {
                tryToStopPlayKtv();
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("endPlayKtv", "");
            } else {
                stopAudioMixing();
            }
        }
    };


    public TRTCCloudListener.TRTCAudioFrameListener mTRTCAudioFrameListener = new TRTCCloudListener.TRTCAudioFrameListener() {

        @Override
        public void onCapturedAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {
            // Each captured microphone frame goes to the scorer with the origin track's current
            // position, and only on the singer while a song plays; startKtvScore sets the format
            // to 882 mono samples at 44100 Hz, which is 20 ms per call.
            if ("Ktv".equals(AppConst.roomType)  && isSingerFlg == 1 && playMusicStatus == 2) {
                if (score != null && trtcAudioFrame.data != null && trtcAudioFrame.data.length > 0) {
                    score.process(trtcAudioFrame.data, trtcAudioFrame.data.length, mTRTCCloud.getAudioEffectManager().getMusicCurrentPosInMS(originMusicId));
                }
            }
        }

        // The remaining frame hooks are required by the interface and left empty; only captured
        // audio feeds the scorer.
        @Override
        public void onLocalProcessedAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {

        }

        @Override
        public void onRemoteUserAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame, String userId) {

        }

        @Override
        public void onMixedPlayAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {

        }

        @Override
        public void onVoiceEarMonitorAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {

        }

        @Override
        public void onMixedAllAudioFrame(TRTCCloudDef.TRTCAudioFrame trtcAudioFrame) {

        }
    };



    // 初始化TRTCSDK
    public void initTRTCSDK() {
        Log.i("TRTCSDK", "*******************TRTCSDK initTRTCSDK aaa");
        // Repeated calls do nothing once the cloud exists, so the listener and audio route are set
        // once per creation. A teardown still running would leave the old cloud here and clear it
        // afterwards, so it is waited for first.
        try {
            if (disposeThread != null) {
                disposeThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mTRTCCloud==null) {
            Log.i("TRTCSDK", "*******************TRTCSDK initTRTCSDK bbb");
            try {
                // 创建 TRTCCloud 单例
                mTRTCCloud = TRTCCloud.sharedInstance(AppConst.MAIN_ACTIVITY.getApplicationContext());
                // 设置 TRTC 回调
                mTRTCCloud.setListener(new TRTCCloudImplListener(AppConst.MAIN_ACTIVITY));
                //输出音频走扬声器
                mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);

                //关闭音频音量提示
                TRTCCloudDef.TRTCAudioVolumeEvaluateParams trtcAudioVolumeEvaluateParams = new TRTCCloudDef.TRTCAudioVolumeEvaluateParams();
                trtcAudioVolumeEvaluateParams.enableSpectrumCalculation = false;//是否计算频谱
                trtcAudioVolumeEvaluateParams.enableVadDetection = false;//是否开启本地人声检测
                trtcAudioVolumeEvaluateParams.interval = 0;//音量提示回调间隔
                // Volume evaluation starts off; enableAudioVolumeIndication turns it on later with
                // voice detection and a 300 ms interval.
                mTRTCCloud.enableAudioVolumeEvaluation(false, trtcAudioVolumeEvaluateParams);

                // The launcher hears initAgoraSDKSuccess only when a new cloud is created; a
                // repeat call while one exists sends nothing at all.
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("initAgoraSDKSuccess", "initAgoraSDKSuccess");
                Log.i("TRTCSDK", "*******************TRTCSDK initTRTCSDK ccc");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    //app传入token，加入频道
    public void joinVoiceChannel(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK joinVoiceChannel aaa");
        try {
            // All five keys must be present, since getString throws on a missing key and the catch
            // then drops the whole join; roomType is stored globally before the cloud check, so it
            // changes even when no cloud exists.
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String channelName = jsonRootObject.getString("channelName");
            String token = jsonRootObject.getString("token");
            String uidStr = jsonRootObject.getString("uidStr");
            String cRoleStr = jsonRootObject.getString("cRoleStr");
            AppConst.roomType= jsonRootObject.getString("roomType");
            // An empty uidStr gives user id "0"; a non-numeric one throws NumberFormatException,
            // which this JSONException catch does not handle, so it reaches the caller.
            int uid = 0;
            if (uidStr!=null&&!"".equals(uidStr)) {
                uid = Integer.parseInt(uidStr);
            }
            int cRole = 1;
            if (cRoleStr!=null&&!"".equals(cRoleStr)) {
                cRole = Integer.parseInt(cRoleStr);
            }
            // Launcher role 1 maps to anchor and any other number to audience; for example
            // cRoleStr "2" joins as audience and capture is not started.
            int tRole = cRole == 1 ? TRTCCloudDef.TRTCRoleAnchor : TRTCCloudDef.TRTCRoleAudience;
            currentRole = tRole;
            Log.i("TRTCSDK", "*******************TRTCSDK joinVoiceChannel 加入语音频道 - uid："+uid+" TENCENT_APP_ID:"+AppConst.TENCENT_APP_ID+ " channelName:"+channelName);
            Log.i("TRTCSDK", "*******************TRTCSDK joinVoiceChannel 加入语音频道 - tRole："+tRole);
            if (mTRTCCloud!=null) {
                mTRTCParams = new TRTCCloudDef.TRTCParams();
                mTRTCParams.sdkAppId = AppConst.TENCENT_APP_ID;
                mTRTCParams.userId = uid+"";
                mTRTCParams.userSig = token;
                mTRTCParams.strRoomId = channelName;
                mTRTCParams.role = tRole;//观众：TRTCCloudDef.TRTCRoleAudience 主播：TRTCCloudDef.TRTCRoleAnchor
                //主播开启本地音频采集
                if (tRole==TRTCCloudDef.TRTCRoleAnchor) {
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC);
                }
                Log.i("TRTCSDK", "*******************TRTCSDK joinVoiceChannel 加入语音频道 - usetoken：");
                // KTV rooms enter with the live scene; onEnterRoom later turns on the black stream
                // for them so SEI messages can be carried.
                if ("Ktv".equals(AppConst.roomType)) {
                    mTRTCCloud.enterRoom(mTRTCParams, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
                } else {
                    //默认语音聊天室场景
                    mTRTCCloud.enterRoom(mTRTCParams, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM);
                }
                // Sent right after enterRoom is called, without waiting for the result; the actual
                // outcome arrives in onEnterRoom as music_join_channel_success_event.
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("joinVoiceChannelSuccess", "joinVoiceChannelSuccess");
                if ("Ktv".equals(AppConst.roomType)) {
                    initCopyRightFlg = false;
                    waitDownloadFlg = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    //退出语音频道
    public void leaveVoiceChannel() {
        Log.i("TRTCSDK", "*******************TRTCSDK leaveVoiceChannel");
        try {
            if (mTRTCCloud!=null) {
                // mCallEnd tells the later dispose thread that music was already stopped here;
                // onEnterRoom and onConnectionRecovery set it back to false.
                AppConst.mCallEnd = true;
                // KTV teardown runs while still in the room, so downloads stop and a singer's
                // endPlayKtv message goes out before exitRoom.
                tryToStopPlayKtv();
                mTRTCCloud.stopLocalAudio();
                if (audioEffectManager!=null) {
                    destroyTimer();
                    audioEffectManager.stopPlayMusic(musicId);
                    audioEffectManager.setMusicObserver(musicId, null);//销毁媒体事件回调
                }
                mTRTCCloud.exitRoom();
                mTRTCParams = null;
                // Clearing the effect manager makes the next music or effect call fetch it again
                // from the cloud.
                audioEffectManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }






    //设置远端声音 开/关-true/false
    public void muteAudio(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK muteAudio");
        try {
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String muteFlag = jsonRootObject.getString("muteFlag");
            Boolean muted = false;
            // Only "1" mutes; any other value, including "0" or an empty string, unmutes all
            // remote audio.
            if ("1".equals(muteFlag)) {
                muted = true;
            }
            if (mTRTCCloud!=null) {
                mTRTCCloud.muteAllRemoteAudio(muted);//true--停止播放接收到的音频流  false--开始播放接收到的音频流
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("muteAudioSuccess", "muteAudioSuccess");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    //设置麦克风 开/关
    public void muteMicphone(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK muteMicphone");
        try {
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String muteFlag = jsonRootObject.getString("muteFlag");
            Boolean muted = false;
            // Only "1" stops sending local audio; capture keeps running, unlike setUserRole and
            // setKtvLocalAudio, which stop capture itself.
            if ("1".equals(muteFlag)) {
                muted = true;
            }
            if (mTRTCCloud!=null) {
                mTRTCCloud.muteLocalAudio(muted);//true-停止发送本地音频流  false-恢复发送本地音频流
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("muteMicphoneSuccess", "muteMicphoneSuccess");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    //设置开麦/闭麦
    public void setMicphoneState(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK setMicphoneState");
        try {
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String openFlag = jsonRootObject.getString("openFlag");
            if (mTRTCCloud!=null) {
                // Opening and closing here only sets capture volume to 100 or 0, so capture
                // continues and a later ktvSetManVolume call can change the level again.
                if ("1".equals(openFlag)) {
                    //开启本地音频采集
                    mTRTCCloud.setAudioCaptureVolume(100);
                } else {
                    //关闭本地音频采集
                    mTRTCCloud.setAudioCaptureVolume(0);
                }
                Log.i("TRTCSDK", "*******************TRTCSDK setMicphoneState 开/关本地音频采集 openFlag:"+openFlag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    //更新token
    public void renewToken(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK renewToken");
        try {
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String newToken = jsonRootObject.getString("newToken");
            // The new signature replaces userSig in the stored params; when not in a room
            // mTRTCParams is null and the token is dropped.
            if (mTRTCCloud!=null&&mTRTCParams!=null) {
                mTRTCParams.userSig = newToken;
                Log.i("TRTCSDK", "*******************TRTCSDK renewToken 更新Token处理结果：");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    //设置语音角色
    public void setUserRole(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK setUserRole");
        try {
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String roleStr = jsonRootObject.getString("role");
            // An empty role keeps the default 1 and becomes anchor; any other number becomes
            // audience, for example "0" or "2".
            int role = 1;
            if (roleStr!=null&&!"".equals(roleStr)) {
                role = Integer.parseInt(roleStr);
            }
            int cRole = role == 1 ? TRTCCloudDef.TRTCRoleAnchor : TRTCCloudDef.TRTCRoleAudience;
            currentRole = cRole;
            if (mTRTCCloud!=null) {
                // After the switch, anchors start capture at music quality and audiences stop it,
                // so capture follows the role.
                mTRTCCloud.switchRole(cRole);
                //判断当前角色,是观众的话就停止本地音频采集
                if (cRole==TRTCCloudDef.TRTCRoleAnchor) {
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC);
                } else {
                    mTRTCCloud.stopLocalAudio();
                }
                Log.i("TRTCSDK", "*******************TRTCSDK setUserRole 设置语音角色 cRole："+role);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    //设置音频路由
    public void setSpeakerState(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK setSpeakerState");
        try {
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String state = jsonRootObject.getString("state");
            if (mTRTCCloud!=null) {
                // State "1" routes to the earpiece and anything else to the speaker, the same
                // route initTRTCSDK sets.
                if ("1".equals(state)) {
                    mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);//使用听筒
                } else {
                    mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);//使用扬声器
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //开启/停止音频采集信息音量回调
    public void enableAudioVolumeIndication(String paramsJson) {
        Log.i("TRTCSDK", "*******************TRTCSDK enableAudioVolumeIndication");
        try {
            JSONObject jsonRootObject = new JSONObject(paramsJson);
            String enableFlag = jsonRootObject.getString("enableFlag");
            Boolean isOpen = false;
            // Only "1" turns evaluation on; the same params, with voice detection and a 300 ms
            // interval, are passed either way, and reports arrive in onUserVoiceVolume.
            if ("1".equals(enableFlag)) {
                isOpen = true;
            }
            if (mTRTCCloud!=null) {
                //开启/关闭音频音量提示
                TRTCCloudDef.TRTCAudioVolumeEvaluateParams trtcAudioVolumeEvaluateParams = new TRTCCloudDef.TRTCAudioVolumeEvaluateParams();
                trtcAudioVolumeEvaluateParams.enableSpectrumCalculation = false;//是否计算频谱
                trtcAudioVolumeEvaluateParams.enableVadDetection = true;//是否开启本地人声检测
                trtcAudioVolumeEvaluateParams.interval = 300;//音量提示回调间隔
                mTRTCCloud.enableAudioVolumeEvaluation(isOpen, trtcAudioVolumeEvaluateParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //播放歌曲
    public synchronized void startAudioMixing(String filePath) {
        // Synchronized with the stop thread's block on this object, so a pending stop cannot run
        // between the switch of musicId and the start of the new track.
        if (mTRTCCloud != null) {
            if (audioEffectManager == null)
                audioEffectManager = mTRTCCloud.getAudioEffectManager();
            if (audioEffectManager != null) {
                // The old timer, track and observer are torn down before the id increments, so
                // callbacks from the previous track no longer reach mTXMusicPlayObserver.
                destroyTimer();
                audioEffectManager.stopPlayMusic(musicId);
                //清理上一首歌
                audioEffectManager.setMusicObserver(musicId, null);//删除上一首歌曲的媒体事件回调
                //创建新的musicId
                musicId++;
                Log.i("trtc", "开始混音播放 - startAudioMixing musicId:" + musicId);
                audioEffectManager.setMusicObserver(musicId, mTXMusicPlayObserver);//设置歌曲的媒体事件回调

                TXAudioEffectManager.AudioMusicParam music = new TXAudioEffectManager.AudioMusicParam(musicId, filePath);
                music.endTimeMS = 0;//设置播放结束时间为全部时长
                music.loopCount = loopCount;//只播放一次
                music.publish = publish;//启动远端播放
                music.startTimeMS = 0;//设置播放开始时间为0

                audioEffectManager.startPlayMusic(music);// 开始播放

                // Volume is applied after starting, so a value set while nothing played takes
                // effect here.
                audioEffectManager.setAllMusicVolume(volume);// 设置混音音量

                //开启进度计时器
                initTimer();
                // initTimer only builds the timer; scheduling with delay 0 and period 1000 ms
                // sends the first position report immediately.
                if (mTimer != null) {
                    mTimer.schedule(mTimerTask, 0, 1000);
                }
                isPause = false;
                pauseProgress = 0;
            }
        }
    }

    //停止播放歌曲
    public void stopAudioMixing() {
        Log.i("trtc", "停止混音播放 - stopAudioMixing");
        // Runs on a separate thread, so the state below changes after this method returns. A track
        // started since has stopped this one already, and the thread then leaves it alone. The
        // timer is cancelled but not cleared; startAudioMixing rebuilds it.
        final int stoppedId = musicId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TRTCSDK.this) {
                    try {
                        if (mTRTCCloud != null && stoppedId == musicId) {
                            if (audioEffectManager!=null) {
                                audioEffectManager.stopPlayMusic(musicId);//停止播放
                                //清理音乐回调监听
                                audioEffectManager.setMusicObserver(musicId, null);//删除媒体事件回调
                                isPause = false;
                                pauseProgress = 0;
                                if (mTimer != null) {
                                    mTimer.cancel();
                                }
                                // State 713 is reported only when this thread actually stopped the
                                // current track and an effect manager existed.
                                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongState", "713");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    //暂停播放歌曲
    public void pauseAudioMixing() {
        Log.i("trtc", "暂停混音播放 - pauseAudioMixing");
        if (mTRTCCloud != null) {
            if (audioEffectManager != null) {
                audioEffectManager.pausePlayMusic(musicId);
                // The position is read after pausing, so pauseProgress holds where playback
                // stopped; state 711 goes out on every call, even a repeated pause.
                pauseProgress = audioEffectManager.getMusicCurrentPosInMS(musicId);
                // The timer is cancelled only on the first pause; its reference stays so resume
                // can destroy and rebuild it.
                if (!isPause) {
                    isPause = true;
                    if (mTimer!=null) {
                        mTimer.cancel();
                    }
                }
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongState", "711");
            }
        }
    }

    //恢复播放歌曲
    public void resumeAudioMixing() {
        Log.i("trtc", "恢复混音播放 - resumeAudioMixing pauseProgress:" + pauseProgress);
        if (mTRTCCloud != null) {
            if (audioEffectManager != null) {
                // A cancelled Timer cannot be rescheduled, so a resume after pause builds a new
                // timer and task first; a resume without a prior pause only resumes the track.
                audioEffectManager.resumePlayMusic(musicId);
                if (isPause) {
                    destroyTimer();
                    initTimer();
                    if (mTimer!=null) {
                        mTimer.schedule(mTimerTask, 0, 1000);
                    }
                    isPause = false;
                }
                pauseProgress = 0;
            }
        }
    }


    //调整音量
    public void adjustAudioMixingVolume(int value) {
        // Out-of-range values leave volume unchanged; a valid value is stored even with no cloud
        // and is applied by the next startAudioMixing.
        if (value>100||value<0) return;
        volume = value;
        if (mTRTCCloud != null) {
            if (audioEffectManager != null) {
                audioEffectManager.setAllMusicVolume(volume);// 设置混音音量
            }
        }
    }


    public void initTimer() {
        // Each tick reports the track position in whole seconds, for example 65432 ms becomes
        // "65"; the task reads musicId when it runs, so it follows the current track.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mTRTCCloud!=null && audioEffectManager != null) {
                    long currentPlayTime = audioEffectManager.getMusicCurrentPosInMS(musicId);//获取当前歌曲进度
                    String time = currentPlayTime / 1000 + "";
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("currentTime", time);
                }
            }
        };
        // The timer is created unscheduled; callers schedule mTimerTask once, since a TimerTask
        // cannot be scheduled twice.
        mTimer = new Timer();
    }

    public void destroyTimer() {
        // Cancelling both and clearing the fields means initTimer must run before the next
        // schedule; with nothing set this does nothing.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimer = null;
        mTimerTask = null;
    }


    //设置本地变声类型
    public int setLocalVoiceChanger(int type) {
        // Launcher types 0 to 6 map to SDK changer types in a fixed order that is not sequential;
        // any other type changes nothing yet still returns 1, and -1 means there is no cloud or
        // effect manager.
        if (mTRTCCloud != null) {
            if (audioEffectManager == null)
                audioEffectManager = mTRTCCloud.getAudioEffectManager();
            if (audioEffectManager != null) {
                if (type == 0) {
                    audioEffectManager.setVoiceChangerType(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_0);//即原声
                } else if (type == 1) {
                    audioEffectManager.setVoiceChangerType(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_3);
                } else if (type == 2) {
                    audioEffectManager.setVoiceChangerType(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_1);
                } else if (type == 3) {
                    audioEffectManager.setVoiceChangerType(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_2);
                } else if (type == 4) {
                    audioEffectManager.setVoiceChangerType(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_8);
                } else if (type == 5) {
                    audioEffectManager.setVoiceChangerType(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_11);
                } else if (type == 6) {
                    audioEffectManager.setVoiceChangerType(TXAudioEffectManager.TXVoiceChangerType.TXLiveVoiceChangerType_10);
                }
                return 1;//执行成功 -1执行失败
            }
            return -1;
        }
        return -1;
    }

    //设置本地混响类型
    public int setLocalVoiceReverbPreset(int type) {
        // Types 0 to 7 map to SDK reverb types in a fixed order that differs from
        // setKtvVoiceChanger, which maps type n to reverb n; other values change nothing and still
        // return 1.
        if (mTRTCCloud != null) {
            if (audioEffectManager == null)
                audioEffectManager = mTRTCCloud.getAudioEffectManager();
            if (audioEffectManager != null) {
                if (type == 0) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_0);//关闭混响
                } else if (type == 1) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_7);
                } else if (type == 2) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_4);
                } else if (type == 3) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_6);
                } else if (type == 4) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_2);
                } else if (type == 5) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_3);
                } else if (type == 6) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_1);
                } else if (type == 7) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_9);
                }
                return 1;//执行成功 -1执行失败
            }
            return -1;
        }
        return -1;
    }


    //app销毁相关资源
    public void disposeTRTCSdk() {
        try {
            // Teardown runs on a new thread, so this method returns before the cloud is destroyed.
            // initTRTCSDK waits for it.
            disposeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mTRTCCloud != null) {
                        // When leaveVoiceChannel already ran, mCallEnd is true and this music
                        // cleanup is skipped, since that path stopped the track and timer.
                        if (!AppConst.mCallEnd) {
                            if (audioEffectManager != null) {
                                audioEffectManager.stopPlayMusic(musicId);
                                audioEffectManager.setMusicObserver(musicId, null);//删除上一首歌曲的媒体事件回调
                                destroyTimer();
                            }
                        }
                        tryToStopPlayKtv();
                        destroyCopyrightedMedia();
                        mTRTCCloud.stopLocalAudio();
                        mTRTCCloud.exitRoom();
                        // The listener is detached before the handle is cleared and the shared
                        // instance destroyed, so this object's listener is no longer attached to
                        // the cloud afterwards.
                        mTRTCCloud.setListener(null);
                        mTRTCCloud = null;
                        audioEffectManager = null;
                        mTRTCParams = null;
                        // 销毁 TRTCCloud 单例
                        TRTCCloud.destroySharedInstance();
                    }
                }
            });
            disposeThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 获取唱歌版权API实例
    private void initCopyrightedMedia(String roomId) {
        // The media instance is created and initialised once and reused until
        // destroyCopyrightedMedia; the room id, scene and a cache limit of 50 songs are set again
        // on every call.
        if (copyrightedMedia == null) {
            copyrightedMedia = TXCopyrightedMedia.instance();
            copyrightedMedia.init();
        }
        copyrightedMedia.setExtInfo("RoomId", roomId);
        copyrightedMedia.setExtInfo("PlayScene", "Chat");
        copyrightedMedia.setMusicCacheMaxCount(50);

        // In a QiangGe room localSongFlg 0 gives clip type 1 and anything else 0, and a KTV room
        // always gets 0; other room types get no clip type.
        if (extParams == null) {
            extParams = new TXCMMusicExtParams();
            extParams.setBitrateDefinition("audio/default");
            //试听
            if ("QiangGe".equals(AppConst.roomType)) {
                if (localSongFlg == 0) {
                    extParams.setClipType(1);
                } else {
                    extParams.setClipType(0);
                }
            } else if ("Ktv".equals(AppConst.roomType)) {//ktv用版权音乐，不裁剪
                extParams.setClipType(0);
            }
        }

    }

    private void destroyCopyrightedMedia() {
        if (copyrightedMedia != null) {
            copyrightedMedia.destroy();
            copyrightedMedia = null;
        }
    }

    //设置歌词存放路径
    public void initDownLoadPath(String baseCachePath, String url) {
        cacheFilePath = baseCachePath + getFileDirByUrl(url) + "QiangGeResource/";
    }


    /**
     * 获取文件目录名
     */
    private static String getFileDirByUrl(String url) {
        // Cuts after the last '/', turns the first "://" into "/" and every ':' into "#0A"; a URL
        // with no '/' gives an empty string.
        return url.substring(0, url.lastIndexOf('/') + 1)
                .replaceFirst("://", "/")
                .replace(":", "#0A");
    }


    //开始下载歌曲资源
    public void startDownLoadSongResource(String allSongInfo, String preloadFlg,String songDownloadFlg,String lyricMidiDownloadFlg) {
        Log.i("ktv", "startDownLoadSongResource------"+allSongInfo+","+preloadFlg+","+songDownloadFlg+","+lyricMidiDownloadFlg);
        stop =false;
        testFlg = 0;
        if (downloadList == null) {
            downloadList = new ArrayList<>();
        } else {
            downloadList.clear();
        }
        if (downloadScoreList == null) {
            downloadScoreList = new ArrayList<>();
        } else {
            downloadScoreList.clear();
        }
        if (allSongInfo!=null&&!"".equals(allSongInfo)) {
            //songId,playToken,lyricUrl,midiUrl;songId,playToken,lyricUrl,midiUrl;......
            String[] allSongArray = allSongInfo.split(";");
            if (allSongArray!=null&&allSongArray.length>0) {
                int downIndex = 0;
                // Entries are queued only in KTV rooms; in other room types both lists stay empty
                // and the method just reports completion.
                for (int i = 0; i < allSongArray.length; i++) {
                    String oneSongInfo = allSongArray[i];
                    String[] oneSongArray = oneSongInfo.split(",");
                    if ("Ktv".equals(AppConst.roomType)) {
                        //判断是否下载歌曲
                        if ("1".equals(songDownloadFlg)) {
                            JSONObject songInfo = new JSONObject();
                            try {
                                songInfo.put("songId", oneSongArray[0]);
                                songInfo.put("playToken", oneSongArray[1]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // With preloadFlg "1" and more than one song, the first song is queued
                            // only when already cached and the rest always; for three songs with
                            // the first not cached, only the second and third are fetched.
                            if (downIndex == 0 && "1".equals(preloadFlg) && allSongArray.length > 1) {
                                //判断是否已下载过
                                if (copyrightedMedia != null) {
                                    if (copyrightedMedia.isMusicPreloaded(oneSongArray[0], extParams.toString())) {
                                        //当前歌曲原文件已经下载
                                        downloadList.add(songInfo);
                                    }
                                }
                            } else {
                                //正常添加下载列表
                                downloadList.add(songInfo);
                            }
                            // downIndex counts songs reached while song downloading is on, so the
                            // preload rule applies to the first entry only.
                            downIndex++;
                        }

                        //判断是否下载歌曲歌词和midi文件
                        if ("1".equals(lyricMidiDownloadFlg)) {
                            // Each song adds two file entries, lyric from field 2 and midi from
                            // field 3; a song string with fewer than four fields throws
                            // ArrayIndexOutOfBoundsException, which these catches do not handle.
                            JSONObject scoreInfo0 = new JSONObject();
                            try {
                                scoreInfo0.put("fileType", "lyric");
                                scoreInfo0.put("fileTag", oneSongArray[0]);
                                scoreInfo0.put("fileUrl", oneSongArray[2]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            downloadScoreList.add(scoreInfo0);
                            JSONObject scoreInfo1 = new JSONObject();
                            try {
                                scoreInfo1.put("fileType", "midi");
                                scoreInfo1.put("fileTag", oneSongArray[0]);
                                scoreInfo1.put("fileUrl", oneSongArray[3]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            downloadScoreList.add(scoreInfo1);
                        }
                    }
                }
            }
        }

        // Each list is handled on its own: an empty one sends downLoadAllSongResourceComplete by
        // itself, so with both empty the launcher gets the event twice.
        if (downloadList!=null&&downloadList.size()>0) {
            for (int i = 0; i < downloadList.size(); i++) {
                JSONObject oneSongInfo = downloadList.get(i);
                if (oneSongInfo==null) continue;
                downloadSongResource(oneSongInfo);
            }
        } else {
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downLoadAllSongResourceComplete", "");
        }

        if (downloadScoreList!=null&&downloadScoreList.size()>0) {
            // The folder is created before the pool starts, since DownloadOneFile opens its output
            // file directly under cacheFilePath.
            File fileTemp = new File(cacheFilePath);
            Log.i("music", "文件存储路径"+cacheFilePath);
            if (!fileTemp.exists()) {
                fileTemp.mkdirs();
                Log.i("music", "创建文件存储路径"+cacheFilePath);
            }
            downloadSongResourceFile(downloadScoreList);//开始下载歌词资源
        } else {
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downLoadAllSongResourceComplete", "");
        }
    }


    //ktv进入场景，预加载歌曲
    public void startDownloadKtvSong(String allSongInfo,String singerFlgStr) {
        // Resets every per-song KTV flag and takes one song as
        // "songId,playToken,lyricUrl,midiUrl", queuing its song, lyric and midi entries.
        stop =false;
        ktvDownloadLyricFlg = 0;//歌词下载状态   0-未开始 1-已结束
        ktvDownloadMidiFlg = 0;//midi下载状态    0-未开始 1-已结束
        ktvDownloadSongFlg = 0;//歌曲下载状态    0-未开始 1-已结束
        currentPitch = 0;//当前音高
        isHitFlg = "0";//是否命中
        lastUpdateTime = 0;
        lastUpdatePitchTime = 0;
        // A non-numeric singerFlgStr throws NumberFormatException here, after the download and
        // pitch flags above were already reset.
        isSingerFlg = Integer.parseInt(singerFlgStr);//是否是演唱者
        readyToScore = false;
        waitDownloadFlg = false;
        ktvPrepareSongFlg = 0;//0-歌曲未准备好，1-歌曲准备好
        songHasOriginAndAccomp = 0;//歌曲类型 0-原唱和伴唱都有  1-只有原唱  2-只有伴唱
        ktvTotalScore = 0;//唱歌总得分
        if (downloadList == null) {
            downloadList = new ArrayList<>();
        } else {
            downloadList.clear();
        }
        if (downloadScoreList == null) {
            downloadScoreList = new ArrayList<>();
        } else {
            downloadScoreList.clear();
        }
        Log.i("ktv", "预加载曲库歌曲 allSongInfo："+allSongInfo);
        if (allSongInfo!=null&&!"".equals(allSongInfo)) {
            String[] allSongInfoArray = allSongInfo.split(",");
            JSONObject songInfo = new JSONObject();
            try {
                songInfo.put("songId", allSongInfoArray[0]);
                songInfo.put("playToken", allSongInfoArray[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            downloadList.add(songInfo);

            JSONObject scoreInfo0 = new JSONObject();
            try {
                scoreInfo0.put("fileType", "lyric");
                scoreInfo0.put("fileTag", allSongInfoArray[0]);
                scoreInfo0.put("fileUrl", allSongInfoArray[2]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            downloadScoreList.add(scoreInfo0);
            JSONObject scoreInfo1 = new JSONObject();
            try {
                scoreInfo1.put("fileType", "midi");
                scoreInfo1.put("fileTag", allSongInfoArray[0]);
                scoreInfo1.put("fileUrl", allSongInfoArray[3]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            downloadScoreList.add(scoreInfo1);
        }
        if (initCopyRightFlg) {
            Log.i("ktv", "已完成初始化-开始下载");
            tryToDownloadKTVSong();
        } else {
            Log.i("ktv", "未完成初始化-等待");
            waitDownloadFlg = true;
        }

    }



    private void tryToDownloadKTVSong() {
        if (downloadList!=null&&downloadList.size()>0) {
            for (int i = 0; i < downloadList.size(); i++) {
                JSONObject oneSongInfo = downloadList.get(i);
                if (oneSongInfo==null) continue;
                downloadSongResource(oneSongInfo);
            }
        } else {
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downLoadAllSongResourceComplete", "");
        }

        if (downloadScoreList!=null&&downloadScoreList.size()>0) {
            File fileTemp = new File(cacheFilePath);
            Log.i("ktv", "文件存储路径"+cacheFilePath);
            if (!fileTemp.exists()) {
                fileTemp.mkdirs();
                Log.i("ktv", "创建文件存储路径"+cacheFilePath);
            }
            downloadSongResourceFile(downloadScoreList);//开始下载歌词资源
        } else {
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downLoadAllSongResourceComplete", "");
        }
    }



    //下载歌曲资源
    private void downloadSongResource(JSONObject oneSongInfo) {
        try {
            Log.i("ktv", "开始加载歌曲 oneSongInfo："+oneSongInfo.toString());
            // A missing songId or playToken makes getString throw, so the method ends in the catch
            // with no launcher event.
            if (oneSongInfo!=null && oneSongInfo.getString("songId") != null && oneSongInfo.getString("playToken") != null) {
                final String songId = oneSongInfo.getString("songId");
                String playToken = oneSongInfo.getString("playToken");
                if (stop || copyrightedMedia==null) return;
                //判断是否已下载过
                if (copyrightedMedia.isMusicPreloaded(songId, extParams.toString())) {
                    //当前歌曲原文件已经下载过
                    if (!stop && "Ktv".equals(AppConst.roomType)) {
                        // A cached song counts as downloaded at once; scoring starts here only if
                        // the lyric and midi files finished first, otherwise their own completions
                        // start it.
                        ktvDownloadSongFlg = 1;
                        Log.i("ktv", "ktv下载完歌曲");
                        //同时存在的时候才一起发送消息
                        if (isSingerFlg == 1) {
                            //演唱者的情况
                            if (ktvDownloadSongFlg == 1 && ktvDownloadLyricFlg == 1 && ktvDownloadMidiFlg == 1) {
                                startKtvScore(songId);
                            }
                        } else {
                            if (ktvDownloadSongFlg == 1 && ktvDownloadMidiFlg == 1) {
                                startKtvScore(songId);
                            }
                        }
                    }
                } else {
                    // The preload reports through a callback, so ktvDownloadSongFlg is set later,
                    // possibly on another thread; a failure sends ktvdownloadAllSongFailed unless
                    // stopped or the room type is no longer KTV.
                    copyrightedMedia.preloadMusic(songId, extParams.toString(), playToken, new ITXMusicPreloadCallback() {
                        @Override
                        public void onPreloadStart(String musicId, String extraInfo) {
                            Log.i("ktv", "开始预加载歌曲中 musicId："+musicId);
                        }
                        @Override
                        public void onPreloadProgress(String musicId, String extraInfo, float progress) {
                        }
                        @Override
                        public void onPreloadComplete(String musicId, String extraInfo, int errorCode, String msg) {
                            Log.i("ktv", "预加载歌曲结束 musicId："+musicId +" errorCode:"+errorCode+" msg:"+msg);
                            if (errorCode == 0) {
                                if (!stop && "Ktv".equals(AppConst.roomType)) {
                                    ktvDownloadSongFlg = 1;
                                    Log.i("ktv", "ktv下载完歌曲");
                                    //同时存在的时候才一起发送消息
                                    if (isSingerFlg == 1) {
                                        //演唱者的情况
                                        if (ktvDownloadSongFlg == 1 && ktvDownloadLyricFlg == 1 && ktvDownloadMidiFlg == 1) {
                                            startKtvScore(songId);
                                        }
                                    } else {
                                        if (ktvDownloadSongFlg == 1 && ktvDownloadMidiFlg == 1) {
                                            startKtvScore(songId);
                                        }
                                    }
                                }
                            } else {
                                Log.i("ktv", "预加载歌曲失败 musicId："+musicId +" errorCode:"+errorCode+" msg:"+msg);
                                if (!stop && "Ktv".equals(AppConst.roomType)) {
                                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvdownloadAllSongFailed", "preloadMusic songId:"+songId);
                                }
                            }
                        }
                    });
                }
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downLoadAllSongResourceComplete", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //下载歌词资源
    private void downloadSongResourceFile(List<JSONObject> scoreList) {
        if (scoreList != null && scoreList.size() > 0) {
            // Fields are pointed at a new latch and pool; tasks of an earlier batch keep the latch
            // and pool they were given.
            if (downLatch != null) {
                downLatch = null;
            }
            if (executor != null && !executor.isTerminated()) {
                // The earlier batch's downloads run on, then its threads end.
                executor.shutdown();
                executor = null;
            }
            // One latch count per file; for one song that is 2, lyric and midi, and the waiter
            // reports success only after both count down.
            threadCount = scoreList.size();//执行歌词下载的线程数量
            downLatch = new CountDownLatch(threadCount);//构造方法的参数指计数的次数 每条线程依次计数 等于threadCount后回调
            // The waiter is submitted first, so it takes one of the two threads and blocks there;
            // the files then run one after another on the other thread.
            executor = Executors.newFixedThreadPool(threadCore + 1);//线程池大小，减少创建线程的损耗
            // This batch's pool. Once a newer batch or a stop has replaced the field, a failure
            // here ends only this pool and tells no one.
            final ExecutorService pool = executor;
            executor.submit(
                    new DownloadResultListener(downLatch, new OnAllDownloadThreadResultListener() {
                        @Override
                        public void onSuccess() {
                            // A stop after all files finished still suppresses the completion
                            // event.
                            if (stop) return;
                            Log.i("ktv", "整体下载歌词文件线程完成");
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downLoadAllSongResourceComplete", "");
                        }

                        @Override
                        public void onFailed() {
                            if (stop || pool != executor) return;
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downLoadSongResourceFailed", "整体线程错误 - Parsing data error");
                        }
                    }));
            for (int i = 0; i < threadCount; i++) {
                // Each file gets its index and the total for progress callbacks, which this
                // listener ignores.
                executor.submit(new DownloadOneFile(downLatch, scoreList.get(i), i, threadCount, new OnDownloadThreadResultListener() {
                    @Override
                    public void onFinish(String fileType, String fileTag) {
                        if (stop) return;
                        Log.i("ktv", "单个文件下载成功，当前文件 fileType："+fileType+" fileTag:"+fileTag);
                        // A lyric lets a KTV listener show the lyric at once while a singer waits
                        // for all three pieces; a midi completes the scoring condition for either
                        // role; QiangGe rooms get one event per file.
                        if (testFlg==1 && "song".equals(fileType)) {
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("testDownloadOneSongComplete", fileTag);//欢唱调试用例
                        }else if(localSongFlg==0){//本地歌曲不走这里

                            if ("lyric".equals(fileType)) {//歌词下载完成
                                if ("Ktv".equals(AppConst.roomType)) {
                                    ktvDownloadLyricFlg = 1;
                                    if (isSingerFlg == 1) {
                                        //演唱者的情况
                                        if (ktvDownloadSongFlg == 1 && ktvDownloadLyricFlg == 1 && ktvDownloadMidiFlg == 1) {
                                            startKtvScore(fileTag);
                                        }
                                    } else {
                                        //观众的情况 - 歌词下载完单独向SDK发送通知
                                        String lyricPath = "QiangGeResource/"+fileTag+".vtt";
                                        // The path is relative to the base cache folder, matching
                                        // the QiangGeResource segment that initDownLoadPath
                                        // appends.
                                        AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvdownloadLyricComplete", lyricPath);
                                    }
                                } else if ("QiangGe".equals(AppConst.roomType)) {
                                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downloadOneSongLyricComplete", fileTag);//欢唱房间 -歌词下载完成，调用SDK播放资源接口
                                }
                            } else if ("midi".equals(fileType)) {//midi下载完成
                                if ("Ktv".equals(AppConst.roomType)) {
                                    ktvDownloadMidiFlg = 1;
                                    if (isSingerFlg == 1) {
                                        //演唱者的情况
                                        if (ktvDownloadSongFlg == 1 && ktvDownloadLyricFlg == 1 && ktvDownloadMidiFlg == 1) {
                                            startKtvScore(fileTag);
                                        }
                                    } else {
                                        //观众的情况 - midi文件下载完成开始打分任务
                                        if (ktvDownloadSongFlg == 1 && ktvDownloadMidiFlg == 1) {
                                            startKtvScore(fileTag);
                                        }
                                    }
                                } else if ("QiangGe".equals(AppConst.roomType)) {
                                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downloadOneSongScoreComplete", fileTag);//欢唱房间 -歌词midi下载完成，调用SDK播放资源接口
                                }

                            }
                        }else if(!"lyric".equals(fileType) && "song".equals(fileType)){
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("downloadOneSongComplete", fileTag);//本地房间 -歌曲下载完成，调用SDK播放资源接口
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // shutdownNow interrupts the DownloadResultListener waiting on the latch,
                        // and its onFailed returns early once stop is set. Only the first failing
                        // file of the current batch sets stop, so the failure event reaches the
                        // launcher at most once per batch.
                        pool.shutdownNow();//关闭资源
                        if (!stop && pool == executor) {
                            stop = true;
                            if ("Ktv".equals(AppConst.roomType)) {
                                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvdownloadAllSongFailed", "lyric&midi:"+errorMsg);
                            }
                        }
                        Log.i("ktv", "单个文件下载错误 str："+errorMsg);
                    }

                    @Override
                    public void onProgressChange(int fileSize, int downloadedSize, int index, int threadCount) {

                    }
                }));
            }
        }
    }


    /**
     * 线程池结束，各类参数初始化
     */
    //停止下载歌曲资源
    public void stopDownLoadSongResource() {
        Log.i("ktv", "停止下载歌曲");
        // Setting stop first makes a running download delete its partial file and makes preload
        // callbacks and result listeners skip their events.
        stop = true;
        if (copyrightedMedia != null && downloadList!=null && downloadList.size()>0) {
            for (int i = 0; i < downloadList.size(); i++) {
                JSONObject oneSongInfo = downloadList.get(i);
                if (oneSongInfo!=null) {
                    try {
                        if (oneSongInfo.getString("songId") != null && oneSongInfo.getString("playToken") != null) {
                            String songId = oneSongInfo.getString("songId");
                            copyrightedMedia.isMusicPreloaded(songId, extParams.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            downloadList.clear();
        }

        // Clearing executor and downLatch lets the next batch start fresh; a later onError from
        // this pool finds pool != executor and sends nothing.
        if (executor!=null && !executor.isTerminated()) {
            executor.shutdownNow();//关闭资源
            executor = null;
        }
        if (downLatch!=null) {
            downLatch = null;
        }
    }



/****************************************************ktv部分*****************************************************/

    //开启ear monitor
    public void setKtvEnableVoiceEarMonitor(String enableFlag) {
        // Only "0" and "1" act; other values and a missing effect manager leave ear monitoring as
        // it was.
        if (audioEffectManager!=null) {
            if ("0".equals(enableFlag)) {
                audioEffectManager.enableVoiceEarMonitor(false);
            } else if ("1".equals(enableFlag)) {
                audioEffectManager.enableVoiceEarMonitor(true);
            }
        }
    }


    //设置听到自己声音的音量
    public void setVoiceEarMonitorVolume(String volume) {
        Log.i("ktv", "setVoiceEarMonitorVolume volume="+volume);
        if (audioEffectManager!=null) {
            // The volume string must be numeric, since Integer.parseInt throws otherwise.
            audioEffectManager.setVoiceEarMonitorVolume(Integer.parseInt(volume));
        }
    }


    //设置原唱类型 - 伴唱0 原唱1
    public void setKtvOriginType(String originFlg) {
        // The choice is stored even without an effect manager, so ktvSetSongVolume and
        // playKtvSongWithTRtc reapply it. Playout and publish volumes move together: with
        // songVolume 60 and "0", the origin track is silent locally and remotely and the
        // accompaniment plays at 60.
        this.originFlg = originFlg;
        Log.i("ktv", "设置原唱flg="+originFlg);
        if (audioEffectManager!=null) {
            if ("0".equals(originFlg)) {
                //伴唱
                audioEffectManager.setMusicPlayoutVolume(originMusicId,0);
                audioEffectManager.setMusicPlayoutVolume(accompMusicId,songVolume);
                audioEffectManager.setMusicPublishVolume(originMusicId,0);
                audioEffectManager.setMusicPublishVolume(accompMusicId,songVolume);
            } else if ("1".equals(originFlg)) {
                //原唱
                audioEffectManager.setMusicPlayoutVolume(originMusicId,songVolume);
                audioEffectManager.setMusicPlayoutVolume(accompMusicId,0);
                audioEffectManager.setMusicPublishVolume(originMusicId,songVolume);
                audioEffectManager.setMusicPublishVolume(accompMusicId,0);
            }
        }
    }


    //设置播放状态类型 - 开启1/暂停0
    public void setKtvPauseType(String pauseFlg) {
        // Both tracks pause or resume together so they stay aligned; the sync timer keeps ticking,
        // since its work stops only when playMusicStatus changes.
        if (audioEffectManager!=null) {
            if ("0".equals(pauseFlg)) {
                //暂停
                audioEffectManager.pausePlayMusic(originMusicId);
                audioEffectManager.pausePlayMusic(accompMusicId);
            } else if ("1".equals(pauseFlg)) {
                //开启
                audioEffectManager.resumePlayMusic(originMusicId);
                audioEffectManager.resumePlayMusic(accompMusicId);
            }
        }
    }


    //ktv尝试关闭音乐播放
    public void tryToStopPlayKtv() {
        // Downloads and the sync timer stop before endPlayKtv is sent, so no further SEI updates
        // follow it; only a singer sends it, and a listener handling it runs this with isSingerFlg
        // 0, so the message is not sent back.
        stopDownLoadSongResource();//停止下载歌曲
        destroyKtvPlayingSongTimer();//停止同步歌词进度用的计时器
        if (isSingerFlg == 1) {
            //演唱者向观众下发停止播放消息
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sendMsg", "endPlayKtv");
                Log.i("ktv", "endPlayKtv--sendCustomCmdMsg");
                mTRTCCloud.sendSEIMsg(jsonObject.toString().getBytes(), 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            stopPlayKtvSong();//停止播放歌曲
        }
        // Scoring stops for both roles, detaching the frame listener and finishing any scorer,
        // before the role and play state are reset.
        stopKtvScore();//停止打分
        //重置部分参数为未播放状态
        isSingerFlg = 0;//是否是演唱者
        ktvPrepareSongFlg = 0;//0-歌曲未准备好，1-歌曲准备好
        playMusicStatus = 0;//播放状态
        songHasOriginAndAccomp = 0;//歌曲类型 0-原唱和伴唱都有  1-只有原唱  2-只有伴唱
        ktvTotalScore = 0;//唱歌总得分
        Log.i("ktv", "KTV主动停止播放歌曲");
    }


    //设置音频混响效果
    public void setKtvVoiceChanger(String effectType) {
        // Sets the reverb type, mapping n to reverb n for 0 to 11; other values change nothing,
        // and a non-numeric string throws NumberFormatException.
        int type = Integer.parseInt(effectType);
        if (mTRTCCloud != null) {
            if (audioEffectManager != null) {
                if (type == 0) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_0);
                } else if (type == 1) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_1);
                } else if (type == 2) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_2);
                } else if (type == 3) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_3);
                } else if (type == 4) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_4);
                } else if (type == 5) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_5);
                } else if (type == 6) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_6);
                } else if (type == 7) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_7);
                } else if (type == 8) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_8);
                } else if (type == 9) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_9);
                } else if (type == 10) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_10);
                } else if (type == 11) {
                    audioEffectManager.setVoiceReverbType(TXAudioEffectManager.TXVoiceReverbType.TXLiveVoiceReverbType_11);
                }
            }
        }
    }


    //KTV设置本地声音采集
    public void setKtvLocalAudio(String openFlg) {
        // Turning capture on marks a playing singer's mic live again and restarts capture, with
        // media system volume, only for an anchor; turning it off stops capture for any role and,
        // for a playing singer, zeroes pitch and hit so the timer reports silence.
        if (mTRTCCloud!=null) {
            Log.i("ktv", "设置本地音频采集 - openFlg："+openFlg+" currentRole:"+currentRole);
            if ("1".equals(openFlg)) {
                //开启本地音频采集
                if ("Ktv".equals(AppConst.roomType)  && isSingerFlg == 1 && playMusicStatus == 2) {
                    singerLocalFlg = 1;
                }
                if (currentRole == TRTCCloudDef.TRTCRoleAnchor) {
                    mTRTCCloud.setSystemVolumeType(TRTCCloudDef.TRTCSystemVolumeTypeMedia);
                    mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC);
                }
            } else {
                //关闭本地音频采集
                if ("Ktv".equals(AppConst.roomType)  && isSingerFlg == 1 && playMusicStatus == 2) {
                    Log.i("ktv", "演唱者重置音高数据");
                    singerLocalFlg = 0;
                    currentPitch = 0;
                    isHitFlg = "0";
                }
                mTRTCCloud.stopLocalAudio();
            }
        }
    }


    //开始播放KTV
    public void startPlayKtvSong(String songId,int songVolume,int manVolume,String originFlg,String earMonitorFlg,String earMonitorVolume) {
        // Resetting the update times to 0 makes the first timer tick after start send position and
        // pitch at once.
        Log.i("ktv", "开始播放ktv歌曲："+songId);
        currentPitch = 0;//当前音高
        isHitFlg = "0";//是否命中
        lastUpdateTime = 0;
        lastUpdatePitchTime = 0;
        //1、停止上次播放歌曲
        stopPlayKtvSong();
        // Playback needs the song cached; if it is not, the old song has still been stopped and
        // nothing else happens, with no launcher event.
        if (copyrightedMedia != null&& copyrightedMedia.isMusicPreloaded(songId, extParams.toString())) {
            //2、本地歌曲可用，开始播放新歌曲
            playMusicStatus = 2;
            singerLocalFlg = 1;
            // The status and mic flag are set before this call, since the frame listener and
            // scorer callbacks check them as soon as the tracks run.
            playKtvSongWithTRtc(songId,songVolume,manVolume,originFlg,earMonitorFlg,earMonitorVolume);
            //3、开始播放歌曲成功之后，主动通知对端设备
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sendMsg","startPlayKtvSong");
                jsonObject.put("startPlayKtvSong", "1");
                Log.i("ktv", "startPlayKtvSong--sendCustomCmdMsg");
                // Listeners act on this only after their own scorer is prepared, as onRecvSEIMsg
                // checks ktvPrepareSongFlg.
                mTRTCCloud.sendSEIMsg(jsonObject.toString().getBytes(), 1);
            } catch (JSONException e) {
                Log.i("ktv", "sendSEIerror="+e.toString());
                e.printStackTrace();
            }
        }

    }

    //设置歌曲音量
    public void ktvSetSongVolume(int value) {
        // The value is stored and applied through setKtvOriginType, so it goes only to the track
        // originFlg selects; without an effect manager the call is dropped.
        if (value> 100||value<0) return;
        if (mTRTCCloud != null&& audioEffectManager != null) {
                songVolume = value;
                this.setKtvOriginType(originFlg);
        }
    }
    //收到开始播放时，更新麦音量
    public void ktvSetManVolume(int volume) {
        // Sets microphone capture volume with no range check; setMicphoneState uses the same call
        // with 100 or 0.
        if (mTRTCCloud != null) {
            mTRTCCloud.setAudioCaptureVolume(volume);
        }
    }

    //开始播放KTV歌曲
    private void playKtvSongWithTRtc(String songId, int songVolume,int manVolume,String originFlg,String earMonitorFlg,String earMonitorVolume) {
        // When called from startPlayKtvSong, stopPlayKtvSong has just cleared the effect manager,
        // so it is fetched again here.
        if (audioEffectManager == null)
            audioEffectManager = mTRTCCloud.getAudioEffectManager();
        if (audioEffectManager != null) {
            // Track kind 0 is used below as origin and 1 as accompaniment; a null or empty URI
            // means that version is missing.
            this.songVolume = songVolume;
            //原唱和伴唱uri
            String originMusicUri = TXCopyrightedMedia.genMusicURI(songId,0, extParams.toString());
            String accompMusicUri = TXCopyrightedMedia.genMusicURI(songId,1, extParams.toString());
            //判断是否有原唱和伴唱
            if (originMusicUri==null||"".equals(originMusicUri)||accompMusicUri==null||"".equals(accompMusicUri)) {
                // With one version missing, originFlg is forced to the one that exists, for
                // example only origin gives type 1 and flag "1"; with both missing the type keeps
                // its earlier value.
                if (originMusicUri!=null&&!"".equals(originMusicUri)) {
                    songHasOriginAndAccomp = 1;
                    this.originFlg = "1";//强制
                } else if (accompMusicUri!=null&&!"".equals(accompMusicUri)) {
                    songHasOriginAndAccomp = 2;
                    this.originFlg = "0";//强制
                }
            } else {
                songHasOriginAndAccomp = 0;
                this.originFlg = originFlg;
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("SetSongHasOriginAndAccomp", songHasOriginAndAccomp+"");
            Log.i("ktv", "origintUri:"+originMusicUri);
            Log.i("ktv", "accompUri:"+accompMusicUri);
            //歌曲总长度
            songDuration = audioEffectManager.getMusicDurationInMS(originMusicUri);
            // songDuration is read from the origin URI and sent to listeners in onStart and in
            // every ktvCurrentSongInfo message.
            Log.i("ktv", "歌曲总时长 - totalTime："+songDuration);

            // Both ids are stopped before the new tracks start, and only the origin id gets the
            // observer, so onStart and onComplete follow the origin track.
            audioEffectManager.stopPlayMusic(originMusicId);
            audioEffectManager.stopPlayMusic(accompMusicId);
            //新加监听
            audioEffectManager.setMusicObserver(originMusicId, mTXMusicPlayObserver);
            //设置原唱音乐
            TXAudioEffectManager.AudioMusicParam musicParam = new TXAudioEffectManager.AudioMusicParam(originMusicId, originMusicUri);
            musicParam.publish = true;//播放到直播间
            //设置伴唱音乐
            TXAudioEffectManager.AudioMusicParam musicParam1 = new TXAudioEffectManager.AudioMusicParam(accompMusicId, accompMusicUri);
            musicParam1.publish = true;//播放到直播间
            // Volume is set before starting, and setKtvOriginType runs again after startPlayMusic
            // to apply it to the freshly started tracks.
            ktvSetSongVolume(songVolume);//设置歌曲播放音量
            ktvSetManVolume(manVolume);//设置麦播放音量
            // The sync timer is rebuilt here but not scheduled; onStart schedules it once the
            // origin track has started.
            ktvPlayingSongTimestampMs = 0;//数据同步计时器，初始化 ms为单位
            Log.i("ktv", "开始播放原唱音乐 ktvPlayingSongTimestampMs = 0");
            destroyKtvPlayingSongTimer();
            initKtvPlayingSongTimer();

            audioEffectManager.startPlayMusic(musicParam);//开始播放
            audioEffectManager.startPlayMusic(musicParam1);
            setKtvOriginType(this.originFlg);//"0":伴唱 "1":原唱
            //开启ear monitor
            setKtvEnableVoiceEarMonitor(earMonitorFlg);
            // Ear monitor volume is set only when monitoring is being enabled.
            if (earMonitorFlg.equals("1")) {
                setVoiceEarMonitorVolume(earMonitorVolume);//设置听到自己声音的音量
            }

        }
    }

    //更新开始播放KTV状态
    public void updatePlayKtvStatusByTRtc(int playSongStatus,int lastTime) {
        // For a device arriving mid-song: status 2 marks the song started but leaves the timer
        // unscheduled, and status 3 also seeds the position, so lastTime 42000 makes the first
        // tick report 42035; other statuses are ignored.
        if (playSongStatus == 2 || playSongStatus == 3) {
            Log.i("ktv", "中途进入 - 给听众发送歌曲播放状态通知 playSongStatus: "+playSongStatus+" lastTime:"+lastTime);
            ktvPlayingSongTimestampMs = 0;//数据同步计时器，初始化 ms为单位
            destroyKtvPlayingSongTimer();
            initKtvPlayingSongTimer();
            playMusicStatus = 2;
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startKtvSong", "1");
            //同步歌曲时间轴
            if (playSongStatus == 3) {
                ktvPlayingSongTimestampMs = lastTime;
                Log.i("ktv", "演唱者播放中 ktvPlayingSongTimestampMs = 0");
                startKtvPlayingSongTimer();
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startKtvPlayingSongTimer", "");
            }
        }
    }


    //初始化同步ktv数据计时器
    private void initKtvPlayingSongTimer() {
        //开启进度计时器
        if (ktvPlayingSongTimer == null) {
            ktvPlayingSongTimer = new Timer();
        }
        if (ktvPlayingSongTimerTask == null) {
            ktvPlayingSongTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Work happens only while playMusicStatus is 2; each tick adds the 35 ms
                    // period, so 30 ticks move the counter by 1050 ms.
                    if (playMusicStatus == 2) {
                        ktvPlayingSongTimestampMs = ktvPlayingSongTimestampMs + 35;
                        if ("Ktv".equals(AppConst.roomType)) {
                            if (isSingerFlg == 1) {
                                //自己本地当前播放的毫秒时间
                                //目前只同步了原唱
                                long currentPlayTime = audioEffectManager.getMusicCurrentPosInMS(originMusicId);//获取当前歌曲进度

                                //如果离上一次同步超过1s，则执行同步
                                JSONObject originObj = new JSONObject();
                                boolean updatePitchFlg = false;
                                long curSystemTime = System.currentTimeMillis();
                                // Since lastUpdateTime starts at 0, the first tick always passes;
                                // after that, about once a second the singer's counter snaps to
                                // the real track position and that position goes into the SEI
                                // message.
                                if ((curSystemTime-lastUpdateTime) > 1000) {
                                    lastUpdateTime = curSystemTime;
                                    try {
                                        originObj.put("ktvLyricPtsMS",currentPlayTime);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    //用本地播放进度校准计时
                                    ktvPlayingSongTimestampMs = currentPlayTime;
                                }

                                // Pitch and hit go out when more than 70 ms have passed, which
                                // with 35 ms ticks is about every third tick; each message carries
                                // songDuration, and ktvLyricPtsMS only when the one-second check
                                // passed on the same tick.
                                if ((curSystemTime-lastUpdatePitchTime) > 70) {
                                    updatePitchFlg = true;
                                    lastUpdatePitchTime = curSystemTime;
                                    try {
                                        originObj.put("pitch", currentPitch);
                                        originObj.put("isHit", isHitFlg);
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("sendMsg","ktvCurrentSongInfo");
                                        jsonObject.put("songDuration", songDuration);
                                        jsonObject.put("ktvCurrentSongInfo", originObj);
                                        mTRTCCloud.sendSEIMsg(jsonObject.toString().getBytes(), 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The launcher gets the counter on every 35 ms tick and ktvPitch
                                // only on ticks that sent pitch.
                                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvLyricPtsMS", ktvPlayingSongTimestampMs+"");
                                if (updatePitchFlg) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("pitch", currentPitch);
                                        jsonObject.put("isHit", isHitFlg);
                                    } catch (JSONException e) {

                                    }
                                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvPitch", jsonObject.toString());
                                }
                            } else {
                                // A listener only advances and reports its counter; onRecvSEIMsg
                                // overwrites it whenever the singer's ktvLyricPtsMS arrives.
                                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvLyricPtsMS", ktvPlayingSongTimestampMs+"");
                            }
                        }
                    }
                }
            };
        }
    }


    //开始同步ktv数据计时器
    public void startKtvPlayingSongTimer() {
        // Timer.schedule throws IllegalStateException if the timer was cancelled or this task was
        // already scheduled. Each start therefore needs a fresh destroyKtvPlayingSongTimer and
        // initKtvPlayingSongTimer pair first. The 35 ms period must match the step added in the
        // task.
        if (ktvPlayingSongTimer!=null&&ktvPlayingSongTimerTask!=null) {
            ktvPlayingSongTimer.schedule(ktvPlayingSongTimerTask, 0, 35);
        }
    }

    //销毁同步ktv数据计时器
    private void destroyKtvPlayingSongTimer() {
        // After this, startKtvPlayingSongTimer does nothing until initKtvPlayingSongTimer runs
        // again.
        if (ktvPlayingSongTimer != null) {
            ktvPlayingSongTimer.cancel();
        }
        if (ktvPlayingSongTimerTask != null) {
            ktvPlayingSongTimerTask.cancel();
        }
        ktvPlayingSongTimer = null;
        ktvPlayingSongTimerTask = null;
    }



    //KTV开始打分
    // The song, lyric and midi downloads finish on different threads, and more than one may find
    // all flags set; only the first starts scoring, until readyToScore is cleared again.
    public synchronized void startKtvScore(String songId) {
        if (readyToScore) return;
        if (copyrightedMedia != null) {
            ktvTotalScore = 0;
            // Captured frames arrive as 882 mono samples at 44100 Hz, 20 ms each, matching the
            // sample rate and channel count given to the scorer below.
            TRTCCloudDef.TRTCAudioFrameCallbackFormat trtcAudioFrameCallbackFormat = new TRTCCloudDef.TRTCAudioFrameCallbackFormat();
            trtcAudioFrameCallbackFormat.channel = 1;
            trtcAudioFrameCallbackFormat.sampleRate = 44100;
            trtcAudioFrameCallbackFormat.samplesPerCall = 882;
            mTRTCCloud.setCapturedAudioFrameCallbackFormat(trtcAudioFrameCallbackFormat);
            mTRTCCloud.setAudioFrameListener(mTRTCAudioFrameListener);
            Log.i("ktv", "startKtvScore---");
            // File names follow DownloadOneFile, lyric as songId.vtt and midi as songId.pitch,
            // both under cacheFilePath.
            String lyricPath = cacheFilePath + songId + ".vtt";
            String midiPath = cacheFilePath + songId + ".pitch";
            Log.i("ktv", "lyricPath---"+lyricPath);
            Log.i("ktv", "midiPath---"+midiPath);
            TXSongScoreConfig config = new TXSongScoreConfig();
            config.sampleRate = 44100; //设置音频采样率
            config.channel = 1; // 设置音频通道数
            config.lyricFilePath = lyricPath; //设置本地歌词文件
            config.noteFilePath = midiPath; //设置本地 midi 文件
            score = copyrightedMedia.createSongScore(config);
            score.setSongScoreCallback(new ITXSongScoreCallback() {
                @Override
                public void onMIDISCoreUpdate(int currentScore, int totalScore, int curIndex) {
                    Log.i("ktv", "输出每句歌词的分数 songTag:"+songId+" currentScore:"+currentScore+" totalScore:"+totalScore+" curIndex:"+curIndex);
                    //目前只给演唱者打分
                    if ("Ktv".equals(AppConst.roomType) && isSingerFlg == 1) {
                        // Only positive line scores get the bonus: 70 shows as 90, 85 as 100 after
                        // the cap, and 0 stays 0; ktvTotalScore sums the shown values.
                        if (currentScore>0) {
                            currentScore += 20;//显示分数给加20
                            if (currentScore>100) {
                                currentScore = 100;//封顶100
                            }
                        }
                        ktvTotalScore += currentScore;//唱歌加的分数
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("currentScore", currentScore);
                            jsonObject.put("totalScore", ktvTotalScore);
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvMidiSCore", jsonObject.toString());
                            //给对端发送
                            JSONObject originObj = new JSONObject();
                            originObj.put("sendMsg", "ktvAddScoreInfo");
                            originObj.put("ktvAddScoreInfo", jsonObject);//返回总分
                            // Listeners get the same current and total score and pass it to the
                            // launcher in onRecvSEIMsg.
                            mTRTCCloud.sendSEIMsg(originObj.toString().getBytes(), 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onMIDIGroveAndHint(boolean isMark, float hintValue, float timeValue, int pitch) {
                    if ("Ktv".equals(AppConst.roomType)  && isSingerFlg == 1 && singerLocalFlg == 1) {
                        //只给开麦的演唱者记录命中和音高
                        if (isMark) {
                            isHitFlg = "1";
                        } else {
                            isHitFlg = "0";
                        }
                        currentPitch = pitch;
                    }

                }

                @Override
                public void onMIDIScoreFinish(int[] perScore, int runningScore) {
                    // stopKtvScore clears readyToScore before calling finish(), so the finish
                    // callback destroys the score here and drops it. A finish that arrives after
                    // startKtvScore has set readyToScore again leaves the object alive.
                    if (!readyToScore) {
                        if (score != null) {
                            score.destroy();
                            score = null;
                        }
                    }
                }

                @Override
                public void onMIDIScorePrepared() {
                    Log.i("ktv", "onMIDIScorePrepared---");
                    if (score!=null) {
                        //演唱满分
                        int total = score.calculateTotalScore();
                        Log.i("ktv", "total---"+total);
                        TXSongScoreNoteItem[] allGrove = score.getAllGrove();
                        String midiText = "";//midi格式坐标值
                        //输出所有音符的开始时间、结束时间、持续时间和音高
                        for (int i = 0; i < allGrove.length; i++) {
                            // Each note adds "start,end,duration,height;", so two notes give two
                            // groups each ending in a semicolon.
                            midiText = midiText+allGrove[i].startTime+","+allGrove[i].endTime+","+allGrove[i].duration+","+allGrove[i].noteHeight+";";
                        }
                        JSONObject jsonObject = new JSONObject();
                        String lyricPath1 = "QiangGeResource/"+songId+".vtt";
                        try {
                            jsonObject.put("lyricPath", lyricPath1);
                            jsonObject.put("midiText", midiText);
                            jsonObject.put("allTotalScore", total);
                        } catch (JSONException e) {

                        }
                        // Setting this lets listeners act on start and sync SEI messages; the
                        // singer gets lyric path, note text and maximum score, a listener only the
                        // note text.
                        ktvPrepareSongFlg = 1;//歌曲已预加载
                        if (isSingerFlg == 1) {
                            //演唱者的情况
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvdownloadAllSongComplete", jsonObject.toString());
                        } else {
                            //观众的情况
                            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvdownloadMidiComplete", midiText);
                        }
                    }
                }

                @Override
                public void onMIDIScoreError(int errCode, String errMsg) {
                    Log.i("ktv", "onMIDIScoreError---"+errCode+","+errMsg);
                    // A scorer error reaches the launcher as a download failure for this song.
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvdownloadAllSongFailed", "onMIDIScoreError:"+songId);
                }
            });
            // prepare reports through onMIDIScorePrepared or onMIDIScoreError; readyToScore is set
            // right after, so a later completion for the same song returns at the top.
            score.prepare();
            readyToScore = true;
        }
    }

    //尝试停止打分
    public void stopKtvScore() {
        // Detaching the frame listener first stops new frames reaching score.process before
        // finish; mTRTCCloud must be non-null here, as it is dereferenced without a check.
        mTRTCCloud.setAudioFrameListener(null);
        readyToScore = false;
        if (score!=null) {
            score.finish();//在回调中去销毁
        }
        Log.i("ktv", "结束打分");
    }




    //停止播放KTV歌曲
    public void stopPlayKtvSong() {
        try {
            Log.i("ktv", "停止播放音频");
            if (mMusicTrack != null) {
                mMusicTrack.stop();  //停止播放
                mMusicTrack.destroy();  //调用destroy方法会释放该音乐的所有资源
                mMusicTrack = null;
            }
            // Both tracks and observers are cleared and the effect manager reference dropped, so
            // the next KTV play or effect call fetches it again; playMusicStatus goes to 0 even
            // with no cloud.
            if (mTRTCCloud!=null && audioEffectManager!= null) {
                audioEffectManager.stopPlayMusic(originMusicId);//停止播放原唱音乐
                audioEffectManager.stopPlayMusic(accompMusicId);//停止播放伴唱音乐
                audioEffectManager.setMusicObserver(originMusicId, null);//删除原唱媒体事件回调
                audioEffectManager.setMusicObserver(accompMusicId, null);//删除伴唱媒体事件回调
                audioEffectManager = null;
            }
            playMusicStatus = 0;//播放状态
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Waits until every file of the batch has counted down the shared latch; an interrupt, which
     * shutdownNow sends, turns into onFailed instead of onSuccess.
     */
    public class DownloadResultListener implements Runnable {
        private CountDownLatch downLatch;//计数器
        private OnAllDownloadThreadResultListener listener;//全部线程结束后的回调

        public DownloadResultListener(CountDownLatch downLatch, OnAllDownloadThreadResultListener listener) {
            this.downLatch = downLatch;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                downLatch.await();//等待计数归零后才继续执行后续的操作
                listener.onSuccess(); //如果没有异常发生 则执行成功
            } catch (InterruptedException e) {
                e.printStackTrace();
                listener.onFailed();
            }
        }
    }

    //下载歌词线程池的回调
    public interface OnAllDownloadThreadResultListener {
        //全部下载完成的回调
        void onSuccess();

        //全部下载完成的回调 异常
        void onFailed();
    }

    //多线程下载类型的回调
    public interface OnDownloadThreadResultListener {
        //下载文件成功
        void onFinish(String fileType, String fileTag);

        //下载异常
        void onError(String errorMsg);

        //下载进度
        void onProgressChange(int fileSize, int downloadedSize, int index, int threadCount);
    }

    //单个文件下载的多线程
    public class DownloadOneFile implements Runnable {
        private CountDownLatch downLatch;//计数器
        private int index;//第几个线程
        private int totalCount;//总线程
        private OnDownloadThreadResultListener listener;// 回调
        private String fileName;//文件名称
        private String fileTag;//文件标识，一般用音频id表示
        private String fileType;//文件类型
        private String fileUrl;//文件url
        /**
         * The target name comes from the entry: in a KTV room midi becomes fileTag.pitch and lyric
         * fileTag.vtt; any other type or room leaves fileName null, and run then counts the file
         * as done without downloading.
         */
        public DownloadOneFile(CountDownLatch downLatch, JSONObject oneSongObj, int index, int totalCount, OnDownloadThreadResultListener listener) {
            this.downLatch = downLatch;
            this.index = index;
            this.totalCount = totalCount;
            this.listener = listener;
            //组装参数
            if (oneSongObj!=null) {
                Log.i("ktv", "下载单个歌词文件 oneSongObj："+oneSongObj.toString());
                try {
                    fileTag = oneSongObj.getString("fileTag");
                    fileType = oneSongObj.getString("fileType");
                    fileUrl = oneSongObj.getString("fileUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if ("Ktv".equals(AppConst.roomType)) {
                if (fileTag != null && !"".equals(fileTag)) {
                    if ("midi".equals(fileType)) {
                        this.fileName = fileTag+".pitch";
                        Log.i("ktv", "this.fileName==="+fileName);
                    } else if ("lyric".equals(fileType)) {
                        this.fileName = fileTag+".vtt";
                        Log.i("ktv", "this.fileName==="+fileName);
                    }
                }
            }
        }

        @Override
        public void run() {
            //1、寻找文件地址
            if (fileName != null && !"".equals(fileName)) {
                // Test runs save under testCacheFilePath instead; either way an existing file
                // counts as complete without any check of its contents.
                String saveName = cacheFilePath+fileName;
                if (testFlg == 1) {
                    saveName = testCacheFilePath+fileName;
                }
                File file = new File(saveName);
                Log.i("ktv", "下载文件"+saveName);
                //2、文件已存在！
                if (file.exists()) {
                    Log.i("ktv", "前文件已存在"+saveName);
                    downLatch.countDown();//计数减一
                    listener.onFinish(fileType, fileTag);
                } else {
                    //3、开始下载文件
                    HttpURLConnection urlConnection = null;
                    InputStream is = null;
                    BufferedInputStream bis = null;
                    FileOutputStream fos = null;
                    boolean isDone = false;//当前线程是否已完成
                    try {
                        URL url = new URL(fileUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(30000);
                        urlConnection.setReadTimeout(30000);
                        //4、验证链接是否正确
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            Log.i("ktv", "请求下载路径完成");
                            is = urlConnection.getInputStream();
                            int fileSize = urlConnection.getContentLength();
                            //5、写入文件
                            bis = new BufferedInputStream(is);
                            // The stream opens in append mode, but this runs only when the file
                            // did not exist, and every failure deletes the file, so a retry starts
                            // from an empty file.
                            fos = new FileOutputStream(file, true); //追加写入
                            byte[] bytes = new byte[1024 * 4];     // 4 KB
                            int len;
                            int downLoadSize = 0;
                            while ((len = bis.read(bytes)) != -1) {
                                // On stop the partial file is deleted and the loop breaks; stop is
                                // seen again below, so the file is deleted once more and onError
                                // runs.
                                if (stop) {
                                    //立即停止，关闭并清空数据
                                    Log.i("qiangge", "js - 立即停止读取文件");
                                    file.delete();
                                    break;
                                }
                                fos.write(bytes, 0, len);
                                downLoadSize += len; //下载进度
                                listener.onProgressChange(fileSize, downLoadSize, index, totalCount);
                            }
                            isDone = true;
                        } else {
                            Log.i("qiangge", "请求下载路径失败");
                            // A non-OK reply calls onError here and again below, since isDone
                            // stays false; the exception paths do the same, and the stop check in
                            // onError keeps the launcher to one failure event.
                            listener.onError("Download data error!");
                        }
                    } catch (SocketTimeoutException e) {
                        listener.onError("Connection Timed Out.");
                    } catch (IOException e) {
                        listener.onError("Please check your internet connection.");
                    } catch (NumberFormatException e) {
                        listener.onError("Parsing data error!");
                    } catch (Exception e) {
                        listener.onError("Parsing data error!");
                    } finally {
                        try {
                            if (bis != null) {
                                bis.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If closing fails, run returns without counting down or reporting, so
                            // the waiter stays blocked until the pool is shut down.
                            return;
                        }
                    }
                    // Only success counts the latch down; any failure leaves it, so
                    // DownloadResultListener cannot report success for the batch.
                    if (isDone && !stop) {
                        downLatch.countDown();//计数减一，全部完成后解除等待
                        listener.onFinish(fileType, fileTag);
                    } else {
                        file.delete();
                        listener.onError("Download data error!");
                    }
                }
            } else {
                //没有文件名，直接算完成
                downLatch.countDown();//计数减一，全部完成后解除等待
                listener.onFinish(fileType, fileTag);
            }
        }
    }





    /**
     * Turns SDK callbacks into launcher events, choosing ktv_ or music_ names from the room type;
     * events go through AppConst.MAIN_ACTIVITY, and the activity passed in is held only weakly.
     */
    protected class TRTCCloudImplListener extends TRTCCloudListener {
        private WeakReference<MainActivity> mContext;

        public TRTCCloudImplListener(MainActivity activity){
            super();
            mContext = new WeakReference<>(activity);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo){
            Log.i("trtc", "sdk callback onError errCode:"+errCode);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("error",errCode);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_agora_error_event", jsonObject.toString());
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo){
            Log.i("trtc", "sdk callback onWarning warningCode:"+warningCode);
        }
        @Override
        public void onEnterRoom(long result){
            // A positive result means the room was entered; zero or negative is only logged, with
            // no launcher event.
            if (result > 0) {
                //进房成功
                if ("Ktv".equals(AppConst.roomType)) {
                    //开启黑帧推流，用于发送 SEI 消息
                    mTRTCCloud.callExperimentalAPI("{\"api\":\"enableBlackStream\",\"params\": {\"enable\":true}}");
                }
                // 已加入房间，重置下标志
                AppConst.mCallEnd = false;
                // mCallEnd goes back to false so a later dispose stops music itself.
                String channel = "";
                Log.i("trtc", "本地加入频道成功:"+result);
                JSONObject jsonObject = new JSONObject();
                try {
                    if (mTRTCParams!=null) {
                        channel = mTRTCParams.strRoomId;
                        jsonObject.put("channel",channel);
                        jsonObject.put("uid",mTRTCParams.userId);
                        jsonObject.put("elapsed",0);
                    }
                } catch (JSONException e) {
                }
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_join_channel_success_event", jsonObject.toString());

                if (!initCopyRightFlg && ("QiangGe".equals(AppConst.roomType) || "Ktv".equals(AppConst.roomType))) {
                    initCopyRightFlg = true;
                    //初始化版权音乐api
                    initCopyrightedMedia(channel);
                    //判断是否有待下载歌曲
                    if (waitDownloadFlg) {
                        waitDownloadFlg = false;
                        Log.i("ktv", "等待初始化完成-已完成初始化-开始下载");
                        tryToDownloadKTVSong();
                    }
                }
            } else {
                Log.i("ktv", "本地加入频道失败:"+result);
            }
        }

        @Override
        public void onExitRoom(int reason){
            Log.i("trtc", "本地离开频道成功 - reason: "+reason);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("stats",0);
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_leave_channel_success_event", jsonObject.toString());
        }

        @Override
        public void onSwitchRole(int errCode, String errMsg){
            if (errCode == 0) {
                Log.i("trtc", "本地切换角色的事件成功");
            } else {
                Log.i("trtc", "本地切换角色的事件失败 errCode："+errCode+" errMsg:"+errMsg);
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId){
            Log.i("trtc", "远端用户加入当前房间 userId:"+userId);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uid",userId);
                jsonObject.put("elapsed",0);
            } catch (JSONException e) {
            }
            // Join, leave and remote audio events use ktv_ names in KTV rooms and music_ names
            // elsewhere, with uid holding the user id string.
            if ("Ktv".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktv_user_joined_event", jsonObject.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_user_joined_event", jsonObject.toString());
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason){
            Log.i("trtc", "远端用户离开当前房间 userId:"+userId+" reason:"+reason);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uid",userId);
                jsonObject.put("reason",reason);
            } catch (JSONException e) {
            }
            if ("Ktv".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktv_user_offline_event", jsonObject.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_user_offline_event", jsonObject.toString());
            }
        }


        @Override
        public void onUserAudioAvailable(String userId, boolean available){
            Log.i("trtc", "某远端用户发布/取消了自己的音频 userId:"+userId+" available:"+available);
        }

        @Override
        public void onRemoteAudioStatusUpdated(String userId, int status, int reason, Bundle extraInfo){
            Log.i("trtc", "远端音频状态变化的事件回调 userId:"+userId+" status:"+status+" reason:"+reason);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uid",userId);
                jsonObject.put("state",status);
                jsonObject.put("reason",reason);
            } catch (JSONException e) {
            }
            if ("Ktv".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktv_remote_audio_state_changed_event", jsonObject.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_remote_audio_state_changed_event", jsonObject.toString());
            }
        }

        @Override
        public void onConnectionLost(){
            Log.i("trtc", "SDK 与云端的连接已经断开");
        }

        @Override
        public void onTryToReconnect(){
            Log.i("trtc", "SDK 正在尝试重新连接到云端");
        }

        @Override
        public void onConnectionRecovery(){
            Log.i("trtc", "SDK 与云端的连接已经恢复");
            // 已加入房间，重置下标志
            AppConst.mCallEnd = false;

            JSONObject jsonObject = new JSONObject();
            try {
                if (mTRTCParams!=null) {
                    jsonObject.put("channel",mTRTCParams.strRoomId);
                    jsonObject.put("uid",mTRTCParams.userId);
                    jsonObject.put("elapsed",0);
                }
            } catch (JSONException e) {
            }
            AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_rejoin_channel_success_event", jsonObject.toString());
        }

        @Override
        public void onAudioRouteChanged(int newRoute, int oldRoute){
            Log.i("trtc", "当前音频路由发生变化 newRoute:"+newRoute+" oldRoute:"+oldRoute);
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume){
            //音量提示
            try {
                if (userVolumes != null && userVolumes.size() > 0) {
                    for (int i = 0; i < userVolumes.size(); i++) {
                        if (userVolumes.get(i) != null) {
                            String userId = userVolumes.get(i).userId;
                            // Only the local user's volume is reported, taken from an entry with
                            // an empty user id or this user's id; the method returns at the first
                            // match, so remote volumes never reach the launcher.
                            if (userId == null || "".equals(userId) || mTRTCParams.userId.equals(userId)) {
                                int volume = userVolumes.get(i).volume;
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("speakers", "0");
                                jsonObject.put("totalVolume", volume);
                                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_audio_volume_indication_event", jsonObject.toString());
                                return;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            if (available) {
                mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, null);
            }
            else {
                mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            }
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] message) {
            // The bytes are decoded with the platform default charset and parsed as JSON; messages
            // without sendMsg are ignored and a parse failure is only logged.
            String strMsg = new String(message);
           try {

               JSONObject jsonObject = new JSONObject(strMsg);
               if (jsonObject.has("sendMsg")) {
                   String sendCustomMsg = jsonObject.getString("sendMsg");
                   if ("startPlayKtvSong".equals(sendCustomMsg)) {
                       String startPlayKtvSong = jsonObject.getString("startPlayKtvSong");
                       // A listener whose scorer is not prepared ignores the start; otherwise it
                       // rebuilds the sync timer and marks playing, but waits for
                       // startKtvPlayingSongTimer before scheduling it.
                       if ("Ktv".equals(AppConst.roomType) && "1".equals(startPlayKtvSong) && ktvPrepareSongFlg == 1) {
                           Log.i("ktv", "sendseimsg,是ktv准备开始播放歌曲消息");
                           ktvPlayingSongTimestampMs = 0;//数据同步计时器，初始化 ms为单位
                           destroyKtvPlayingSongTimer();
                           initKtvPlayingSongTimer();//init同步计时器
                           playMusicStatus = 2;
                           AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startKtvSong", "1");
                       }
                   } else if ("startKtvPlayingSongTimer".equals(sendCustomMsg)) {
                       //观众开始同步播放进度
                       if (ktvPrepareSongFlg == 1) {
                           // Scheduling relies on the timer built by the start message; if that
                           // message never arrived the timer is null and this call does nothing.
                           startKtvPlayingSongTimer();//开始KTV数据同步
                           long songDuration1 = jsonObject.getLong("songDuration");
                           AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startKtvPlayingSongTimer", songDuration1+"");
                       }
                   } else if ("ktvCurrentSongInfo".equals(sendCustomMsg)) {
                       if (ktvPrepareSongFlg == 1) {
                           // Recovers a listener that missed the start messages, for example after
                           // returning from the background: it does both start steps at once, then
                           // applies the singer's position.
                           if (playMusicStatus != 2) {//若当前是未播放的状态，派发事件
                               Log.i("ktv", "当前播放状态未处于播放状态（后台返回用）");
                               ktvPlayingSongTimestampMs = 0;//数据同步计时器，初始化 ms为单位
                               destroyKtvPlayingSongTimer();//重新创建计时器
                               initKtvPlayingSongTimer();
                               playMusicStatus = 2;
                               AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startKtvSong", "1");//通知1状态
                               startKtvPlayingSongTimer();//开始KTV数据同步
                               long songDuration1 = jsonObject.getLong("songDuration");
                               AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("startKtvPlayingSongTimer", songDuration1+"");//通知2状态
                           }
                           JSONObject originObj = jsonObject.getJSONObject("ktvCurrentSongInfo");
                           // Only messages sent on the singer's one-second check carry
                           // ktvLyricPtsMS; the rest just forward pitch and hit.
                           if (originObj.has("ktvLyricPtsMS")) {
                               long lyricPtsMS = originObj.getLong("ktvLyricPtsMS");
                               //把本地的时间设置成对端主动推来的
                               ktvPlayingSongTimestampMs = lyricPtsMS;
                           }
                           if ("Ktv".equals(AppConst.roomType) && originObj!=null) {
                               AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvPitch", originObj.toString());
                           }
                       }
                   } else if ("endPlayKtv".equals(sendCustomMsg)) {
                       // The stop runs with this device's own flags, and a listener does not send
                       // endPlayKtv back.
                       tryToStopPlayKtv();
                   } else if ("ktvAddScoreInfo".equals(sendCustomMsg)) {
                       JSONObject originObj = jsonObject.getJSONObject("ktvAddScoreInfo");
                       if ("Ktv".equals(AppConst.roomType) && originObj!=null) {
                           AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("ktvMidiSCore", originObj.toString());
                       }
                   }
               }
           } catch (JSONException e) {
               Log.i("ktv", "onRecvSEIMsgerr="+e.toString()+",jsonObject="+AppConst.jsonObject.toString());
               e.printStackTrace();
           }
       }

        @Override
        public void onNetworkQuality(final TRTCCloudDef.TRTCQuality trtcLocalQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            // An empty user id marks the local quality entry; the launcher gets its numeric
            // quality, the text is only logged, and remote entries are ignored.
            if ("".equals(trtcLocalQuality.userId)) {
                String desc = "未定义";
                switch (trtcLocalQuality.quality) {
                    case TRTCCloudDef.TRTC_QUALITY_Excellent:
                        desc = "当前网络非常好";
                        break;
                    case TRTCCloudDef.TRTC_QUALITY_Good:
                        desc = "当前网络比较好";
                        break;
                    case TRTCCloudDef.TRTC_QUALITY_Poor:
                        desc = "当前网络一般";
                        break;
                    case TRTCCloudDef.TRTC_QUALITY_Bad:
                        desc = "当前网络较差";
                        break;
                    case TRTCCloudDef.TRTC_QUALITY_Vbad:
                        desc = "当前网络很差";
                        break;
                    case TRTCCloudDef.TRTC_QUALITY_Down:
                        desc = "当前网络不满足 TRTC 最低要求";
                        break;
                }
                Log.i("ktv", "*********************************************onNetworkQuality:"+desc);
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("KtvLocalNetworkQuality", trtcLocalQuality.quality+"");
            }
        }
    }
}
