/*
 * Adds nothing to KeyValuePair but its own type and constructor.
 */
package it.nbf.applibrary;

public class RequestParam extends KeyValuePair {

    public RequestParam(String key, String value) {
        super(key, value);
    }
}
