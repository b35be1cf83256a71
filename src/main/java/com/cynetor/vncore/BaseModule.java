/*
 * Base for named modules that answer string events, either by returning a value or through a
 * callback. MessageDispatcher matches modules by the name field and calls these two methods.
 */
package com.cynetor.vncore;

import android.app.Application;

public abstract class BaseModule {

    protected String name;
    public Application application;
    
    public BaseModule(String name, Application application) {
        this.name = name;
        this.application = application;
    }

    public BaseModule(String name) {
        this(name, null);
    }
    
    public abstract Object notifyModuleForEvent(String event, Object data);

    public abstract void notifyModuleForEventAsync(String event, Object data, CallbackImpl callback);

    public static class CallbackImpl {

        public void onResult(Object data) {
        }
    }
}
