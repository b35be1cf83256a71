// Stand-in for the ZXing scanner UI's capture host: what the decode handler needs from the screen that scans.
package com.google.zxing.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.ui.camera.CameraManager;

public interface CaptureActivity {
    Context caGetContext();
    void caStartActivity(Intent intent);
    void caSetResult(int resultCode, Intent data);
    void caFinish();
    CameraManager caGetCameraManager();
    Handler caGetHandler();
    ViewfinderView caGetViewfinderView();
    void caDrawViewfinder();
    void caHandleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    void caRestartPreviewAfterDelay(long delayMS);
}
