package com.cynetor.vnfoodmerchandise.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoodTwiceTest {
    void once() throws Exception {
        FoodApp app = new FoodApp();
        try { app.launch(); System.out.println("LAUNCHED OK"); }
        catch (AssertionError e) {
            com.cynetor.stadium.ui.MainFrame f = app.start.activity.getMainFrame();
            System.out.println("FAILED root=" + f.getRootPanel() + " top=" + f.getTopPanel() + " texts=" + app.start.texts() + " log=" + app.start.server.log());
        }
        try { app.stop(); } catch (Throwable t) { System.out.println("STOP " + t); }
    }
    @Test public void a() throws Exception { once(); }
    @Test public void b() throws Exception { once(); }
}
