// Stand-in for the ZXing scanner UI's decode handler: starts the camera stand-in's preview, decodes each picture it
// hands over with ZXing core (all formats unless given), passes a found code to the capture host and waits; the host's
// "zxing_restart_preview" id message starts the preview again.
package com.google.zxing.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.ui.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public final class CaptureActivityHandler extends Handler implements CameraManager.FrameReceiver {
    private static final int DECODE = 0x7a780001;

    private final CaptureActivity m_Activity;
    private final CameraManager m_Camera;
    private final MultiFormatReader m_Reader = new MultiFormatReader();
    private final int m_RestartId;

    public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        m_Activity = activity;
        m_Camera = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) hints.putAll(baseHints);
        if (decodeFormats != null && !decodeFormats.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        m_Reader.setHints(hints);
        android.content.Context c = activity.caGetContext();
        m_RestartId = c.getResources().getIdentifier("zxing_restart_preview", "id", c.getPackageName());
        restartPreview();
    }

    private void restartPreview() {
        m_Camera.startPreview(this);
        m_Activity.caDrawViewfinder();
    }

    @Override
    public void onFrame(Bitmap frame) {
        obtainMessage(DECODE, frame).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE) {
            decode((Bitmap) message.obj);
        } else if (message.what == m_RestartId && m_RestartId != 0) {
            restartPreview();
        }
    }

    private void decode(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result;
        try {
            result = m_Reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        } catch (ReaderException e) {
            return;
        } finally {
            m_Reader.reset();
        }
        m_Camera.stopPreview();
        m_Activity.caHandleDecode(result, frame.copy(Bitmap.Config.ARGB_8888, true), 1f);
    }

    public void quitSynchronously() {
        m_Camera.stopPreview();
        removeMessages(DECODE);
        if (m_RestartId != 0) removeMessages(m_RestartId);
    }
}
