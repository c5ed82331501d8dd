// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp(String name) {
        super(name, LocaleString.class, null);
    }
}
