// Stand-in for the ZXing scanner UI's decode handler: starts the camera stand-in's preview, decodes each picture it
// hands over with ZXing core (all formats unless given, every code in the picture, as a camera moving over it would
// find them), passes a found code to the capture host and waits; the host's "zxing_restart_preview" id message passes
// the picture's next code, or starts the preview again.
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
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.ui.camera.CameraManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public final class CaptureActivityHandler extends Handler implements CameraManager.FrameReceiver {
    private static final int DECODE = 0x7a780001;

    private final CaptureActivity m_Activity;
    private final CameraManager m_Camera;
    private final MultiFormatReader m_Reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> m_Hints;
    private final ArrayDeque<Result> m_Found = new ArrayDeque<>();
    private Bitmap m_Picture;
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
        m_Hints = hints;
        android.content.Context c = activity.caGetContext();
        m_RestartId = c.getResources().getIdentifier("zxing_restart_preview", "id", c.getPackageName());
        restartPreview();
    }

    private void restartPreview() {
        if (!m_Found.isEmpty()) {
            m_Activity.caHandleDecode(m_Found.poll(), m_Picture.copy(Bitmap.Config.ARGB_8888, true), 1f);
            return;
        }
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

    /**
     * Decoding runs right here on the main looper, unlike ZXing's Android client, whose handler
     * hands each preview frame to a separate decode thread and waits for its reply.
     */
    private void decode(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            m_Found.addAll(Arrays.asList(new GenericMultipleBarcodeReader(m_Reader).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), m_Hints)));
        } catch (ReaderException e) {
            return;
        } finally {
            m_Reader.reset();
        }
        m_Camera.stopPreview();
        m_Picture = frame;
        restartPreview();
    }

    /**
     * Unlike ZXing's Android client, there is no decode thread to tell to quit and join, so
     * stopping the preview and dropping queued messages is all this does.
     */
    public void quitSynchronously() {
        m_Camera.stopPreview();
        removeMessages(DECODE);
        m_Found.clear();
        if (m_RestartId != 0) removeMessages(m_RestartId);
    }
}
