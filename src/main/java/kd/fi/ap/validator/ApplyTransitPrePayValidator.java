/*
 * Stops an operation when a bill sourced from financial payables (ap_finapbill) traces back to a
 * purchase order or purchase contract whose prepayment is not fully paid. validate follows source
 * links to the payables and reads their core order and contract ids. It sums each core bill's
 * required prepayment from its prepay payment rows and compares that with the prepaid total that
 * loadPayedPreBillAmt builds from payment bills. getCoreBillMatchKey supplies an org-and-supplier
 * key, so a payable is checked only when its org and supplier equal the core bill's. A shortfall
 * throws KDBizException, which stops the whole batch instead of marking a single entity.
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 影响预付款进度
 */
public class ApplyTransitPrePayValidator extends AbstractExecControlValidator {

    /**
     * Declares the source-link fields that validate reads, so they are loaded into the data
     * entities.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> lst = new HashSet<>(16);
        lst.add("entry_lk_sbillid"); // 源单id
        lst.add("sourcebilltype"); // 源单类型
        return lst;
    }

    @Override
    public void validate() {
        // 源单为财务应付单
        List<Long> finApBillIds = new ArrayList<>(16);
        // Only bills whose source type is ap_finapbill contribute, and each entry row yields just
        // its first link row's source id.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType)) {
                // 获取财务应付单
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                    if (!ObjectUtils.isEmpty(entrylk)) {
                        DynamicObject lk = entrylk.get(0);
                        Long finApBillId = (Long) lk.get("entry_lk_sbillid");
                        finApBillIds.add(finApBillId);
                    }

                }
            }
        }
        // Returns early when no payable source was found, so no query runs with an empty id list.
        if (finApBillIds.size() == 0)
            return;

        // 获取源头单据
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno,org,asstact.masterid,detailentry.corebilltype,detailentry.corebillid,detailentry.e_conbillid," +
                "detailentry.e_conbillnumber,detailentry.corebillno", new QFilter[]{new QFilter("id", "in", finApBillIds)});
        // 提取核心单据id
        List<Long> purBillIds = new ArrayList<>(16);
        List<Long> conmBillIds = new ArrayList<>(16);
        // The query returns one flattened row per payable detail entry, so a payable with several
        // entries yields several rows. An order row also queues its linked contract id when that
        // id is nonzero, so the contract's prepayment can be checked too.
        for (DynamicObject bill : finApBills) {
            String coreBillType = bill.getString("detailentry.corebilltype");
            Long coreBillId = bill.getLong("detailentry.corebillid");
            if ("pm_purorderbill".equals(coreBillType)) {
                purBillIds.add(coreBillId);
                Long conBillId = bill.getLong("detailentry.e_conbillid");
                if (conBillId.longValue() != 0) {
                    conmBillIds.add(conBillId);
                }
            }

            if ("conm_purcontract".equals(coreBillType)) {
                conmBillIds.add(coreBillId);
            }
        }

        List<Long> havePreAmtPurBillIds = new ArrayList<>(16);
        List<Long> havePreAmtConmBillIds = new ArrayList<>(16);
        List<Long> havePreAmtCoreBillIds = new ArrayList<>(16);
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        if (purBillIds.size() > 0) {
            // Only payment rows flagged as prepayment come back, one row each, so amounts are
            // summed per order id; rows of 30 and 70 give a required prepayment of 100. An order
            // with no prepay rows never gets an entry in coreBillPrePayAmt.
            DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill", "id,billno,purbillentry_pay.payamount",
                    new QFilter[]{new QFilter("id", "in", purBillIds), new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE)});
            for (DynamicObject purBill : purBills) {
                Long purBillId = purBill.getLong("id");
                havePreAmtPurBillIds.add(purBillId);
                havePreAmtCoreBillIds.add(purBillId);
                BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
                if (sumPurPerAmt == null) {
                    coreBillPrePayAmt.put(purBillId, purBill.getBigDecimal("purbillentry_pay.payamount"));
                } else {
                    coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(purBill.getBigDecimal("purbillentry_pay.payamount")));
                }
            }
        }

        if (conmBillIds.size() > 0) {
            // Contract amounts are summed the same way, into the same map as the orders and keyed
            // by contract id.
            DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "id,billno,payentry.payamount",
                    new QFilter[]{new QFilter("id", "in", conmBillIds), new QFilter("payentry.isprepay", "=", Boolean.TRUE)});
            for (DynamicObject conmBill : conmBills) {
                Long conmBillId = conmBill.getLong("id");
                havePreAmtConmBillIds.add(conmBillId);
                havePreAmtCoreBillIds.add(conmBillId);
                BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(conmBillId);
                if (sumConmPerAmt == null) {
                    coreBillPrePayAmt.put(conmBillId, conmBill.getBigDecimal("payentry.payamount"));
                } else {
                    coreBillPrePayAmt.put(conmBillId, sumConmPerAmt.add(conmBill.getBigDecimal("payentry.payamount")));
                }
            }
        }

        // Nothing is checked when no core bill requires a prepayment.
        if (coreBillPrePayAmt.size() == 0)
            return;

        Map<Long, String> coreBillKeys = this.getCoreBillMatchKey(havePreAmtPurBillIds, havePreAmtConmBillIds);
        Map<Long, BigDecimal> coreBillSumPrePayMap = this.loadPayedPreBillAmt(havePreAmtCoreBillIds);

        for (DynamicObject apBill : finApBills) {
            String coreBillType = apBill.getString("detailentry.corebilltype");
            Long coreBillId = apBill.getLong("detailentry.corebillid");
            Long conBillId = apBill.getLong("detailentry.e_conbillid");
            Long masterId = apBill.getLong("asstact.masterid");
            String coreBillNo = apBill.getString("detailentry.corebillno");
            String conmBillNo = apBill.getString("detailentry.e_conbillnumber");

            // 比较结算组织和供应商
            String apMatchKey = apBill.getLong("org") + "_" + masterId;
            String coreMatchKey = coreBillKeys.get(coreBillId);
            if (!apMatchKey.equals(coreMatchKey))
                continue;
            // 核心单据预付款金额
            BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId);
            BigDecimal conmPreAmt = coreBillPrePayAmt.get(conBillId);
            // Skips rows where neither the core bill nor its linked contract requires a
            // prepayment.
            if (corePreAmt == null && conmPreAmt == null)
                continue;

            // 已付预付款
            BigDecimal coreSumPreAmt = coreBillSumPrePayMap.get(coreBillId);

            // The message label is the order name for pm_purorderbill and the contract name for
            // any other type.
            String coreBillName = "pm_purorderbill".equals(coreBillType) ?
                    ResManager.loadKDString("采购订单", "ApplyTransitPrePayValidator_0", "fi-ap-opplugin", new Object[]{}) :
                    ResManager.loadKDString("采购合同", "ApplyTransitPrePayValidator_1", "fi-ap-opplugin", new Object[]{});

            // A missing paid total counts as nothing paid. A short order with no contract (id 0)
            // throws. Otherwise the contract must be fully prepaid: an order needing 100 with 60
            // paid still passes when its contract needs 200 and has 200 paid. A short contract
            // core bill throws at once.
            if (coreSumPreAmt == null || coreSumPreAmt.compareTo(corePreAmt) < 0) {
                if ("pm_purorderbill".equals(coreBillType)) {
                    if (conBillId.longValue() == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("不允许操作。监测到上游%1$s %2$s存在未支付的预付款，请全部支付后重试。",
                                "ApplyTransitPrePayValidator_2", "fi-ap-opplugin", new Object[]{}), coreBillName, coreBillNo));
                    }
                    BigDecimal conSumPreAmt = coreBillSumPrePayMap.get(conBillId);
                    if (conmPreAmt == null || conSumPreAmt == null || conSumPreAmt.compareTo(conmPreAmt) < 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("不允许操作。监测到上游采购合同 %1$s存在未支付的预付款，请全部支付后重试。",
                                "ApplyTransitPrePayValidator_3", "fi-ap-opplugin", new Object[]{}), conmBillNo));
                    }
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("不允许操作。监测到上游%1$s %2$s存在未支付的预付款，请全部支付后重试。",
                            "ApplyTransitPrePayValidator_2", "fi-ap-opplugin", new Object[]{}), coreBillName, coreBillNo));
                }
            }
        }
    }

    /**
     * 采购订单和采购合同的结算信息（结算组织、收款方），用来匹配
     */
    private Map<Long, String> getCoreBillMatchKey(List<Long> havePreAmtPurBillIds, List<Long> havePreAmtConmBillIds) {

        // Each id keeps the key from its first returned row, and later rows for the same id are
        // ignored. The key is the settle org id, an underscore and the invoice supplier master id,
        // the same shape validate builds from payables.
        Map<Long, String> coreBillMapKey = new HashMap<>(16);
        // 获取相关信息
        if (havePreAmtPurBillIds.size() > 0) {
            // 采购订单
            DynamicObjectCollection hadPrePurBills = QueryServiceHelper.query("pm_purorderbill", "id,invoicesupplier.masterid,billentry.entrysettleorg", new QFilter[]{new QFilter("id", "in", havePreAmtPurBillIds)}, null);
            for (DynamicObject bill : hadPrePurBills) {
                Long billId = bill.getLong("id");
                Long masterId = bill.getLong("invoicesupplier.masterid");
                if (coreBillMapKey.get(billId) == null) {
                    coreBillMapKey.put(billId, bill.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }

        // Contracts are keyed into the same map, from the same field names as orders.
        if (havePreAmtConmBillIds.size() > 0) {
            // 采购合同
            DynamicObjectCollection hadPreConBills = QueryServiceHelper.query("conm_purcontract", "id,invoicesupplier.masterid,billentry.entrysettleorg", new QFilter[]{new QFilter("id", "in", havePreAmtConmBillIds)}, null);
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

    private Map<Long, BigDecimal> loadPayedPreBillAmt(List<Long> coreBillIds) {
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        // 已付预付款
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
        payBillFilter.and("paymenttype.biztype", "=", "202");
        DynamicObjectCollection prePayBills = QueryServiceHelper.query("cas_paybill", "id,entry.e_corebillid,entry.e_payableamt,entry.e_refundamt", new QFilter[]{payBillFilter}, null);
        for (DynamicObject bill : prePayBills) {
            Long coreBillId = bill.getLong("entry.e_corebillid");
            BigDecimal currentPayAmt = bill.getBigDecimal("entry.e_payableamt").subtract(bill.getBigDecimal("entry.e_refundamt"));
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
