package com.cynetor.vntickets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.tickets.Tickets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketsScratchTest {
    AppStart start;

    List<View> all(View root) {
        List<View> out = new ArrayList<>();
        walk(root, out);
        return out;
    }
    void walk(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }
    View text(String t) {
        for (View v : all(start.activity.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return v;
        return null;
    }
    void click(String t) {
        View v = text(t);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
    void pump(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { Wait.until(() -> true); Thread.sleep(50); }
    }
    void dump(String label) {
        System.out.println("== " + label + " TOP: " + start.activity.getMainFrame().getTopPanel());
        System.out.println("   TEXTS: " + start.texts());
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) System.out.println("   DIALOG: " + ShadowDialog.getLatestDialog());
    }

    @Test
    public void explore() throws Exception {
        start = new AppStart();
        try { start.launch(); } catch (AssertionError e) { System.out.println("LAUNCH: home check failed, going on"); }
        try {
            MainPanel main = start.activity.getMainFrame().getMainPanel();
            main.processCommandAction("tickets", null, null);
            pump(1500);
            dump("tickets home");
            com.cynetor.vncore.ui.core.ContentPanelStack st = null;
            for (View v : all(start.activity.getWindow().getDecorView())) if (v instanceof com.cynetor.vncore.ui.core.ContentPanelStack) { st = (com.cynetor.vncore.ui.core.ContentPanelStack) v; System.out.println("STACK " + v + " top " + st.getTopPanel() + " count " + st.getPanelCount()); }

            click("Sign In");
            pump(500);
            dump("auth");
            List<EditText> edits = new ArrayList<>();
            for (View v : all(start.activity.getWindow().getDecorView())) if (v instanceof EditText) edits.add((EditText) v);
            edits.get(0).setText("fan@example.com");
            edits.get(1).setText("1234");
            click("Sign In");
            pump(1500);
            dump("after sign in");
            System.out.println("EMAIL " + Tickets.getInstance().getTMUserEmail() + " status " + Tickets.getInstance().getStatus());
            click("Harbor Hawks vs Bay Mariners");
            pump(800);
            dump("event list");
            click("114");
            pump(800);
            dump("detail");
            for (View v : all(start.activity.getWindow().getDecorView())) if (v.getClass().getSimpleName().equals("QRCodeView")) System.out.println("QR " + v.getWidth() + "x" + v.getHeight());
            click("Transfer Ticket");
            pump(500);
            dump("transfer");
            edits.clear();
            for (View v : all(start.activity.getWindow().getDecorView())) if (v instanceof EditText) edits.add((EditText) v);
            System.out.println("EDITS " + edits.size());
            for (EditText e : edits) System.out.println("  hint " + e.getHint());
            for (String r : start.server.log()) System.out.println("  " + r);
        } finally {
            start.stop();
        }
    }
}
