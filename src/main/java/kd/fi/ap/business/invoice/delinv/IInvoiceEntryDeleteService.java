/*
 * Contract that InvoiceEntryDeleteService implements, taking bill-to-invoice id sets through
 * InvEntryDeleteParam.
 */
package kd.fi.ap.business.invoice.delinv;

import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 单据发票分录的删除服务：删除发票行并释放收票单。
 */
public interface IInvoiceEntryDeleteService {

    void deleteInvoiceRow(InvEntryDeleteParam param);
}
