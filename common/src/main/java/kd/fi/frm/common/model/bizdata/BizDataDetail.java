/*
 * Empty serializable class that declares no fields or methods.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;

public class BizDataDetail implements Serializable {
}
