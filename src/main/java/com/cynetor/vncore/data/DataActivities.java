/*
 * Owns the app's data activities as one shared instance and drives them from the Android activity
 * lifecycle. The constructor sets up the storage, screen, device and settings helpers, then
 * creates and registers every AppActivity. initInstance activates them and connects listeners, so
 * status changes rerun startup and game environment updates run restart. The lifecycle callbacks
 * count started activities to detect launch, background and foreground. On resume, the time spent
 * in background decides whether to start fresh, reload only failed activities or reload
 * everything, and startup then walks a fixed chain of connectivity, environment, version, user,
 * configs and game events before letting every activity go online.
 */
package com.cynetor.vncore.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.data.tickets.TicketsOrders;
import com.cynetor.vncore.ui.controls.VideoBase;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.HashSet;

public class DataActivities implements AppActivity {
    protected static DataActivities g_Instance = null;

    /**
     * Elapsed-realtime milliseconds at which the app went to background; -1 means no pause since
     * the last resume.
     */
    protected long m_StoppedAt = -1;
    /**
     * Number of started Android activities not yet stopped; 0 means the app is in background.
     */
    protected int m_ActivitiesCount = 0;
    protected Activity m_ForegroundActivity  = null;
    protected long m_BackgroundTimeout = 1800000L;

    /**
     * A HashSet, so loops over it run in no fixed order; dependencies between activities are
     * ordered explicitly in firstStartup and processStartup, not by insertion order.
     */
    protected HashSet<AppActivity> m_Activities = null;

    /**
     * Registered on the core activities in connect; any status change reruns startup, which moves
     * the chain forward once the step it waits on has changed.
     */
    DataActivity.Listener m_DataActivityListener = new DataActivity.Listener() {
        public void onStatusChanged()
        {
            startup();
        };
    };

    Game.Listener m_GameActivityListener = new Game.Listener() {
        public void onEnvironmentUpdated()
        {
            restart();
        }
    };

    private DataActivities(Context context, String applicationName, String applicationVersion, String product, String environment, String environments) {
        // Storage, Screen, Device and Settings are set up first and are not in m_Activities, so
        // they receive none of the forwarded lifecycle calls; Settings and Storage are reset only
        // in restart.
        Storage.initInstance(context);
        Screen.initialize(context);
        Device.initInstance(context);
        Settings.initInstance(context, applicationName, applicationVersion);
        m_Activities = new HashSet<AppActivity>();
        m_Activities.add(Requests.initInstance(context));
        m_Activities.add(Connectivity.initInstance(context));
        m_Activities.add(Analytics.initInstance(context));
        m_Activities.add(Environments.initInstance(context, product, environment, environments));
        m_Activities.add(User.initInstance(context));
        m_Activities.add(Configs.initInstance(context));
        m_Activities.add(Game.initInstance(context));
	    m_Activities.add(EventActivity.initInstance(context));
        m_Activities.add(Navigation.Data.initInstance(context));
        m_Activities.add(GameEvents.initInstance(context));
        m_Activities.add(Tickets.initInstance(context));
        m_Activities.add(Stadium.initInstance(context));
        m_Activities.add(TicketsOrders.initInstance(context));
        m_Activities.add(ParkingLots.initInstance(context));
        m_Activities.add(Meridian.initInstance(context));
        m_Activities.add(Tracker.initInstance(context));
        m_Activities.add(AppLinkCore.initInstance(context));
    }

    public static DataActivities initInstance(Context context, String applicationName, String applicationVersion, String product, String environment, String environments) {
        // Only the first call builds the instance; later calls return it and ignore their
        // arguments.
        if (g_Instance == null) {
            g_Instance = new DataActivities(context, applicationName, applicationVersion, product, environment, environments);
            g_Instance.activate();
            g_Instance.connect();
        }
        return(g_Instance);
    }

    public static void clearInstance() {
        if (g_Instance != null) {
            // Reverses initInstance: listeners are detached first, then every activity is
            // deactivated.
            g_Instance.disconnect();
            g_Instance.deactivate();
            g_Instance = null;
        }
    }

    public static DataActivities getInstance() {
        return(g_Instance);
    }

    public void addActivity(DataActivity activity) {
        if(m_Activities != null) {
            m_Activities.add(activity);
            // An activity added here is activated at once, but no listener is attached to it, so
            // its status changes never trigger startup; it gets initOnline only on a later full
            // startup pass.
            activity.activate();
        }
    }

    // Delegate Methods

    public void onActivityCreate(Activity activity) {
        // Stored state is read before onCreate is forwarded to every activity.
        firstStartup();
        onCreate();
    }

    public void onActivityDestroy(Activity activity) {
        onDestroy();
    }

    public void onActivityStart(Activity activity) {
        // The first started activity marks app launch: VideoBase is set up, onStart is forwarded,
        // and APP_LAUNCH is sent with the launching intent's data URI, or with null properties
        // when there is none.
        if(m_ActivitiesCount == 0) {
            VideoBase.init(activity);
            onStart();

            if (Analytics.getInstance() != null) {
                Uri data = activity.getIntent().getData();
                Analytics.Property[] properties = data != null ?
                        new Analytics.Property[]{new Analytics.Property(Analytics.Properties.LAUNCH_OPTION, data.toString())} :
                        null;
                Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.APP_LAUNCH, properties);
            }

        }
        m_ActivitiesCount++;
    }

    public void onActivityStop(Activity activity) {
        // The guard keeps the count from going negative on an unmatched stop; the last stop sends
        // APP_BACKGROUND, releases VideoBase and forwards onStop.
        if(m_ActivitiesCount > 0) {
            m_ActivitiesCount--;
            if(m_ActivitiesCount == 0) {
                if (Analytics.getInstance() != null)
                    Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.APP_BACKGROUND);
                VideoBase.deinit();
                onStop();
            }
        }
    }

    public void onActivityResume(Activity activity) {
        // Acts only while exactly one activity is started, so switching between several started
        // activities does not count as a return to foreground.
        if(m_ActivitiesCount == 1) {
            if (Analytics.getInstance() != null)
                Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.APP_FOREGROUND);
            m_ForegroundActivity = activity;
            long elapsed = 0;
            long timeout = 0;
            long nowTime = SystemClock.elapsedRealtime();
            // elapsed is in whole seconds and stays 0 when m_StoppedAt is -1 or the clock has not
            // advanced; a pause of 999 ms also divides down to 0.
            if(0 < m_StoppedAt && m_StoppedAt < nowTime) {
                elapsed = (nowTime - m_StoppedAt) / 1000;
            }

            // Default stale limit of 1800 seconds, replaced by the environment's background stale
            // time once an environment is loaded.
            timeout = 1800;
            if(Environments.getInstance().getEnvironment() != null) {
                timeout = Environments.getInstance().getEnvironment().getBackgroundStaleTime();
            }

            // Example with a timeout of 1800: an elapsed of 0 reads storage again and starts up.
            // Paused at 100000 ms and resumed at 400000 ms gives 300 s, so while online only
            // Failed activities reload. 2000 s, or any nonzero time while offline, reloads
            // everything before startup.
            if(elapsed == 0) {
                firstStartup();
                startup();
            } else if(elapsed < timeout && Connectivity.getInstance().isOnline()) {
                for(AppActivity appActivity : m_Activities) {
                    if(appActivity instanceof DataActivity) {
                        if(((DataActivity)appActivity).getStatus() == DataActivity.Status.Failed) {
                            appActivity.reload();
                        }
                    }
                }
                startup();
            } else {
                reload();
                startup();
            }
            // Reset so a later resume without a pause counts as elapsed 0.
            m_StoppedAt = -1;
            onResume();
        }
    }

    public void onActivityPause(Activity activity){
        if(m_ActivitiesCount == 1) {
            if (Analytics.getInstance() != null)
                Analytics.getInstance().send(Analytics.Categories.LIFECYCLE, Analytics.Actions.APP_BACKGROUND);
            m_ForegroundActivity = null;
            // Recorded only for the last foreground activity, matching the check in
            // onActivityResume.
            m_StoppedAt = SystemClock.elapsedRealtime();
            onPause();
        }
    }

    public void onActivityLowMemory(Activity activity) {
        // Low memory is logged, then onLowMemory clears every activity's state rather than
        // forwarding onLowMemory to them.
        Analytics.getInstance().send(Analytics.Categories.GAME_CENTER, Analytics.Actions.APP_WARNING,
                new Analytics.Property(Analytics.Properties.WARNING_TYPE, "LowMemory"));
        onLowMemory();
    }

    public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    // Interface Methods

    public void activate() {
        // Each forwarding method below sends the same call to every registered activity, in
        // HashSet order.
        for(AppActivity activity : m_Activities) {
            activity.activate();
        }
    }

    public void deactivate() {
        for(AppActivity activity : m_Activities) {
            activity.deactivate();
        }
    }

    public void initFromStorage() {
        for(AppActivity activity : m_Activities) {
            activity.initFromStorage();
        }
    }

    public void initOnline(boolean online) {
        for(AppActivity activity : m_Activities) {
            activity.initOnline(online);
        }
    }

    public void refresh() {
        for(AppActivity activity : m_Activities) {
            activity.refresh();
        }
    }

    public void clear() {
        for(AppActivity activity : m_Activities) {
            activity.clear();
        }
    }

    public void reload() {
        for(AppActivity activity : m_Activities) {
            activity.reload();
        }
    }

    public void onCreate() {
        for(AppActivity activity : m_Activities) {
            activity.onCreate();
        }
    }

    public void onDestroy() {
        for(AppActivity activity : m_Activities) {
            activity.onDestroy();
        }
    }

    public void onStart() {
        for(AppActivity activity : m_Activities) {
            activity.onStart();
        }
    }

    public void onStop() {
        for(AppActivity activity : m_Activities) {
            activity.onStop();
        }
    }

    public void onResume() {
        // Repeats the single-started-activity check, so a direct call while several activities are
        // started forwards nothing.
        if(m_ActivitiesCount == 1) {
            for(AppActivity activity : m_Activities) {
                activity.onResume();
            }
        }
    }

    public void onPause() {
        for(AppActivity activity : m_Activities) {
            activity.onPause();
        }
    }

    public void onLowMemory() {
        for(AppActivity activity : m_Activities) {
            activity.clear();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(AppActivity activity : m_Activities) {
            activity.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void connect() {
        // Status changes of these six activities rerun startup; Game's environment updates trigger
        // restart instead.
        if (Connectivity.getInstance() != null)
            Connectivity.getInstance().addListener(m_DataActivityListener);

        if (Environments.getInstance() != null)
            Environments.getInstance().addListener(m_DataActivityListener);

        if (User.getInstance() != null)
            User.getInstance().addListener(m_DataActivityListener);

        if (Meridian.getInstance() != null)
            Meridian.getInstance().addListener(m_DataActivityListener);

        if (Configs.getInstance() != null)
            Configs.getInstance().addListener(m_DataActivityListener);

        if (GameEvents.getInstance() != null)
            GameEvents.getInstance().addListener(m_DataActivityListener);

        if (Game.getInstance() != null)
            Game.getInstance().addListener(m_GameActivityListener);
    }

    private void disconnect() {
        // Removes the same listener objects that connect added.
        if (Connectivity.getInstance() != null)
            Connectivity.getInstance().removeListener(m_DataActivityListener);

        if (Environments.getInstance() != null)
            Environments.getInstance().removeListener(m_DataActivityListener);

        if (User.getInstance() != null)
            User.getInstance().removeListener(m_DataActivityListener);

        if (Meridian.getInstance() != null)
            Meridian.getInstance().removeListener(m_DataActivityListener);

        if (Configs.getInstance() != null)
            Configs.getInstance().removeListener(m_DataActivityListener);

        if (GameEvents.getInstance() != null)
            GameEvents.getInstance().removeListener(m_DataActivityListener);

        if (Game.getInstance() != null)
            Game.getInstance().removeListener(m_GameActivityListener);
    }

    private void firstStartup() {
        // Environments, User, Meridian, Configs and GameEvents read storage first, in this order;
        // the loop then calls initFromStorage on every activity, those five included, in HashSet
        // order.
        Environments.getInstance().initFromStorage();
        User.getInstance().initFromStorage();
        Meridian.getInstance().initFromStorage();
        Configs.getInstance().initFromStorage();
        GameEvents.getInstance().initFromStorage();

        for(AppActivity activity : m_Activities)
        {
            activity.initFromStorage();
        }
    }

    /**
     * Guards against re-entry: setStatus notifies listeners synchronously on the UI thread, so a
     * status change inside processStartup would call startup again. That nested call is dropped,
     * and the outer pass reads the new status right after each initOnline.
     */
    private boolean m_InStartup = false;

    protected void startup() {
        if(!m_InStartup) {
            m_InStartup = true;
            processStartup();
            m_InStartup = false;
        }
    }

    protected void processStartup() {
        // An Unknown connectivity status is resolved synchronously; while it reports Loading, the
        // chain waits for its next status change.
        if (Connectivity.getInstance() != null) {
            if (Connectivity.getInstance().getStatus() == DataActivity.Status.Unknown)
                Connectivity.getInstance().verify();

            if (Connectivity.getInstance().getStatus() == DataActivity.Status.Loading)
                return;
        }

        boolean online = (Connectivity.getInstance() != null && Connectivity.getInstance().isOnline());

        if (Environments.getInstance() != null) {
            // Without an environment name nothing can load, so startup stops until an Environments
            // status change calls it again.
            if (Environments.getInstance().getEnvironmentName() == null)
                return;

            Environments.getInstance().initOnline(online);
            // Each step below returns until its activity reaches Succeeded; its later status
            // change reruns startup from the top, which passes the finished steps and continues.
            if (!(Environments.getInstance().getStatus() == DataActivity.Status.Succeeded))
                return;

            // Check the version
            String currentVersion  = Settings.getInstance().getApplicationVersion();
            String requiredVersion = Environments.getInstance().getEnvironment().getRequiredVersion();

            // A positive comparison stops every startup pass here; when the environment has a
            // store URL and no upgrade button text, the store page is opened in the foreground
            // activity if there is one, and the browser invocation is logged.
            if (Utils.Str.compareVersion(currentVersion, requiredVersion) > 0) {
                Environments.Environment enviroment = Environments.getInstance().getEnvironment();
                if (enviroment != null && (enviroment.getPlayStoreUrl() != null) && (enviroment.getUpgrateButtonText() == null)) {
                    String url = enviroment.getPlayStoreUrl();
                    if (m_ForegroundActivity != null) {
                        m_ForegroundActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }

                    Analytics.getInstance().send(Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_BROWSER,
                            new Analytics.Property(Analytics.Properties.URL, url));
                }

                return;
            }
        }

        if (User.getInstance() != null) {
            User.getInstance().initOnline(online);
            if (!(User.getInstance().getStatus() == DataActivity.Status.Succeeded))
                return;
        }

        if (Configs.getInstance() != null) {
            Configs.getInstance().initOnline(online);
            if (!(Configs.getInstance().getStatus() == DataActivity.Status.Succeeded))
                return;
        }

        if (GameEvents.getInstance() != null) {
            GameEvents.getInstance().initOnline(online);
            if (!(GameEvents.getInstance().getStatus() == DataActivity.Status.Succeeded))
                return;
        }

        // Every activity gets initOnline only after all the checks above pass, including the four
        // already called above.
        for (AppActivity activity : m_Activities) {
            activity.initOnline(online);
        }
    }

    public void restart() {
        // Run by Game environment updates: all activity state, settings and storage are reset
        // before startup begins again.
        clear();
        if (Settings.getInstance() != null) Settings.getInstance().reset();
        if (Storage.getInstance() != null) Storage.getInstance().reset();

        startup();
    }

    public boolean getIsForeground() {
        // True between the resume and the pause of the sole started activity.
        return(m_ForegroundActivity != null);
    }
}
