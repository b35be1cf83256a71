// Stand-in for the ZXing scanner UI's camera (a device): there is no camera here; a run gives the picture the camera
// sees with setFrame(bitmap), and an open camera that is previewing hands each new picture once to its decoder.
package com.google.zxing.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
    /** Receives the pictures of a previewing camera. */
    public interface FrameReceiver {
        void onFrame(Bitmap frame);
    }

    private static Bitmap s_Frame;
    private static boolean s_FrameSeen = true;
    private static CameraManager s_Open;

    private final Context m_Context;
    private boolean m_Open = false;
    private boolean m_Torch = false;
    private int m_Rotation = 0;
    private Rect m_FramingRect;
    private FrameReceiver m_Receiver;

    public CameraManager(Context context) {
        m_Context = context;
    }

    /** For a run: the picture in front of the camera from now on (null: nothing). */
    public static void setFrame(Bitmap frame) {
        CameraManager open;
        synchronized (CameraManager.class) {
            s_Frame = frame;
            s_FrameSeen = (frame == null);
            open = s_Open;
        }
        if (open != null) open.deliver();
    }

    public static synchronized Bitmap getFrame() {
        return s_Frame;
    }

    public synchronized boolean isOpen() { return m_Open; }

    public void openDriver(SurfaceHolder holder) throws IOException {
        synchronized (CameraManager.class) {
            if (s_Open != null && s_Open != this) throw new IOException("Camera in use");
            s_Open = this;
        }
        m_Open = true;
    }

    public void closeDriver() {
        stopPreview();
        synchronized (CameraManager.class) {
            if (s_Open == this) s_Open = null;
        }
        m_Open = false;
        m_Torch = false;
    }

    public void startPreview(FrameReceiver receiver) {
        m_Receiver = receiver;
        deliver();
    }

    public void stopPreview() {
        m_Receiver = null;
    }

    private void deliver() {
        Bitmap frame;
        synchronized (CameraManager.class) {
            if (!m_Open || m_Receiver == null || s_FrameSeen) return;
            s_FrameSeen = true;
            frame = s_Frame;
        }
        m_Receiver.onFrame(frame);
    }

    public void setTorch(boolean on) { m_Torch = on; }
    public void setOrientationRotation(int rotation) { m_Rotation = rotation; }
    public void setManualFramingRect(Rect rect) { m_FramingRect = rect; }
    public Rect getFramingRect() { return m_FramingRect; }
}
