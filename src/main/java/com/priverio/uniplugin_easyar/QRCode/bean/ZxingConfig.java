/*
 * Holds QR scan settings read by CameraManager and ViewfinderView. fullScreenScan chooses the scan
 * area. reactColor and scanLineColor are passed to getColor for the corner marks and the scan
 * line, so they must be valid resource ids.
 */
package com.priverio.uniplugin_easyar.QRCode.bean;

/** QR scanning settings; the colours are colour resource ids. */
public class ZxingConfig {
    private boolean playBeep;
    private boolean shake;
    private int reactColor;
    private int scanLineColor;
    /**
     * When true, getFramingRect returns the whole screen instead of the centred square.
     */
    private boolean fullScreenScan;

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public int getReactColor() {
        return reactColor;
    }

    public void setReactColor(int reactColor) {
        this.reactColor = reactColor;
    }

    public int getScanLineColor() {
        return scanLineColor;
    }

    public void setScanLineColor(int scanLineColor) {
        this.scanLineColor = scanLineColor;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}
