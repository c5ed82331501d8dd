/*
 * Sorts raw type codes into base data (0, 1, 3) and assistant data (2), and builds lookup keys
 * that give all base-data codes one prefix.
 */
package kd.fi.frm.common.enums;

public enum AssistDataType {

  BASEDATA("1"), ASSISTASNT("2");


  private String bdType;

  private AssistDataType(String bdType) {
    this.bdType = bdType;
  }


  public String getBdType() {
    return bdType;
  }


  /**
   * Unknown codes and null fall back to BASEDATA.
   */
  public static AssistDataType fromString(String bdtype) {
    if ("0".equals(bdtype) || "1".equals(bdtype) || "3".equals(bdtype)) {
      return BASEDATA;
    } else if ("2".equals(bdtype)) {
      return ASSISTASNT;
    }
    return BASEDATA;
  }


  public static boolean isBaseDataType(String bdtype) {
    if ("0".equals(bdtype) || "1".equals(bdtype) || "3".equals(bdtype)) {
      return true;
    }
    return false;
  }

  public static boolean isAssistantDataType(String bdtype) {
    if ("2".equals(bdtype)) {
      return true;
    }
    return false;
  }

  /**
   * Entity X with code 3 gives "1.X"; code 2 gives "2.X".
   */
  public static String makeAssistKey(String bdtype, String entityId) {
    if ("0".equals(bdtype) || "1".equals(bdtype) || "3".equals(bdtype)) {
      return "1." + entityId;
    }
    return bdtype + "." + entityId;
  }
}
