package com.elvalio.itelmobiledialer.util;

/**
 * Whether the service has reached the operator and holds its provisioning data, so that requests
 * such as sign-up can be served.
 */
public final class DialerStatus {
    public static volatile boolean ready;

    private DialerStatus() {
    }

    public static boolean isReady() {
        return ready;
    }
}
