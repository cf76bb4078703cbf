/*
 * Replacement for another application's service: the purchase (scm/pur) service IBillGenericService.
 * isCQConfig is the collaboration switch, the configuration key isCQConfig ("true" turns it on).
 * pushBillToPurPayApply makes an audited purchase-side payment application (pur_payapply) from the
 * given rows of an ap_payapply and records the row links (botp_link); unAuditAndDeleteBill removes the
 * given (audited) bills and their incoming links. updatePurInvoiceEntry is told the purchase-side source
 * rows whose payables were deleted and sets each row's invoiced quantity and amount (invoicedqty,
 * invoicedamount) again from the ap_finapbill rows still made from it.
 */
package kd.scm.pur;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IBillGenericService {

    public Boolean isCQConfig() {
        return "true".equals(String.valueOf(Store.config().get("isCQConfig")));
    }

    /** param: id (the ap_payapply) and entryids (its rows to push). */
    public void pushBillToPurPayApply(Map<String, Object> param) {
        DynamicObject payApply = Store.get("ap_payapply", param.get("id"));
        if (payApply == null) {
            return;
        }
        List<?> entryIds = (List<?>) param.get("entryids");
        DynamicObject purApply = new DynamicObject(EntityMetadataCache.getDataEntityType("pur_payapply"));
        purApply.set("id", Store.newId());
        purApply.set("billno", payApply.getString("billno"));
        purApply.set("billstatus", "C");
        purApply.set("org", payApply.getLong("settleorg.id"));
        purApply.set("settlecurrency", payApply.getLong("settlecurrency.id"));
        for (DynamicObject row : payApply.getDynamicObjectCollection("entry")) {
            if (!entryIds.contains(row.getLong("id"))) {
                continue;
            }
            DynamicObjectCollection purRows = purApply.getDynamicObjectCollection("entry");
            DynamicObject purRow = new DynamicObject(purRows.getDynamicObjectType());
            purRows.add(purRow);
            purRow.set("id", Store.newId());
            purRow.set("supplier", row.getLong("e_asstact.id"));
            purRow.set("applyamount", row.getBigDecimal("e_applyamount"));
            purRow.set("approvedamount", row.getBigDecimal("e_approvedamt"));
            DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_link"));
            link.set("sourceentity", "ap_payapply");
            link.set("sourceid", payApply.getLong("id"));
            link.set("sourceentryid", row.getLong("id"));
            link.set("targetentity", "pur_payapply");
            link.set("targetid", purApply.getLong("id"));
            link.set("targetentryid", purRow.getLong("id"));
            Store.save(link);
        }
        Store.save(purApply);
    }

    /** param: source entity → source bill id → its rows whose payable rows were deleted. */
    public void updatePurInvoiceEntry(Map<String, Map<Long, List<Long>>> param) {
        for (Map.Entry<String, Map<Long, List<Long>>> entity : param.entrySet()) {
            for (Map.Entry<Long, List<Long>> rows : entity.getValue().entrySet()) {
                DynamicObject bill = Store.get(entity.getKey(), rows.getKey());
                if (bill == null) {
                    continue;
                }
                for (String key : bill.keys()) {
                    if (!(bill.get(key) instanceof DynamicObjectCollection)) {
                        continue;
                    }
                    for (DynamicObject row : bill.getDynamicObjectCollection(key)) {
                        if (rows.getValue().contains(row.getLong("id"))) {
                            setInvoiced(row);
                        }
                    }
                }
                Store.save(bill);
            }
        }
    }

    private static void setInvoiced(DynamicObject row) {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        QFilter filter = new QFilter("detailentry.e_sourcebillentryid", "=", row.getLong("id"));
        for (DynamicObject apRow : Store.query("ap_finapbill", "detailentry.e_baseunitqty,detailentry.e_pricetaxtotal",
                filter.toArray(), null)) {
            qty = qty.add(apRow.getBigDecimal("detailentry.e_baseunitqty"));
            amount = amount.add(apRow.getBigDecimal("detailentry.e_pricetaxtotal"));
        }
        row.set("invoicedqty", qty);
        row.set("invoicedamount", amount);
    }

    /** param: ids and entityName of the bills to unaudit and delete. */
    public void unAuditAndDeleteBill(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        for (Object id : (List<?>) param.get("ids")) {
            DynamicObject bill = Store.get(entityName, id);
            if (bill == null) {
                continue;
            }
            Store.delete(entityName, id);
            QFilter filter = new QFilter("targetentity", "=", entityName);
            filter.and("targetid", "=", bill.getLong("id"));
            for (DynamicObject link : Store.find("botp_link", filter.toArray())) {
                Store.delete("botp_link", link.getPkValue());
            }
        }
    }
}
