// Stand-in for the ZXing scanner UI's light sensor (a device): there is no sensor here, so it never switches the torch.
package com.google.zxing.ui;

import android.content.Context;

import com.google.zxing.ui.camera.CameraManager;

public final class AmbientLightManager {
    private CameraManager m_CameraManager;

    public AmbientLightManager(Context context) {
    }

    public void start(CameraManager cameraManager) {
        m_CameraManager = cameraManager;
    }

    public void stop() {
        m_CameraManager = null;
    }
}
