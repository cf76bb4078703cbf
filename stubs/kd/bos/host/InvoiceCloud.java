/*
 * Replacement for the invoice cloud, an outside server: its invoices are invcloud_invoice records in the
 * store (serialno, org, invoiceno, invoicecode, totalamount, invoiceamount, taxamount, invoicestatus,
 * billid and billno of the local invoice that took it in, occupied, taxdeduction). The application's
 * cloud client classes call it as they would the server.
 */
package kd.bos.host;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class InvoiceCloud {
    private static final String ENTITY = "invcloud_invoice";

    private InvoiceCloud() {
    }

    /**
     * Deletes the cloud invoices that a local invoice took in; the reply is {errcode, description}.
     * An invoice ticked for tax deduction is not deleted.
     */
    public static String delete(long orgId, long invoiceId, String billNo) {
        QFilter filter = new QFilter("billid", "=", invoiceId);
        if (orgId != 0L) {
            filter.and("org", "=", orgId);
        }
        JSONObject reply = new JSONObject();
        for (DynamicObject invoice : Store.find(ENTITY, filter.toArray())) {
            if (invoice.getBoolean("taxdeduction")) {
                reply.put("errcode", "1001");
                reply.put("description", "invoice " + invoice.getString("invoiceno") + " of " + billNo
                    + " is ticked for tax deduction and cannot be deleted");
                return reply.toJSONString();
            }
        }
        int deleted = DeleteServiceHelper.delete(ENTITY, filter.toArray());
        reply.put("errcode", "0000");
        reply.put("description", "deleted " + deleted + " invoice(s) of " + billNo);
        return reply.toJSONString();
    }

    /** Releases the occupation of the cloud invoices with these serial numbers. */
    public static void release(List<String> serialNos) {
        for (DynamicObject invoice : Store.find(ENTITY, new QFilter("serialno", "in", serialNos).toArray())) {
            invoice.set("occupied", Boolean.FALSE);
            invoice.set("billid", 0L);
            invoice.set("billno", "");
            SaveServiceHelper.save(new DynamicObject[] {invoice});
        }
    }

    /** The cloud invoices of an org with these serial numbers. */
    public static List<DynamicObject> query(long orgId, List<String> serialNos) {
        QFilter filter = new QFilter("serialno", "in", serialNos);
        filter.and("org", "=", orgId);
        return Store.find(ENTITY, filter.toArray());
    }

    /** Sets the tax-deduction tick of the cloud invoices with these "invoiceno_invoicecode" keys. */
    public static int setTaxDeduction(List<String> noAndCodes, boolean taxDeduction) {
        int count = 0;
        for (DynamicObject invoice : Store.find(ENTITY, null)) {
            if (noAndCodes.contains(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"))) {
                invoice.set("taxdeduction", taxDeduction);
                SaveServiceHelper.save(new DynamicObject[] {invoice});
                count++;
            }
        }
        return count;
    }
}
