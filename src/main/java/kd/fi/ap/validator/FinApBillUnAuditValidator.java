/*
 * Blocks un-audit of payable bills for reasons found by batch queries. A first pass over the
 * selected bills sorts their ids into lists for each check and gathers their orgs. Each private
 * check then runs its queries once and returns the ids to reject. A second pass looks up each bill
 * in those results and adds error messages. Settle-record messages are handled first and can end a
 * bill's checks early. All other checks add their messages independently, so one bill can get
 * several errors.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.validator.validatorService.ApValidatorService;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

/**
 * kd.fi.ap FinApBillUnAuditValidator 应付单反审核校验器
 */
public class FinApBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // When this flag is off, redSettleRecordBillIds stays empty, and validateRecSettleRecord
        // returns an empty set without querying.
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        List<Long> allFinApBillId = new ArrayList<>(64);
        List<Long> srcTypeNotNullBillIds = new ArrayList<>(64);
        List<Long> maybePremiumIds = new ArrayList<>(64);
        List<Long> redSettleRecordBillIds = new ArrayList<>(64);
        Set<Long> orgIds = new HashSet<>(8);
        // Key is a write-off's source bill id and value is the write-off id. Only the keys are
        // read later, so if two write-offs share one source, the later put overwriting the earlier
        // does not matter.
        Map<Long, Long> srcId4WriteOffIdMap = new HashMap<>(16);
        // 预处理待反审核应付单
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            long billId = finApBill.getLong("id");
            orgIds.add(finApBill.getLong("org.id"));
            allFinApBillId.add(billId);
            long sourceBillId = finApBill.getLong("sourcebillid");
            if (!ObjectUtils.isEmpty(finApBill.getString("sourcebilltype"))) {
                srcTypeNotNullBillIds.add(billId);
            }
            // 有源单的冲销单需要校验源单是否为质保金，选项中带有fiap_unaduit_mode时跳过
            if (finApBill.getBoolean("iswrittenoff") && sourceBillId != 0L && !getOption().getVariables().containsKey("fiap_unaduit_mode")) {
                maybePremiumIds.add(sourceBillId);
            }
            // Only ordinary bills are collected here: not write-offs, transfer-pay or premium
            // bills, and not in the "unsettle" status.
            if (redAllSettleRecord && !finApBill.getBoolean("iswrittenoff") && !finApBill.getBoolean("istanspay") && !finApBill.getBoolean("ispremium")
                    && !"unsettle".equals(finApBill.getString("settlestatus"))) {
                redSettleRecordBillIds.add(billId);
            }
            if (finApBill.getBoolean("iswrittenoff")) {
                // Reads "sourcebillid" again, so a write-off with no source still adds key 0 to
                // the map.
                srcId4WriteOffIdMap.put(finApBill.getLong("sourcebillid"), finApBill.getLong("id"));
            }
        }
        // 校验的信息
        Map<Long, String> validateRecordMessageMap = SettleRecordValidateHelper.validate4Bill(allFinApBillId, orgIds, "ap", "unaudit");

        // 判断下游业务单据中是否有已制单的业务单据
        Set<Long> busHasVoucher4FinBillIds = this.validateBusHasVoucher(srcTypeNotNullBillIds);
        // 校验源单是否是质保金
        Set<Long> srcPremiumBillIds = this.validateSrcIsPremium(maybePremiumIds);
        // 判断应付单是否存在结算记录，有结算记录应该被红冲
        Set<Long> hasSettleRecordBillIds = this.validateRecSettleRecord(redSettleRecordBillIds, orgIds);
        // 判断下游业务单据中是否有已经存在的下游单据，红冲当前单据后，该业务单据也需要被红冲，业务单据不能被红冲
        Set<Long> busHasDown4FinIds = this.validateRedBusHasDownBill(srcTypeNotNullBillIds);
        // 判断对应的核销单是否已经制单，核销单如果已经产生凭证，应付单是不允许反审核的
        Set<Long> verifyRecordHasVoucher4FinBillIds = this.validateVerifyRecordIsVoucher(allFinApBillId);
        // 判断冲销单的源单是否为调汇生成的应付单，且同一来源下是否存在未被冲销的调汇应付单
        Set<Long> noUnAuditSrcBillIds = this.validateWriteOffHasAdjust(srcId4WriteOffIdMap);
        // Used only for the per-bill close-account check below.
        ApValidatorService vService = new ApValidatorService();
        // Second pass. Every lookup below is a set or map lookup against results computed above,
        // so no query runs per bill.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            long billId = finApBill.getLong("id");
            long sourceBillId = finApBill.getLong("sourcebillid");
            // 校验结算记录
            String validateRecordMessage = validateRecordMessageMap.get(billId);
            // A message leads to three outcomes. A bill not in "unsettle" gets the message and
            // skips all later checks. An unsettled transfer-pay or premium bill gets an error and
            // also skips them. Any other unsettled bill ignores the message and falls through to
            // the remaining checks.
            if (!ObjectUtils.isEmpty(validateRecordMessage)) {
                // 若当前单据不是“未结算”，则报错
                if (!APSettleStatusEnum.UNSETTLE.getValue().equals(finApBill.getString("settlestatus"))) {
                    this.addErrorMessage(dataEntity, validateRecordMessage);
                    continue;
                }
                // 转付或质保金单据：结算记录已生成凭证时给出专门提示
                if (finApBill.getBoolean("istanspay") || finApBill.getBoolean("ispremium")) {
                    // Matches the localized "voucher generated" text inside the helper's message,
                    // so this branch depends on the helper's wording in the current language.
                    if(validateRecordMessage.contains(ResManager.loadKDString("已生成凭证", "FinApBillUnAuditValidator_1", "fi-ap-opplugin"))) {
                        if (finApBill.getBoolean("istanspay")) {
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("“应付转付”结算记录已生成凭证，无法反审核。",
                                    "FinApBillUnAuditValidator_2", "fi-ap-opplugin"));
                        } else {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("“转出质保金”的结算记录已生成凭证，无法反审核。","FinApBillUnAuditValidator_10","fi-ap-opplugin"));
                        }
                        continue;
                    }
                    // Any other settle-record problem on a transfer-pay or premium bill is
                    // reported with the helper's own message.
                    this.addErrorMessage(dataEntity,validateRecordMessage);
                    continue;
                }
            }
            // 校验关账
            String errorMessageOther = vService.closeAccountValidate(dataEntity,"ap_finapbill","bookdate");
            // An empty string from closeAccountValidate means the period check passed.
            if (!"".equals(errorMessageOther)) {
                this.addErrorMessage(dataEntity, errorMessageOther);
            }
            // 反审核时，判断下游业务单据中是否存在已经制单的业务单据
            if (busHasVoucher4FinBillIds.contains(billId)) {
                this.addErrorMessage(dataEntity
                        , ResManager.loadKDString("上游暂估应付单的冲回单据已生成凭证，不能进行反审核操作。", "FinApBillUnAuditValidator_4", "fi-ap-opplugin"));
            }
            // 判断当前单据是否为转付业务的冲销单
            if (finApBill.getBoolean("iswrittenoff") && finApBill.getBoolean("istanspay")) {
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("单据编号%s：转付业务的冲销单不允许反审核。", "FinApBillUnAuditValidator_11", "fi-ap-opplugin",finApBill.getString("billno")));
            }
            // 校验源单是否是质保金
            if (srcPremiumBillIds.contains(sourceBillId)) {
                // Matched by the bill's source id, because validateSrcIsPremium returns ids of
                // premium source bills, not of the write-offs.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("质保金的冲销单据不允许反审核。", "FinApBillUnAuditValidator_6", "fi-ap-opplugin"));
            }
            // 存在结算记录时需要被红冲，不允许反审核
            if (hasSettleRecordBillIds.contains(billId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据对应的结算记录需要被红冲，请到结算记录列表执行反结算，不允许反审核！", "SettleRecordValidateHelper_5", "fi-arapcommon"));
            }
            // 校验下游业务单据中是否存在已经存在的下游单据，红冲当前单据后，该业务单据也需要被红冲，业务单据不能被红冲
            if (busHasDown4FinIds.contains(billId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("下游冲回单已存在下游单据，不能反审核。", "FinApBillUnAuditValidator_7","fi-ap-opplugin"));
            }
            // 判断对应的核销单是否已经制单，核销单如果已经产生凭证，应付单是不允许反审核的
            if (verifyRecordHasVoucher4FinBillIds.contains(billId)) {
                this.addErrorMessage(dataEntity
                        , ResManager.loadKDString("单据对应的核销记录已经生成凭证，无法反审核。", "FinApBillUnAuditValidator_9", "fi-ap-opplugin"));
            }
            // 源调汇应付单同一来源下存在未被冲销的调汇应付单时，不允许反审核
            if (noUnAuditSrcBillIds.contains(sourceBillId)) {
                // Also keyed by source id: the returned set holds adjust bills whose write-offs
                // are blocked.
                this.addErrorMessage(dataEntity
                        , ResManager.loadKDString("反审核冲销单将导致应付与发票产生差异，不允许反审核。", "FinApBillUnAuditValidator_12", "fi-ap-opplugin"));
            }
        }
    }

    /**
     * Returns the payable ids named in srcfinbillid by business bills that already have a voucher.
     * An empty input returns at once, so no query with an empty "in" list runs.
     */
    private Set<Long> validateBusHasVoucher(List<Long> billIds) {
        if (billIds.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> errorBillIds = new HashSet<>(16);
        QFilter filter = new QFilter("srcfinbillid", "in", billIds);
        filter.and(new QFilter("isvoucher", "=", Boolean.TRUE));
        DynamicObjectCollection writeOffBills = QueryServiceHelper.query("ap_busbill", "id,isvoucher,srcfinbillid", new QFilter[]{filter});
        for (DynamicObject writeOffBill : writeOffBills) {
            errorBillIds.add(writeOffBill.getLong("srcfinbillid"));
        }
        return errorBillIds;
    }

    /**
     * 校验应付单是否存在质保金，并返回
     * @param billIds 构造的源应付单质保金ID
     * @return 存在的质保金ID
     */
    private Set<Long> validateSrcIsPremium(List<Long> billIds) {
        if (billIds.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> errorBillIds = new HashSet<>(16);
        // Returns only those source ids that are premium bills. The main loop compares them
        // against each write-off's sourceBillId.
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(new QFilter("ispremium", "=", Boolean.TRUE));
        DynamicObjectCollection premiumBills
                = QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{filter});
        for (DynamicObject bill : premiumBills) {
            errorBillIds.add(bill.getLong("id"));
        }
        return errorBillIds;
    }

    /**
     * 校验是否存在结算记录，有结算记录应该被红冲
     * @param billIds 应付单ID
     * @param orgIds 各单据对应的业务组织
     * @return 有结算记录的单据ID
     */
    private Set<Long> validateRecSettleRecord(List<Long> billIds, Set<Long> orgIds) {
        if (billIds.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> errorBillIds = new HashSet<>(16);
        // Works in two stages. Bills named as main bill on any settle record are found first. Only
        // the rest are then searched among settle-record entries, and only there is the search
        // limited to the collected orgs.
        DynamicObjectCollection asMainRecords
                = QueryServiceHelper.query("ap_settlerecord", "mainbillid",
                new QFilter[]{new QFilter("mainbillid", "in", billIds)});
        for (DynamicObject asMainRecord : asMainRecords) {
            errorBillIds.add(asMainRecord.getLong("mainbillid"));
        }
        // 防止重复校验
        billIds.removeAll(errorBillIds);
        if (!billIds.isEmpty()) {
            DynamicObjectCollection asAssRecords
                    = QueryServiceHelper.query("ap_settlerecord", "entry.billid",
                    new QFilter[]{new QFilter("entry.billid", "in", billIds), new QFilter("org", "in", orgIds)});
            for (DynamicObject asAssRecord : asAssRecords) {
                errorBillIds.add(asAssRecord.getLong("entry.billid"));
            }
        }
        return errorBillIds;
    }

    /**
     * 判断下游业务单据中是否存在已经存在的下游单据，红冲当前单据后，该业务单据也需要被红冲，业务单据不能被红冲
     * @param billIds 应付单ID
     * @return 校验有问题的应付单
     */
    private Set<Long> validateRedBusHasDownBill(List<Long> billIds) {
        if (billIds.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> errorBillIds = new HashSet<>(16);
        // Selecting entry.id gives one row per entry. A bus bill id therefore repeats, and the map
        // keeps it once while busEntryIds keeps every entry.
        DynamicObjectCollection busBills = QueryServiceHelper.query("ap_busbill", "id,srcfinbillid,entry.id",
                new QFilter[]{new QFilter("srcfinbillid", "in", billIds)});
        if (busBills.isEmpty()) {
            return new HashSet<>(2);
        }
        Map<Long, Long> busId4FinIdMap = new HashMap<>(32);
        List<Long> busEntryIds = new ArrayList<>(32);
        for (DynamicObject busBill : busBills) {
            busId4FinIdMap.put(busBill.getLong("id"), busBill.getLong("srcfinbillid"));
            busEntryIds.add(busBill.getLong("entry.id"));
        }
        // The result is keyed by bus bill id. Each value maps a downstream entity name to the
        // target ids linked from those entries.
        Map<Long, Map<String, List<Long>>> allTargetBillIdsMap = BOTPNewHelper.loadAllTargetBillIds("ap_busbill","entry",busId4FinIdMap.keySet().toArray(new Long[0]),busEntryIds.toArray(new Long[0]));
        List<Long> allBusBillIds = new ArrayList<>(64);
        for (Map.Entry<Long, Map<String, List<Long>>> targetEntry : allTargetBillIdsMap.entrySet()) {
            Map<String, List<Long>> targetBillIdsMap = targetEntry.getValue();
            List<Long> busBillIds = targetBillIdsMap.get("ap_busbill");
            if (!ObjectUtils.isEmpty(busBillIds)) {
                allBusBillIds.addAll(busBillIds);
            }
        }
        Set<Long> hasExistBusBillIds = new HashSet<>(32);
        // Downstream bus bill ids count only if this query still returns them as existing
        // "ap_busbill" rows.
        if (!allBusBillIds.isEmpty()) {
            DynamicObjectCollection hasExistBusBills = QueryServiceHelper.query("ap_busbill", "id"
                    , new QFilter[]{new QFilter("id", "in", allBusBillIds)});
            for (DynamicObject busBill : hasExistBusBills) {
                hasExistBusBillIds.add(busBill.getLong("id"));
            }
        }
        for (Map.Entry<Long, Map<String, List<Long>>> targetEntry : allTargetBillIdsMap.entrySet()) {
            Long finApBillId = busId4FinIdMap.get(targetEntry.getKey());
            // A result key not among the queried bus bills cannot be traced back to a payable and
            // is skipped.
            if (finApBillId == null) {
                continue;
            }
            Map<String, List<Long>> targetBillIdsMap = targetEntry.getValue();
            List<Long> busBillIds = targetBillIdsMap.get("ap_busbill");
            if (ObjectUtils.isEmpty(busBillIds)) {
                // 当下游的不是业务类型单据，但是也存在关联关系，该单据也不允许反审核
                if (targetBillIdsMap.size() > 0) {
                    errorBillIds.add(finApBillId);
                }
                continue;
            }
            // Example: bus bill 7 comes from payable 3 and links to bus bills [20,21]. If only 21
            // still exists, payable 3 is flagged and the loop stops.
            for (Long billId : busBillIds) {
                if (hasExistBusBillIds.contains(billId)) {
                    errorBillIds.add(finApBillId);
                    break;
                }
            }
        }
        return errorBillIds;
    }

    /**
     * 判断对应的核销单是否已经制单，核销单如果已经产生凭证，应付单是不允许反审核的
     * @param billIds 应付单ID
     */
    private Set<Long> validateVerifyRecordIsVoucher(List<Long> billIds) {
        if (billIds.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> errorBillIds = new HashSet<>(16);
        // Works on a copy, so the removeAll below leaves the caller's allFinApBillId intact.
        List<Long> billPks = new ArrayList<>(billIds);
        QFilter mainFilter = new QFilter("billid", "in", billPks);
        QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
        mainFilter.and(isVoucherFilter);
        // Only the entry-level query below uses this extra filter. The main query filters on
        // billid and isvoucher alone.
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ap_finapbill", billPks.toArray(), false);
        // The DataSet is closed by try-with-resources even if reading a row throws.
        try (DataSet mainDataSet = QueryServiceHelper.queryDataSet("FinApBillUnAuditValidator", "ap_verifyrecord", "billid",
                new QFilter[]{mainFilter}, null)) {
            for (Row asMainRecord : mainDataSet) {
                errorBillIds.add(asMainRecord.getLong("billid"));
            }
        }
        // Bills already found as main bill are left out of the entry query.
        billPks.removeAll(errorBillIds);
        if (!billIds.isEmpty()) {
            QFilter asstFilter = new QFilter("entry.e_billid", "in", billPks);
            asstFilter.and(isVoucherFilter);
            asstFilter.and(commonFilter);
            try (DataSet asstDataSet = QueryServiceHelper.queryDataSet("FinApBillUnAuditValidator"
                    ,"ap_verifyrecord","entry.e_billid",new QFilter[]{asstFilter},null)) {
                for (Row asAssRecord : asstDataSet) {
                    errorBillIds.add(asAssRecord.getLong("entry.e_billid"));
                }
            }
        }
        return errorBillIds;
    }

    /**
     * 判断冲销单的源单是否为调汇生成的应付单，且同一来源下是否存在未被冲销的调汇应付单，若存在则不允许反审核
     * @param srcId4WriteOffIdMap key:冲销单的源单ID,value:冲销单ID
     */
    private Set<Long> validateWriteOffHasAdjust(Map<Long, Long> srcId4WriteOffIdMap) {
        // Finds the write-offs' source bills that were created by an exchange adjustment, together
        // with each one's own source id.
        QFilter filter = new QFilter("id", "in", srcId4WriteOffIdMap.keySet());
        filter.and(new QFilter("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_src_finap", "ap_finapbill",
                "sourcebillid,id", new QFilter[]{filter}, "");
        // These DataSets are opened without try-with-resources, so every return path closes them
        // explicitly.
        if (!finApDataSet.hasNext()) {
            finApDataSet.close();
            return new HashSet<>(2);
        }
        // 单据来源是调汇的应付单 key:源单ID,value:应付单ID
        Map<Long, Set<Long>> finAp4WriteOffSrcIdMap = new HashMap<>(8);
        for (Row row : finApDataSet) {
            // Keyed by the adjust bill's own source; reversed adjust bills sharing one source are
            // all kept.
            finAp4WriteOffSrcIdMap.computeIfAbsent(row.getLong("sourcebillid"), k -> new HashSet<>(2)).add(row.getLong("id"));
        }
        finApDataSet.close();
        // 同一来源下未被冲销的调汇应付单
        QFilter otherAdjustFilter = new QFilter("sourcebillid", "in", finAp4WriteOffSrcIdMap.keySet());
        otherAdjustFilter.and(new QFilter("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        otherAdjustFilter.and(new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        DataSet finApAdjustDataSet = QueryServiceHelper.queryDataSet("query_other_adjustap", "ap_finapbill",
                "sourcebillid", new QFilter[]{otherAdjustFilter}, "");
        if (!finApAdjustDataSet.hasNext()) {
            finApAdjustDataSet.close();
            return new HashSet<>(2);
        }
        // 存在未被冲销的调汇应付单的源单ID
        List<Long> hasAdjustFinApIds = new ArrayList<>(8);
        for (Row row : finApAdjustDataSet) {
            hasAdjustFinApIds.add(row.getLong("sourcebillid"));
        }
        finApAdjustDataSet.close();
        // 对应的调汇应付单不允许反审核其冲销单，避免与发票产生差异
        Set<Long> noAuditSrcBillIds = new HashSet<>(8);
        // Example: write-off W has source adjust bill A (id 10), and A's source is 5. If any
        // adjust bill under source 5 has hadwrittenoff false, 5 is listed here, {10} is added, and
        // W is rejected because its sourceBillId is 10.
        for (Long hasAdjustFinApId : hasAdjustFinApIds) {
            // Maps back from the shared source to the adjust bills, whose ids equal the
            // write-offs' source ids.
            noAuditSrcBillIds.addAll(finAp4WriteOffSrcIdMap.get(hasAdjustFinApId));
        }
        return noAuditSrcBillIds;
    }
}
