/*
 * Reverses every live settlement record of one source bill before a write-off. unSettle gathers
 * records where the bill is either the main side or an entry row. It copies each record into a
 * negated red record dated with the write-off book date, marks the original as reversed, and gives
 * the settled amounts back to each bill through AbstractSettleTemplate.restore. Bills are loaded
 * once, cached by entity and id, and saved before the records.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 冲销前红冲源应付单的结算记录：按冲销的记账日期为每条未红冲的结算记录生成红字记录（isred，金额取反，
 * srcrecordid 指向原记录），原记录标记为已红冲（hadred），并把结算金额还给各方单据。已生成凭证的结算记录不能红冲。
 */
public class WriteOffUnSettleService {
    private final long srcBillId;
    private final Date bookDate;

    public WriteOffUnSettleService(long srcBillId, Date bookDate, boolean async) {
        this.srcBillId = srcBillId;
        this.bookDate = bookDate;
    }

    public void unSettle() {
        // Keys are primary keys, so a record found by both queries is reversed only once; the
        // LinkedHashMap keeps query order.
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (String field : new String[] {"mainbillid", "entry.billid"}) {
            QFilter filter = new QFilter(field, "=", srcBillId);
            // Records that are already red or already reversed are excluded, so a second run does
            // not reverse anything twice.
            filter.and("isred", "=", Boolean.FALSE).and("hadred", "=", Boolean.FALSE);
            for (DynamicObject record : BusinessDataServiceHelper.load("ap_settlerecord", "id", filter.toArray())) {
                records.put(record.getPkValue(), record);
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject record : records.values()) {
            // The exception comes before either save below, so nothing from this call is written
            // once a voucher-bearing record is met.
            if (record.getBoolean("isvoucher")) {
                throw new KDBizException(String.format(ResManager.loadKDString("结算记录（主方单据%s）已生成凭证，不能红冲。",
                    "WriteOffUnSettleService_0", "fi-arapcommon"), record.getString("mainbillno")));
            }
            DynamicObject red = record.copy();
            // Zeroing the ids makes the copy and its rows save as new records instead of
            // overwriting the original.
            red.set("id", 0L);
            red.set("isred", Boolean.TRUE);
            red.set("srcrecordid", record.getPkValue());
            red.set("settledate", bookDate);
            red.set("mainsettleamt", record.getBigDecimal("mainsettleamt").negate());
            for (DynamicObject row : red.getDynamicObjectCollection("entry")) {
                row.set("id", 0L);
                row.set("settleamt", row.getBigDecimal("settleamt").negate());
            }
            record.set("hadred", Boolean.TRUE);
            changed.add(record);
            changed.add(red);
            // The absolute amount is passed because restore picks the direction from each bill's
            // own price-tax total sign.
            restore(bills, record.getString("mainbillentity"), record.getLong("mainbillid"), record.getBigDecimal("mainsettleamt"));
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                restore(bills, row.getString("billentity"), row.getLong("billid"), row.getBigDecimal("settleamt"));
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private static void restore(Map<String, DynamicObject> bills, String entity, long billId, BigDecimal settleAmt) {
        // The entity#id key keeps one loaded instance per bill, so several records touching the
        // same bill add up on one object.
        DynamicObject bill = bills.computeIfAbsent(entity + "#" + billId, k -> BusinessDataServiceHelper.loadSingle(billId, entity));
        // A bill that cannot be loaded is left out of the save, and its amount is not restored.
        if (bill == null) {
            bills.remove(entity + "#" + billId);
            return;
        }
        AbstractSettleTemplate.restore(bill, settleAmt.abs());
    }
}
