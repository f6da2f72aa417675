package com.telrario.tianheiiapppay;

import android.app.Activity;

/**
 * The screen that uploads photos or recordings, typed by AppConst.UPLOAD_ACTIVITY. Nothing in this
 * code opens it yet.
 */
public class UploadActivity extends Activity {
}
