// EasyAR Sense stand-in: the callback of a cloud recognition.
package cn.easyar;

public interface FunctorOfVoidFromCloudRecognizationResult {
    void invoke(CloudRecognizationResult result);
}
