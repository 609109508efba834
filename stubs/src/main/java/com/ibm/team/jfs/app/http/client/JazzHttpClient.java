/* Stand-in for the host's HTTP client: the served DefaultHttpClient, on a pool of connections. */
package com.ibm.team.jfs.app.http.client;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

public class JazzHttpClient extends DefaultHttpClient {

    public JazzHttpClient() {
        super(new PoolingClientConnectionManager());
    }
}
