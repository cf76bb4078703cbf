/*
 * Stops payment bills that would overpay purchase orders. It finds the purchase orders upstream of
 * the given payment bills through the BOTP relations and totals each order's tax-inclusive amount
 * per invoice supplier. It then finds every payment bill downstream of those orders and totals
 * payable minus refunded amount per payee. If any supplier's payment total exceeds its order total
 * it throws a business exception. Otherwise it returns an empty map, as no entries are ever added
 * to the result.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPHelper;

public class PayMentBillToPurBillValidatorByRelation implements IOthersExecCtrlService {
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(16);
        selector.add("e_payableamt");
        selector.add("e_refundamt");
        return selector;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        Map<Long, String> resultMap = new HashMap<>(16);
        Set<Long> payBillIds = new HashSet<>(16);
        for (DynamicObject payBill : others) {
            payBillIds.add(payBill.getLong("id"));
        }
        Map<String, HashSet<Long>> sourceBillIdsMap = BOTPHelper
            .findSourceBills("cas_paybill", payBillIds.toArray(new Long[0]));
        // Only purchase-order sources matter; payment bills not linked to any order are not
        // checked.
        Set<Long> orderBillIds = sourceBillIdsMap.get("pm_purorderbill");
        if (orderBillIds == null || orderBillIds.size() == 0) {
            return new HashMap<>(8);
        }
        //计算采购订单按供应商汇总金额
        DynamicObjectCollection orderBills = QueryServiceHelper
            .query("pm_purorderbill", "totalallamount,invoicesupplier",
                new QFilter[] {new QFilter("id", "in", orderBillIds)});
        Map<Long, BigDecimal> purSupplierAmt = new HashMap<>(16);
        for (DynamicObject orderBill : orderBills) {
            // Order totals are keyed by the invoice supplier, and payments below by the payee, so
            // a comparison happens only where those ids coincide.
            Long supplierId = orderBill.getLong("invoicesupplier");
            BigDecimal supplierSumAmt = purSupplierAmt.get(supplierId);
            if (supplierSumAmt == null) {
                purSupplierAmt.put(supplierId, orderBill.getBigDecimal("totalallamount"));
            } else {
                purSupplierAmt.put(supplierId, supplierSumAmt.add(orderBill.getBigDecimal("totalallamount")));
            }
        }
        // All downstream bills of the orders are gathered, so payment bills beyond the ones being
        // validated are included in the total.
        Map<String, HashSet<Long>> allDownBillIdsMap = BOTPHelper.findTargetBills("pm_purorderbill", orderBillIds.toArray(new Long[0]));
        if (allDownBillIdsMap.size() == 0) {
            return resultMap;
        }
        Set<Long> downAllPayBillIds = allDownBillIdsMap.get("cas_paybill");
        if (downAllPayBillIds == null || downAllPayBillIds.size() == 0) {
            return resultMap;
        }
        // Rows come back per entry, so a payment bill's amounts are summed entry by entry under
        // its payee.
        DynamicObjectCollection payBills = QueryServiceHelper
            .query("cas_paybill", "payee,entry.e_payableamt,entry.e_refundamt",
                new QFilter[] {new QFilter("id", "in", downAllPayBillIds)});
        Map<Long, BigDecimal> payAsstactAmt = new HashMap<>(16);
        for (DynamicObject payBill : payBills) {
            Long supplierId = payBill.getLong("payee");
            BigDecimal asstactSumAmt = payAsstactAmt.get(supplierId);
            if (asstactSumAmt == null) {
                payAsstactAmt.put(supplierId, payBill.getBigDecimal("entry.e_payableamt")
                    .subtract(payBill.getBigDecimal("entry.e_refundamt")));
            } else {
                payAsstactAmt.put(supplierId, asstactSumAmt.add(payBill.getBigDecimal("entry.e_payableamt")
                    .subtract(payBill.getBigDecimal("entry.e_refundamt"))));
            }
        }
        for (Map.Entry<Long, BigDecimal> supplierEntry : purSupplierAmt.entrySet()) {
            Long supplierId = supplierEntry.getKey();
            BigDecimal purAmt = supplierEntry.getValue();
            BigDecimal paySumAmt = payAsstactAmt.get(supplierId);
            // A supplier with orders but no matching payment has nothing paid and is skipped.
            if (paySumAmt == null) {
                continue;
            }
            // Example: orders of 1000 for a supplier against payments of 700 and 400 with 50
            // refunded give 1050, which exceeds 1000 and throws; an equal total passes.
            if (purAmt.compareTo(paySumAmt) < 0) {
                throw new KDBizException(ResManager.loadKDString(
                    "按采购订单查询的付款单累计应付金额减已退款金额之和超过采购订单明细行相同结算组织价税合计汇总值，请检查。",
                    "PaymentBillOverPayValidator_0", "fi-ar-mservice"));
            }
        }

        return resultMap;
    }
}
