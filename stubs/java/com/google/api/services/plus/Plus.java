/*
 * Stand-in for the generated Google+ API client class com.google.api.services.plus.Plus of the
 * google-api-client 1.5/1.6-beta generator (no served version fits): written from the tree's
 * ApiClient, which only takes a Plus.RemoteRequest as the parameters of a request.
 */
package com.google.api.services.plus;

import com.google.api.client.util.GenericData;

public class Plus {

    /**
     * The path and query parameters of one API request, read by GoogleUrl.create by their keys.
     */
    public static class RemoteRequest extends GenericData {
    }
}
