/*
 * Lets the user pick one of six UI config states from a vertical radio list under a header bar.
 * Each button's tag holds the config key; clicking a button writes that key to Settings, refreshes
 * Configs and closes the panel. activate() checks the button whose tag matches the stored config
 * through update(), which also triggers a relayout.
 */
package com.cynetor.stadium.ui.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;

import java.util.ArrayList;

public class UIConfigStatesPanel extends ContentPanel {
    private RadioGroup radioGroup;

    /**
     * rbListener is a field initializer, so it is already assigned when this body runs after
     * super(context) and can be attached to each button.
     */
    public UIConfigStatesPanel(final Context context) {
        super(context);
        m_HeaderBar = ContentPanel.HeaderBar.create(this, "UI Config states");

        radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        this.addView(radioGroup);


        ArrayList<RadioButton> radioButtons = getRadioButtons(context);
        for (RadioButton rb : radioButtons) {
            rb.setOnClickListener(rbListener);
            radioGroup.addView(rb);
        }
    }

    /**
     * The tag, not the visible text, is the value saved; the cast holds because getRadioButtons
     * sets a String tag on every button.
     */
    private View.OnClickListener rbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v instanceof RadioButton) {
                RadioButton rb = (RadioButton)v;
                String configUI = (String)rb.getTag();
                Settings.getInstance().setUIConfig(configUI);
                Configs.getInstance().refresh();
                closePanel();
            }
        }
    };

    /**
     * Display text and saved key are kept separate; to add a state, add a button here with a
     * unique String tag.
     */
    private ArrayList<RadioButton> getRadioButtons(Context context) {
        ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
        RadioButton rb = null;
        rb = new RadioButton(context);
        rb.setText("No Tickets");
        rb.setTag("no_tickets");
        radioButtons.add(rb);

        rb = new RadioButton(context);
        rb.setText("Upcoming Show");
        rb.setTag("upcoming_show");
        radioButtons.add(rb);

        rb = new RadioButton(context);
        rb.setText("Pre-Show");
        rb.setTag("pre_show");
        radioButtons.add(rb);

        rb = new RadioButton(context);
        rb.setText("At Show");
        rb.setTag("at_show");
        radioButtons.add(rb);

        rb = new RadioButton(context);
        rb.setText("At Show w/out Tickets");
        rb.setTag("at_show_no_tics");
        radioButtons.add(rb);

        rb = new RadioButton(context);
        rb.setText("Unknown");
        rb.setTag("unknown");
        radioButtons.add(rb);

        return radioButtons;
    }

    /**
     * The radio group is placed directly below the header at its measured width and natural
     * height.
     */
    @Override
    protected void doLayout(int w, int h) {
        int x = 0, y = 0, nW = w;
        final int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

        m_HeaderBar.layout(x, y, x + nW, y + headerBarHeight);
        y += headerBarHeight;

        radioGroup.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        final int buttonsW = radioGroup.getMeasuredWidth();
        final int buttonsH = radioGroup.getMeasuredHeight();
        radioGroup.layout(x, y, x + buttonsW, y + buttonsH);
    }

    @Override
    public void activate() {
        super.activate();
        // A null config becomes "", which matches no tag, so no button is checked.
        update(Settings.getInstance().getUIConfig() != null ? Settings.getInstance().getUIConfig() : "");
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    /**
     * Every button is set explicitly, matches to true and all others to false, so at most one ends
     * up checked when tags are unique.
     */
    public void update(final String uiConfig) {
        for(int i = 0; i < radioGroup.getChildCount(); i++) {
            View view = radioGroup.getChildAt(i);
            Object tag = view.getTag();
            if(view instanceof RadioButton) {
                String t = (String)tag;
                boolean eqState = t.equals(uiConfig);
                ((RadioButton) view).setChecked(eqState);
            }
        }
        doLayout();
    }
}
