/*
 * Checks payable finance bills against the core bills their detail rows point to (purchase orders,
 * purchase contracts, outsourced purchase orders and simple outsourced orders), blocking bills
 * whose totals exceed the allowed tolerance. validate reads two execution-control switches, then
 * queryCoreBill fetches each referenced core row's amount, quantity cap and over-pay flag from
 * supply-chain services. getCtrlBillInfo sums amount and base quantity per core row, org and
 * supplier over the current bills and earlier saved bills. doValidate then adds a message for
 * every row whose key the tolerance service flags. The fields operateKey and minDate carry state
 * between these steps, so the call order in validate matters.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.validator.validatorService.PaymentSecurityToleranceValidatorService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.CoreBillInfo;

/**
 *@desc 财务应付单与核心业务单据（采购订单、采购合同、委外采购订单、简单委外订单）累计应付金额、累计基本数量容差校验
 **/
public class FinPaymentSecurityAuditValidator extends AbstractExecControlValidator {

    /**
     * Records the core-bill ids sent to the purchase-order service and the raw reply, to help
     * trace tolerance results.
     */
    private static final Log logger = LogFactory.getLog(FinPaymentSecurityAuditValidator.class);
    /**
     * Set to true by initValidataLevel when the quantity control is enabled; gates the quantity
     * messages in doValidate.
     */
    private boolean isValidataQty;
    private boolean isValidataAmt;
    /**
     * Read by queryCoreBill and getCtrlBillInfo, so it must be set before either runs; "save" and
     * "delete" change how rows are counted.
     */
    private String operateKey;
    /**
     * Earliest creation time among the returned core bills, kept by setCoreBillInfoMap;
     * getCtrlBillInfo uses it as the lower bound on bizdate when querying earlier finance bills.
     */
    private Date minDate = null;

    /**
     * Fields loaded for each bill before validation. Nested paths such as biztype.number,
     * payproperty.isbasedonamt, currency.amtprecision and e_baseunit.precision are read through
     * the reference fields listed here.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> lst = new HashSet<>(16);
        lst.add("billno");
        lst.add("org");
        lst.add("iswrittenoff");
        lst.add("ispremium");
        lst.add("istanspay");
        lst.add("asstact");
        lst.add("payproperty");
        lst.add("currency");
        lst.add("sourcebilltype");
        lst.add("detailentry.corebillid");
        lst.add("detailentry.corebillentryid");
        lst.add("detailentry.corebilltype");
        lst.add("detailentry.seq");
        lst.add("detailentry.e_pricetaxtotal");
        lst.add("detailentry.e_baseunitqty");
        lst.add("biztype");
        lst.add("detailentry.material");
        lst.add("detailentry.e_baseunit");
        lst.add("detailentry.e_expensebillids_tag");//判断是否为费用报销单
        return lst;
    }

    /**
     * 校验入口
     */
    public void validate() {
        // Both switches start false, so if neither control record is enabled the method returns
        // before any query or service call.
        initValidataLevel();
        if (!this.isValidataQty && !this.isValidataAmt) {
            logger.info("execcontrol is disable");
            return;
        }
        // Must be stored before queryCoreBill and getCtrlBillInfo, which branch on it.
        operateKey = this.getOperateKey();
        // Assumes at least one data entity. On save, only the first bill's write-off flag decides
        // whether the whole batch is checked; an unwritten-off bill being saved is skipped.
        DynamicObject finApBill = this.dataEntities[0].getDataEntity();
        if (!finApBill.getBoolean("iswrittenoff") && "save".equals(operateKey)) {
            return;
        }
        // The map is keyed by coreBillId_entryId, and filling it also sets minDate, which the next
        // step depends on.
        Map<String, CoreBillInfo> coreBillInfoMap = queryCoreBill();
        // Re-keys the result by coreBillId_entryId_orgId_supplierId and adds accumulated totals;
        // the tolerance service receives these grouped records.
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(coreBillInfoMap);
        // The result lists flagged keys under "qty" and "amt"; doValidate only tests whether a
        // row's key is in these lists.
        Map<String, List<String>> toleranceResult = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg, isValidataQty, isValidataAmt, "ap_finapbill");
        //做校验
        doValidate(coreBillInfoGroupByOrg, toleranceResult);
    }

    /**
     * Walks every row of every bill and adds one message per flagged check. A row can receive both
     * an amount and a quantity message.
     */
    private void doValidate(Map<String, CoreBillInfo> coreBillInfoGroupByOrg, Map<String, List<String>> toleranceResult) {
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");
        // No grouped core data means no row can match a key, so the loop is skipped entirely.
        if (coreBillInfoGroupByOrg.size() == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            String sourceBillType = bill.getString("sourcebilltype");
            // Premium bills, transfer-payment bills and bills whose business type number is
            // "114-1" never get messages, even if their keys were flagged.
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || "114-1".equals(bizTypeNum)) {
                continue;
            }
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                // Rows with no core bill or core row id have nothing to be checked against.
                if (coreBillId.longValue() == 0 || coreBillEntryId.longValue() == 0) {
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                String coreBillName = null;
                // Picks the localized name used in the amount message. Unknown core types leave it
                // null.
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "FinPaymentSecurityAuditValidator_0", "fi-ap-opplugin");
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "FinPaymentSecurityAuditValidator_1", "fi-ap-opplugin");
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "FinPaymentSecurityAuditValidator_2", "fi-ap-opplugin");
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "FinPaymentSecurityAuditValidator_3", "fi-ap-opplugin");
                }
                // Must be built the same way as ctrlCoreKey in getCtrlBillInfo. For example, core
                // bill 1001, row 2002, org 3 and supplier 4 give "1001_2002_3_4".
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                if (info == null) {
                    continue;
                }
                // Core bills that allow over-payment are exempt from both the amount and the
                // quantity checks.
                if (info.isAllowOverPay()) {
                    continue;
                }
                // The amount check applies to every core type, regardless of the bill's source
                // type.
                if (this.isValidataAmt && amtToleranceRs != null) {
                    if (amtToleranceRs.contains(key)) {
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额与%3$s价税合计的差异超过容差范围，请修改单据或修改容差方案后重试。", "FinPaymentSecurityAuditValidator_5", "fi-ap-opplugin"), billNo, row.getInt("seq"),coreBillName);
                        this.addMessage(dataEntity, msg);
                    }
                }
                if (this.isValidataQty) {
                    // The quantity check only applies when the core bill is also the direct
                    // upstream bill (sourcebilltype) of this finance bill.
                    if (coreBillType.equals(sourceBillType)) {
                        // Bills whose payment property is based on amount skip the quantity check.
                        // Each core type has its own message naming the limit it is compared with.
                        if (!isAmtBase) {
                            if ("pm_purorderbill".equals(coreBillType)) {
                                if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                    String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是采购订单查询的财务应付单基本数量之和与采购订单收货上限基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecurityAuditValidator_7", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                    this.addMessage(dataEntity, msg);
                                }
                            } else if ("conm_purcontract".equals(coreBillType)) {
                                if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                    String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是采购合同查询的财务应付单基本数量之和与采购合同基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecurityAuditValidator_9", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                    this.addMessage(dataEntity, msg);
                                }
                            } else if ("sctm_scpo".equals(coreBillType)) {
                                if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                    String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是委外采购订单查询的财务应付单基本数量之和与委外采购订单收货上限基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecurityAuditValidator_11", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                    this.addMessage(dataEntity, msg);
                                }
                            } else if ("pm_om_purorderbill".equals(coreBillType)) {
                                if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                    String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是简单委外订单查询的财务应付单基本数量之和与简单委外订单收货上限基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecurityAuditValidator_13", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                    this.addMessage(dataEntity, msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the controlled totals. It seeds one record per core row, org and supplier from the
     * current bills' rows, then adds amounts and quantities from earlier finance bills that
     * reference the same core bills. Returns an empty map when there is no core data.
     */
    private Map<String, CoreBillInfo> getCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfo) {
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);
        if (coreBillInfo.size() == 0) {
            return coreBillInfoGroupByOrg;
        }
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> curBillIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Whether a bill comes from an expense claim is judged from the first row only; a
            // bill without detail rows is none.
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
            String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            // These exclusions mirror queryCoreBill, so skipped bills neither seed records nor add
            // to totals.
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || isExpenseBill) {
                continue;
            }
            // Collected so that the history query below does not count these bills a second time.
            curBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            int amtPrecision = bill.getInt("currency.amtprecision");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId.longValue() == 0 || coreBillEntryId.longValue() == 0) {
                    continue;
                }
                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if (null == info) {
                    continue;
                }
                Long coreCurrencyId = info.getCurrencyId();
                // Rows whose bill currency differs from the core bill's settlement currency are
                // left out of control, because their amounts are not comparable.
                if (!coreCurrencyId.equals(currencyId)) {
                    continue;
                }
                coreBillIds.add(coreBillId);
                int qtyPrecision = row.getInt("e_baseunit.precision");
                Long materialId = row.getLong("material.id");
                // Unlike the key in queryCoreBill, this one also includes org and supplier. The
                // same core row paid by two orgs or suppliers is therefore totalled separately.
                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                if (ctrlInfo == null) {
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setCoreBillType(info.getCoreBillType());
                    ctrlInfo.setMaterialId(materialId);
                    ctrlInfo.setCurrencyId(coreCurrencyId);
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    ctrlInfo.setQtyPrecision(qtyPrecision);
                    ctrlInfo.setAmtPrecision(amtPrecision);
                    // On delete, the bills being deleted contribute nothing. Their rows only
                    // create records with zero sums, so the totals hold just the remaining bills.
                    // The matching continue in the else branch keeps later rows from adding.
                    if ("delete".equals(operateKey)) {
                        ctrlInfo.setSumAmt(BigDecimal.ZERO);
                        ctrlInfo.setSumBaseQty(BigDecimal.ZERO);
                    } else {
                        ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                        ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    }
                    coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
                } else {
                    // On non-delete operations, a second row of the same key is added onto the
                    // first; for example, rows of 100 and 50 give a sum of 150 before history is
                    // added.
                    if ("delete".equals(operateKey)) continue;
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
                }
            }
        }
        // Finds earlier finance bills in the same orgs that reference any collected core bill.
        // Bills with status "A", premium bills and transfer-payment bills are excluded.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("detailentry.corebillid", "in", coreBillIds));
        filter.and(new QFilter("billstatus", "!=", "A"));
        filter.and(new QFilter("ispremium", "=", false));
        filter.and(new QFilter("istanspay", "=", false));
        // The bound is normalized by DateUtils before use. When minDate is null, no date limit is
        // applied.
        if(minDate != null) {
            minDate = DateUtils.getDataFormat(minDate,true);
            filter.and(new QFilter("bizdate", ">=", minDate));
        }

        // Selecting detail fields returns one result row per detail entry, so the expense tag,
        // amount and quantity are checked and added per entry rather than per bill.
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_finapbill", "id,org,asstact,currency,detailentry.corebillid corebillid,detailentry.corebillentryseq corebillseq,detailentry.e_baseunitqty baseqty,detailentry.e_pricetaxtotal amt,detailentry.corebillentryid corebillentryid,detailentry.e_expensebillids_tag", new QFilter[]{filter});
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            // Current bills are already counted from their in-memory rows, which may hold unsaved
            // edits.
            if (curBillIds.contains(billId)) {
                continue;
            }
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill) {
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            // Entries pointing at core rows, orgs or suppliers not in the current batch find no
            // record and are ignored.
            String key = corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if (info == null) {
                continue;
            }
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // Only history in the core bill's settlement currency adds to the sums, matching the
            // currency rule applied to current rows.
            if (infoCurrencyId.equals(historyCurrencyId)) {
                info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
                info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
            }
        }
        return coreBillInfoGroupByOrg;
    }

    /**
     * Groups the current bills' core references by type into coreBillId to set-of-entry-ids maps,
     * calls one service per type that has references, and merges the replies into a map keyed by
     * coreBillId_entryId.
     */
    private Map<String, CoreBillInfo> queryCoreBill() {
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            boolean isPremium = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            // A bill with no detail rows is skipped before its first row is read for the expense
            // tag.
            if (entry.size() == 0) {
                continue;
            }
            String expenseBillIds = entry.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isPremium || isTanspay || isExpenseBill) {
                continue;
            }
            for (DynamicObject row : entry) {
                BigDecimal qty = row.getBigDecimal("e_baseunitqty");
                // On delete, rows with a positive base quantity are not looked up; only rows with
                // zero or negative quantity reach the services. getCtrlBillInfo ignores rows that
                // have no match here.
                if ("delete".equals(operateKey) && qty.compareTo(BigDecimal.ZERO) > 0) {
                    continue;
                }
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId.longValue() == 0 || coreBillEntryId.longValue() == 0) {
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                // Duplicate entry ids collapse in the set, so each core row is requested once per
                // core bill.
                if ("pm_purorderbill".equals(coreBillType)) {
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if (coreOrderBillEntryIds == null) {
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
                    } else {
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("conm_purcontract".equals(coreBillType)) {
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if (coreConBillEntryIds == null) {
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId, coreConBillEntryIds);
                    } else {
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("sctm_scpo".equals(coreBillType)) {
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if (coreOmBillEntryIds == null) {
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
                    } else {
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if (corePmOmBillEntryIds == null) {
                        corePmOmBillEntryIds = new HashSet<>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId, corePmOmBillEntryIds);
                    } else {
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        if (coreOrderBillInfo.size() > 0) {
            logger.info(coreOrderBillInfo.toString());
            // Each reply is a list of maps per core bill, with an "entryinfo" list of row maps,
            // and is read that way by setCoreBillInfoMap.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            logger.info(orderInfo.toString());
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");

        }
        if (corePmOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
            // Clearing minDate here drops the date bound from the history query whenever simple
            // outsourced orders are present, including any bound set by the earlier service
            // replies.
            minDate = null;
        }
        return coreBillInfoMap;
    }


    /**
     * Turns each service reply into one CoreBillInfo per core row. Bill-level values (over-pay
     * flag, invoice supplier, settlement currency) are copied onto every row, while the settlement
     * org and amounts come from each row. Rows with the same key overwrite earlier ones.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params, String coreBillType) {
        for (Map<String, Object> map : params) {
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");
            Date coreCreateTime = (Date)map.get("createtime");
            // Keeps the earliest creation time across every reply processed in this run. Bills
            // without a creation time do not affect it.
            if(coreCreateTime != null) {
                if (minDate == null) {
                    minDate = coreCreateTime;
                } else {
                    minDate = minDate.before(coreCreateTime) ? minDate : coreCreateTime;
                }
            }
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            for (Map<String, Object> entry : entrys) {
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setCoreBillEntryId(entryId);
                info.setAllowOverPay(isAllowOverPay);
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                // Uses the receive upper-limit base quantity when present and falls back to the
                // plain base quantity otherwise.
                Object baseQty = entry.get("receivebaseqtyup");
                if (baseQty == null) {
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                // This is the key getCtrlBillInfo uses to look up a current row's core data.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * Sets a flag only when its control record is enabled. Flags are never set back to false here.
     */
    private void initValidataLevel() {
        // Control record SZJK-PRE-0087 enables the amount check and SZJK-PRE-0088 enables the
        // quantity check. A missing record leaves its flag unchanged.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable", new QFilter[]{new QFilter("number", "in", new String[]{"SZJK-PRE-0087", "SZJK-PRE-0088"})});
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0087".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    this.isValidataAmt = true;
                }
            } else if ("SZJK-PRE-0088".equals(number) && ctrl.getBoolean("enable")) {
                this.isValidataQty = true;
            }
        }
    }

}
