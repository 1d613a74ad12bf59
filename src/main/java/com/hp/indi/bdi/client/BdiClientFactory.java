package com.hp.indi.bdi.client;

/**
 * Create an implementation of the {@link BdiClient} interface
 */
public final class BdiClientFactory {

    /**
     * Create and returns the bdi client
     * @param bdiHost The bdi host name
     * @param bdiPort The bdi port
     * @return The bdi client
     */
    public static BdiClient getBdiClient(String bdiHost, String bdiPort) {
        // Each call builds a new client with its own connection pool, which the caller owns and
        // must close when done.
        return new BdiClientImpl(bdiHost, bdiPort);
    }

    /**
     * Create and returns the bdi client
     * @param bdiHost The bdi host name
     * @param bdiPort The bdi port
     * @param proxyConfiguration Proxy configuration
     * @return The bdi client
     */
    public static BdiClient getBdiClient(String bdiHost, String bdiPort, BdiProxyConfiguration proxyConfiguration) {
        // Without proxy settings or with an empty proxy host, requests go out directly.
        return new BdiClientImpl(bdiHost, bdiPort, proxyConfiguration);
    }
}
