/*
 * Concrete FBMerchService that adds nothing; its constructor only calls super.
 */
package com.cynetor.stadium.flavors.modules;

import com.cynetor.vnfoodmerchandise.FBMerchService;

public class FBMerchServiceImpl extends FBMerchService {
    public FBMerchServiceImpl() {
        super();
    }
}
