/*
 * Core module registered under the name "vncore" that holds the app's CoreService in a static
 * instance. getInstance returns null until initInstance runs, and each later initInstance call
 * replaces the stored instance. Both event methods ignore their input: the synchronous one returns
 * null and the async one never invokes the callback.
 */
package com.cynetor.vncore;

import android.app.Application;

public class Core extends BaseModule {

    protected static Core g_Instance = null;
    
    public CoreService coreService;
    
    private Core(CoreService coreService, Application application) {
        super("vncore", application);
        this.coreService = coreService;
    }
    
    public static Core initInstance(CoreService coreService, Application application) {
        g_Instance = new Core(coreService, application);
        return g_Instance;
    }

    public static Core getInstance() {
        return g_Instance;
    }
    
    public Object notifyModuleForEvent(String event, Object data) {
        return null;
    }

    public void notifyModuleForEventAsync(String event, Object data, CallbackImpl callback) {
    }
}
