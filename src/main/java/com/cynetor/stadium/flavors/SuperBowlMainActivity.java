/*
 * Main activity for this flavor. On create it sets the default UI mode to the menu special mode
 * and subscribes to environment changes, so that each change updates the analytics venue from the
 * current environment's venue UUID. On destroy it unsubscribes.
 */
package com.cynetor.stadium.flavors;

import android.os.Bundle;

import com.cynetor.stadium.MainActivity;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Settings;

public class SuperBowlMainActivity extends MainActivity {

    /**
     * Mode keys; only the menu variant is applied in onCreate.
     */
    public static String SB50_WITH_TAB_SPECIAL_MODE = "sb50";
    public static String SB50_WITH_MENU_SPECIAL_MODE = "sb50_menu";// special mode w/ menus


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the base activity's setup finishes before the default mode
        // is set.
        Settings.getInstance().setUIConfigDefaultMode(SB50_WITH_MENU_SPECIAL_MODE);

        // sets the analytics venue whenever the environment changes
        Environments.getInstance().addListener(environmentListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the listener added in onCreate. Otherwise the Environments singleton would keep
        // this destroyed activity reachable through the anonymous listener's outer reference.
        Environments.getInstance().removeListener(environmentListener);
    }

    protected DataActivity.Listener environmentListener =new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            Environments.Environment environment = Environments.getInstance().getEnvironment();

            // With no current environment, the venue is left unchanged.
            if(environment!=null) {
                Analytics.getInstance().setVenue(5, 1, environment.getVenueUuid());
            }
        };

    };

}
