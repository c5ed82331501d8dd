// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** DB column, or null when the property has no column of its own. */
    String getAlias();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
