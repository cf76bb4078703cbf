/*
 * Contract for undoing invoice and payable articulation by match record id.
 */
package kd.fi.ap.business.invoice.articulate;

import java.util.List;

/**
 * 发票与应付的勾稽服务。
 */
public interface IInvoiceArticulateService {

    void unArticulate(List<Long> matchRecordIds);
}
