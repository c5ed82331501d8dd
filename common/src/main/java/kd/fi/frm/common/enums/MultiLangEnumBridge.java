package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum label as default text, resource key and project, and resolves it on each call so
 * it follows the current language.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
