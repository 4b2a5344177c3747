/*
 * Selects how the client cache holds values; fromString maps the configuration strings to these
 * constants.
 */
package com.evtania.client.caching;

public enum ClientCacheOptions {
    Reference,
    DeepCopy,
    Disable;

    /**
     * Parses a client cache option string in to an enum value
     * @param value the string to convert to an enum value
     * @return the ClientCacheOption corresponding to the string argument
     */
    public static ClientCacheOptions fromString(String value) {
        // Matching is exact and case-sensitive, so "Reference" throws; a null argument throws
        // NullPointerException from the string switch.
        switch (value) {
            case "reference":
                return Reference;
            case "deepcopy":
                return DeepCopy;
            case "disable":
                return Disable;
            default:
                throw new IllegalStateException("Unexpected ClientCacheOptions value: " + value);
        }
    }
}
