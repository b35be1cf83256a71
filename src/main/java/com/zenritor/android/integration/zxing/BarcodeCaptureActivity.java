/*
 * Runs a continuous barcode scan. The camera opens once the activity is resumed and the preview
 * surface exists, whichever happens second, and closes in onPause. Each text the ZXing handler
 * decodes arrives in caHandleDecode, is added to an on-screen list with a beep and vibration, and
 * the preview restarts at once so scanning goes on. The other ca methods hand the handler this
 * activity's context, camera manager, handler and viewfinder. Back puts the collected texts into
 * the result before finishing.
 */
package com.zenritor.android.integration.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.zxing.Result;
import com.google.zxing.ui.BeepManager;
import com.google.zxing.ui.CaptureActivity;
import com.google.zxing.ui.CaptureActivityHandler;
import com.google.zxing.ui.ViewfinderView;
import com.google.zxing.ui.camera.CameraManager;
import com.zenritor.android.integration.zxing.integrator.IntentIntegrator;
import com.zenritor.android.webviewintegrator.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The embedded scanner that IntentIntegrator starts: it lists every new code the camera finds and
 * scans on; Back returns the codes listed under SCAN_RESULTS, or cancels when there are none.
 */
public class BarcodeCaptureActivity extends Activity implements CaptureActivity, SurfaceHolder.Callback {

    /**
     * Rebuilt on every onResume and closed in onPause, so it is only in use while the activity is
     * in the foreground.
     */
    private CameraManager cameraManager;
    /**
     * Null whenever the camera is not running, which is why caRestartPreviewAfterDelay checks it
     * before posting.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    private BeepManager beepManager;
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether onResume can open the
     * camera at once or must wait for the surface callback.
     */
    private boolean hasSurface = false;

    /**
     * The adapter's backing list, in scan order with no repeats; it is also what Back returns.
     */
    private final ArrayList<String> barcodes = new ArrayList<String>();
    private ArrayAdapter<String> barcodesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxinglib_capture);

        viewfinderView = (ViewfinderView) findViewById(R.id.zxinglib_viewfinder_view);
        barcodesAdapter = new ArrayAdapter<String>(this, R.layout.barcode_row, barcodes);
        ((ListView) findViewById(R.id.zxinglib_barcodes_list)).setAdapter(barcodesAdapter);
        beepManager = new BeepManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        cameraManager = new CameraManager(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.zxinglib_preview_view)).getHolder();
        // After a pause the surface can still exist, and surfaceCreated will not fire again, so
        // the camera is opened here.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The handler is stopped and dropped before the driver closes.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        cameraManager.closeDriver();
        // While no surface exists, the callback added in onResume is removed, so it cannot open
        // the camera while the activity is paused.
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.zxinglib_preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // With an empty list no result is set, and the caller receives the default
        // RESULT_CANCELED, a cancelled scan.
        if (!barcodes.isEmpty()) {
            setResult(RESULT_OK, new Intent(IntentIntegrator.ACTION_SCAN).putStringArrayListExtra(IntentIntegrator.EXTRA_RESULTS, barcodes));
        }
        super.onBackPressed();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            cameraManager.openDriver(surfaceHolder);
            // The torch follows the caller's EXTRA_FRONT_LIGHT and stays off when the extra is
            // absent.
            cameraManager.setTorch(getIntent().getBooleanExtra(IntentIntegrator.EXTRA_FRONT_LIGHT, false));
            // The handler is created only after the driver has opened, so a failed open leaves it
            // null.
            handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
        } catch (IOException e) {
            Log.w("BarcodeCaptureActivity", "No camera", e);
            // Without a camera nothing can be scanned: return the codes listed so far, or cancel.
            onBackPressed();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A second creation call while a surface is already held does not open the camera again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nothing is reopened here; the next surfaceCreated, or onResume with a surface, opens the
        // camera.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void caHandleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // The camera keeps seeing a code until it is moved on: a code is listed once.
        if (!barcodes.contains(rawResult.getText())) {
            beepManager.playBeepSoundAndVibrate();
            barcodes.add(rawResult.getText());
            barcodesAdapter.notifyDataSetChanged();
        }
        // The preview restarts with no delay after every decode, new or repeated, so scanning
        // continues while the activity is in front.
        caRestartPreviewAfterDelay(0L);
    }

    @Override
    public void caRestartPreviewAfterDelay(long delayMS) {
        if (handler != null) {
            // The id of the restart message is looked up by resource name in this app's package.
            handler.sendEmptyMessageDelayed(getResources().getIdentifier("zxing_restart_preview", "id", getPackageName()), delayMS);
        }
    }

    @Override
    public Context caGetContext() {
        return this;
    }

    @Override
    public void caStartActivity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void caSetResult(int resultCode, Intent data) {
        setResult(resultCode, data);
    }

    @Override
    public void caFinish() {
        finish();
    }

    @Override
    public CameraManager caGetCameraManager() {
        return cameraManager;
    }

    @Override
    public Handler caGetHandler() {
        return handler;
    }

    @Override
    public ViewfinderView caGetViewfinderView() {
        return viewfinderView;
    }

    @Override
    public void caDrawViewfinder() {
        viewfinderView.drawViewfinder();
    }
}
