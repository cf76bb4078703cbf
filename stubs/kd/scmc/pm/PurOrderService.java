/*
 * Replacement for another application's service: the purchase-order (scmc/pm) service PurOrderService.
 * queryOverPayParamAndAmount gives each purchase order's overpay setting, amounts and rows, from the
 * store's pm_purorderbill records; the other core-bill services give theirs the same way (coreBills).
 */
package kd.scmc.pm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PurOrderService {

    /** Per order: see coreBills; rows carry receivebaseqtyup, prepay plan rows are purbillentry_pay. */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> orderEntryIds) {
        return coreBills("pm_purorderbill", "receivebaseqtyup", "purbillentry_pay", orderEntryIds);
    }

    /**
     * For each core bill id of the map (bills not in the store are left out): billid, isallowoverpay,
     * invoicesupplier, settlecurrency, createtime, sumprepayamount (the payamount of the payEntry rows
     * marked isprepay) and entryinfo, one map per billentry row (only the given row ids, all rows when
     * none are given): seq, entryid, settleorg (entrysettleorg), amountandtax and the quantity qtyField.
     * A row with an upstream contract (conbillid) also carries that contract's conbillid,
     * consettlecurrency, concreatetime, conhasprepay (it has a prepay row in payentry),
     * conisallowoverpay and consumamountandtax (its totalallamount).
     */
    public static List<Map<String, Object>> coreBills(String entity, String qtyField, String payEntry, Map<Long, Set<Long>> billEntryIds) {
        List<Map<String, Object>> replies = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> wanted : billEntryIds.entrySet()) {
            DynamicObject bill = Store.get(entity, wanted.getKey());
            if (bill == null) {
                continue;
            }
            Map<String, Object> reply = new HashMap<>();
            reply.put("billid", bill.getLong("id"));
            reply.put("isallowoverpay", bill.getBoolean("isallowoverpay"));
            reply.put("invoicesupplier", bill.getLong("invoicesupplier.id"));
            reply.put("settlecurrency", bill.getLong("settlecurrency.id"));
            reply.put("createtime", bill.getDate("createtime"));
            reply.put("sumprepayamount", prepayAmount(bill, payEntry));
            List<Map<String, Object>> entryInfo = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                Set<Long> rowIds = wanted.getValue();
                if (rowIds != null && !rowIds.isEmpty() && !rowIds.contains(row.getLong("id"))) {
                    continue;
                }
                Map<String, Object> info = new HashMap<>();
                info.put("seq", row.getInt("seq"));
                info.put("entryid", row.getLong("id"));
                info.put("settleorg", row.getLong("entrysettleorg.id"));
                info.put("amountandtax", row.getBigDecimal("amountandtax"));
                info.put(qtyField, row.getBigDecimal(qtyField));
                DynamicObject contract = row.getLong("conbillid") == 0L ? null : Store.get("conm_purcontract", row.getLong("conbillid"));
                if (contract != null) {
                    info.put("conbillid", contract.getLong("id"));
                    info.put("consettlecurrency", contract.getLong("settlecurrency.id"));
                    info.put("concreatetime", contract.getDate("createtime"));
                    info.put("conhasprepay", prepayAmount(contract, "payentry").signum() != 0);
                    info.put("conisallowoverpay", contract.getBoolean("isallowoverpay"));
                    info.put("consumamountandtax", contract.getBigDecimal("totalallamount"));
                }
                entryInfo.add(info);
            }
            reply.put("entryinfo", entryInfo);
            replies.add(reply);
        }
        return replies;
    }

    private static BigDecimal prepayAmount(DynamicObject bill, String payEntry) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(payEntry)) {
            if (row.getBoolean("isprepay")) {
                amount = amount.add(row.getBigDecimal("payamount"));
            }
        }
        return amount;
    }
}
