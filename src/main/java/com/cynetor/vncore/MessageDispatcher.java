/*
 * Lazily created single instance that keeps registered modules in a list and routes events to them
 * by module name.
 */
package com.cynetor.vncore;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton to send cross modules communication messages and allow direct procedure calls 
 */
public class MessageDispatcher {

	private static MessageDispatcher instance = null;
	
	private List<BaseModule> modules;
	
	protected MessageDispatcher() {
	    modules = new ArrayList<BaseModule>();		
	}
	
	public static MessageDispatcher getInstance() {
	    if (instance == null) {
			instance = new MessageDispatcher();
		}
		return instance;
	}
	
    public void addModule(BaseModule module) {
        this.modules.add(module);
    }

    /**
     * Every module with a matching name receives the event, so modules registered under the same
     * name are all called. With no match, the callback is never invoked.
     */
    public void notifyModuleForEventAsync(String module, String event, Object data, BaseModule.CallbackImpl callback) {
        for (BaseModule currentModule: modules) {
            if (currentModule.name.equals(module)) {
                currentModule.notifyModuleForEventAsync(event, data, callback);
            }
        }
    }
    
    /**
     * Only the first module with a matching name is asked. It returns null when no name matches,
     * the same value a module may return.
     */
    public Object notifyModuleForEvent(String module, String event, Object data) {
        for (BaseModule currentModule: modules) {
            if (currentModule.name.equals(module)) {
                return currentModule.notifyModuleForEvent(event, data);
            }
        }
        return null;
    }
}
