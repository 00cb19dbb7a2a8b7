// EasyAR Sense stand-in: a recognised target, named by its uid, with its meta.
package cn.easyar;

public class Target {
    private final String uid;
    private final String meta;

    public Target(String uid, String meta) {
        this.uid = uid;
        this.meta = meta;
    }

    public String uid() {
        return uid;
    }

    public String meta() {
        return meta;
    }
}
