/*
 * Holds one message's kind, key and value; toString joins them with commas.
 */
package com.cylara.acsdk.frame;

public class MessageEntry {
    public int kind;
    public String key;
    public String value;

    @Override
    public String toString() {
        return "" + kind + "," + key + "," + value;
    }
}
