/*
 * Contract for linking invoices to bills and undoing those links.
 */
package kd.fi.ap.business.invoice.assign;

import kd.fi.ap.business.pojo.AssignInvoiceParam;

/**
 * 发票指定服务：单据与收票单的关联与释放。
 */
public interface IAssignInvoiceService {

    void assign(AssignInvoiceParam param);

    void antiAssign(AssignInvoiceParam param);
}
