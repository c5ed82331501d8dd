// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.fi.bd.asstdimaptype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.bd.vo.AsstDimMapType;

public class AsstDimMapLoader {
    /** Loads the mapped dimensions (entry fieldmapentry: datatype, entityid) of ai_asstdimmaptype row id. */
    public static AsstDimMapType loadAsstdimmaptype(Long id) {
        AsstDimMapType type = new AsstDimMapType();
        for (DynamicObject row : QueryServiceHelper.query("ai_asstdimmaptype", "fieldmapentry.datatype,fieldmapentry.entityid",
                new QFilter[] {new QFilter("id", "=", id)})) {
            String entity = row.getString("fieldmapentry.entityid");
            if (entity != null) {
                type.fieldMapEntrys.add(new AccountMapTypeFieldMapEntry(row.getString("fieldmapentry.datatype"), entity));
            }
        }
        return type;
    }
}
