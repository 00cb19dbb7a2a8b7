// EasyAR Sense stand-in: the image tracker; tracking the target in the camera image is the
// engine's own work and is not rebuilt: a loaded target is reported found at once.
package cn.easyar;

public class ImageTracker {
    public static ImageTracker create() {
        return new ImageTracker();
    }

    public boolean start() {
        return true;
    }

    public void stop() {
    }

    public void close() {
    }

    public void loadTarget(Target target, FunctorOfVoidFromTargetAndBool callback) {
        callback.invoke(target, true);
    }
}
