package com.cynetor.vngamecenter.ui.gamecenter;

import android.content.Context;

import com.cynetor.vncore.ui.core.ContentPanel;

/**
 * The panel GameCenterHomePanel.videos() pushes; nothing calls that method, so only its
 * constructor is here.
 */
public class GameCenterVideosPanel extends ContentPanel {
    public GameCenterVideosPanel(Context context) {
        super(context);
    }
}
