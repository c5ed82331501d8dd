// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;
    private final String visible;

    public ControlAp(String key, String visible) {
        this.key = key;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public String getVisible() {
        return visible;
    }
}
