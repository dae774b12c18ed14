/*
 * Checked exception that carries a numeric code, a message and optional raw data; the message is
 * kept in its own field and returned by getMessage.
 */
package com.telribex.client.exception;

import android.support.annotation.Nullable;

public class AcsPlayerException extends Exception {
    private String message;
    private String originData;
    /**
     * Stays -1 when the message-only constructor is used.
     */
    private int code = -1;

    public AcsPlayerException(String message) {
        super(message);
        this.message = message;
    }

    public AcsPlayerException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public AcsPlayerException(int code, String message, String originData) {
        super(message);
        this.code = code;
        this.message = message;
        this.originData = originData;
    }

    public int getCode(){
        return code;
    }

    /**
     * Null unless the three-argument constructor supplied it.
     */
    public String getOriginData(){
        return originData;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }
}
