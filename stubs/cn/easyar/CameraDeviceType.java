// EasyAR Sense stand-in: the camera device types.
package cn.easyar;

public final class CameraDeviceType {
    public static final int Back = 1;
}
