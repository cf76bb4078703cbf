/*
 * Contract for collecting invoice cloud invoices into local invoices for replace bills.
 */
package kd.fi.ap.business.invoice.collect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 发票采集服务：把发票云中的发票采集为本地收票单。
 */
public interface ICollectInvoiceService {

    void collectInvoice(InvoiceCollectParam param, DynamicObject[] replaceBills);
}
