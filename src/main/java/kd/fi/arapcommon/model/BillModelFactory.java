/*
 * Chooses a BillModel by entity key, falling back to org and entry for any other key, including
 * null.
 */
package kd.fi.arapcommon.model;

/**
 * 按单据实体取字段名模型。
 */
public class BillModelFactory {

    /**
     * 财务应付单（ap_finapbill）的明细为 detailentry，付款申请单（ap_payapply）的组织为结算组织 settleorg；
     * 其他单据（如暂估应付单 ap_busbill）为 org 与 entry。
     */
    public static BillModel getModel(String entityKey) {
        if ("ap_finapbill".equals(entityKey)) {
            return new BillModel("org", "detailentry");
        }
        if ("ap_payapply".equals(entityKey)) {
            return new BillModel("settleorg", "entry");
        }
        return new BillModel("org", "entry");
    }
}
