/*
 * Route planner for the HTTP client that reads the platform's proxy settings on every request, so
 * a change to the proxy applies from the next request on.
 */
package com.calvinor.android.common.http;

import android.content.Context;
import android.net.Proxy;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;
import cz.msebera.android.httpclient.conn.routing.HttpRoutePlanner;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Routes each request through the system's proxy when one is set, else straight to the target.
 */
final class ProxyRoutePlanner implements HttpRoutePlanner {

    private final Context context;

    ProxyRoutePlanner(Context context) {
        this.context = context;
    }

    @Override
    public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext httpContext) {
        String host = Proxy.getHost(context);
        int port = Proxy.getPort(context);
        // Whether the route is secure follows from the target's scheme, compared without regard to
        // case.
        boolean secure = "https".equalsIgnoreCase(target.getSchemeName());
        // A null host or a negative port means no proxy is set, and the route goes direct; for
        // example, a host with port -1 still gives a direct route.
        if (host == null || port < 0) {
            return new HttpRoute(target, null, secure);
        }
        return new HttpRoute(target, null, new HttpHost(host, port), secure);
    }
}
