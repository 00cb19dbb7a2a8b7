// EasyAR Sense stand-in: the statuses of a cloud recognition that ARView reads.
package cn.easyar;

public final class CloudRecognizationStatus {
    public static final int FoundTarget = 1;
    public static final int TargetNotFound = 2;
}
