/*
 * The start (README: mvn -q test -Dtest=Launch): the venue server stand-in, then the real App and
 * SuperBowlMainActivity under Robolectric until the home screen shows; prints its texts and saves
 * target/launch.png. It does the host's part and no more.
 */
package com.cynetor.stadium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppStart.PHONE)
public class Launch {
    @Test
    public void launch() throws Exception {
        AppStart start = new AppStart().launch();
        try {
            System.out.println("Home screen texts:");
            for (String text : start.texts()) System.out.println("  " + text);
            System.out.println("Screenshot: " + start.screenshot(System.getProperty("launch.png", "target/launch.png")));
            System.out.println("Server requests:");
            for (String request : start.server.log()) System.out.println("  " + request);
        } finally {
            start.stop();
        }
    }
}
