// Stand-in for Google Play services' Status: the outcome of a call, a code (0 = success) and a
// message.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    @Override
    public String toString() {
        return statusMessage + " (" + statusCode + ")";
    }
}
