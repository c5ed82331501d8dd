// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Registrations are rows of entity gl_bookregister (bizapp, bookentity). */
public class BookRegisterService {
    public static BookRegisterInfo queryByBizApp(String appNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("gl_bookregister", "bookentity",
                new QFilter[] {new QFilter("bizapp.number", "=", appNumber)});
        return row == null ? null : new BookRegisterInfo();
    }
}
