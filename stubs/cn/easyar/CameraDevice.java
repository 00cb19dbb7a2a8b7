// EasyAR Sense stand-in: the AR camera device. There is no camera here: while started it
// gives a frame with no image, none while stopped; the torch is a flag.
package cn.easyar;

public class CameraDevice {
    private boolean started;
    private boolean torch;

    public boolean openWithPreferredType(int type) {
        return true;
    }

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }

    public void close() {
        stop();
    }

    public InputFrame peek() {
        return started ? new InputFrame() : null;
    }

    public void setFlashTorchMode(boolean on) {
        torch = on;
    }
}
