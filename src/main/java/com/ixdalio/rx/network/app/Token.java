package com.ixdalio.rx.network.app;

import java.io.Serializable;

public class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    private String token = "";
    /** When it was issued, in milliseconds. */
    private long savetime;
    /** How long it holds, in seconds. */
    private long expires;

    public String getToken() {
        return token;
    }

    public long getSavetime() {
        return savetime;
    }

    public long getExpires() {
        return expires;
    }
}
