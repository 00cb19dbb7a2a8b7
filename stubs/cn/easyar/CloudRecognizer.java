// EasyAR Sense stand-in: the cloud recognition service. No recognition server can be had
// here: the cloud gallery is kept in memory, one target for each app id, and only a test's own call fills it.
package cn.easyar;

import java.util.HashMap;
import java.util.Map;

public class CloudRecognizer {
    private static final Map<String, Target> gallery = new HashMap<>();
    private final String appId;

    private CloudRecognizer(String appId) {
        this.appId = appId;
    }

    public static CloudRecognizer create(String cloudRecognitionServiceServerAddress, String apiKey, String apiSecret, String cloudRecognitionServiceAppId) {
        return new CloudRecognizer(cloudRecognitionServiceAppId);
    }

    public static void addToGallery(String cloudRecognitionServiceAppId, Target target) {
        gallery.put(cloudRecognitionServiceAppId, target);
    }

    public void resolve(InputFrame inputFrame, FunctorOfVoidFromCloudRecognizationResult callback) {
        callback.invoke(new CloudRecognizationResult(gallery.get(appId)));
    }

    public void close() {
    }
}
