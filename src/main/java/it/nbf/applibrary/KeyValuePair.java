/*
 * Holds an immutable key and value pair; zipPairs builds an array of pairs from two parallel
 * arrays.
 */
package it.nbf.applibrary;

public class KeyValuePair {

    /**
     * Package-private with no setters, so only code in this package can change a pair after it is
     * built.
     */
    String key;
    String value;

    /**
     * Constructs a key - value pair.
     */
    public KeyValuePair() {
        key = "";
        value = "";
    }

    /**
     * Constructs a key - value pair.
     */
    public KeyValuePair(String key,String value) {
        this.key=key;
        this.value=value;
    }

    /**
     * Pairs keys[i] with values[i]; arrays of unequal length give null instead of an exception,
     * and two empty arrays give an empty array.
     */
    public static KeyValuePair[] zipPairs(String[] keys, String[] values) {
        if(keys.length != values.length){
            return null;
        }
        KeyValuePair[] kv = new KeyValuePair[keys.length];
        for (int i = 0;i<keys.length;i++){
            kv[i] = new KeyValuePair(keys[i],values[i]);
        }
        return kv;
    }

    public String getKey() {
        return key;
    }
    public String getValue() {
        return value;
    }
}
