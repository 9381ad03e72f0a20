/*
 * Wraps one shared Apache HttpClient, configured once in the private constructor, to fetch a URL
 * by GET as decoded text or as raw bytes. Before each request, configureProxy rewrites the
 * client's default proxy from the current network, so that setting is shared by all callers. Both
 * fetch methods call checkCancelled, which turns thread interruption or a cancelled AsyncTask into
 * an IOException. Both report any failure, cancellation or non-200 status as null. After a
 * response the entity is consumed, or the request is aborted on failure, so the pooled connection
 * is released.
 */
package com.calvinor.android.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.calvinor.android.common.utils.AppUtils;
import com.calvinor.android.common.utils.IoUtils;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.TrustStrategy;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRouteBean;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultRedirectStrategy;
import cz.msebera.android.httpclient.impl.conn.PoolingClientConnectionManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.CharArrayBuffer;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class HttpClientWrapper {

    /**
     * Volatile for the double-checked creation in getInstance; the context passed on the first
     * call is the only one ever used.
     */
    private static volatile HttpClientWrapper instance = null;

    private AbstractHttpClient client;

    private Map<String, String> headers;

    /**
     * Application context stored by the constructor and read by configureProxy on every request.
     */
    private Context context;

    private HttpClientWrapper() {
    }

    public static HttpClientWrapper getInstance(Context context) {

        if (instance == null) {

            synchronized (HttpClientWrapper.class) {

                if (instance == null) {

                    instance = new HttpClientWrapper(context);
                }
            }
        }

        return instance;
    }

    private HttpClientWrapper(Context context) {
        HttpParams httpParams = new BasicHttpParams();
        // Stale-connection checks are off, so pooled connections are reused without a probe;
        // connecting times out after 6 s, and socket reads time out after 12 s without data.
        httpParams.setBooleanParameter("http.connection.stalecheck", false);
        HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
        HttpConnectionParams.setSoTimeout(httpParams, 12000);
        ConnManagerParams.setMaxTotalConnections(httpParams, 10);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(10));
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, new PlainSocketFactory()));
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = new SSLSocketFactory(new TrustStrategy() {

                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) {
                    // Leave the decision to the default trust manager.
                    return false;
                }
            });
        } catch (Exception e) {
        }
        if (sslSocketFactory != null) {
            schemeRegistry.register(new Scheme("https", 443, sslSocketFactory));
        }
        // The pool is limited to 10 connections in total and 25 per route, so for a single host
        // the total of 10 is the cap reached first.
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
        connectionManager.setMaxTotal(10);
        connectionManager.setDefaultMaxPerRoute(25);
        client = new DefaultHttpClient(connectionManager, httpParams);
        client.setRedirectStrategy(new DefaultRedirectStrategy() {

            @Override
            public final boolean isRedirected(HttpRequest request, HttpResponse response,
                    HttpContext context) {

                // The default strategy follows 301 and 302 only for GET and HEAD; this override
                // also treats any 301 or 302 as a redirect, for example a POST answered with 302,
                // or a response that made the default strategy throw.
                boolean processed = false;

                try {
                    processed = super.isRedirected(request, response, context);
                } catch (Exception e) {
                }

                if (!processed) {
                    int status = response.getStatusLine().getStatusCode();

                    if (status == 301 || status == 302) {
                        processed = true;
                    }
                }

                return processed;
            }

        });

        client.getParams().setParameter("http.useragent",
                "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
        client.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
        httpParams.setParameter("http.protocol.cookie-policy", "compatibility");

        final String proxy = null;
        if (!TextUtils.isEmpty(proxy)) {
            client.setRoutePlanner(new ProxyRoutePlanner(context));
        }

        this.context = context.getApplicationContext();

        // Built once: Device is the model plus the Android SDK level, App is the package name plus
        // the version from AppUtils, and Lang comes from AppUtils.
        headers = new HashMap<String, String>();

        headers.put("Device", android.os.Build.MODEL + "(Android,"
                + android.os.Build.VERSION.SDK + ")");
        final Context ctx = this.context;
        headers.put(
                "App",
                ctx.getPackageName() + "("
                        + AppUtils.getAppVersion(ctx) + ")");
        headers.put("Lang", AppUtils.getLanguage(this.context));
    }

    public final String fetchString(String url, String encoding) {
        String content = null;

        // The proxy is reset before each request so that a switch between Wi-Fi and mobile data
        // takes effect.
        configureProxy();

        HttpGet method = null;
        try {
            method = new HttpGet(url);
            Header header = method.getFirstHeader("User-Agent");
            // A new HttpGet carries no headers, so this sets on the request the same browser
            // User-Agent already placed on the client params.
            if (header == null || TextUtils.isEmpty(header.getValue())) {
                method.setHeader(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
            }
            HttpResponse response = client.execute(method);
            // With a null task only thread interruption counts as cancellation; the IOException
            // lands in the catch below, which aborts the request and returns null.
            checkCancelled(null);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Any status other than 200 yields null, and the body is still read off by
            // consumeEntity.
            if (statusCode == 200) {
                if (entity != null) {
                    content = readEntityToString(entity, encoding);
                }
            }
            // Consuming the entity fully lets the connection be reused, for any status.
            consumeEntity(entity);
        } catch (Exception e) {
            if (method != null) {
                // abort closes the underlying connection instead of returning it to the pool,
                // since the entity may be half read.
                method.abort();
            }
        }

        return content;
    }

    /**
     * Returns the whole body of a 200 response as bytes, or null on any other status, failure or
     * cancellation; cancellation is checked against task and the thread's interrupt flag between
     * reads.
     */
    public final byte[] fetchBytes(String url, AsyncTask task) {
        byte[] content = null;

        configureProxy();

        HttpGet method = null;
        BufferedOutputStream ostream = null;
        InputStream instream = null;
        HttpEntity entity = null;
        try {
            try {
                method = new HttpGet(url);
                Header header = method.getFirstHeader("User-Agent");
                if (header == null || TextUtils.isEmpty(header.getValue())) {
                    method.setHeader(
                            "User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
                }
            } catch (Exception e) {
                // Building the request fails for a malformed URL; nothing has been opened yet, so
                // returning at once is enough.
                return null;
            }
            try {
                HttpResponse response = client.execute(method);
                checkCancelled(task);
                int statusCode = response.getStatusLine().getStatusCode();
                // The entity is kept for any status, so that the finally block releases the
                // connection.
                entity = response.getEntity();
                if (statusCode == 200) {
                    if (entity != null) {
                        instream = entity.getContent();
                    }
                }
            } catch (Exception e) {
                // Cleared so that no body is copied; entity may still be set and is consumed in
                // finally.
                instream = null;
                method.abort();
            }

            if (instream != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ostream = new BufferedOutputStream(baos, 4096);
                copyStream(instream, ostream, task);
                ostream.flush();

                // content is set only after the full copy, so a failure or cancellation mid-stream
                // returns null rather than a partial body.
                content = baos.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early return above.
            IoUtils.closeQuietly(instream);
            IoUtils.closeQuietly(ostream);
            consumeEntity(entity);
        }

        return content;
    }

    /**
     * Wi-Fi uses no proxy; otherwise the system proxy host and port are used when present, and a
     * port below 0 counts as none. Because the setting lives on the shared client params,
     * concurrent requests see whichever call wrote last.
     */
    private void configureProxy() {

        String lhost = null;
        int lport = 0;
        boolean isWifiOn = false;
        Context ctx = this.context;
        if (ctx != null) {
            ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nw = cm.getActiveNetworkInfo();
            isWifiOn = (nw != null) && (nw.getType() == ConnectivityManager.TYPE_WIFI);
        }
        if (!isWifiOn) {
            lhost = Proxy.getHost(context);
            lport = Proxy.getPort(context);
            if (lhost != null && lport >= 0) {
                HttpHost proxy = new HttpHost(lhost, lport);
                client.getParams().setParameter("http.route.default-proxy", proxy);
                return;
            }
        }

        // Cleared explicitly so that a proxy set for mobile data does not linger after a switch to
        // Wi-Fi.
        client.getParams().setParameter("http.route.default-proxy", null);
    }

    private static void consumeEntity(HttpEntity entity) {

        if (entity != null) {

            try {

                // Reads the remaining content to the end and closes it; failures are ignored
                // because the caller already has its result.
                EntityUtils.consume(entity);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads the entity as text, using the entity's charset, else the given default charset,
     * else ISO-8859-1.
     */
    private static String readEntityToString(HttpEntity entity, String defaultCharset)
        throws IOException,
        ParseException {

        String result = null;

        if (entity == null) {

            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        checkCancelled(null);

        InputStream instream = entity.getContent();
        if (instream == null) {

            result = "";
        } else {

            // Content length is -1 when unknown; this guard makes the int cast below lossless.
            if (entity.getContentLength() > Integer.MAX_VALUE) {

                throw new IllegalArgumentException(
                    "HTTP entity too large to be buffered in memory");
            }

            int i = (int) entity.getContentLength();
            if (i < 0) {

                // An unknown length falls back to a 4096-char initial buffer, which grows as
                // needed.
                i = 4096;
            }

            String charsetName = null;

            if (entity.getContentType() != null) {

                HeaderElement[] values = entity.getContentType().getElements();

                if (values.length > 0) {

                    NameValuePair param = values[0].getParameterByName("charset");

                    if (param != null) {

                        charsetName = param.getValue();
                    }
                }
            }

            // For example, Content-Type text/html; charset=UTF-8 gives UTF-8 whatever the caller
            // passed; text/html alone with GBK passed gives GBK; with neither, ISO-8859-1 is used.
            if (charsetName == null) {

                charsetName = defaultCharset;
            }

            if (charsetName == null) {

                charsetName = "ISO-8859-1";
            }

            InputStreamReader reader = new InputStreamReader(instream, charsetName);
            CharArrayBuffer charArrayBuffer = new CharArrayBuffer(i);

            long readLen = entity.getContentLength();

            try {

                char[] tmp = new char[1024];
                int l;

                checkCancelled(null);

                while ((l = reader.read(tmp)) != -1) {

                    charArrayBuffer.append(tmp, 0, l);

                    checkCancelled(null);
                }
            } catch (EOFException e) {

                // An early end of stream is tolerated only when the length was unknown, and the
                // text read so far is returned; with a declared length it is an error.
                if (readLen >= 0) {

                    throw e;
                }
            } finally {

                reader.close();
            }

            result = charArrayBuffer.toString();
        }

        return result;
    }

    /**
     * Never returns true: it either returns false or throws, so callers use it as a checkpoint
     * rather than a test.
     */
    private static boolean checkCancelled(AsyncTask task) throws IOException {

        if (Thread.currentThread().isInterrupted() || (task != null && task.isCancelled())) {

            throw new IOException("cancelled");
        }

        return false;
    }

    private static void copyStream(InputStream is, OutputStream os, AsyncTask task) throws Exception {

        final int buffer_size = 4096;

        byte[] bytes = new byte[buffer_size];
        for (;;) {

            // Cancellation is checked before each read, so a cancelled task stops before the next
            // 4096-byte chunk is requested.
            checkCancelled(task);

            int count = is.read(bytes);
            if (count == -1) {

                break;
            }
            os.write(bytes, 0, count);
        }
    }
}
