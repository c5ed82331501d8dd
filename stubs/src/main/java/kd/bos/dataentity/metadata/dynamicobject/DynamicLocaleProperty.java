// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name) {
        super(name, Object.class, null);
    }
}
