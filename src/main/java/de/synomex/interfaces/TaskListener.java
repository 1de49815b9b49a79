package de.synomex.interfaces;

/**
 * Implemented by the screens that send requests through a Connector
 */
public interface TaskListener {
    /**
     * The second overload also passes the request's tag alongside the returned data.
     */
    void onConnectorReturn(String data);
    void onConnectorReturn(String data, String tag);
}
