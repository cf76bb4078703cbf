/*
 * Wraps one delete call to the invoice cloud. The org, invoice id and receipt bill number are
 * fixed at construction, execute() sends them, and desc() gives a localized label naming the bill.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.InvoiceCloud;

/**
 * 发票云“删除发票”接口：删除组织下某收票单采集的发票。
 */
public class DeleteAction {
    private final DynamicObject org;
    private final Long invoiceId;
    private final String invoiceBillNo;

    public DeleteAction(DynamicObject org, Long invoiceId, String invoiceBillNo) {
        this.org = org;
        this.invoiceId = invoiceId;
        this.invoiceBillNo = invoiceBillNo;
    }

    /**
     * 调用接口，返回其原始应答。
     */
    public String execute() {
        // A null org is sent as id 0.
        return InvoiceCloud.delete(org == null ? 0L : org.getLong("id"), invoiceId, invoiceBillNo);
    }

    public String desc() {
        return String.format(ResManager.loadKDString("删除发票云发票（收票单%s）", "DeleteAction_0", "fi-arapcommon"), invoiceBillNo);
    }
}
