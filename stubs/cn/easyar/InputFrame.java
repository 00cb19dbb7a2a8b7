// Stand-in for EasyAR Sense, which no registry here serves: one camera frame.
package cn.easyar;

public class InputFrame {
}
