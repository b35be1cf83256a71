/*
 * Keeps the module's single instance, created through the base module with the name "fbmerch",
 * together with the host app's FBMerchService settings object. getInstance returns null until
 * initInstance has run, and each later initInstance call replaces the instance. Both event hooks
 * ignore their input: the async one does nothing and the sync one returns null.
 */
package com.cynetor.vnfoodmerchandise;

import com.cynetor.vncore.BaseModule;

public class FBMerch  extends BaseModule
{
    protected static FBMerch g_Instance = null;

    public FBMerchService   fbmService = null;

    //
    // Constructor - singleton - use initInstance after app start
    //
    private FBMerch(FBMerchService fbms)
    {
        super("fbmerch");

        fbmService = fbms;
    }

    public static FBMerch initInstance(FBMerchService fbms)
    {
        g_Instance = new FBMerch(fbms);

        return g_Instance;
    }

    public static FBMerch getInstance()
    {
        return g_Instance;
    }

    @Override
    @SuppressWarnings("unused")
    public void notifyModuleForEventAsync(String event, Object data, CallbackImpl callback)
    {

    }

    @Override
    @SuppressWarnings("unused")
    public Object notifyModuleForEvent(String event, Object data)
    {
        return null;
    }
}
