package com.fr.store.impl.redis;

import com.fr.stable.AssistUtils;

import java.io.Serializable;

/**
 * A Redis Cluster node as configured and as detected: result holds the error text of a failed node
 * (empty when it runs). Equal when host and port are.
 */
public class HostAndPort implements Serializable {

    private static final long serialVersionUID = 1L;

    private String host;
    private int port;
    private String result;
    private String password;

    public HostAndPort(String host, int port, String result) {
        this.host = host;
        this.port = port;
        this.result = result;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getResult() {
        return result;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostAndPort && AssistUtils.equals(host, ((HostAndPort) o).host) && port == ((HostAndPort) o).port;
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
