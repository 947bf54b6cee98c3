package com.elvalio.itelmobiledialer.service;

/**
 * Each platform build keeps its own STUN cache file per operator code: STUN_INFO_<op code> for the
 * default platform 0, STUN_INFO_<op code>_<index> for the others.
 */
public final class OpCodeIndex {
    private OpCodeIndex() {
    }

    public static int indexFor(int platform) {
        return platform;
    }
}
