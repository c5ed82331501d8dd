package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;

/**
 * 业务对账结果参数构建
 *
 */
public class BizResultDetailModel implements Serializable {
}
