/*
 * Builds a header bar with an empty title and reads a JSON parameter naming a React Native source:
 * either a configured entry URL plus a module name, or a content panel whose first script is
 * joined onto the shared base script.
 */
package com.cynetor.vncore.ui.panels;

import android.content.Context;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.core.ContentPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactNativePanel extends ContentPanel {

    private String url;
    private String contentJS;
    private String module;

    final private String BUNDLE_FILENAME = "ReactNativeBundle.bundle";

    public ReactNativePanel(Context context, Object param) {
        super(context);

        m_HeaderBar = ContentPanel.HeaderBar.create(this, "");

        if (param != null && param instanceof JSONObject) {
            Configs.Config config = Configs.getInstance().getConfig();
            JSONObject data = (JSONObject) param;
            // When both keys are present, "url" wins and "content_source" is ignored.
            if (data.has("url")) {
                url = config.getConfigEntryUrl(data.optString("url"));
                module = data.optString("module");
            } else if (data.has("content_source")) {
                String react_script = config.getReactBaseJS();
                JSONObject content_data =
                        config.getContentPanel(data.optString("content_source"));
                JSONArray react_scripts = content_data.optJSONObject("react_content").optJSONArray("js");
                // optString(0) yields an empty string for an empty js array, leaving contentJS
                // equal to the base script.
                final String content_script = react_scripts.optString(0);
                contentJS = react_script + content_script;
                module = content_data.optJSONObject("react_content").optString("module");
            }
        }
    }
}
