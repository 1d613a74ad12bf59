package com.hp.indi.bdi.client;

/**
 * The HTTP proxy through which the {@link BdiClient} reaches the BDI REST service.<br/>
 * Pass it to {@link BdiClientFactory#getBdiClient(String, String, BdiProxyConfiguration)}
 */
public class BdiProxyConfiguration {

    /**
     * No argument is checked here: a null host or a port outside 0 to 65535 is kept as given.
     */
    private final String host;
    private final int port;
    private final String user;
    private final String password;

    /**
     * Create the proxy configuration
     * @param host The proxy host name
     * @param port The proxy port
     * @param user The proxy user name, null or empty when the proxy needs no credentials
     * @param password The proxy password, null or empty when the proxy needs no credentials
     */
    public BdiProxyConfiguration(String host, int port, String user, String password) {
        // User and password are stored independently, so nothing here rejects one being set
        // without the other.
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * @return The proxy host name
     */
    public String getHost() {
        return host;
    }

    /**
     * @return The proxy port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return The proxy user name
     */
    public String getUser() {
        return user;
    }

    /**
     * @return The proxy password
     */
    public String getPassword() {
        return password;
    }
}
