// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.fi.bd.vo;

import java.util.ArrayList;
import java.util.List;

public class AsstDimMapType {
    public List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
}
