// EasyAR Sense stand-in: the answer of a cloud recognition.
package cn.easyar;

public class CloudRecognizationResult {
    private final Target target;

    CloudRecognizationResult(Target target) {
        this.target = target;
    }

    public int getStatus() {
        return target != null ? CloudRecognizationStatus.FoundTarget : CloudRecognizationStatus.TargetNotFound;
    }

    public Target getTarget() {
        return target;
    }
}
