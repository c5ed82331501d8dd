/*
 * Permission item types, each holding the permission id that getPermId returns; VIEW holds "view".
 */
package kd.fi.frm.common.enums;

/**
 * 权限项类型，permId 为权限项标识
 */
public enum PermissonType {

    VIEW("view");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
