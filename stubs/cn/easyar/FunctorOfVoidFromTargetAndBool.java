// EasyAR Sense stand-in: the callback of a target load.
package cn.easyar;

public interface FunctorOfVoidFromTargetAndBool {
    void invoke(Target target, boolean status);
}
