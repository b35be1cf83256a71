/*
 * Base class for the app's data sources: it holds a status code, a storage-loaded flag and a set
 * of listeners, and gives every AppActivity callback an empty or status-resetting default.
 * Subclasses change status through setStatus, which notifies listeners of onStatusChanged on the
 * UI thread only when the value differs. Notification finds the named method by reflection on
 * getListenerClass, so subclasses can declare a richer Listener type and fire its methods by name.
 */
package com.cynetor.vncore.data;

import android.content.Context;
import android.content.Intent;

import com.cynetor.vncore.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public class DataActivity implements AppActivity {
    public static class Status {
        public static final int Unknown = 0;
        public static final int Initialized = 1;
        public static final int Loading = 2;
        public static final int Succeeded = 3;
        public static final int Failed = 4;
    }

    public static class Listener
    {
        public void onStatusChanged()
        {

        }
    };

    protected Context m_Context = null;
    /**
     * Keys are held weakly, so a listener referenced only by this map can be collected and stop
     * receiving calls; the values are unused.
     */
    protected Map<Listener, Void> m_Listerners = new WeakHashMap<>();

    protected int m_Status = Status.Unknown;
    protected boolean m_StorageSucceeded = false;

    public DataActivity(Context context)
    {
        m_Context = context;
    }

    public void activate() { }
    public void deactivate() { clear(); }
    public void initFromStorage() {}
    public void initOnline(boolean isOnline) {}
    public void refresh() {}
    /**
     * clear and reload reset the status directly and bypass setStatus, so listeners are not told.
     */
    public void clear() { m_Status = Status.Unknown; }
    public void reload() { m_Status = Status.Unknown; }

    public void onCreate() { }
    public void onDestroy() { }
    public void onStart() { }
    public void onStop() { }
    public void onPause() { }
    public void onResume() { }

    public void onLowMemory()
    {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public Context getContext()
    {
        return(m_Context);
    }

    public int getStatus()
    {
        // A source whose status is Unknown but which has loaded from storage reports Initialized
        // (0 with the flag set gives 1); setStatus still compares against the raw m_Status.
        return(m_Status == Status.Unknown && m_StorageSucceeded ? Status.Initialized : m_Status);
    }

    protected void setStatus(int status)
    {
        if(m_Status != status) {
            m_Status = status;
            notifyListenersOnUiThread("onStatusChanged");
        }
    }

    public boolean isStorageSucceeded() {
        return(m_StorageSucceeded);
    }

    protected void setStorageSucceeded() {
        m_StorageSucceeded = true;
    }

    public void addListener(Listener listener)
    {
        m_Listerners.put(listener, null);
    }

    public void removeListener(Listener listener)
    {
        m_Listerners.remove(listener);
    }

    protected Class getListenerClass()
    {
        return(Listener.class);
    }

    protected void notifyListeners(String selector)
    {
        Method method = null;
        Class listenerClass = getListenerClass();
        // getMethod finds only public methods, here with no parameters; a misspelled or missing
        // selector leaves method null and nothing is called.
        try { method = (listenerClass != null ? listenerClass.getMethod(selector) : null); }
        catch(Exception e) { method = null; }

        if(method != null && m_Listerners != null)
        {
            // Copying the keys lets listeners add or remove themselves during dispatch; each
            // listener's exception is caught, so the remaining listeners still run.
            HashSet<Listener> listeners = new HashSet<>(m_Listerners.keySet());
            for(Listener listener : listeners) {
                try { method.invoke(listener); }
                catch(Exception e) { }
            }
        }
    }

    protected void notifyListeners(String selector, Object param)
    {
        Method method = null;
        Class listenerClass = getListenerClass();
        Class paramClass = (param != null ? param.getClass() : null);
        // The parameter type is the argument's runtime class and must equal the declared type
        // exactly, so a null param, or a method declared with a supertype, finds nothing.
        try { method = (listenerClass != null && paramClass != null ? listenerClass.getMethod(selector, paramClass) : null); }
        catch(Exception e) { method = null; }

        if(method != null && m_Listerners != null)
        {
            HashSet<Listener> listeners = new HashSet<>(m_Listerners.keySet());
            for(Listener listener : listeners) {
                try { method.invoke(listener, param); }
                catch(Exception e) { }
            }
        }
    }

    protected void notifyListenersOnUiThread(final String selector)
    {
        // On the UI thread the listeners run before this returns; from any other thread the call
        // is posted and runs later.
        if(Utils.Thread.isUiThread())
            notifyListeners(selector);
        else {
            Utils.Thread.runOnUiThread(getContext(), new Runnable() { public void run() { notifyListeners(selector); } });
        }
    }

    protected void notifyListenersOnUiThread(final String selector, final Object param)
    {
        if(Utils.Thread.isUiThread())
            notifyListeners(selector, param);
        else {
            Utils.Thread.runOnUiThread(getContext(), new Runnable() { public void run() { notifyListeners(selector, param); } });
        }
    }

    protected void notifyStatusChange() {
        notifyListenersOnUiThread("onStatusChanged");
    }
}
