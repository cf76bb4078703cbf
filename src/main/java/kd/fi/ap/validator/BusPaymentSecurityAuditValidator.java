/*
 * Checks business payable bills (ap_busbill) against the upstream core documents their entry rows
 * point to. These are purchase orders, purchase contracts, outsourcing purchase orders and simple
 * outsourcing orders. validate first reads two exec-control switches, then takes the core entries
 * from the bills and fetches their amounts and quantity limits from remote services. It sums the
 * current bills' rows with earlier stored payables per core entry, organisation and supplier, and
 * asks the tolerance service which groups exceed their limits. Messages are then attached to the
 * bill rows in those groups. Three fields carry state between steps: the two switch flags and
 * minDate. minDate is widened while core data is read and later bounds the history query.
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
 * Runs as an operation validator; dataEntities holds the bills of the current operation and
 * addMessage attaches errors to one of them.
 */
public class BusPaymentSecurityAuditValidator extends AbstractExecControlValidator {


    /**
     * 提供操作涉及的属性字段
     * @return
     */
    @Override
    public Set<String> preparePropertys() {
        // These fields are added to what the operation loads, because doValidate and
        // getCtrlBillInfo read source bill type, material, base unit precision, expense tag and
        // payment property from the bills.
        Set<String> fields = new HashSet<>(16);
        fields.add("sourcebilltype");
        fields.add("entry.e_material");
        fields.add("entry.e_baseunit");
        fields.add("entry.e_expensebillids_tag");
        fields.add("payproperty");
        return fields;
    }

    /**
     * Used only to record that both exec controls are disabled.
     */
    private static final Log logger = LogFactory.getLog(BusPaymentSecurityAuditValidator.class);

    /**
     * Both flags start false and are only ever set to true, by initValidataLevel.
     */
    private boolean isValidataQty; // 是否校验暂估数量
    private boolean isValidataAmt; // 是否校验暂估金额
    /**
     * Holds the earliest core-bill creation time seen in setCoreBillInfoMap, or null.
     * getCtrlBillInfo uses it as a lower bound on bizdate for historical payables.
     */
    private Date minDate  = null;

    /**
     * 校验
     */
    @Override
    public void validate() {
        // The switches must be read first, since every later step depends on which checks are on.
        initValidataLevel();
        // With both checks off, no core data or history is queried at all.
        if (!isValidataQty && !isValidataAmt) {
            logger.info("execcontrol is disable");
            return;
        }
        // 查询核心单据信息
        Map<String /* coreBillId_coreBillEntryId */, CoreBillInfo> coreBillInfoMap = queryCoreBill();
        // Turns per-entry core data into groups keyed by core bill, core entry, organisation and
        // supplier, with running sums from current and historical bills.
        Map<String /* coreBillId_coreBillEntryId_orgId_supplier */, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(coreBillInfoMap);
        // The returned map is read under "qty" and "amt" as lists of group keys that exceed
        // tolerance.
        Map<String, List<String>> toleranceResult = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg,isValidataQty, isValidataAmt, "ap_busbill");
        // 根据校验结果校验数量 金额
        doValidate(coreBillInfoGroupByOrg,toleranceResult);
    }

    /**
     * Reports only. It walks the bills again, rebuilds each row's group key and adds a message
     * when that key appears in a tolerance list.
     */
    private void doValidate(Map<String /* coreBillId_coreBillEntryId_orgId_supplier */, CoreBillInfo> coreBillInfoGroupByOrg,Map<String, List<String>> toleranceResult) {
        // No groups means no row can match a tolerance key.
        if (coreBillInfoGroupByOrg.size() == 0) {
            return;
        }
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();

            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            String sourceBillType = bill.getString("sourcebilltype");

            // 调整单及业务类型114-1的单据不校验
            if (bill.getBoolean("isadjust") || "114-1".equals(bizTypeNum)) {
                continue;
            }
            Long orgId = bill.getLong("org.id"); // 管理组织
            Long supplierId = bill.getLong("asstact.id"); // 供应商
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt"); // 按金额付款
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                // A zero id means the row has no core document, and it is never grouped.
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");

                // The name only fills the amount message; other core types leave it null.
                String coreBillName = null;
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "BusPaymentSecurityAuditValidator_0",
                            "fi-ap-opplugin");
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "BusPaymentSecurityAuditValidator_1",
                            "fi-ap-opplugin");
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "BusPaymentSecurityAuditValidator_2",
                            "fi-ap-opplugin");
                }else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "BusPaymentSecurityAuditValidator_3",
                            "fi-ap-opplugin");
                }
                // Same format as the key built in getCtrlBillInfo. For example, core bill 100,
                // entry 7, org 3 and supplier 9 give "100_7_3_9".
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                // info is missing when grouping skipped the row, for example because of a currency
                // mismatch, an expense bill or an unknown core entry. Core bills that allow
                // overpayment are never checked.
                if (info == null || info.isAllowOverPay()) {
                    continue;
                }
                // The amount check applies to every core type. The list may be absent from the
                // service result, which is why it is null-checked.
                if (isValidataAmt && amtToleranceRs!=null && amtToleranceRs.contains(key)) {
                    String msg = String.format(
                            ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计应付金额与%3$s价税合计的差异超过容差范围，请修改单据或修改容差方案后重试。", "BusPaymentSecurityAuditValidator_5",
                                    "fi-ap-opplugin"), billNo, row.getInt("seq"), coreBillName);
                    addMessage(data,msg);
                }

                // The quantity check needs a direct upstream (the bill's sourcebilltype equals the
                // row's core type) and a payment property that is not amount-based.
                if(isValidataQty && coreBillType.equals(sourceBillType) && !isAmtBase) {
                    // The four branches differ only in message wording; each tests the same key
                    // against the quantity list.
                    if ("pm_purorderbill".equals(coreBillType)) {
                        if (qtyToleranceRs!=null && qtyToleranceRs.contains(key)) {
                            String msg = String.format(ResManager
                                    .loadKDString("单据编号%1$s：明细第%2$s行，按直接上游采购订单查询的暂估应付单基本数量之和与采购订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。",
                                            "BusPaymentSecurityAuditValidator_7", "fi-ap-opplugin"), billNo,
                                    row.getInt("seq"));
                            addMessage(data,msg);

                        }
                    } else if ("conm_purcontract".equals(coreBillType)) {
                        if (qtyToleranceRs!=null && qtyToleranceRs.contains(key)) {
                            String msg = String.format(ResManager
                                    .loadKDString("单据编号%1$s：明细第%2$s行，按直接上游采购合同查查询的暂估应付单基本数量之和与采购合同查基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。",
                                            "BusPaymentSecurityAuditValidator_9", "fi-ap-opplugin"), billNo,
                                    row.getInt("seq"));
                            addMessage(data,msg);
                        }
                    } else if ("sctm_scpo".equals(coreBillType)) {
                        if (qtyToleranceRs!=null && qtyToleranceRs.contains(key)) {
                            String msg = String.format(ResManager
                                    .loadKDString("单据编号%1$s：明细第%2$s行，按直接上游委外采购订单查询的暂估应付单基本数量之和与委外采购订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。",
                                            "BusPaymentSecurityAuditValidator_11", "fi-ap-opplugin"), billNo,
                                    row.getInt("seq"));
                            addMessage(data, msg);
                        }
                    } else if ("pm_om_purorderbill".equals(coreBillType)) {
                        if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                            String msg = String.format(ResManager
                                            .loadKDString("单据编号%1$s：明细第%2$s行，按直接上游简单委外订单查询的暂估应付单基本数量之和与简单委外订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。",
                                                    "BusPaymentSecurityAuditValidator_13", "fi-ap-opplugin"), billNo,
                                    row.getInt("seq"));
                            addMessage(data, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据原单信息，获取校验依据信息
     * @param coreBillInfo
     * @return
     */
    private Map<String /* coreBillId_coreBillEntryId_orgId_supplier */, CoreBillInfo> getCtrlBillInfo(Map<String /* coreBillId_coreBillEntryId */, CoreBillInfo> coreBillInfo) {

        // 处理后单据配置的校验信息集合
        Map<String,CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);
        // No core entries were found, so there is nothing to group and no history query runs.
        if (coreBillInfo.size() == 0){
            return coreBillInfoGroupByOrg;
        }
        // 需要查询历史占用的核心单据id  根据币别是否一致进行过滤
        Set<Long> coreBillIds = new HashSet<>(16);
        // 当前单据id 集合 ,查询历史占用时进行排除
        Set<Long> curBillIds = new HashSet<>(16);
        // The operate key decides whether current rows add their values ("delete" adds zero).
        String operateKey = getOperateKey();
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // A bill counts as expense settlement when its first entry row carries
            // e_expensebillids_tag. That flag is the same test used in queryCoreBill; a bill
            // without rows is no expense settlement.
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds) ;

            // 调整以及费用核销 不再进行校验
            if (bill.getBoolean("isadjust") || isExpenseBill) {
                continue;
            }
            // The ids of current bills are collected so their stored versions are skipped in the
            // history loop and their values are not counted twice.
            curBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");  // 当前业务单据对应的币别
            int amtPrecision = bill.getInt("currency.amtprecision");  // 币别金额精度
            Long orgId = bill.getLong("org.id"); // 管理组织
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id"); // 供应商
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    continue;
                }
                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if (info == null) {
                    continue;
                }
                Long coreCurrencyId = info.getCurrencyId();
                // Only core entries settled in the bill's own currency are grouped; others are not
                // checked at all.
                if(!coreCurrencyId.equals(currencyId)) {
                   continue;
                }
                // Only core bills with at least one matching row are used to filter the history
                // query.
                coreBillIds.add(coreBillId);

                // 基本单位数量精度
                int qtyPrecision = row.getInt("e_baseunit.precision");
                Long materialId = row.getLong("e_material.id");
                // Rows of different bills share a group when core bill, entry, org and supplier
                // all match.
                String ctrlCoreKey = coreBillId+"_"+coreBillEntryId+"_"+orgId+"_"+supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                // 需要考虑合计维度，在核心单据、组织、供应商均相等的情况下，按数量、金额合计与控制基数进行比较
                if (ctrlInfo == null) {
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setCoreBillType(info.getCoreBillType());
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setMaterialId(materialId);
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCurrencyId(coreCurrencyId);
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    ctrlInfo.setQtyPrecision(qtyPrecision);
                    ctrlInfo.setAmtPrecision(amtPrecision);
                    // When deleting, the group starts at zero so the bills being deleted add
                    // nothing, and later rows for the same key are skipped.
                    if ("delete".equals(operateKey)) {
                        ctrlInfo.setSumAmt(BigDecimal.ZERO);
                        ctrlInfo.setSumBaseQty(BigDecimal.ZERO);
                    } else {
                        ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                        ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    }
                    coreBillInfoGroupByOrg.put(ctrlCoreKey,ctrlInfo);
                } else {
                    if ("delete".equals(operateKey)) {
                        continue;
                    }
                    // Further rows of the same group add up. For example, rows with base quantity
                    // 5 and 3 give a sum of 8, and their price-tax totals add the same way.
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
                }
            }
        }

        /*
         * 查询历史暂估应付单
         */
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("entry.corebillid","in",coreBillIds));
        filter.and(new QFilter("billstatus","!=","A"));
        filter.and(new QFilter("biztype.number","!=","114-1"));

        // The formatted date is written back into the field before it bounds bizdate.
        if (minDate != null) {
            minDate = DateUtils.getDataFormat(minDate, true);
            filter.and(new QFilter("bizdate", ">=", minDate));
        }

        // Selecting entry fields returns one row per entry row. The aliases corebillid,
        // corebillentryid, baseqty and amt are read below.
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_busbill",
                "id,org,asstact,currency,isadjust,hadrevaluation,biztype.number,entry.corebillid corebillid,entry.corebillentryid corebillentryid,"
                        + "entry.e_corebillentryseq corebillseq,entry.e_baseunitqty baseqty,"
                        + "entry.e_pricetaxtotal amt,entry.e_expensebillids_tag,entry.e_unwoffamt",
                new QFilter[] {filter});
        for (DynamicObject bill : historyBills){
            Long billId = bill.getLong("id");
            // Current bills are already counted from memory above.
            if (curBillIds.contains(billId)) {
                continue;
            }
            String expenseBillIds = bill.getString("entry.e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds) ;
            // 排除费用结算生成单据
            if(isExpenseBill) {
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long coreBillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            // The key is built from the stored row's org and supplier (asstact), so it matches
            // only groups with the same dimension.
            String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId ;
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if(info == null){
                continue;
            }
            BigDecimal amt = bill.getBigDecimal("amt");
            // 非调整单且hadrevaluation为真时，扣除e_unwoffamt
            if(bill.getBoolean("hadrevaluation") && !bill.getBoolean("isadjust")){
                amt = amt.subtract(bill.getBigDecimal("entry.e_unwoffamt"));
            }
            // 当且仅当 币别相等时，参与其他组织相同，供应商相同维度的累计值
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // Historical amounts and quantities count only when their currency equals the core
            // currency; the base quantity is skipped together with the amount.
            if (infoCurrencyId.equals(historyCurrencyId)) {
                info.setSumAmt(info.getSumAmt().add(amt));
                info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
            }
        }
        return coreBillInfoGroupByOrg;
    }



    /**
     * Collects the core entry ids per core type, calls one remote service per non-empty type, and
     * merges the answers into one map keyed by "coreBillId_coreBillEntryId".
     */
    private Map<String /* coreBillId_coreBillEntryId */, CoreBillInfo> queryCoreBill() {
        // coreBillId - coreBillEntryId
        Map<Long ,Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long ,Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long ,Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long ,Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            // Bills without rows are skipped here because the expense test reads the first row.
            if (entry.size() == 0) {
                continue;
            }
            // Only the first row's e_expensebillids_tag decides whether the whole bill is an
            // expense settlement.
            String expenseBillIds = entry.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds) ;
            boolean isAdjust = bill.getBoolean("isadjust");
            // 调整以及费用核销 不再进行校验
            if (isAdjust || isExpenseBill) {
                continue;
            }
            for (DynamicObject row : entry) {
                BigDecimal qty = row.getBigDecimal("e_baseunitqty");
                // When deleting, rows with a base quantity above zero are left out, so only rows
                // with zero or negative quantity have their core entries queried.
                if("delete".equals(getOperateKey()) && qty.compareTo(BigDecimal.ZERO)>0) {
                    continue;
                }
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId  = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                // Each core type goes into its own map; rows with any other core type are not
                // collected.
                if ("pm_purorderbill".equals(coreBillType)) {
                    Set<Long>   coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if (coreOrderBillEntryIds == null) {
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId,coreOrderBillEntryIds);
                    } else {
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                    continue;
                }
                if ("conm_purcontract".equals(coreBillType)) {
                    Set<Long>  coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if (coreConBillEntryIds == null) {
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId,coreConBillEntryIds);
                    } else {
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                    continue;
                }
                if ("sctm_scpo".equals(coreBillType)) {
                    Set<Long>  coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if (coreOmBillEntryIds == null) {
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId,coreOmBillEntryIds);
                    } else {
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                    continue;
                }
                if ("pm_om_purorderbill".equals(coreBillType)) {
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if (corePmOmBillEntryIds == null) {
                        corePmOmBillEntryIds = new HashSet<>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId,corePmOmBillEntryIds);
                    } else {
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }
        Map<String /* coreBillId_coreBillEntryId */, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        // Each service gets its map as the single argument and returns a list of per-bill maps
        // that setCoreBillInfoMap unpacks.
        if (coreOrderBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc",
                    "pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc",
                    "conm", "PurConmService", "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }
        if ( coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc",
                    "sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }
        if ( corePmOmBillInfo.size() > 0) {
            // Simple outsourcing orders use a different service method, but the result is read the
            // same way.
            List<Map<String, Object>> orderInfo  = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
            // After this query minDate is cleared, so the history query then has no date bound.
            minDate = null;
        }
        return coreBillInfoMap;
    }

    /**
     * Each map in params is one core bill: the header holds overpay flag, bill id, invoice
     * supplier, settle currency and create time, and entryinfo lists its entries.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params, String coreBillType) {
        for (Map<String, Object> map : params) {
            boolean isAllowOverPay = (Boolean)map.get("isallowoverpay");
            Long id = (Long)map.get("billid");
            Long supplierId = (Long)map.get("invoicesupplier");
            Long currencyId = (Long)map.get("settlecurrency");
            Date coreCreateTime = (Date)map.get("createtime");
            // Keeps the earliest creation time across all core bills of every type queried, so the
            // history bound covers the oldest one.
            if (coreCreateTime != null ) {
                if (minDate == null) {
                    minDate = coreCreateTime;
                } else {
                    minDate = minDate.before(coreCreateTime)?minDate:coreCreateTime;
                }
            }

            // Each entry gives one CoreBillInfo. The header values are copied into every entry,
            // and the settle org is taken per entry.
            List<Map<String,Object>> entrys =  (List<Map<String,Object>>)map.get("entryinfo");
            for (Map<String,Object> entry : entrys) {
                CoreBillInfo info = new CoreBillInfo();
                int seq = (Integer)entry.get("seq");
                Long entryId = (Long)entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setCoreBillEntryId(entryId);
                info.setAllowOverPay(isAllowOverPay); //是否允许超付
                info.setOrgId((Long)entry.get("settleorg"));  // 结算组织
                info.setSupplierId(supplierId);  // 供应商
                info.setCurrencyId(currencyId); // 结算币别
                info.setCoreBillEntrySeq(seq); // 序号
                info.setCoreBillAmt((BigDecimal)entry.get("amountandtax")); // 价税合计
                // The receiving upper-limit base quantity is used when present; otherwise the
                // plain base quantity serves as the limit.
                Object baseQty = entry.get("receivebaseqtyup");
                if (baseQty == null) {
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);  // 换算为基本单位上限数量

                // A later entry with the same id pair replaces the earlier one.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key,info);
            }
        }
    }

    /**
     * Reads two exec-control records by number. An enabled "SZJK-PRE-0085" turns on the amount
     * check, an enabled "SZJK-PRE-0086" turns on the quantity check, and a missing record leaves
     * its flag as it is.
     */
    private void initValidataLevel() {
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol",
                "number,enable",
                new QFilter[] {
                        new QFilter("number", "in", new String[] {"SZJK-PRE-0085", "SZJK-PRE-0086"})});
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0085".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataAmt = true;
                }
                continue;
            }

            if ("SZJK-PRE-0086".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataQty = true;
                }
                continue;
            }
        }

    }
}
