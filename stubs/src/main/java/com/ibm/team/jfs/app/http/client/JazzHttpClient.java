/*
 * Stand-in for the host's HTTP client: the served DefaultHttpClient, on a pool of connections,
 * that lets a request carry its own Content-Length (the body's framing is then set anew).
 */
package com.ibm.team.jfs.app.http.client;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestContent;

public class JazzHttpClient extends DefaultHttpClient {

    public JazzHttpClient() {
        super(new PoolingClientConnectionManager());
    }

    @Override
    protected BasicHttpProcessor createHttpProcessor() {
        BasicHttpProcessor processor = super.createHttpProcessor();
        processor.removeRequestInterceptorByClass(RequestContent.class);
        processor.addInterceptor(new RequestContent(true));
        return processor;
    }
}
