/*
 * Checks payment apply bills against their upstream purchase orders. When, for some supplier, the
 * payments exceed the order total, it stops the operation with a KDBizException. validate first
 * sums the approved amount of the bills being checked per counterparty. It then finds their source
 * purchase orders through BOTPHelper and sums each order's price-tax total per invoice supplier.
 * Next it follows those orders downstream to their payment apply bills, adds the other bills'
 * amounts to the counterparty sums and compares the two maps by id; only rows with a core bill
 * number take part.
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 采购订单供应商累计付款金额不能大于订单金额汇总
 *
 * <p>根据源单进行校验</p>
 */
public class ApplyBillToPurBillValidatorByRelation extends AbstractExecControlValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> lst = new HashSet<>(16);
        lst.add("entry.e_paidamt");
        lst.add("billstatus");
        lst.add("aprseleamount");
        lst.add("entry.e_asstact");
        // 校验时使用核准金额
        lst.add("entry.e_approvedseleamt");
        lst.add("entry.e_corebillno");
        return lst;
    }

    @Override
    public void validate() {
        // Ids of the bills under check, including bills with no qualifying rows. They are used to
        // find source orders and to skip these bills among the downstream bills, so their amounts
        // are not counted twice.
        Set<Long> payBillIds = new HashSet<>(16);
        // Counterparty id to summed payment amount; it is compared with purSupplierAmt by the same
        // id, so counterparty ids and invoice supplier ids share one key space.
        Map<Long, BigDecimal> payAsstactAmt = new HashMap<>(16);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String coreBillNo = row.getString("e_corebillno");
                if (StringUtils.isEmpty(coreBillNo)) {
                    continue;
                }

                // 按往来户汇总核准金额
                Long asstactId = row.getLong("e_asstact.id");
                BigDecimal asstSumAmt = payAsstactAmt.get(asstactId);
                if (asstSumAmt == null) {
                    payAsstactAmt.put(asstactId, row.getBigDecimal("e_approvedseleamt"));
                } else {
                    payAsstactAmt.put(asstactId, asstSumAmt.add(row.getBigDecimal("e_approvedseleamt")));
                }
            }
            payBillIds.add(bill.getLong("id"));
        }

        // 查询付款申请单上游采购订单
        Map<String, HashSet<Long>> sourceBillIdsMap = BOTPHelper.findSourceBills("ap_payapply", payBillIds.toArray(new Long[0]));
        Set<Long> orderBillIds = sourceBillIdsMap.get("pm_purorderbill");
        // With no upstream purchase order there is nothing to compare against, so the bills pass.
        if (orderBillIds == null || orderBillIds.size() == 0) {
            return;
        }

        // 采购订单按开票供应商汇总价税合计
        Map<Long, BigDecimal> purSupplierAmt = new HashMap<>(16);
        DynamicObjectCollection orderBills = QueryServiceHelper.query("pm_purorderbill", "totalallamount,invoicesupplier", new QFilter[]{new QFilter("id", "in", orderBillIds)});
        // Example: two orders for supplier 55 with totals 1000 and 500 give purSupplierAmt
        // {55=1500}.
        for (DynamicObject orderBill : orderBills) {
            Long supplierId = orderBill.getLong("invoicesupplier");
            BigDecimal supplierSumAmt = purSupplierAmt.get(supplierId);
            if (supplierSumAmt == null) {
                purSupplierAmt.put(supplierId, orderBill.getBigDecimal("totalallamount"));
                continue;
            }
            purSupplierAmt.put(supplierId, supplierSumAmt.add(orderBill.getBigDecimal("totalallamount")));
        }

        // 订单下推找出所有付款申请单
        Map<String, HashSet<Long>> allDownBillIdsMap = BOTPHelper.findTargetBills("pm_purorderbill", orderBillIds.toArray(new Long[0]));
        if (allDownBillIdsMap.size() == 0) {
            return;
        }
        Set<Long> downAllPayBillIds = allDownBillIdsMap.get("ap_payapply");

        if (downAllPayBillIds == null || downAllPayBillIds.size() == 0) {
            return;
        }

        DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply", "id,billstatus,entry.e_approvedseleamt,entry.e_paidamt,entry.e_asstact,entry.e_corebillno", new QFilter[]{new QFilter("id", "in", downAllPayBillIds)});
        for (DynamicObject payBill : payBills) {
            // 本次校验的单据已计入，跳过
            if (payBillIds.contains(payBill.getLong("id"))) {
                continue;
            }
            String coreBillNo = payBill.getString("entry.e_corebillno");
            if (StringUtils.isEmpty(coreBillNo)) {
                continue;
            }
            // 状态为D时取已付金额，否则取核准金额
            BigDecimal payAmt = "D".equals(payBill.getString("billstatus")) ? payBill.getBigDecimal("entry.e_paidamt") : payBill.getBigDecimal("entry.e_approvedseleamt");
            Long asstactId = payBill.getLong("entry.e_asstact");
            BigDecimal asstSumAmt = payAsstactAmt.get(asstactId);
            if (asstSumAmt == null) {
                payAsstactAmt.put(asstactId, payAmt);
                continue;
            }
            payAsstactAmt.put(asstactId, asstSumAmt.add(payAmt));
        }

        for (Map.Entry<Long, BigDecimal> supplierEntry : purSupplierAmt.entrySet()) {
            Long supplierId = supplierEntry.getKey();
            BigDecimal purAmt = supplierEntry.getValue();
            BigDecimal paySumAmt = payAsstactAmt.get(supplierId);
            // A supplier with no payment sum is skipped and equal sums pass; 1600 against 1500
            // fails, and the exception aborts the whole batch rather than flagging one bill.
            if (paySumAmt != null && purAmt.compareTo(paySumAmt) < 0) {
                throw new KDBizException(ResManager.loadKDString("按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和超过采购订单明细行相同结算组织价税合计汇总值，请检查。", "ApplyBillToPurBillValidatorByRelation_0", "fi-ar-mservice", new Object[0]));
            }
        }
    }
}
