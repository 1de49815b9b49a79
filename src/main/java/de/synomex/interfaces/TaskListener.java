package de.synomex.interfaces;

/**
 * Interface implemented from the TaskFragment
 */
public interface TaskListener {
    /**
     * The second overload also passes a caller string alongside the returned data.
     */
    void onConnectorReturn(String data);
    void onConnectorReturn(String data, String caller);
}
