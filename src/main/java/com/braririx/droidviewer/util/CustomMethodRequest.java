/*
 * An Apache HttpClient request that sends whatever method string the caller gives to the given
 * URL.
 */
package com.braririx.droidviewer.util;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public final class CustomMethodRequest extends HttpRequestBase {

    private final String method;

    public CustomMethodRequest(final String method, final String url) {
        super();
        this.method = method;
        // URI.create throws IllegalArgumentException on a malformed url.
        setURI(URI.create(url));
    }

    @Override
    public final String getMethod() {
        return this.method;
    }

}
