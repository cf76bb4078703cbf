/*
 * Connects AP invoices and the invoice cloud. Releasing reads the invoices' serial numbers from
 * ap_invoice and sends them in a single call. Querying takes comma-joined serial numbers per org
 * and copies each cloud invoice returned into an InvoiceVO.
 */
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.InvoiceCloud;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 发票云客户端：释放与查询发票云中的发票。
 */
public class CallCloudHelper {

    /**
     * 释放这些收票单在发票云中占用的发票。
     */
    public static void releaseInvoice(List<Long> invoiceIds) {
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject invoice : QueryServiceHelper.query("ap_invoice", "serialno",
            new QFilter[] {new QFilter("id", "in", invoiceIds)})) {
            // Blank serial numbers are skipped, and no cloud call is made when none remain.
            if (StringUtils.isNotEmpty(invoice.getString("serialno"))) {
                serialNos.add(invoice.getString("serialno"));
            }
        }
        if (!serialNos.isEmpty()) {
            InvoiceCloud.release(serialNos);
        }
    }

    /**
     * 按组织 → 逗号分隔的流水号查询发票云中的发票。
     */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgIdToSerialNos) {
        List<InvoiceVO> invoices = new ArrayList<>();
        for (Map.Entry<Long, String> entry : orgIdToSerialNos.entrySet()) {
            // The text is split on commas as is, so A,B queries A and B; spaces around numbers are
            // kept, and an empty string yields a single empty serial number.
            for (DynamicObject cloudInvoice : InvoiceCloud.query(entry.getKey(), Arrays.asList(entry.getValue().split(",")))) {
                InvoiceVO vo = new InvoiceVO();
                vo.setSerialNo(cloudInvoice.getString("serialno"));
                vo.setInvoiceNo(cloudInvoice.getString("invoiceno"));
                vo.setInvoiceCode(cloudInvoice.getString("invoicecode"));
                vo.setInvoiceStatus(cloudInvoice.getString("invoicestatus"));
                vo.setTotalAmount(cloudInvoice.getBigDecimal("totalamount"));
                vo.setInvoiceAmount(cloudInvoice.getBigDecimal("invoiceamount"));
                vo.setTaxAmount(cloudInvoice.getBigDecimal("taxamount"));
                // Only the serial number, invoice number and code, status and the three amounts
                // are copied.
                invoices.add(vo);
            }
        }
        return invoices;
    }
}
