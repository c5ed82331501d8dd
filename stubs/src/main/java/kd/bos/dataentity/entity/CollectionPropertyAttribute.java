// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.entity;

public @interface CollectionPropertyAttribute {
    Class<?> collectionItemPropertyType();
}
