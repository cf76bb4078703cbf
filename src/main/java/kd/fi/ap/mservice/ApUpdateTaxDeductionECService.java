/*
 * Reads invoiceIds from the parameter, splits the receipt invoices by istaxdeduction and pushes
 * each group to the invoice cloud.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.InvoiceCloud;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 把收票单的抵扣勾选同步到发票云（最终一致性服务，应付单审核后执行）。
 */
public class ApUpdateTaxDeductionECService {

    public void invoke(CommonParam param) {
        List<?> invoiceIds = (List<?>) param.get("invoiceIds");
        List<String> deducted = new ArrayList<>();
        List<String> notDeducted = new ArrayList<>();
        for (DynamicObject invoice : QueryServiceHelper.query("ap_invoice", "invoiceno,invoicecode,istaxdeduction",
            new QFilter[] {new QFilter("id", "in", invoiceIds)})) {
            // Key is number, underscore, code; e.g. number N and code C give "N_C".
            String key = invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode");
            (invoice.getBoolean("istaxdeduction") ? deducted : notDeducted).add(key);
        }
        // Both calls run even when a group is empty.
        InvoiceCloud.setTaxDeduction(deducted, true);
        InvoiceCloud.setTaxDeduction(notDeducted, false);
    }
}
