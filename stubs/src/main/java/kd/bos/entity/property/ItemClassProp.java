// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

/** Base data whose entity is named by the value of the type property getTypePropName(). */
public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
