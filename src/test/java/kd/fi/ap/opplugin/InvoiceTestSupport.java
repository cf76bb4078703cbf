package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs an operation with one option variable and reads the invoice side of the store back: a bill's
 * invoice rows, an invoice's amounts and status, and the invoice links of a bill.
 */
final class InvoiceTestSupport {

    private InvoiceTestSupport() {
    }

    static OperationResult run(String operation, String entity, String key, String value, Object... pks) {
        OperateOption option = OperateOption.create();
        if (key != null) {
            option.setVariableValue(key, value);
        }
        return OperationServiceHelper.executeOperate(operation, entity, pks, option);
    }

    /** The bill's invoice rows as "invoice id=used amount". */
    static List<String> rows(String entity, long billId) {
        String entryKey = "ap_replaceinvapply".equals(entity) ? "newinventry" : "inventry";
        String invoiceKey = "ap_replaceinvapply".equals(entity) ? "n_invid" : "invid";
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Store.get(entity, billId).getDynamicObjectCollection(entryKey)) {
            rows.add(row.getLong(invoiceKey) + "=" + row.getBigDecimal("i_usedamt").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    /** The invoice's unrelated amount, used status and whether a payable holds it, e.g. "30 B true". */
    static String invoice(long invoiceId) {
        DynamicObject invoice = Store.get("ap_invoice", invoiceId);
        return invoice.getBigDecimal("unrelatedamt").stripTrailingZeros().toPlainString() + " " + invoice.getString("usedstatus")
            + " " + invoice.getBoolean("isreffin");
    }

    /** The invoice's rows as "related/unrelated". */
    static List<String> invoiceRows(long invoiceId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Store.get("ap_invoice", invoiceId).getDynamicObjectCollection("entry")) {
            rows.add(row.getBigDecimal("e_relatedamt").stripTrailingZeros().toPlainString() + "/"
                + row.getBigDecimal("e_unrelatedamt").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    static String amount(String entity, long billId, String field) {
        return Store.get(entity, billId).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** The invoices linked to the bill (ap_invoice conversion links). */
    static TreeSet<Long> links(String entity, long billId) {
        QFilter filter = new QFilter("sourceentity", "=", "ap_invoice");
        filter.and("targetentity", "=", entity).and("targetid", "=", billId);
        TreeSet<Long> ids = new TreeSet<>();
        QueryServiceHelper.query("botp_link", "sourceid", filter.toArray()).forEach(link -> ids.add(link.getLong("sourceid")));
        return ids;
    }
}
