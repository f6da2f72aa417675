/*
 * Holds the app's shared process-wide state as public static fields that any class reads and
 * writes directly: the current main and upload activities, send and download progress flags, JSON
 * payloads for posts and private chats with their upload-key maps, login details, audio SDK
 * settings and the external storage root. The JSON objects, lists and the path are built once when
 * the class loads. Activities passed to addActivity are kept so that exit() can finish them and
 * then end the process.
 */
package com.telrario.tianheiiapppay;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConst {
    public static MainActivity MAIN_ACTIVITY; // 主activity
    public static UploadActivity UPLOAD_ACTIVITY; // 上传照片或者录像的activity

    // 朋友圈相关
    public  static  boolean  sendPYQProcessFlg = false; // 发送进度

    public  static String  pyqVideoUrl  = ""; // 视频录制地址
    public  static String  serverUrl  = ""; // 服务地址
    public  static String  videoFlg  = "";
    public  static String  videoFristPic  = "";
    public  static  int recordVideoType = 0;  // 0 ,frompyq 1 fromAudit

    public  static String  videoUrl  = ""; // 视频播放地址
    public  static String  videoReviewPicUrl  = ""; // 视频预览图地址

    public static int AUDIO_MIN_TIME = 1000; // 录音最小时长
    public static int AUDIO_MAX_TIME = 60000; // 录音最大时长

    public static int VIDEO_MIN_TIME = 2000; // 录像最小时长

    /**
     * Each JSON holder here is a single shared instance, so a change made by one screen is seen by
     * every other reader until something reassigns the field.
     */
    public static JSONObject  pyqJsonObject = new JSONObject(); // 朋友圈json
    public static JSONObject  picKeyJson = new JSONObject(); // 图片上传response钥匙圈

    public static JSONObject  siLiaoJsonObject = new JSONObject(); // 私聊json
    public static JSONObject  siLiaoPicKeyJson = new JSONObject(); // 图片上传response钥匙圈

    public static String warnStr = "";
    public static File videoFile = null; // 视频文件

    public static JSONArray compressJsonArray = new JSONArray();

    public static Boolean isCompressFlg = false;

    public static int Video_Compress_Count = 0;

    public static JSONObject  jsonObject = new JSONObject();

    public static boolean sendProcessFlg = false;  // 私聊发送进度

    public static boolean sendDownloadProcessFlg = false;// 下载单例声音动画标志位

    public  static String UserName = "";

    public  static String Password = "";
    public static String loginToken = "" ;

    public static List MediaCacheList = new ArrayList();
    public static Boolean isCacheFlg = false;

    public  static  String playingAudioKey  = "";

    public  static  String fuid  = ""; // 主播uid

    public static String APP_ID = "YOUR_WECHAT_APP_ID";
    public static String APP_PACEAGE_NAME = "com.telrario.tianheiiapppay";

    // 存贮路径
    public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "tianhei" + "/";

    /**
     * Only addActivity writes this list and nothing in this class removes entries, so exit()
     * finishes every activity added since the class loaded.
     */
    private static List<Activity> activityList = new LinkedList<>();
    public static String roomType = "";
    public static String lineShareInfo = ""; // 线下专属分享海报地址

    public static String AGORA_APP_ID = "";
    public static String NERTC_APP_KEY = "";
    public static int TENCENT_APP_ID = 0;

    public static int AGORA_PROFILE = 1;
    public static int AGORA_SCENARIO = 3;
    public static int AUDIO_SDKTYPE = 0;
    public static int NERTC_PROFILE = 6;
    public static int NERTC_SCENARIO = 2;

    public static Boolean mCallEnd = true;

    public static String SpeakingID = "";

    public static Boolean hasPhonePermission = false;

    /**
     * No duplicate check is made, so an activity added twice is finished twice by exit().
     */
    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * finish() only requests each activity's teardown; System.exit(0) then ends the process
     * straight away.
     */
    public static void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        System.exit(0);
    }

    public static String GAME_INFO_PATH = "";

}
