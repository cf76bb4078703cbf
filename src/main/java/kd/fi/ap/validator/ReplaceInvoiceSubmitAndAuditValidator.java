/*
 * Checks red-and-blue invoice replacement bills on submit and audit, reporting at most one message
 * per bill. validate first asks a set of batch helpers for per-bill results, each keyed by bill
 * number. The helpers read all entities in one pass and query per table rather than per bill; the
 * tables include system parameters per org, receipt invoices, cloud-collected invoices, financial
 * AP bills, payment apply bills and the tolerance scheme. invoiceMap is loaded once by
 * getInvoiceMap, and validateInvoiceAmt4FinAp and validateApplyAmt add the extra invoices they
 * need into that same map. Invoice lists mix Long receipt ids with String serial numbers of
 * collected invoices, told apart by instanceof. Rows with a nonzero pid are child rows, and most
 * checks skip them.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * 红蓝替票提交、审核校验
 */
public class ReplaceInvoiceSubmitAndAuditValidator extends AbstractValidator {

    /**
     * Runs every batch check over all entities before the per-bill loop, then reports for each
     * bill only the first check that flagged it, in a fixed priority order.
     */
    @Override
    public void validate() {
        // The helper calls below must stay after getInvoiceMap, because they read invoiceMap.
        // validateInvoiceAmt4FinAp runs before validateNewInvUnInvAmt, validateApplyAmt and the
        // other later checks, so the invoices it adds to the map are visible to them.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 所属组织.id
        Set<Long> orgIds = Arrays.stream(dataEntities).map(bill -> bill.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
        // 按组织批量获取系统参数 ap_021、ap_024
        Map<Long, Map<String, Object>> appParametersMap = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, new ArrayList<>(orgIds), new String[]{"ap_021", "ap_024"});
        // 新发票“财务应付单”和“付款申请单”同时为空，或与原发票的单据不一致的单据编号
        Set<String> selectFinAndApplyValidateBillNos = getSelectFinAndApplyValidatorSeqMap();
        // 原发票关联单据已发生变化的单据，key：单据编号，value：发票id
        Map<String, Long> changedReplaceNo4InvIdMap = getDataHasChangedNoMap();
        // 原发票和新发票对应的收票单信息
        Map<Long, DynamicObject> invoiceMap = this.getInvoiceMap();
        // 采集发票信息，key：流水号
        Map<String, InvoiceVO> invoiceVoMap = this.getCollectInvoiceVoMap();
        // 新发票与财务应付单的金额校验，key：单据编号，value：错误提示信息
        Map<String, String> amtNotSameBillNosMap = this.validateInvoiceAmt4FinAp(appParametersMap, invoiceMap, invoiceVoMap);
        // 新发票（收票单）未关联金额校验
        Map<String, String> newInvUnInvAmtValidateMap = this.validateNewInvUnInvAmt(invoiceMap, appParametersMap);
        // 付款申请单金额与发票金额的容差校验，key：单据编号，value：错误提示信息
        Map<String, String> validatorApplyAmtMap = this.validateApplyAmt(invoiceMap, invoiceVoMap);
        // 新发票已关联其他付款申请单的校验，key：单据编号，value：错误提示信息
        Map<String, String> newInvHasAssignApplyBillNoMap = this.newInvHasAssignApply(invoiceMap);
        // 新发票价税合计绝对值不大于对应蓝票的校验
        Map<String, String> validatorBlueInvAmtMap = this.validateBlueInvAmt(invoiceMap, invoiceVoMap);
        // From here on, `continue` ends work on a bill at its first failure. The priority is: zero
        // used amount, changed links of the original invoice, blue amount, fin AP/apply coverage,
        // apply already assigned, fin AP amounts, unrelated amount, then apply tolerance. So a
        // bill failing both the blue-amount and the fin-AP check shows only the blue-amount
        // message.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject replaceBill = dataEntity.getDataEntity();
            String billNo = replaceBill.getString("billno");
            // 新发票不允许为空
            DynamicObjectCollection invEntry = replaceBill.getDynamicObjectCollection("newinventry");
            // An empty new-invoice entry yields only this message, even if precomputed maps also
            // hold this bill number, because every other check sits in the else branch.
            if (invEntry.isEmpty()) {
                addMessage(dataEntity, ResManager.loadKDString("新发票明细不允许为空，请采集发票或指定发票。",
                        "ReplaceInvoiceSubmitAndAuditValidator_0",
                        "fi-ap-opplugin"));
            } else {
                // 关联了财务应付单的新发票，本次占用金额不允许为0
                String relateFinNotZeroMessage = null;
                // Scans new rows for the first one linked to a fin AP whose used amount is zero.
                for (DynamicObject newInvRow : invEntry) {
                    // compareTo is used, so a used amount of 0.00 also counts as zero; rows with
                    // n_apbillid 0 are ignored whatever their amount.
                    if (newInvRow.getLong("n_apbillid") != 0 && BigDecimal.ZERO.compareTo(newInvRow.getBigDecimal("n_usedamt")) == 0) {
                        String invoiceBillNo = newInvRow.getString("n_invbillno");
                        // With no receipt bill number on the row, the message identifies the
                        // invoice by its invoice number and code; otherwise it uses the receipt
                        // bill number.
                        if (ObjectUtils.isEmpty(invoiceBillNo)) {
                            relateFinNotZeroMessage = String.format(ResManager.loadKDString("新发票（发票号码%1$s，发票代码%2$s）的本次占用金额不允许为空，请检查。",
                                    "ReplaceInvoiceSubmitAndAuditValidator_12",
                                    "fi-ap-opplugin"), newInvRow.getString("n_invoiceno"), newInvRow.getString("n_invoicecode"));
                        } else {
                            relateFinNotZeroMessage = String.format(ResManager.loadKDString("新发票（%1$s）的本次占用金额不允许为空，请检查。",
                                    "ReplaceInvoiceSubmitAndAuditValidator_13",
                                    "fi-ap-opplugin"), invoiceBillNo);
                        }
                        // Only the first offending row is reported.
                        break;
                    }
                }
                if (relateFinNotZeroMessage != null) {
                    addMessage(dataEntity, relateFinNotZeroMessage);
                    // Skips all remaining checks for this bill.
                    continue;
                }
                // 原发票关联数据是否已改变
                boolean isBillUpdate = changedReplaceNo4InvIdMap.containsKey(billNo);
                // The map value is the id of the first original invoice found to have changed,
                // used only to name its receipt bill in the message.
                if (isBillUpdate) {
                    Long invoiceId = changedReplaceNo4InvIdMap.get(billNo);
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    String invoiceBillNo = "";
                    // The invoice may be absent from invoiceMap when the load returned no record
                    // for that id, in which case the message shows an empty bill number.
                    if (invoice != null) {
                        invoiceBillNo = invoice.getString("billno");
                    }
                    addMessage(dataEntity, String.format(ResManager.loadKDString("操作失败。原发票（收票单%1$s）的关联单据已发生变化，请取消换票后重新发起。", "ReplaceInvoiceSubmitAndAuditValidator_2",
                            "fi-ap-opplugin"), invoiceBillNo));
                    continue;
                }
                // Blue-amount failures come before the coverage check, so a bill failing both
                // shows the amount message.
                if (validatorBlueInvAmtMap.containsKey(billNo)) {
                    addMessage(dataEntity, validatorBlueInvAmtMap.get(billNo));
                    continue;
                }
                // Raised when a new row without children names neither a fin AP nor an apply bill,
                // or when an old fin AP or apply bill is not covered by any new row.
                if (selectFinAndApplyValidateBillNos.contains(billNo)) {
                    addMessage(dataEntity, ResManager.loadKDString("新发票明细“财务应付单”和“付款申请单”不能同时为空，" +
                            "并且所有新发票的“财务应付单”和“付款申请单”的单据数与原发票的“财务应付单”和“付款申请单”的单据数一致，请修改。", "ReplaceInvoiceSubmitAndAuditValidator_1",
                            "fi-ap-opplugin"));
                    continue;

                }
                // New receipt already tied to an apply bill outside the original apply bills.
                if (newInvHasAssignApplyBillNoMap.containsKey(billNo)) {
                    addMessage(dataEntity, newInvHasAssignApplyBillNoMap.get(billNo));
                    continue;
                }
                // Fin AP amount or used-amount mismatch; the message text depends on which mode
                // the bill's org uses.
                if (amtNotSameBillNosMap.containsKey(billNo)) {
                    addMessage(dataEntity, amtNotSameBillNosMap.get(billNo));
                    continue;
                }
                // Used amount against the receipt's unrelated amount; this is empty for orgs where
                // either parameter is on.
                if (newInvUnInvAmtValidateMap.containsKey(billNo)) {
                    addMessage(dataEntity, newInvUnInvAmtValidateMap.get(billNo));
                    continue;
                }
                // Last check, so no `continue` is needed.
                if (validatorApplyAmtMap.containsKey(billNo)) {
                    addMessage(dataEntity, validatorApplyAmtMap.get(billNo));
                }
            }
        }
    }

    /**
     * For each top-level new row that names a blue invoice, compares the absolute price-tax total
     * of the new (red) invoice with that of the blue invoice, and fails only when the red one is
     * larger. For a collected row the red total comes from InvoiceVO.getTotalAmount; otherwise it
     * comes from the receipt's pricetaxtotal. Example: red -120.00 vs blue 100.00 gives 120 > 100,
     * which is an error; red -100.00 vs blue 100.00 passes, since equal is allowed.
     */
    private Map<String, String> validateBlueInvAmt(Map<Long, DynamicObject> invoiceMap, Map<String, InvoiceVO> invoiceVoMap) {
        Map<String, String> validatorBlueInvAmtMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject replace = dataEntity.getDataEntity();
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                // Child rows are not checked.
                if (newInvRow.getLong("pid") != 0) {
                    continue;
                }
                // A fresh set is made per row, so it holds at most one label. A later failing row
                // of the same bill replaces the message stored for an earlier row.
                Set<String> validateNewInvNos = new HashSet<>(8);
                String srcType = newInvRow.getString("n_srctype");
                String serialNo = newInvRow.getString("n_serialno");
                long invId = newInvRow.getLong("n_invid");
                long blueInvId = newInvRow.getLong("n_blueinvid");
                // Rows without a blue invoice are never flagged here.
                if (blueInvId != 0) {
                    BigDecimal redInvPriceTaxAmt;
                    if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType)) {
                        // Collected rows are keyed by serial number into invoiceVoMap; receipt
                        // rows use n_invid into invoiceMap.
                        redInvPriceTaxAmt = invoiceVoMap.get(serialNo).getTotalAmount();
                    } else {
                        redInvPriceTaxAmt = invoiceMap.get(invId).getBigDecimal("pricetaxtotal");
                    }
                    // The blue invoice's total is read from invoiceMap by n_blueinvid.
                    BigDecimal blueInvPriceTaxAmt = invoiceMap.get(blueInvId).getBigDecimal("pricetaxtotal");
                    // Comparing absolute values makes the sign of either total irrelevant.
                    if (redInvPriceTaxAmt.abs().compareTo(blueInvPriceTaxAmt.abs()) > 0) {
                        if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType)) {
                            // Collected invoices are named by invoice number and code, since they
                            // have no receipt bill number.
                            validateNewInvNos.add(String.format(ResManager.loadKDString("发票号码%1$s，发票代码%2$s",
                                    "ReplaceInvoiceSubmitAndAuditValidator_9",
                                    "fi-ap-opplugin"), invoiceVoMap.get(serialNo).getInvoiceNo(), invoiceVoMap.get(serialNo).getInvoiceCode()));
                        } else {
                            String receiptLabel = ResManager.loadKDString("收票单",
                                    "ReplaceInvoiceSubmitAndAuditValidator_8",
                                    "fi-ap-opplugin");
                            // Receipt invoices are named as "label：billno", using a full-width
                            // colon.
                            validateNewInvNos.add(String.format("%1$s：%2$s", receiptLabel, invoiceMap.get(invId).getString("billno")));
                        }
                    }
                }
                if (!validateNewInvNos.isEmpty()) {
                    // Labels are joined with commas into the localized message.
                    validatorBlueInvAmtMap.put(replace.getString("billno"), String.format(ResManager.loadKDString("新发票（%1$s）的价税合计绝对值应小于等于对应蓝票，请修改。",
                            "ReplaceInvoiceSubmitAndAuditValidator_11",
                            "fi-ap-opplugin"), String.join(",", validateNewInvNos)));
                }
            }
        }
        return validatorBlueInvAmtMap;
    }

    /**
     * 新发票（收票单）已关联其他付款申请单，且该申请单不在原发票的付款申请单中时，不允许再关联新的付款申请单
     *
     * @param invoiceMap 发票信息
     * @return key：单据编号，value：错误提示信息
     */
    private Map<String, String> newInvHasAssignApply(Map<Long, DynamicObject> invoiceMap) {
        // The first pass collects the orgs and the receipt ids of rows that name an apply bill,
        // then runs one query against ap_payapply. The second pass flags, per bill, the first
        // top-level, non-collected row whose receipt already sits on an apply bill not among the
        // original rows' apply bills.
        Map<String, String> newInvHasAssignApplyBillNoMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> newInvoiceIds = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            orgIds.add(replace.getLong("org.id"));
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                // Child and collected rows are collected too; the second pass filters them out.
                if (newInvRow.getLong("n_applybillid") != 0) {
                    newInvoiceIds.add(newInvRow.getLong("n_invid"));
                }
            }
        }
        // Returning here avoids an "in" query over an empty id set.
        if (newInvoiceIds.isEmpty()) {
            return newInvHasAssignApplyBillNoMap;
        }
        // 查询新发票已关联的付款申请单
        DataSet applyBillDataSet = QueryServiceHelper.queryDataSet("query_apply", "ap_payapply",
                "id,inventry.invid,billno",
                new QFilter[]{new QFilter("settleorg", "in", orgIds), new QFilter("inventry.invid", "in", newInvoiceIds)}, "");
        // With no rows, the data set is closed and nothing is flagged.
        if (!applyBillDataSet.hasNext()) {
            // 如果没有查询到数据，说明都没关联，直接return
            applyBillDataSet.close();
            return newInvHasAssignApplyBillNoMap;
        }
        // 存储key.invoiceId value.applyBillId
        Map<Long, Long> invoice4ApplyMap = new HashMap<>(8);
        Map<Long, String> applyBillNoMap = new HashMap<>(8);
        // There is one Row per invoice-entry line, so an apply bill's number may be put several
        // times with the same value.
        for (Row row : applyBillDataSet) {
            applyBillNoMap.put(row.getLong("id"), row.getString("billno"));
            invoice4ApplyMap.put(row.getLong("inventry.invid"), row.getLong("id"));
        }
        // Closed after the loop so the query's resources are released before the second pass.
        applyBillDataSet.close();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject replace = dataEntity.getDataEntity();
            String billNo = replace.getString("billno");
            // 原发票关联的付款申请单集合
            Set<Long> oldApplyIds = new HashSet<>(8);
            // Apply bills already tied to the invoices being replaced; a new receipt linked to one
            // of these is allowed.
            DynamicObjectCollection oldInvEntry = replace.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                long applyBillId = oldInvRow.getLong("o_applybillid");
                if (applyBillId != 0) {
                    oldApplyIds.add(applyBillId);
                }
            }
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                long pid = newInvRow.getLong("pid");
                long applyBillId = newInvRow.getLong("n_applybillid");
                long invId = newInvRow.getLong("n_invid");
                // Collected rows are excluded because they carry no receipt id that could appear
                // in invoice4ApplyMap.
                if (pid == 0 && applyBillId != 0 && !ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
                    Long otherApplyId = invoice4ApplyMap.get(invId);
                    // Example: receipt 501 already sits on apply 9001, the old rows list apply
                    // 9002, and the row picks 9003. 9001 is not in {9002}, so an error names
                    // 9001's bill number and the row's n_applybillno. Had 9001 been in the old
                    // set, the row would pass.
                    if (otherApplyId != null && !oldApplyIds.contains(otherApplyId)) {
                        DynamicObject invoice = invoiceMap.get(invId);
                        String invoiceBillNo = "";
                        if (invoice != null) {
                            invoiceBillNo = invoice.getString("billno");
                        }
                        newInvHasAssignApplyBillNoMap.put(billNo,
                                String.format(ResManager.loadKDString("新发票（收票单%1$s）已关联付款申请单%2$s，不允许再关联付款申请单%3$s，请修改。",
                                        "ReplaceInvoiceSubmitAndAuditValidator_4",
                                        "fi-ap-opplugin"), invoiceBillNo,
                                        applyBillNoMap.get(otherApplyId), newInvRow.getString("n_applybillno"))
                        );
                        // One message per bill; later rows are not examined.
                        break;
                    }
                }
            }

        }
        return newInvHasAssignApplyBillNoMap;
    }

    /**
     * 新发票（采集发票/指定发票）选付款申请单时，校验付款申请单金额与发票金额
     *
     * @param invoiceMap   收票单信息
     * @param invoiceVoMap 采集发票信息
     * @return key：单据编号，value：错误提示信息
     */
    private Map<String, String> validateApplyAmt(Map<Long, DynamicObject> invoiceMap, Map<String, InvoiceVO> invoiceVoMap) {
        // Compares each apply bill's aprseleamount with the price-tax sum of its invoices as they
        // would stand after the replacement. Where the tolerance scheme's dimensions cover the
        // apply bill, ToleranceMatchService judges the difference; otherwise the two amounts must
        // be exactly equal.
        Map<String, String> validatorApplyAmtMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Ids of every apply bill named on any new row, including child rows, across all bills in
        // the batch.
        Set<Long> applyBillIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject replace = dataEntity.getDataEntity();
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                long applyBillId = newInvRow.getLong("n_applybillid");
                if (applyBillId != 0) {
                    applyBillIds.add(applyBillId);
                }
            }
        }
        // Without any apply bill nothing is loaded and no bill is flagged.
        if (applyBillIds.isEmpty()) {
            return validatorApplyAmtMap;
        }
        // 付款申请单对应的所有发票，key：付款申请单id，value：发票id/流水号list
        Map<Long, List<Object>> applyInvoiceMap = new HashMap<>(8);
        // 付款申请单信息
        Map<Long, DynamicObject> applyBillMap = new HashMap<>(8);
        // 需要补充查询的发票id
        Set<Long> needQueryInvIds = new HashSet<>(8);
        // The load's select list covers the invid, aprseleamount, settle currency, org and
        // e_asstact fields read below from the inventry and entry collections.
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
                "id,invid,aprseleamount,settlecurrency,settleorg,e_asstacttype,e_asstact,settlecurrency",
                new QFilter[]{new QFilter("id", "in", applyBillIds)});
        for (DynamicObject applybill : applyBills) {
            long id = applybill.getLong("id");
            DynamicObjectCollection invEntry = applybill.getDynamicObjectCollection("inventry");
            // This is a List, not a Set, so an id can appear twice; remove at the old-row step
            // drops one occurrence at a time.
            List<Object> invoiceIds = new ArrayList<>(8);
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                invoiceIds.add(invId);
                // Invoices on the apply bill that no bill row mentions are loaded too, so the sum
                // includes the apply bill's other invoices.
                if (!invoiceMap.containsKey(invId)) {
                    needQueryInvIds.add(invId);
                }
            }
            applyInvoiceMap.put(id, invoiceIds);
            applyBillMap.put(id, applybill);
        }
        // Loaded invoices go into the caller's invoiceMap, so validate's later use of that map
        // also sees them.
        if (!needQueryInvIds.isEmpty()) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", this.getInvoiceSelectors(), new QFilter[]{new QFilter("id", "in", needQueryInvIds)});
            for (DynamicObject invoice : invoices) {
                invoiceMap.put(invoice.getLong("id"), invoice);
            }
        }
        // 容差匹配服务
        ToleranceMatchService toleranceMatchService = new ToleranceMatchService();
        // applyInvoiceMap is built once for the batch. Removals and additions made while checking
        // one bill remain in place when later bills are checked.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            String billNo = replace.getString("billno");
            // 原发票与付款申请单的关系
            DynamicObjectCollection oldInvEntry = replace.getDynamicObjectCollection("oldinventry");
            // 本单原发票和新发票关联的付款申请单
            Set<Long> billApplyIds = new HashSet<>(8);
            // 从付款申请单的发票集合中移除原发票
            for (DynamicObject oldInvRow : oldInvEntry) {
                // Old rows without an apply bill are skipped before their ids are recorded.
                long invoiceId = oldInvRow.getLong("o_invid");
                long applyBillId = oldInvRow.getLong("o_applybillid");
                if (applyBillId == 0) {
                    continue;
                }
                billApplyIds.add(applyBillId);
                List<Object> applyInvIds = applyInvoiceMap.get(applyBillId);
                if (applyInvIds == null) {
                    continue;
                }
                // invoiceId is a long, not an int, so this resolves to remove(Object) and drops
                // the first equal Long rather than an index.
                applyInvIds.remove(invoiceId);
                applyInvoiceMap.put(applyBillId, applyInvIds);
            }
            // 新单参与校验的详细数据
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                long invoiceId = newInvRow.getLong("n_invid");
                long pid = newInvRow.getLong("pid");
                long blueInvoiceId = newInvRow.getLong("n_blueinvid");
                String srcType = newInvRow.getString("n_srctype");
                String serialNo = newInvRow.getString("n_serialno");
                long applyBillId = newInvRow.getLong("n_applybillid");
                // Only top-level rows that name an apply bill change its invoice list.
                if (applyBillId != 0 && pid == 0) {
                    billApplyIds.add(applyBillId);
                    // 新发票选了付款申请单，加入该申请单对应的发票集合
                    List<Object> invoiceIds = applyInvoiceMap.getOrDefault(applyBillId, new ArrayList<>(4));
                    // Example: apply list [100, 200]. The old row removes 100, leaving [200]. A
                    // new row with blue 300 and receipt 400 gives [200, 300, 400], and the sum
                    // then covers those three invoices.
                    if (blueInvoiceId != 0) {
                        invoiceIds.add(blueInvoiceId);
                    }
                    // Collected invoices enter the list as their String serial number; receipts
                    // enter as Long ids.
                    if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType)) {
                        invoiceIds.add(serialNo);
                    } else {
                        invoiceIds.add(invoiceId);
                    }
                    applyInvoiceMap.put(applyBillId, invoiceIds);
                }

            }
            // 容差匹配参数
            List<Map<String, Object>> params = new ArrayList<>(32);
            // Builds tolerance parameters only for the apply bills this bill's rows name, so a
            // failing apply bill is reported against the bills that name it.
            for (Map.Entry<Long, List<Object>> applyEntry : applyInvoiceMap.entrySet()) {
                // Builds one tolerance parameter map per apply bill linked by this bill.
                Long applyBillId = applyEntry.getKey();
                List<Object> invoiceIds = applyEntry.getValue();
                // 付款申请单信息
                DynamicObject applyBill = applyBillMap.get(applyBillId);
                // billApplyIds holds the apply ids from this bill's old rows and top-level new
                // rows.
                if (applyBill == null || invoiceIds == null || !billApplyIds.contains(applyBillId)) {
                    continue;
                }
                BigDecimal aprseleamount = applyBill.getBigDecimal("aprseleamount");
                BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
                // Long entries are looked up in invoiceMap and others in invoiceVoMap; an entry
                // with no record, or with status "2", adds nothing.
                for (Object invoiceId : invoiceIds) {
                    if (invoiceId instanceof Long) {
                        DynamicObject invoice = invoiceMap.get(invoiceId);
                        // 跳过发票状态为2的发票
                        if (invoice != null && !"2".equals(invoice.getString("invoicestatus"))) {
                            invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("pricetaxtotal"));
                        }
                    } else {
                        InvoiceVO invoiceVO = invoiceVoMap.get(String.valueOf(invoiceId));
                        // 跳过发票状态为2的发票
                        if (invoiceVO != null && !"2".equals(invoiceVO.getInvoiceStatus())) {
                            invoiceTotalAmount = invoiceTotalAmount.add(invoiceVO.getTotalAmount());
                        }
                    }
                }
                DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
                // The counterparty type and master id are taken from the apply bill's first entry
                // row.
                String eAsstactType = entry.get(0).getString("e_asstacttype");
                Long asstactMasterId = entry.get(0).getLong("e_asstact.masterid");
                Map<String, Object> toleranceParamMap = new HashMap<>(8);
                // controlvalue is the apply bill's amount and contrastvalue is the invoice sum,
                // with the currency's amount precision attached.
                toleranceParamMap.put("controlvalue", aprseleamount);
                toleranceParamMap.put("contrastvalue", invoiceTotalAmount);
                toleranceParamMap.put("precision", applyBill.getInt("settlecurrency.amtprecision"));
                toleranceParamMap.put("pk", applyBill.getLong("id"));
                toleranceParamMap.put("bos_org", applyBill.getLong("settleorg.id"));
                // Only supplier or customer counterparties fill a dimension; any other type leaves
                // all three at 0L, and material group is always 0L.
                if ("bd_supplier".equals(eAsstactType)) {
                    toleranceParamMap.put("bd_supplier", asstactMasterId);
                    toleranceParamMap.put("bd_customer", 0L);
                    toleranceParamMap.put("bd_material", 0L);
                } else if ("bd_customer".equals(eAsstactType)) {
                    toleranceParamMap.put("bd_supplier", 0L);
                    toleranceParamMap.put("bd_customer", asstactMasterId);
                    toleranceParamMap.put("bd_material", 0L);
                } else {
                    toleranceParamMap.put("bd_supplier", 0L);
                    toleranceParamMap.put("bd_customer", 0L);
                    toleranceParamMap.put("bd_material", 0L);
                }
                toleranceParamMap.put("bd_currency", applyBill.getLong("settlecurrency.id"));
                toleranceParamMap.put("bd_materialgroup", 0L);
                params.add(toleranceParamMap);
            }
            // Apply bill ids, as strings, whose parameter dimensions match a row of the enabled
            // tolerance scheme.
            Set<String> canMatchDim = canMatchDim(params);
            // Any pk present in the returned maps is treated below as out of tolerance.
            List<Map<String, Object>> resultByToleranceType = toleranceMatchService.getResultByToleranceType("ap_payapply",
                    "ap_invoice", "e_approvedseleamt", "pricetaxtotal", params);
            // An empty or null result leaves no apply bill marked as over.
            Set<Object> overBillIds = new HashSet<>(8);
            if (!ObjectUtils.isEmpty(resultByToleranceType)) {
                overBillIds = resultByToleranceType.stream().map(m -> m.get("pk")).collect(Collectors.toSet());
            }
            // Each apply bill receives at most one message; break stops at the first failure for
            // this bill.
            for (Map.Entry<Long, List<Object>> applyEntry : applyInvoiceMap.entrySet()) {
                Long applyBillId = applyEntry.getKey();
                // canMatchDim returns ids as strings, hence String.valueOf. overBillIds is
                // searched with a Long, so it matches only when the service echoes pk back as the
                // Long put under "pk" above.
                if (canMatchDim.contains(String.valueOf(applyBillId)) && overBillIds.contains(applyBillId)) {
                    // 超出容差范围
                    validatorApplyAmtMap.put(billNo, ResManager.loadKDString("预付金额与预付发票的差异超过容差范围，请检查。", "ReplaceInvoiceSubmitAndAuditValidator_5",
                            "fi-ap-opplugin"));
                    break;
                }
                // Covered by the scheme and not returned as over, so it passes.
                if (canMatchDim.contains(String.valueOf(applyBillId))) {
                    continue;
                }
                DynamicObject applyBill = applyBillMap.get(applyBillId);
                List<Object> invoiceIds = applyInvoiceMap.get(applyBillId);
                // Apply bills not linked by this bill are ignored in the exact-match fallback.
                if (applyBill == null || invoiceIds == null || !billApplyIds.contains(applyBillId)) {
                    continue;
                }
                // 不在容差方案维度内时，要求金额相等
                BigDecimal aprseleamount = applyBill.getBigDecimal("aprseleamount");
                BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
                for (Object invoiceId : invoiceIds) {
                    if (invoiceId instanceof Long) {
                        DynamicObject invoice = invoiceMap.get(invoiceId);
                        // 跳过发票状态为2的发票
                        if (invoice != null && !"2".equals(invoice.getString("invoicestatus"))) {
                            invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("pricetaxtotal"));
                        }
                    } else {
                        InvoiceVO invoiceVO = invoiceVoMap.get(String.valueOf(invoiceId));
                        // 跳过发票状态为2的发票
                        if (invoiceVO != null && !"2".equals(invoiceVO.getInvoiceStatus())) {
                            invoiceTotalAmount = invoiceTotalAmount.add(invoiceVO.getTotalAmount());
                        }
                    }
                }
                // Uses a different resource key from the tolerance failure but the same message
                // text.
                if (aprseleamount.compareTo(invoiceTotalAmount) != 0) {
                    validatorApplyAmtMap.put(billNo, ResManager.loadKDString("预付金额与预付发票的差异超过容差范围，请检查。", "ReplaceInvoiceSubmitAndAuditValidator_6",
                            "fi-ap-opplugin"));
                    break;
                }
            }
        }
        return validatorApplyAmtMap;
    }

    /**
     * For orgs where neither parameter is on, checks each top-level receipt row against its
     * receipt. The row fails when the used amount's absolute value exceeds the unrelated amount's,
     * when the two signs are opposite, or when the receipt's billstatus is not "C". Example: used
     * 80 with unrelated 100 passes; used 120 fails; used -50 with unrelated 100 gives a signum
     * product of -1 and fails. A zero on either side makes the product 0, so the sign test passes.
     */
    private Map<String, String> validateNewInvUnInvAmt(Map<Long, DynamicObject> invoiceMap, Map<Long, Map<String, Object>> appParametersMap) {
        // 金额校验 key.单据编号,value.错误提示信息
        Map<String, String> newInvUnInvAmtValidateMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            long orgId = replace.getLong("org.id");
            String billNo = replace.getString("billno");
            Map<String, Object> parametersMap = appParametersMap.get(orgId);
            // Parameter values are cast to Boolean; true for either one skips this bill.
            if ((Boolean) parametersMap.get("ap_021") || (Boolean) parametersMap.get("ap_024")) {
                // 启用任一参数时不校验
                continue;
            }
            // 跳过采集发票
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                // Collected rows are skipped here.
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
                    continue;
                }
                long pid = newInvRow.getLong("pid");
                BigDecimal usedAmt = newInvRow.getBigDecimal("n_usedamt");
                if (pid != 0) {
                    continue;
                }
                // 收票单
                DynamicObject invoice = invoiceMap.get(newInvRow.getLong("n_invid"));
                // A row whose receipt is not in invoiceMap is skipped without a message.
                if (invoice == null) {
                    continue;
                }
                BigDecimal unRelatedAmt = invoice.getBigDecimal("unrelatedamt");
                // 占用金额不超过未关联金额、正负一致且收票单已审核，三者都满足才通过，否则报错
                if (usedAmt.abs().compareTo(unRelatedAmt.abs()) > 0 || unRelatedAmt.signum() * usedAmt.signum() < 0
                        || !"C".equals(invoice.getString("billstatus"))) {
                    newInvUnInvAmtValidateMap.put(billNo,
                            String.format(ResManager.loadKDString("新发票（收票单%1$s）未关联金额不足，请检查。",
                                            "ReplaceInvoiceSubmitAndAuditValidator_7",
                                            "fi-ap-opplugin"),
                                    invoice.getString("billno")));
                    // Only the first failing row of a bill is reported.
                    break;
                }
            }

        }
        return newInvUnInvAmtValidateMap;
    }

    /**
     * 校验新发票与财务应付单的金额、税额、价税合计或本次占用金额
     *
     * @param appParametersMap 系统参数信息
     * @param invoiceMap       收票单信息
     * @param invoiceVoMap     采集发票信息
     * @return key：单据编号，value：错误提示信息
     */
    private Map<String, String> validateInvoiceAmt4FinAp(Map<Long, Map<String, Object>> appParametersMap, Map<Long, DynamicObject> invoiceMap, Map<String, InvoiceVO> invoiceVoMap) {
        // Works in two modes, chosen by the bill's org. If ap_021 or ap_024 is on, the fin AP's
        // amount, tax and pricetaxtotal must equal the sums over its invoice set after the
        // replacement. Otherwise, the total i_usedamt on the fin AP must match the used amount of
        // the invoices it keeps plus the new rows' used amounts.
        Map<String, String> amtNotSameBillNosMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 需要校验金额、税额、价税合计的财务应付单
        Set<Long> amtValidate4ApBillIds = new HashSet<>(16);
        // 需要校验本次占用金额的财务应付单
        Set<Long> usedAmtValidate4ApBillIds = new HashSet<>(16);
        // Orgs in amount mode; this later decides whether receipts must still be fully unrelated.
        Set<Long> needAmtValidateOrgIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            long orgId = replace.getLong("org.id");
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            Map<String, Object> parametersMap = appParametersMap.get(orgId);
            for (DynamicObject newInvRow : newInvEntry) {
                long apBillId = newInvRow.getLong("n_apbillid");
                if (apBillId == 0) {
                    continue;
                }
                // The same fin AP could be named by bills in orgs of different modes and land in
                // both sets; amount mode then wins at the check below.
                if ((Boolean) parametersMap.get("ap_021") || (Boolean) parametersMap.get("ap_024")) {
                    // 启用任一参数时校验金额、税额、价税合计
                    amtValidate4ApBillIds.add(apBillId);
                    needAmtValidateOrgIds.add(orgId);
                } else {
                    // 否则校验本次占用金额
                    usedAmtValidate4ApBillIds.add(apBillId);
                }
            }
        }
        // No fin AP is named on any new row, so nothing is loaded.
        if (amtValidate4ApBillIds.isEmpty() && usedAmtValidate4ApBillIds.isEmpty()) {
            return amtNotSameBillNosMap;
        }
        // Values are Sets, so an invoice id listed twice on a fin AP counts once in the sums.
        Map<Long, Set<Object>> finApInvoiceMap = new HashMap<>(8);
        Map<Long, DynamicObject> finApBillMap = new HashMap<>(8);
        List<Long> allApBillIds = new ArrayList<>(32);
        allApBillIds.addAll(amtValidate4ApBillIds);
        allApBillIds.addAll(usedAmtValidate4ApBillIds);
        // One load serves both modes; the inventry rows supply invoice ids and i_usedamt.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
                "billno,id,amount,tax,pricetaxtotal,inventry.invid,inventry.i_usedamt",
                new QFilter[]{new QFilter("id", "in", allApBillIds)});
        // 需要补充查询的发票id
        Set<Long> needQueryInvoiceIds = new HashSet<>(8);
        for (DynamicObject finApBill : finApBills) {
            long id = finApBill.getLong("id");
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            Set<Object> invoiceIds = new HashSet<>(8);
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                invoiceIds.add(invId);
                // Invoices on the fin AP that are not yet in invoiceMap are loaded, so sums cover
                // the fin AP's other invoices.
                if (!invoiceMap.containsKey(invId)) {
                    needQueryInvoiceIds.add(invId);
                }
            }
            finApInvoiceMap.put(id, invoiceIds);
            finApBillMap.put(id, finApBill);
        }
        if (!needQueryInvoiceIds.isEmpty()) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", this.getInvoiceSelectors(), new QFilter[]{new QFilter("id", "in", needQueryInvoiceIds)});
            for (DynamicObject invoice : invoices) {
                invoiceMap.put(invoice.getLong("id"), invoice);
            }
        }
        // finApInvoiceMap is shared across bills, so an old invoice removed or a new one added for
        // one bill stays that way for bills checked after it.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            String billNo = replace.getString("billno");
            String validatorMessage = null;
            long orgId = replace.getLong("org.id");
            // 原发票与财务应付单的关系
            DynamicObjectCollection oldInvEntry = replace.getDynamicObjectCollection("oldinventry");
            // 本单原发票和新发票关联的财务应付单
            Set<Long> billApBillIds = new HashSet<>(8);
            // 从财务应付单的发票集合中移除原发票
            for (DynamicObject oldInvRow : oldInvEntry) {
                long invoiceId = oldInvRow.getLong("o_invid");
                long apBillId = oldInvRow.getLong("o_apbillid");
                Set<Object> finApInvIds = finApInvoiceMap.get(apBillId);
                // An old row counts toward billApBillIds only when its fin AP was loaded.
                if (apBillId != 0 && finApInvIds != null) {
                    billApBillIds.add(apBillId);
                    // Removes the boxed Long id from the set of invoices that stay on the fin AP.
                    finApInvIds.remove(invoiceId);
                    finApInvoiceMap.put(apBillId, finApInvIds);
                }
            }
            // 新单参与校验的详细数据
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            // 该财务应付单 新发票占用的金额
            Map<Long, Map<String, BigDecimal>> finAp4NewInvUsedAmtMap = new HashMap<>(8);
            // 新发票的收票单id和采集发票流水号
            Set<Long> newInvIds = new HashSet<>();
            Set<String> newInvSerialNos = new HashSet<>();
            Set<String> validateFinNos = new HashSet<>(8);
            // Rows without a fin AP are ignored; child rows are included here.
            for (DynamicObject newInvRow : newInvEntry) {
                long invoiceId = newInvRow.getLong("n_invid");
                long blueInvoiceId = newInvRow.getLong("n_blueinvid");
                String srcType = newInvRow.getString("n_srctype");
                String serialNo = newInvRow.getString("n_serialno");
                long apBillId = newInvRow.getLong("n_apbillid");
                BigDecimal usedAmt = newInvRow.getBigDecimal("n_usedamt");
                if (apBillId == 0) {
                    continue;
                }
                billApBillIds.add(apBillId);
                // 相关的发票单据信息
                DynamicObject invoice = invoiceMap.get(invoiceId);
                // In amount mode a receipt must have pricetaxtotal equal to unrelatedamt; a
                // receipt missing from invoiceMap fails as well.
                if (!ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType) && needAmtValidateOrgIds.contains(orgId)) {
                    // 参数开启时，收票单的价税合计需等于未关联金额
                    if (invoice == null || invoice.getBigDecimal("pricetaxtotal").compareTo(invoice.getBigDecimal("unrelatedamt")) != 0) {
                        // Reports the fin AP on the failing new row.
                        String finApBillNo = newInvRow.getString("n_apbillno");
                        validateFinNos.add(finApBillNo);
                        // break leaves the row loop, so later rows of this bill add no fin AP
                        // links or used amounts before the fin AP loop runs.
                        break;
                    }
                }
                // Keys are the String form of a receipt id or the serial number, so both kinds
                // share one map; the lookup below uses String.valueOf to match.
                Map<String, BigDecimal> inv4UsedAmtMap = finAp4NewInvUsedAmtMap.getOrDefault(apBillId, new HashMap<>(8));
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType)) {
                    inv4UsedAmtMap.put(serialNo, usedAmt);
                    newInvSerialNos.add(serialNo);
                } else {
                    inv4UsedAmtMap.put(String.valueOf(invoiceId), usedAmt);
                    newInvIds.add(invoiceId);
                }
                finAp4NewInvUsedAmtMap.put(apBillId, inv4UsedAmtMap);
                // The invoice set becomes the kept old invoices plus the new invoice and, if
                // present, its blue invoice.
                Set<Object> invoiceIds = finApInvoiceMap.getOrDefault(apBillId, new HashSet<>(4));
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType)) {
                    invoiceIds.add(serialNo);
                } else {
                    invoiceIds.add(invoiceId);
                }
                if (blueInvoiceId != 0) {
                    invoiceIds.add(blueInvoiceId);
                }
                finApInvoiceMap.put(apBillId, invoiceIds);
            }

            // Loops over every loaded fin AP but skips those this bill does not touch.
            for (Map.Entry<Long, Set<Object>> finApEntry : finApInvoiceMap.entrySet()) {
                Long apBillId = finApEntry.getKey();
                Set<Object> invoiceIds = finApEntry.getValue();
                DynamicObject finApBill = finApBillMap.get(apBillId);
                if (finApBill == null || !billApBillIds.contains(apBillId)) {
                    continue;
                }
                Set<String> messageList = new HashSet<>(8);
                // 财务应付单的金额、税额、价税合计需与发票合计一致
                if (amtValidate4ApBillIds.contains(apBillId)) {
                    BigDecimal amount = BigDecimal.ZERO;
                    BigDecimal tax = BigDecimal.ZERO;
                    BigDecimal priceTaxTotal = BigDecimal.ZERO;
                    BigDecimal invoiceAmount;
                    for (Object invoiceId : invoiceIds) {
                        if (invoiceId instanceof Long) {
                            DynamicObject invoice = invoiceMap.get(invoiceId);
                            // 跳过发票状态为2的发票
                            if (invoice != null && !"2".equals(invoice.getString("invoicestatus"))) {
                                amount = amount.add(invoice.getBigDecimal("amount"));
                                tax = tax.add(invoice.getBigDecimal("tax"));
                                priceTaxTotal = priceTaxTotal.add(invoice.getBigDecimal("pricetaxtotal"));
                            }
                        } else {
                            InvoiceVO invoiceVO = invoiceVoMap.get(String.valueOf(invoiceId));
                            // 跳过发票状态为2的发票
                            if (invoiceVO != null && !"2".equals(invoiceVO.getInvoiceStatus())) {
                                // For a collected invoice, the amount is the first non-null of
                                // getInvoiceAmount, getInvoiceMoney, getAmount and getTotalAmount;
                                // tax falls back from getTaxAmount to getTotalTaxAmount.
                                invoiceAmount = invoiceVO.getInvoiceAmount() != null ? invoiceVO.getInvoiceAmount()
                                        : (invoiceVO.getInvoiceMoney() != null ? invoiceVO.getInvoiceMoney() : (invoiceVO.getAmount() != null ? invoiceVO.getAmount() : invoiceVO.getTotalAmount()));
                                amount = amount.add(invoiceAmount);
                                tax = tax.add(invoiceVO.getTaxAmount() != null ? invoiceVO.getTaxAmount() : invoiceVO.getTotalTaxAmount());
                                priceTaxTotal = priceTaxTotal.add(invoiceVO.getTotalAmount());
                            }
                        }
                    }
                    // All three totals must match exactly by compareTo. The fin AP's bill number
                    // is recorded, and break stops checking further fin APs for this bill.
                    if (finApBill.getBigDecimal("amount").compareTo(amount) != 0
                            || finApBill.getBigDecimal("tax").compareTo(tax) != 0
                            || finApBill.getBigDecimal("pricetaxtotal").compareTo(priceTaxTotal) != 0) {
                        validateFinNos.add(finApBill.getString("billno"));
                        break;
                    }
                } else {
                    // 获取相同的应付单对应的发票信息
                    Set<Long> receiptInvoiceIds = new HashSet<>(8);
                    for (Object invoiceId : invoiceIds) {
                        if (invoiceId instanceof Long) {
                            receiptInvoiceIds.add((Long) invoiceId);
                        }
                    }
                    BigDecimal finApTotalUsedAmt = BigDecimal.ZERO;
                    BigDecimal changeInvTotalUsedAmt = BigDecimal.ZERO;
                    DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invRow : invEntry) {
                        BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                        finApTotalUsedAmt = finApTotalUsedAmt.add(usedAmt);
                        if (receiptInvoiceIds.contains(invRow.getLong("invid"))) {
                            changeInvTotalUsedAmt = changeInvTotalUsedAmt.add(usedAmt);
                        }
                    }
                    // 累加新发票在该财务应付单下的本次占用金额
                    Map<String, BigDecimal> invUsedAmtMap = finAp4NewInvUsedAmtMap.getOrDefault(apBillId, new HashMap<>(2));
                    for (Object invoiceId : invoiceIds) {
                        // Ids with no new-row amount, such as kept old invoices or blue invoices,
                        // add zero here.
                        BigDecimal newInvUsedAmt = invUsedAmtMap.getOrDefault(String.valueOf(invoiceId), BigDecimal.ZERO);
                        changeInvTotalUsedAmt = changeInvTotalUsedAmt.add(newInvUsedAmt);
                    }
                    // 占用金额合计的绝对值或正负不一致时，记录对应的新发票
                    if (finApTotalUsedAmt.abs().compareTo(changeInvTotalUsedAmt.abs()) != 0 || changeInvTotalUsedAmt.signum() != finApTotalUsedAmt.signum()) {
                        // Only new invoices are named: receipts in newInvIds or serial numbers in
                        // newInvSerialNos.
                        for (Object invoiceId : invoiceIds) {
                            if (invoiceId instanceof Long && newInvIds.contains(invoiceId)) {
                                DynamicObject invoice = invoiceMap.get(invoiceId);
                                String invoiceBillNo = "";
                                if (invoice != null) {
                                    invoiceBillNo = invoice.getString("billno");
                                }
                                String receiptLabel = ResManager.loadKDString("收票单",
                                        "ReplaceInvoiceSubmitAndAuditValidator_8",
                                        "fi-ap-opplugin");
                                messageList.add(String.format("%1$s：%2$s", receiptLabel, invoiceBillNo));
                            } else if (invoiceId instanceof String && newInvSerialNos.contains(invoiceId)) {
                                InvoiceVO invoiceVO = invoiceVoMap.get(String.valueOf(invoiceId));
                                String invoiceCode = "";
                                String invoiceNo = "";
                                if (invoiceVO != null) {
                                    invoiceCode = invoiceVO.getInvoiceCode();
                                    invoiceNo = invoiceVO.getInvoiceNo();
                                }
                                messageList.add(String.format(ResManager.loadKDString("发票号码%1$s，发票代码%2$s",
                                        "ReplaceInvoiceSubmitAndAuditValidator_9",
                                        "fi-ap-opplugin"), invoiceNo, invoiceCode));
                            }
                        }
                    }
                }
                // Each later fin AP with messages overwrites validatorMessage, so the last one
                // checked is kept.
                if (!messageList.isEmpty()) {
                    validatorMessage = String.format(ResManager.loadKDString("财务应付单%1$s：新发票（%2$s）的本次占用金额不等于原发票的本次占用金额，请检查。",
                                    "ReplaceInvoiceSubmitAndAuditValidator_10",
                                    "fi-ap-opplugin"),
                            finApBill.getString("billno"), String.join(";", messageList));
                }
            }
            // An amount-mode or unrelated-amount failure replaces any used-amount message for the
            // bill.
            if (!validateFinNos.isEmpty()) {
                validatorMessage = String.format(
                        ResManager.loadKDString("财务应付单（%1$s）与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。",
                                "ReplaceInvoiceSubmitAndAuditValidator_3",
                                "fi-ap-opplugin"),
                        String.join(",", validateFinNos));
            }
            if (validatorMessage != null) {
                amtNotSameBillNosMap.put(billNo, validatorMessage);
            }
        }
        return amtNotSameBillNosMap;
    }

    /**
     * Groups the serial numbers of collected rows by the bill's org and joins each group with
     * commas. It then makes a single CallCloudHelper.queryCloudInvoice call and indexes the
     * returned invoices by serial number; a repeated serial number keeps the last one returned.
     */
    private Map<String, InvoiceVO> getCollectInvoiceVoMap() {
        // 按组织汇总采集发票的流水号
        Map<Long, Set<String>> orgForSerialNosMap = new HashMap<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject replace = dataEntity.getDataEntity();
            long orgId = replace.getLong("org.id");
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            // getOrDefault returns the org's existing set when there is one, so bills of the same
            // org add into one set.
            Set<String> serialNos = orgForSerialNosMap.getOrDefault(orgId, new HashSet<>(8));
            for (DynamicObject newInvRow : newInvEntry) {
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
                    serialNos.add(newInvRow.getString("n_serialno"));
                }
            }
            // Orgs without collected rows are left out of the request.
            if (!serialNos.isEmpty()) {
                orgForSerialNosMap.put(orgId, serialNos);
            }
        }
        // 返回数据 key：流水号 value：发票对象
        Map<String, InvoiceVO> invoiceVOMap = new HashMap<>(8);
        // No collected rows means no remote call.
        if (orgForSerialNosMap.isEmpty()) {
            return invoiceVOMap;
        }
        Map<Long, String> orgForJoinedSerialNosMap = new HashMap<>(8);
        for (Map.Entry<Long, Set<String>> orgEntry : orgForSerialNosMap.entrySet()) {
            orgForJoinedSerialNosMap.put(orgEntry.getKey(), String.join(",", orgEntry.getValue()));
        }
        // The map passed in is keyed by org id, each value being a comma-joined list of serial
        // numbers.
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForJoinedSerialNosMap);
        for (InvoiceVO invoiceVO : invoiceVOS) {
            invoiceVOMap.put(invoiceVO.getSerialNo(), invoiceVO);
        }
        return invoiceVOMap;
    }

    /**
     * Collects o_invid from old rows and n_invid from new rows across all bills, including zero
     * ids from rows without a receipt. It then loads ap_invoice once and maps the results by id.
     */
    private Map<Long, DynamicObject> getInvoiceMap() {
        // 原发票和新发票的收票单id
        Set<Long> invoiceIds = new HashSet<>(8);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            // 原发票所选的明细数据
            DynamicObjectCollection oldInvEntry = replace.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                invoiceIds.add(oldInvRow.getLong("o_invid"));
            }
            // 新发票所选的明细数据
            DynamicObjectCollection newInvEntry = replace.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                invoiceIds.add(newInvRow.getLong("n_invid"));
            }
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", this.getInvoiceSelectors(), new QFilter[]{new QFilter("id", "in", invoiceIds)});

        // This map is handed to the other checks, and two of them add further invoices to it.
        return Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
    }

    /**
     * The same selector string is used for all three ap_invoice loads, so entries in invoiceMap
     * carry the same fields whichever method loaded them.
     */
    private String getInvoiceSelectors() {
        return "id,billno,invoicecode,invoiceno,unrelatedamt,pricetaxtotal,invoicestatus,amount,tax,pricetaxtotal,billstatus";
    }

    /**
     * 新发票的“财务应付单”和“付款申请单”不能同时为空，并且需覆盖原发票的“财务应付单”和“付款申请单”
     *
     * @return 不符合要求的单据编号
     */
    private Set<String> getSelectFinAndApplyValidatorSeqMap() {
        // 不符合要求的单据
        Set<String> selectFinAndApplyValidateBillNos = new HashSet<>(8);
        // Flags a bill when a new row that has no children names neither a fin AP nor an apply
        // bill. It also flags a bill when any fin AP or apply bill on the old rows is named by no
        // new row. Example: old rows link fin AP 10 and apply 20, and the new rows name fin AP 10
        // only; {20} remains, so the bill is flagged.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replaceBill = dataEntity.getDataEntity();
            DynamicObjectCollection oldInvEntry = replaceBill.getDynamicObjectCollection("oldinventry");
            DynamicObjectCollection newInvEntry = replaceBill.getDynamicObjectCollection("newinventry");
            Set<Long> oldFinApIds = new HashSet<>(8);
            Set<Long> oldApplyIds = new HashSet<>(8);
            for (DynamicObject oldInvRow : oldInvEntry) {
                long apBillId = oldInvRow.getLong("o_apbillid");
                long applyBillId = oldInvRow.getLong("o_applybillid");
                if (apBillId != 0) {
                    oldFinApIds.add(apBillId);
                }
                if (applyBillId != 0) {
                    oldApplyIds.add(applyBillId);
                }
            }
            // Ids of new rows that are parents of some child row.
            Set<Long> pidList = new HashSet<>(8);
            for (DynamicObject newInvRow : newInvEntry) {
                long pid = newInvRow.getLong("pid");
                if (pid != 0) {
                    pidList.add(pid);
                }
            }
            // Every new fin AP or apply id is struck from the old sets; what remains is uncovered.
            for (DynamicObject newInvRow : newInvEntry) {
                long apBillId = newInvRow.getLong("n_apbillid");
                long applyId = newInvRow.getLong("n_applybillid");
                if (apBillId != 0) {
                    oldFinApIds.remove(apBillId);
                }
                if (applyId != 0) {
                    oldApplyIds.remove(applyId);
                }
                // Parent rows may leave both fields empty.
                if (!pidList.contains(newInvRow.getLong("id")) && apBillId == 0 && applyId == 0) {
                    selectFinAndApplyValidateBillNos.add(replaceBill.getString("billno"));
                    // Once flagged, the bill stops scanning its rows.
                    break;
                }
            }
            // Uncovered old links flag the bill even when every new row names a bill.
            if (!oldFinApIds.isEmpty() || !oldApplyIds.isEmpty()) {
                selectFinAndApplyValidateBillNos.add(replaceBill.getString("billno"));
            }
        }
        return selectFinAndApplyValidateBillNos;
    }

    /**
     * 校验原发票关联的财务应付单占用金额和付款申请单是否已发生变化
     *
     * @return key：单据编号，value：发票id
     */
    private Map<String, Long> getDataHasChangedNoMap() {
        // 关联数据已变化的单据
        Map<String, Long> changedReplaceNo4InvIdMap = new HashMap<>(8);
        Set<Long> invoiceIds = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        // Reloads the current links of the original invoices from fin AP and apply bills with
        // billstatus "C" in the bills' orgs. Each old row is then compared against them: its apply
        // id must equal the one now found (0 if none), and for rows tied to a fin AP the fin AP's
        // current used amount for that invoice must equal o_usedamt.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            orgIds.add(replace.getLong("org.id"));
            DynamicObjectCollection oldInvEntry = replace.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                invoiceIds.add(oldInvRow.getLong("o_invid"));
            }
        }
        // 查询数据
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill",
                "id,inventry.invid,inventry.i_usedamt",
                new QFilter[]{new QFilter("inventry.invid", "in", invoiceIds), new QFilter("org", "in", orgIds), new QFilter("billstatus", "=", "C")}, "");
        // 存储key.invoiceId value.{key.应付单, value:占用金额}
        Map<Long, Map<Long, BigDecimal>> invoice4FinApUsedAmtMap = new HashMap<>(8);
        for (Row row : finApDataSet) {
            Long invoiceId = row.getLong("inventry.invid");
            Long apBillId = row.getLong("id");
            BigDecimal usedAmt = row.getBigDecimal("inventry.i_usedamt");
            // value{key.应付单, value:占用金额}
            Map<Long, BigDecimal> finApUsedAmtMap = invoice4FinApUsedAmtMap.getOrDefault(invoiceId, new HashMap<>(8));
            finApUsedAmtMap.put(apBillId, usedAmt);
            invoice4FinApUsedAmtMap.put(invoiceId, finApUsedAmtMap);
        }
        // Closed before the second query is opened.
        finApDataSet.close();
        DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply", "ap_payapply",
                "id,inventry.invid",
                new QFilter[]{new QFilter("inventry.invid", "in", invoiceIds), new QFilter("settleorg", "in", orgIds), new QFilter("billstatus", "=", "C")}, "");
        Map<Long, Long> invoice4ApplyIdMap = new HashMap<>(8);
        // One apply id is kept per invoice; when several are found, the last one read wins.
        for (Row row : applyDataSet) {
            invoice4ApplyIdMap.put(row.getLong("inventry.invid"), row.getLong("id"));
        }
        applyDataSet.close();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取单据体信息
            DynamicObject replace = dataEntity.getDataEntity();
            String billNo = replace.getString("billno");
            DynamicObjectCollection oldInvEntry = replace.getDynamicObjectCollection("oldinventry");
            // 有子行的父行id
            Set<Long> parentRowIds = new HashSet<>(8);
            // Collects the ids of old rows that have child rows.
            for (DynamicObject oldInvRow : oldInvEntry) {
                long pid = oldInvRow.getLong("pid");
                if (pid != 0) {
                    parentRowIds.add(pid);
                }
            }
            for (DynamicObject oldInvRow : oldInvEntry) {
                long invoiceId = oldInvRow.getLong("o_invid");
                long apBillId = oldInvRow.getLong("o_apbillid");
                long pid = oldInvRow.getLong("pid");
                long rowId = oldInvRow.getLong("id");
                BigDecimal usedAmt = oldInvRow.getBigDecimal("o_usedamt");
                Map<Long, BigDecimal> finApUsedAmtMap = invoice4FinApUsedAmtMap.getOrDefault(invoiceId, new HashMap<>(8));
                Long applyId = invoice4ApplyIdMap.getOrDefault(invoiceId, 0L);
                // The apply comparison runs before the skip below, so it covers parent rows and
                // rows without a fin AP too. An invoice now on no "C" apply bill maps to 0, which
                // matches rows that list none.
                if (applyId.longValue() != oldInvRow.getLong("o_applybillid")) {
                    changedReplaceNo4InvIdMap.put(billNo, invoiceId);
                    break;
                }
                // Parent rows with children and rows without a fin AP skip the used-amount
                // comparison.
                if ((pid == 0 && parentRowIds.contains(rowId)) || apBillId == 0) {
                    // 跳过有子行的父行和未关联财务应付单的行
                    continue;
                }
                // A null means the invoice no longer appears on that fin AP among the queried
                // bills. Example: o_usedamt 500, while the fin AP now shows 450, so the bill maps
                // to this invoice.
                BigDecimal nowUsedAmt = finApUsedAmtMap.get(apBillId);
                if (nowUsedAmt == null || nowUsedAmt.compareTo(usedAmt) != 0) {
                    // 财务应付单的占用金额已变化
                    changedReplaceNo4InvIdMap.put(billNo, invoiceId);
                    break;
                }

            }
        }
        return changedReplaceNo4InvIdMap;
    }

    /**
     * 获取匹配维度
     *
     * @param params params
     * @return 可按容差方案维度匹配的付款申请单id
     */
    private Set<String> canMatchDim(List<Map<String, Object>> params) {
        // Resolves the enabled tolerance type for ap_payapply against ap_invoice on
        // e_approvedseleamt vs pricetaxtotal, then the enabled scheme for that pair, then the
        // scheme row that points at the type. If any step finds nothing, the set stays empty and
        // validateApplyAmt falls back to exact equality for every apply bill.
        Set<String> result = new HashSet<>(16);
        // Avoids querying when there are no apply bills to test.
        if (params.size() == 0) {
            return result;
        }
        DynamicObject toleranceType = BusinessDataServiceHelper.loadSingle("ap_tolerancetype", "id", new QFilter[]{
                new QFilter("controller", "=", "ap_payapply"),
                new QFilter("contraster", "=", "ap_invoice"),
                new QFilter("controlitem", "=", "e_approvedseleamt"),
                new QFilter("contrastitem", "=", "pricetaxtotal"),
                new QFilter("enable", "=", true),
        });
        if (toleranceType == null) {
            return result;
        }
        Long toleranceTypeId = toleranceType.getLong("id");
        // The scheme is read through loadSingleFromCache, unlike the type above.
        DynamicObject toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_tolerancescheme", new QFilter[]{
                new QFilter("controller", "=", "ap_payapply"),
                new QFilter("contraster", "=", "ap_invoice"),
                new QFilter("enable", "=", true),
        });
        if (toleranceScheme == null) {
            return result;
        }
        DynamicObjectCollection entry = toleranceScheme.getDynamicObjectCollection("entry");
        Long rowToleranceTypeId;
        for (DynamicObject row : entry) {
            rowToleranceTypeId = row.getDynamicObject("e_tolerancetypeid").getLong("id");
            if (toleranceTypeId.equals(rowToleranceTypeId)) {
                match(row, params, result);
                // Only the first scheme row for the type is used.
                break;
            }
        }
        return result;
    }

    /**
     * Fills result with the pk of each param whose dimension values fit some subentry row of the
     * scheme row. Params are first grouped by their combined dimension values, so each distinct
     * combination is tested once.
     */
    private void match(DynamicObject row, List<Map<String, Object>> params, Set<String> result) {
        String toleranceDim = row.getString("e_tolerancedim");
        String dimensionMap = row.getString("e_dimensionmap");
        String[] toleranceDims = new String[0];
        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentry");
        // 没有容差维度时，全部可匹配
        if (toleranceDim == null || "".equals(toleranceDim)) {
            for (Map<String, Object> param : params) {
                result.add(String.valueOf(param.get("pk")));
            }
        } else {
            // substring(1) drops the first character before splitting; for
            // ",bd_supplier,bd_currency" this yields bd_supplier and bd_currency.
            toleranceDims = toleranceDim.substring(1).split(",");
            Map<String, List<Map<String, Object>>> paramGroupByDim = new HashMap<>(16);
            for (Map<String, Object> param : params) {
                StringBuilder matchKey = null;
                for (String dim : toleranceDims) {
                    // A param lacking one of the dimension keys gets no group and never matches.
                    if (!param.containsKey(dim)) {
                        matchKey = null;
                        break;
                    }
                    Object dimValues = param.get(dim);
                    // A null or empty value becomes the segment "null", while 0L becomes "0".
                    // Example: supplier 88 and currency 1 give the key "88_1".
                    if (dimValues != null && !"".equals(dimValues)) {
                        if (dimValues instanceof List) {
                            List<Long> dimList = (List<Long>) dimValues;
                            List<String> dimStrList = dimList.stream().map(String::valueOf).collect(Collectors.toList());
                            if (matchKey == null) {
                                matchKey = new StringBuilder(String.join("_", dimStrList));
                            } else {
                                matchKey.append('_').append(String.valueOf(dimValues));
                            }
                        } else {
                            if (matchKey == null) {
                                matchKey = new StringBuilder(String.valueOf(param.get(dim)));
                            } else {
                                matchKey.append('_').append(String.valueOf(param.get(dim)));
                            }
                        }
                    } else {
                        if (matchKey == null) {
                            matchKey = new StringBuilder("null");
                        } else {
                            matchKey.append('_').append("null");
                        }
                    }
                }
                // Params with the same key share a list, and the list is tested as one.
                if (matchKey != null) {
                    List<Map<String, Object>> paramList = paramGroupByDim.get(matchKey.toString());
                    if (paramList == null) {
                        paramList = new ArrayList<>(16);
                        paramList.add(param);
                        paramGroupByDim.put(matchKey.toString(), paramList);
                    } else {
                        paramList.add(param);
                    }
                }
            }

            List<Map<String, Object>> tolerances = new ArrayList<>(16);
            // dimensionMap maps subentry field names to dimension names; only names ending in
            // "_pk" are used, with that suffix cut off.
            Map<String, String> toleranceDimMap = SerializationUtils.fromJsonString(dimensionMap, Map.class);
            for (DynamicObject entry : subEntry) {
                Map<String, Object> rowTolerance = new HashMap<>(16);
                for (Map.Entry<String, String> fieldEntry : toleranceDimMap.entrySet()) {
                    if (!fieldEntry.getValue().endsWith("_pk")) {
                        continue;
                    }
                    // Example: "bd_supplier_pk" becomes "bd_supplier", which matches the keys put
                    // into the params.
                    String dimensionKey = fieldEntry.getValue().substring(0, fieldEntry.getValue().length() - 3);
                    String dimensionValues = entry.getString(fieldEntry.getKey());
                    // Field values are comma-separated ids; empty pieces are dropped, so an empty
                    // field gives an empty map, meaning no restriction on that dimension.
                    List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                    Map<Long, Object> dimensionPks = new HashMap<>(8);
                    for (String pk : dimensionPkList) {
                        if (!"".equals(pk)) {
                            dimensionPks.put(Long.valueOf(pk), pk);
                        }
                    }
                    rowTolerance.put(dimensionKey, dimensionPks);
                }
                tolerances.add(rowTolerance);
            }
            // Keys in paramGroupByDim are distinct value combinations, so each combination is
            // tested against the subentry rows once.
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : paramGroupByDim.entrySet()) {
                List<Map<String, Object>> groupParams = groupEntry.getValue();
                // All params in a group share the same dimension values, so the first one stands
                // for the group.
                Map<String, Object> firstParam = groupParams.get(0);
                for (Map<String, Object> rowTolerance : tolerances) {
                    boolean isMatch = true;
                    Map<Long, Long> dimPks;
                    for (String dim : toleranceDims) {
                        Object dimValues = firstParam.get(dim);
                        dimPks = (Map) rowTolerance.get(dim);
                        if (dimValues != null && !"".equals(dimValues)) {
                            if (dimValues instanceof List) {
                                List<Long> values = (List) dimValues;
                                boolean isContainsOne = false;
                                // An empty id set on a dimension accepts any value.
                                if (dimPks.size() != 0) {
                                    for (Long dataId : values) {
                                        if (dimPks.get(dataId) != null) {
                                            isContainsOne = true;
                                            break;
                                        }
                                    }
                                    if (!isContainsOne) {
                                        isMatch = false;
                                    }
                                }
                            } else {
                                // The cast holds because the dimension values put in validateApplyAmt are
                                // Long, matching the Long.valueOf keys of dimPks.
                                if (dimPks != null && dimPks.size() != 0 && dimPks.get((Long) firstParam.get(dim)) == null) {
                                    isMatch = false;
                                    break;
                                }
                            }
                        } else if (dimPks != null && dimPks.size() != 0) {
                            isMatch = false;
                            break;
                        }
                    }
                    // The first matching subentry row adds every pk of the group, and no further
                    // rows are tried.
                    if (isMatch) {
                        for (Map<String, Object> param : groupParams) {
                            result.add(String.valueOf(param.get("pk")));
                        }
                        break;
                    }
                }
            }
        }
    }
}
