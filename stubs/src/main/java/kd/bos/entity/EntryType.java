// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
