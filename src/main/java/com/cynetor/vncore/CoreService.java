/*
 * Abstract set of app-specific hooks: activity lifecycle callbacks that each receive a context,
 * factories for the main frame, panels, widgets and list data items, a custom action handler and a
 * card view class lookup by type. Two public option flags ride along with the hooks.
 */
package com.cynetor.vncore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.WidgetsPanel;

import org.json.JSONObject;

abstract public class CoreService {
        
        /**
         * These hooks mirror the Activity callbacks of the same names, but take the Context as an
         * explicit argument.
         */
        abstract public void onCreate(Context context, Bundle savedInstanceState);
        abstract public void onStart(Context context);
        abstract public void onResume(Context context);
        abstract public void onStop(Context context);
        abstract public void onPause(Context context);
        abstract public void onRestart(Context context);
        abstract public void onDestroy(Context context);
        abstract public void onActivityResult(int requestCode, int resultCode, Intent intent);
        
        abstract public ContentPanelStack getMainFrame(Context context);
        abstract public ContentPanel getMainPanel(Context context);
        
        abstract public ContentPanel createBackView(Context context, int page);
        abstract public ContentPanel createContentPanel(Context context, int page, Object arg, WidgetsPanel.WidgetsPanelListener listener);
        
        abstract public void experience(Context context, Object experience);
        abstract public Widget createWidget(Context context, double latitude, double longitude, JSONObject productInfo, String nmsContentData, Widget.ActionListener actionListener);
        abstract public ListViewAdapter.BaseDataType create(double latitude, double longitude, JSONObject productInfo, String nmsContentData, Widget.ActionListener actionListener);
        abstract public boolean processCustomAction(Context context, int what, Object object);
        
        abstract public Class<?> getCardViewClass(int type);

        /**
         * Both flags default to false; as plain public fields, any holder of the service can
         * change them.
         */
        public boolean activeOrdersOnly = false;
        
        public boolean optionalPostalCode = false;
}
