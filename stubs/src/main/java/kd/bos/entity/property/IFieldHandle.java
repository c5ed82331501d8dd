// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {
    List<FilterField> createFilterFields(MainEntityType entityType);
}
