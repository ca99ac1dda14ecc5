/*
 * Holds proxy values fixed at construction. The enabled flag is only reported, so callers must
 * check it before using the host and port.
 */
package unnamed;

import java.net.Proxy;

/**
 * The proxy from the saved settings. Type 1 is an HTTP proxy and type 2 a SOCKS proxy.
 */
public class ProxyConfig {
    private final boolean enabled;
    private final int type;
    private final String host;
    private final int port;

    public ProxyConfig(boolean enabled, int type, String host, int port) {
        this.enabled = enabled;
        this.type = type;
        this.host = host;
        this.port = port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Any stored type other than 2, including 0 and 1, maps to HTTP, so an unknown value never
     * fails here.
     */
    public Proxy.Type getType() {
        return type == 2 ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
