// Stand-in for EasyAR Sense, which no registry here serves: the callback of a cloud recognition.
package cn.easyar;

public interface FunctorOfVoidFromCloudRecognizationResult {
    void invoke(CloudRecognizationResult result);
}
