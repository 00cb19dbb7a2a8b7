// Stand-in for EasyAR Sense, which no registry here serves: the callback of a target load.
package cn.easyar;

public interface FunctorOfVoidFromTargetAndBool {
    void invoke(Target target, boolean status);
}
