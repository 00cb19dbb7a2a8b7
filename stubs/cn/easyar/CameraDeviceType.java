// Stand-in for EasyAR Sense, which no registry here serves: the camera device types.
package cn.easyar;

public final class CameraDeviceType {
    public static final int Back = 1;
}
