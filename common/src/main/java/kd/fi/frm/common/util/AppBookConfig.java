/*
 * Immutable set of names telling, for one application, which entity holds its account books and
 * which holds book types. It also records the entry table that links them and the book entity's
 * org and type field names. All values are set once in the constructor, without checks.
 */
package kd.fi.frm.common.util;

public class AppBookConfig {
    public final String appNumber;//应用编号

    public final String bookEntity;//账簿表名

    public final String bookTypeEntity;//账簿类型表名

    public final String acctBookEnryTableName;//关联账簿表分录

    public final String bookEntityOrgField;//账簿表组织字段

    public final String bookEntityTypeField;//账簿表类型字段

    public AppBookConfig(String appNumber, String bookEntity,String bookTypeEntity,
            String acctBookEnryTableName, String bookEntityOrgField, String bookEntityTypeField) {
        this.appNumber = appNumber;
        this.bookEntity = bookEntity;
        this.bookTypeEntity = bookTypeEntity;
        this.acctBookEnryTableName = acctBookEnryTableName;
        this.bookEntityOrgField = bookEntityOrgField;
        this.bookEntityTypeField = bookEntityTypeField;
    }

}
