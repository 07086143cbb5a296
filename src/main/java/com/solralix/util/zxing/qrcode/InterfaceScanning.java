package com.solralix.util.zxing.qrcode;

import java.util.Objects;

/**
 * Two scanning callbacks. doJumpScanning receives a url string.
 */
public interface InterfaceScanning {
    public void doMyScanning(Objects o);
    public void doJumpScanning(String url);
}
