package com.pelvinex.checkout.model.api.dd;

/**
 * A terms and conditions entry the user must accept: its id and the service it belongs to.
 */
public class TCEntry {

    private String guid;
    private String serviceName;

    public String getGuid() {
        return guid;
    }

    public String getServiceName() {
        return serviceName;
    }
}
