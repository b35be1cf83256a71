/*
 * Concrete ProfileService that adds nothing; its constructor only calls super.
 */
package com.cynetor.stadium.flavors.modules;

import com.cynetor.vnprofile.ProfileService;

public class ProfileServiceImpl extends ProfileService {
    public ProfileServiceImpl() {
        super();
    }
}
