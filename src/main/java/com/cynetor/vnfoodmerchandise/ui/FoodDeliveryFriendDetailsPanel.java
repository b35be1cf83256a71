/*
 * Collects a friend's name and mobile number in a scrolling form under a header bar, checks them
 * when Continue is tapped, and hands them on as a JSON object. The constructor builds every view
 * once into a vertical layout inside a scroll view. The Continue listener reads the two edits and
 * writes any error into the status label. doLayout places the header, then the scroll view below
 * it. A valid Continue and a back press both go to the listener, or pop the panel when there is
 * none.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of sending food to a friend: the friend's name and mobile number, handed to the
 * listener as {"friend_name", "friend_phone"}.
 */
public class FoodDeliveryFriendDetailsPanel extends ContentPanel {
    /**
     * Gutters are in design units and converted with Screen.ddpX/ddpY into padding on all four
     * sides of the content layout.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;

    /**
     * May be null: Continue then just pops the panel and drops the result, and back falls through
     * to the base behaviour.
     */
    protected Listener m_Listener;
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected EditText m_EditName;
    protected EditText m_EditPhone;
    protected TextView m_LabelStatus;

    /**
     * Both defaults pop the panel. MenuPanel overrides them to go on to the friend's seat.
     */
    public static class Listener {
        protected void onResult(FoodDeliveryFriendDetailsPanel panel, JSONObject result) {
            panel.popContentPanel();
        }

        protected void onCancel(FoodDeliveryFriendDetailsPanel panel) {
            panel.popContentPanel();
        }
    }

    protected View.OnClickListener m_ContinueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields are trimmed, so a name of only spaces counts as empty, and the trimmed
            // phone is what gets sent.
            String name = m_EditName.getText().toString().trim();
            String phone = m_EditPhone.getText().toString().trim();
            if (name.length() == 0) {
                setStatus("Please enter your friend's name.");
            } else if (!Patterns.PHONE.matcher(phone).matches()) {
                setStatus("Please enter your friend's mobile number.");
            } else {
                // Clears an earlier error before the panel is left.
                setStatus("");
                // The keyboard is hidden before the listener runs, since the listener may push or
                // pop panels.
                Utils.Keyboard.hide(v);
                try {
                    JSONObject result = new JSONObject();
                    result.put("friend_name", name);
                    result.put("friend_phone", phone);
                    if (m_Listener != null) {
                        m_Listener.onResult(FoodDeliveryFriendDetailsPanel.this, result);
                    } else {
                        popContentPanel();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public FoodDeliveryFriendDetailsPanel(Context context, Listener listener) {
        super(context);

        m_Listener = listener;
        m_HeaderBar = HeaderBar.create(this, "Send Food to a Friend");

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        Utils.Label.create(m_ContentLayoutView, "Enter the name and mobile number of the friend you are sending food to.", 22, 0xff595959, Font.Style.Book, true);
        m_ContentLayoutView.addView(new ListItem.Spacing(context, 20));

        m_EditName = Utils.Edit.create(m_ContentLayoutView, "", 24, 0xff191919, Font.Style.Book);
        m_EditName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        m_EditName.setHint("Friend's Name");
        m_EditName.setHintTextColor(0xff7f7f7f);

        m_ContentLayoutView.addView(new ListItem.Spacing(context, 10));
        m_EditPhone = Utils.Edit.create(m_ContentLayoutView, "", 24, 0xff191919, Font.Style.Book);
        m_EditPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        m_EditPhone.setHint("Friend's Mobile Number");
        m_EditPhone.setHintTextColor(0xff7f7f7f);

        m_ContentLayoutView.addView(new ListItem.Spacing(context, 10));
        // Red, centred status line that starts empty; setStatus is its only writer.
        m_LabelStatus = Utils.Label.create(m_ContentLayoutView, "", 18, 0xffff0000, Font.Style.Regular, Gravity.CENTER_HORIZONTAL, true);

        m_ContentLayoutView.addView(new ListItem.Spacing(context, 10));
        m_ContentLayoutView.addView(new ButtonControl(context, "Continue", m_ContinueClickListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(context, 25));
    }

    protected void setStatus(String text) {
        m_LabelStatus.setText(text);
    }

    @Override
    public boolean onBackPressed() {
        // With a listener, back counts as a cancel and returns true, so the base back handling
        // does not run as well.
        if (m_Listener != null) {
            m_Listener.onCancel(this);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        int hdrH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + hdrH);
        y += hdrH;
        // Clamped so that a header taller than the panel gives the scroll view zero height rather
        // than a negative one.
        h = Math.max(h - hdrH, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // Measured at the exact width but unspecified height, so the layout takes its full content
        // height. When that exceeds h (say 900 px of content in 700 px), the scroll view scrolls.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }
}
