package com.cynetor.stadium;

import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.PHONE)
public class ExploreTmp {
    static void widgets(View v, List<Widget> out) {
        if (v instanceof Widget && !((Widget) v).getActions().isEmpty()) out.add((Widget) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) widgets(((ViewGroup) v).getChildAt(i), out);
    }
    @Test
    public void explore() throws Exception {
        AppStart s = new AppStart().launch();
        MainPanel main = s.activity.getMainFrame().getMainPanel();
        main.setMenuOn(true); s.settle();
        System.out.println("MENU: " + s.texts());
        s.screenshot("/tmp/uicfg/menu.png");
        List<Widget> ws = new ArrayList<>();
        widgets(main.getChildAt(0), ws);
        java.lang.reflect.Field f = MainPanel.class.getDeclaredField("m_MenuPanel"); f.setAccessible(true);
        ws.clear(); widgets((View) f.get(main), ws);
        for (Widget w : ws) {
            for (Widget.WidgetAction a : w.getActions()) {
                String r;
                try {
                    main.setMenuOn(true);
                    a.getClickableAreaView().performClick();
                    s.settle();
                    r = main.getContentPanelStack().getPanelCount() + " " + String.valueOf(main.getContentPanelStack().getTopPanel().getClass().getSimpleName()) + " popup=" + main.getContentPanelStack().getPopupPanel() + " gameday=" + main.m_HomePanel;
                } catch (Throwable t) { r = "CRASH " + t; t.printStackTrace(System.out); }
                System.out.println("ACTION " + a.m_Name + " " + a.m_Params + " -> " + r.replaceAll(" gameday=.*", "") + " | " + s.texts().subList(0, Math.min(4, s.texts().size())));
                try { main.setCommand(MainPanel.CommandEntry.Home); main.getContentPanelStack().closePopupPanel(); s.settle(); } catch (Throwable t) { System.out.println("HOME CRASH " + t); }
            }
        }
        main.setGameDayOn(true); s.settle();
        System.out.println("CARDS: " + s.texts());
        s.screenshot("/tmp/uicfg/cards.png");
        main.setGameDayOn(false); s.settle();
        main.processCommandAction("special_mode", new org.json.JSONObject("{\"mode\":\"sb50\",\"user_message\":\"Tab bar on\"}"), null);
        s.settle();
        System.out.println("TABS: " + s.texts());
        s.screenshot("/tmp/uicfg/tabs.png");
        s.stop();
    }
}
