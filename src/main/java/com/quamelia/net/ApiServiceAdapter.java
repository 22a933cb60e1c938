/*
 * Builds the ApiService proxy for the vendor endpoint; every call creates a new RestAdapter rather
 * than reusing one.
 */
package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    private static final String ENDPOINT = "http://apps.vendor.example";

    /** The vendor API through Retrofit's default client. */
    public static ApiService getInstanceWithoutClient() {
        return new RestAdapter.Builder().setEndpoint(ENDPOINT).build().create(ApiService.class);
    }
}
