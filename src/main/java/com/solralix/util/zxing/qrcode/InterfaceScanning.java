/*
 * Callback for scan results and for jumping to a URL.
 */
package com.solralix.util.zxing.qrcode;

public interface InterfaceScanning {
    public void doMyScanning(Object o);
    public void doJumpScanning(String url);
}
