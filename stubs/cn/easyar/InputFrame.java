// EasyAR Sense stand-in: one camera frame.
package cn.easyar;

public class InputFrame {
}
