/*
 * Serializable holder pairing a description string with a list of MulassistConfigModel entries;
 * the getter annotations mark desc as a simple property and list as a collection property.
 */
package kd.fi.frm.common.model.mulassist;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class MulassistArgs implements Serializable {

    private static final long serialVersionUID = 3301736081191398275L;
    private String desc;
    private List<MulassistConfigModel> list;

    @SimplePropertyAttribute
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The item type given here has to match the list's generic type so that each collection entry
     * maps as a MulassistConfigModel.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = MulassistConfigModel.class)
    public List<MulassistConfigModel> getList() {
        return list;
    }

    public void setList(List<MulassistConfigModel> list) {
        this.list = list;
    }
}
