/*
 * Lists widgets as rows of a divider-less ListView under the header area of a WidgetsPanel.
 * buildContent turns each typed JSON object into a row through WidgetHelper.create, appends it to
 * contentList and hands the list to the adapter. clearContent empties contentList and gives the
 * adapter an empty list.
 */
package com.cynetor.vncore.ui.panels;

import android.content.Context;
import android.widget.ListView;

import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetsListPanel extends WidgetsPanel {

    protected ListViewAdapter listAdaptor;
    protected ListView listView;
    /**
     * Rows accumulate across buildContent calls until clearContent runs.
     */
    protected ListViewAdapter.DisplayDataList contentList = new ListViewAdapter.DisplayDataList(null);

    public WidgetsListPanel(Context context,
                            String contentSourcePanelName,
                            JSONObject contentData,
                            WidgetsPanelListener widgetsPanelListener,
                            int typesSize) {

        super(context, contentSourcePanelName, contentData, widgetsPanelListener);

        listAdaptor = new ListViewAdapter(getContext(), typesSize);

        listView = new ListView(getContext());
        listView.setAdapter(listAdaptor);
        listView.setDividerHeight(0);
        addView(listView);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        super.doLayout(contentWidth, contentHeight);

        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        // Header View
        int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        // Only the header's height is reserved here; the list takes the remaining height, clamped
        // at zero, measured AT_MOST that height but laid out to fill it.
        y += headerHeight;  h -= headerHeight;  h = Math.max(h, 0);

        if (listView != null) {
            listView.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            listView.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void setBackColor(int color) {
        setBackgroundColor(color);
        listView.setBackgroundColor(color);
    }

    @Override
    protected void clearContent() {
        contentList.clear();

        listAdaptor.Update(new ListViewAdapter.DisplayDataList(null));
    }

    @Override
    protected void buildContent(JSONArray contentData, String contextUrl) {
        for (int index = 0; index < contentData.length(); index++) {
            JSONObject obj = contentData.optJSONObject(index);
            if (obj != null) {
                try {
                    // getString throws JSONException when "type" is missing, so such entries are
                    // skipped without a row.
                    String type = obj.getString("type");
                    if (type != null) {
                        contentList.add(WidgetHelper.create(obj, contextUrl, widgetListener));
                    }
                } catch (JSONException e) {}
            }
        }

        listAdaptor.Update(contentList);

        // Lays the panel out again now that the adapter holds the new rows.
        doLayout();
    }
}
