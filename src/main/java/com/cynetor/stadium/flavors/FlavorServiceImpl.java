/*
 * Sets up this flavor's modules. initModules creates the Core, FBMerch and Profile singletons from
 * their service objects and registers all three with the MessageDispatcher. initModulesActivities
 * then adds their activities. The module fields stay null until initModules runs, so
 * initModulesActivities must be called after it. getMainActivityClass names SuperBowlMainActivity
 * as the activity to launch.
 */
package com.cynetor.stadium.flavors;

import android.content.Context;

import com.cynetor.stadium.App;
import com.cynetor.stadium.FlavorService;
import com.cynetor.stadium.R;
import com.cynetor.stadium.flavors.modules.CoreServiceImpl;
import com.cynetor.stadium.flavors.modules.FBMerchServiceImpl;
import com.cynetor.stadium.flavors.modules.ProfileServiceImpl;
import com.cynetor.vncore.Core;
import com.cynetor.vncore.MessageDispatcher;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vngamecenter.data.News;
import com.cynetor.vnfoodmerchandise.FBMerch;
import com.cynetor.vnfoodmerchandise.FBMerchService;
import com.cynetor.vnprofile.Profile;
import com.cynetor.vnprofile.ProfileService;

public class FlavorServiceImpl implements FlavorService {

    private Core coreModule;
    private FBMerch fbMerchModule;
    private Profile profileModule;

    @Override
    public void onAppCreate(App app) {
        // Flavor specific App onCreate logic goes here
    }

    @Override
    public void onAppTerminate(App app) {
        // Flavor specific App onTerminate logic goes here
    }

    @Override
    public void initModules() {
        coreModule = Core.initInstance(new CoreServiceImpl(), App.getInstance());

        FBMerchService fbmService = new FBMerchServiceImpl();
        // These settings are written on the service before FBMerch.initInstance receives it. The
        // cart panel is given as a fully qualified class name string rather than as a class
        // reference.
        fbmService.customCartPanelClassName = "com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomCartPanel";
        fbmService.NEXT_ARROW_RESOURCE = R.drawable.arrow_next;
        fbMerchModule = FBMerch.initInstance(fbmService);

        ProfileService pService = new ProfileServiceImpl();
        // The static callback URL is read from string resources when the App instance exists;
        // otherwise its current value is kept.
        ProfileService.FLICKER_CALLBACK_URL = App.getInstance() != null ?
                App.getInstance().getResources().getString(R.string.flickr_callbacl_url) :
                ProfileService.FLICKER_CALLBACK_URL;
        profileModule = Profile.initInstance(pService);


        MessageDispatcher messageDispatcher = MessageDispatcher.getInstance();
        // Each module is registered only after all three have been created above.
        messageDispatcher.addModule(coreModule);
        messageDispatcher.addModule(fbMerchModule);
        messageDispatcher.addModule(profileModule);
    }

    @Override
    public void initModulesActivities(Context context) {
        // Depends on profileModule having been set by initModules; a News activity is also added
        // to the shared DataActivities list.
        profileModule.initModuleActivities(context);
        DataActivities.getInstance().addActivity(News.initInstance(context));
    }

    @Override
    public Class getMainActivityClass() {
        return SuperBowlMainActivity.class;
    }
}
