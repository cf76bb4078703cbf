/*
 * Blocks the operation when bills whose rows link back to payable bills (ap_finapbill) trace to a
 * purchase order or purchase contract with prepayment still unpaid. validate collects the linked
 * payable ids, reads each payable's core bill, and sums the prepayment plan amounts of the orders
 * and contracts that have prepay plan rows. It compares those sums with the paid totals from
 * loadPayedPreBillAmt, and checks only payables whose org and supplier match the key from
 * getCoreBillMatchKey. A failing bill is reported by throwing KDBizException, not through the
 * returned map, which is null or empty when nothing blocks.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/**
 * 上游采购订单、采购合同存在未支付的预付款时禁止操作
 */
public class PayTransitPrePayValidator implements IOthersExecCtrlService {

    /**
     * Lists the fields validate reads from each incoming bill: the source bill type and the source
     * bill id on the link rows.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> lst = new HashSet<>(16);
        lst.add("entry_lk_sbillid");
        lst.add("sourcebilltype");
        return lst;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        List<Long> finApBillIds = new ArrayList<Long>(16);
        for (DynamicObject bill : others) {
            String sourceBillType = bill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType)) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                    if (!ObjectUtils.isEmpty(entrylk)) {
                        // Only the first link row of each entry row is read, and bills whose
                        // source type is not ap_finapbill add no ids.
                        Long finApBillId = (Long) entrylk.get(0).get("entry_lk_sbillid");
                        finApBillIds.add(finApBillId);
                    }
                }
            }
        }

        // With no linked payables there is nothing to check, so the method returns null, the same
        // result as a pass at the end.
        if (finApBillIds.size() == 0) {
            return null;
        }
        // 查询源单应付单的核心单据信息
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
            "id,billno,org,asstact.masterid,detailentry.corebilltype,detailentry.corebillid,detailentry.e_conbillid,detailentry.e_conbillnumber,detailentry.corebillno",
            new QFilter[] {new QFilter("id", QCP.in, finApBillIds)});
        // 采购订单
        List<Long> purBillIds = new ArrayList<>(16);
        // 采购合同
        List<Long> conmBillIds = new ArrayList<>(16);
        // The query reads detail entry fields, so a payable can yield several rows and the same
        // order or contract id can be added more than once; repeats in the later IN filters do not
        // change the result.
        for (DynamicObject bill : finApBills) {
            String coreBillType = bill.getString("detailentry.corebilltype");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            // 上游采购单
            if ("pm_purorderbill".equals(coreBillType)) {
                purBillIds.add(coreBillId);
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                // 查询是否来源于采购合同，如果有一并添加
                if (conBillId != 0) {
                    conmBillIds.add(conBillId);
                }
            }
            // 上游采购合同
            if ("conm_purcontract".equals(coreBillType)) {
                conmBillIds.add(coreBillId);
            }
        }
        // 需要校验采购订单的id
        List<Long> havePreAmtPurBillIds = new ArrayList<>(16);
        // 需要校验采购合同的id
        List<Long> havePreAmtConmBillIds = new ArrayList<>(16);
        // 需要校验的id
        List<Long> havePreAmtCoreBillIds = new ArrayList<>(16);
        // 采购、合同单据下 预付款 金额合计
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        // 采购订单
        if (purBillIds.size() > 0) {
            // The isprepay filter keeps only prepay plan rows, and each row adds its payamount to
            // the order's total; for example, order 10 with plan rows of 300 and 200 ends with 500
            // in coreBillPrePayAmt.
            DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill", "id,billno,purbillentry_pay.payamount",
                new QFilter[] {new QFilter("id", QCP.in, purBillIds), new QFilter("purbillentry_pay.isprepay", QCP.equals, Boolean.TRUE)});
            for (DynamicObject purBill : purBills) {
                Long purBillId = purBill.getLong("id");
                // 存在预付款计划
                havePreAmtPurBillIds.add(purBillId);
                havePreAmtCoreBillIds.add(purBillId);
                // 已累计的金额
                BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
                // 首次累计
                if (sumPurPerAmt == null) {
                    // The first row for an id seeds the total, and the continue skips the add
                    // below, which would otherwise count the row twice.
                    coreBillPrePayAmt.put(purBillId, purBill.getBigDecimal("purbillentry_pay.payamount"));
                    continue;
                }
                coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(purBill.getBigDecimal("purbillentry_pay.payamount")));
            }
        }
        // 采购合同
        if (conmBillIds.size() > 0) {
            // Contracts are summed the same way into the same map, keyed by contract id.
            DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "id,billno,payentry.payamount",
                new QFilter[] {new QFilter("id", QCP.in, conmBillIds), new QFilter("payentry.isprepay", QCP.equals, Boolean.TRUE)});
            for (DynamicObject conmBill : conmBills) {
                Long conmBillId = conmBill.getLong("id");
                havePreAmtConmBillIds.add(conmBillId);
                havePreAmtCoreBillIds.add(conmBillId);
                // 已累计的金额
                BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(conmBillId);
                // 首次累计
                if (sumConmPerAmt == null) {
                    coreBillPrePayAmt.put(conmBillId, conmBill.getBigDecimal("payentry.payamount"));
                    continue;
                }
                coreBillPrePayAmt.put(conmBillId, sumConmPerAmt.add(conmBill.getBigDecimal("payentry.payamount")));
            }
        }
        // 没有预付的单据不需要再校验
        if (coreBillPrePayAmt.size() == 0) {
            // No order or contract has a prepay plan row, so no payable can be blocked and an
            // empty map is returned.
            return new HashMap<>(2);
        }
        // 上游单据的 识别key，用于跟应付单单据匹配的时候判定
        Map<Long, String> coreBillKeys = getCoreBillMatchKey(havePreAmtPurBillIds, havePreAmtConmBillIds);
        // 查询核心单据是采购订单或采购合同的预付款付款单已付金额
        Map<Long, BigDecimal> coreBillSumPrePayMap = loadPayedPreBillAmt(havePreAmtCoreBillIds);
        for (DynamicObject apBill : finApBills) {
            String coreBillType = apBill.getString("detailentry.corebilltype");
            Long coreBillId = apBill.getLong("detailentry.corebillid");
            Long conBillId = apBill.getLong("detailentry.e_conbillid");
            Long masterId = apBill.getLong("asstact.masterid");
            String coreBillNo = apBill.getString("detailentry.corebillno");
            String conmBillNo = apBill.getString("detailentry.e_conbillnumber");
            // The payable's key is its org and supplier master id joined by an underscore, such as
            // "100_200" for org 100 and master 200. It must equal the core bill's settle-org and
            // invoice-supplier key.
            String apMatchKey = apBill.getLong("org") + "_" + masterId;
            String coreMatchKey = coreBillKeys.get(coreBillId);
            // 同一单据、相同供应商、相同结算组织
            if (!apMatchKey.equals(coreMatchKey)) {
                continue;
            }
            // 核心单据的预付款
            BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId);
            // 合同的预付款
            BigDecimal conmPreAmt = coreBillPrePayAmt.get(conBillId);
            // Skips payables where neither the core bill nor its contract has planned prepayment.
            if (corePreAmt == null && conmPreAmt == null) {
                continue;
            }
            // 核心单据已支付的预付款
            BigDecimal coreSumPreAmt = coreBillSumPrePayMap.get(coreBillId);
            String coreBillName = "pm_purorderbill".equals(coreBillType)
                ? ResManager.loadKDString("采购订单", "PayTransitPrePayValidator_0", "fi-ap-opplugin")
                : ResManager.loadKDString("采购合同", "PayTransitPrePayValidator_1", "fi-ap-opplugin");
            // A missing paid total counts as unpaid. For example, a plan of 500 with 300 paid
            // enters this branch, while 500 or more paid passes.
            if (coreSumPreAmt == null || coreSumPreAmt.compareTo(corePreAmt) < 0) {
                // 采购订单下，查询关联的采购合同的预付款是否支付
                if ("pm_purorderbill".equals(coreBillType)) {
                    // An order with no contract, or whose contract has no prepayment plan, is
                    // blocked by its own unpaid prepayment.
                    if (conBillId == 0 || conmPreAmt == null) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("不允许操作。监测到上游%1$s %2$s存在未支付的预付款，请全部支付后重试。", "PayTransitPrePayValidator_2",
                                "fi-ap-opplugin"),
                            coreBillName, coreBillNo));
                    } else {
                        // 查询采购合同已支付的预付款
                        BigDecimal conSumPreAmt = coreBillSumPrePayMap.get(conBillId);
                        // For an order, a fully paid contract lets the payable through even when
                        // the order's own prepayment is short. Otherwise the contract number is
                        // reported.
                        if (conmPreAmt != null && conSumPreAmt != null && conSumPreAmt.compareTo(conmPreAmt) >= 0) {
                            continue;
                        } else {
                            throw new KDBizException(
                                String.format(ResManager.loadKDString("不允许操作。监测到上游采购合同 %1$s存在未支付的预付款，请全部支付后重试。",
                                    "PayTransitPrePayValidator_3", "fi-ap-opplugin"), conmBillNo));
                        }
                    }
                }
                // Only contract core bills reach this point, because the order branch above always
                // throws or continues.
                throw new KDBizException(String.format(
                    ResManager.loadKDString("不允许操作。监测到上游%1$s %2$s存在未支付的预付款，请全部支付后重试。", "PayTransitPrePayValidator_2",
                        "fi-ap-opplugin"),
                    coreBillName, coreBillNo));

            }
        }
        // Reached only when no payable failed its check.
        return null;
    }

    /**
     * 获取单据匹配Key
     */
    private Map<Long, String> getCoreBillMatchKey(List<Long> purOrderBillIds, List<Long> conBillIds) {
        // Builds one key per core bill from the settle org of its entry rows and its invoice
        // supplier master id. For each id, the row read first sets the key and later rows cannot
        // change it. Orders are read before contracts, so a contract cannot replace a key that an
        // order already set.
        Map<Long, String> coreBillMapKey = new HashMap<>(16);
        if (purOrderBillIds.size() > 0) {
            DynamicObjectCollection hadPrePurBills = QueryServiceHelper.query("pm_purorderbill",
                "id,invoicesupplier.masterid,billentry.entrysettleorg",
                new QFilter[] {new QFilter("id", QCP.in, purOrderBillIds)}, null);
            for (DynamicObject bill : hadPrePurBills) {
                Long billId = bill.getLong("id");
                Long masterId = bill.getLong("invoicesupplier.masterid");
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, bill.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        if (conBillIds.size() > 0) {
            DynamicObjectCollection hadPreConBills = QueryServiceHelper.query("conm_purcontract",
                "id,invoicesupplier.masterid,billentry.entrysettleorg",
                new QFilter[] {new QFilter("id", QCP.in, conBillIds)}, null);
            for (DynamicObject bill : hadPreConBills) {
                Long billId = bill.getLong("id");
                Long masterId = bill.getLong("invoicesupplier.masterid");
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, bill.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }
        return coreBillMapKey;
    }

    /**
     * 查询已支付的预付款的金额
     */
    private Map<Long, BigDecimal> loadPayedPreBillAmt(List<Long> coreBillIds) {
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        // 查询已支付的预付款
        QFilter payBillFilter = new QFilter("entry.e_corebillid", QCP.in, coreBillIds);
        payBillFilter.and("billstatus", QCP.in, new String[] {"D", "F", "I"});
        payBillFilter.and("paymenttype.biztype", QCP.equals, "202");
        DynamicObjectCollection prePayBills = QueryServiceHelper.query("cas_paybill",
            "id,entry.e_corebillid,entry.e_payableamt,entry.e_refundamt", new QFilter[] {payBillFilter}, null);
        for (DynamicObject bill : prePayBills) {
            Long coreBillId = bill.getLong("entry.e_corebillid");
            BigDecimal currentPayAmt =
                bill.getBigDecimal("entry.e_payableamt").subtract(bill.getBigDecimal("entry.e_refundamt"));
            BigDecimal coreBillSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
            if (coreBillSumPrePayAmt != null) {
                coreBillSumPrePayMap.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
            } else {
                coreBillSumPrePayMap.put(coreBillId, currentPayAmt);
            }
        }
        return coreBillSumPrePayMap;
    }
}
