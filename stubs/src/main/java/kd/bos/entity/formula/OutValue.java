// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.formula;

public class OutValue<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
