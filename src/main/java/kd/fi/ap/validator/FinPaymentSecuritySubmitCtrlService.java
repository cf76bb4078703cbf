/*
 * Checks financial payable bills ("ap_finapbill") at submit time and blocks any whose running
 * amount or base quantity against an upstream purchase line exceeds tolerance. execute reads two
 * control switches, fetches each referenced upstream line's amount, quantity ceiling, currency and
 * over-pay flag from upstream services, then totals the submitted rows, rows of other bills still
 * being submitted (shared through the "fincache" app-cache entry under a distributed lock) and
 * already submitted or audited bills, per upstream bill, line, org and supplier. The totals go to
 * PaymentSecurityToleranceValidatorService, and doValidate turns the keys it flags into one
 * KDBizException. loadCoreBillInfos must run before loadNeedCtrlFinBillInfos, because the first
 * fills minDate and the second uses it to limit the history query.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.validator.validatorService.PaymentSecurityToleranceValidatorService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.CoreBillInfo;

import org.apache.commons.lang.StringUtils;

/**
 * 财务应付单提交时按上游单据行校验累计金额和数量的容差
 */
public class FinPaymentSecuritySubmitCtrlService {
    private static final Log logger = LogFactory.getLog(FinPaymentSecuritySubmitCtrlService.class);
    /**
     * Quantity and amount switches, each set to true only by initValidataType when its control
     * record is enabled.
     */
    private boolean isValidateQty;
    private boolean isValidateAmt;
    /**
     * Earliest creation time among the upstream bills returned by the services; while null, the
     * history query has no business-date lower bound.
     */
    private Date minDate = null;

    /**
     * Returns quietly when there is nothing to check, otherwise either returns normally or throws
     * KDBizException listing every failing row; bills must not be null.
     */
    public void execute(DynamicObject[] bills) {
        // This guard also keeps bills[0] valid for the cache step, which reads the first bill's
        // id.
        if (bills.length == 0) {
            logger.info("bills length is zero");
            return;
        }
        // Must run before the switch test, since both flags are only filled here.
        this.initValidataType();
        if (!this.isValidateQty && !this.isValidateAmt) {
            logger.info("execcontrol is disable");
            return;
        }
        // Keys have the form coreBillId_coreBillEntryId and cover only lines of the four supported
        // upstream types that the services returned.
        Map<String, CoreBillInfo> coreBillInfoMap = this.loadCoreBillInfos(bills);
        // Returning here happens before the cache is touched, so no cache entry or commit listener
        // is created for bills with nothing to control.
        if (coreBillInfoMap.size() == 0) {
            logger.info("coreBillInfoMap size is zero");
            return;
        }
        // 读取其他待提交单据的缓存数据，并把当前单据写入缓存
        List<CoreBillInfo> cacheData = readFormCacheAndWriteCurBillToCache(bills);
        // 相同上游单及上游行的数据，按照组织、供应商、币别归集金额和数量
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = this.loadNeedCtrlFinBillInfos(bills, coreBillInfoMap, cacheData);

        // 金额和数量校验，返回的List是超出容差的 上游单+上游行+组织+供应商 的Key值
        Map<String, List<String>> toleranceResult = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg, this.isValidateQty, this.isValidateAmt, "ap_finapbill");

        // Throws when any row failed, which aborts the submission.
        this.doValidate(bills, coreBillInfoGroupByOrg, toleranceResult);
    }

    /**
     * Returns the cache entries left by other pending submissions, as read before this batch's
     * rows were merged in, and registers a listener that removes this batch's entries when the
     * transaction ends.
     */
    private List<CoreBillInfo> readFormCacheAndWriteCurBillToCache(DynamicObject[] bills) {
        String cacheKey = "fincache";

        // The lock key adds the account id, so lock contention stays within one account while the
        // same cache key name is reused.
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
        List<Long> billIds = new ArrayList<>(16);
        List<CoreBillInfo> existsCache = new ArrayList<>(16);
        List<CoreBillInfo> currentCacheList = new ArrayList<>(16);

        // Only the first bill's id is checked, so the whole batch is treated as new or as already
        // stored according to that one bill.
        Long id = bills[0].getLong("id");
        // 单据不在库中时表示新增
        boolean isCurBillInDB = QueryServiceHelper.exists("ap_finapbill", id);
        // Bills already in the database write nothing to the cache; their rows are still counted
        // from memory in loadNeedCtrlFinBillInfos.
        if (!isCurBillInDB) {
            for (DynamicObject bill : bills) {
                // Only the first row's expense tag decides whether the bill is an expense bill; a
                // bill without detail rows is none.
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
                String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
                boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
                // These are the same exclusions used when loading upstream lines and building
                // totals, so cached rows match what other submissions would count.
                if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || isExpenseBill) {
                    continue;
                }
                // Ids are collected before any row is examined, so a bill with no linked rows
                // still appears in the later removal list.
                Long billId = bill.getLong("id");
                Long asstactId = bill.getLong("asstact.id");
                Long orgId = bill.getLong("org.id");
                Long currencyId = bill.getLong("currency.id");
                billIds.add(billId);
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject row : entry) {
                    Long coreBillId = row.getLong("corebillid");
                    Long coreBillEntryId = row.getLong("corebillentryid");
                    // A zero id means the row has no upstream link and so nothing to control.
                    if (coreBillId == 0L || coreBillEntryId == 0L) {
                        continue;
                    }
                    // Cache entries reuse CoreBillAmt and CoreBaseQtyUp to carry this row's
                    // tax-inclusive amount and base quantity; loadNeedCtrlFinBillInfos reads them
                    // back as amounts to add, not as upstream limits.
                    CoreBillInfo info = new CoreBillInfo();
                    info.setBillId(billId);
                    info.setSupplierId(asstactId);
                    info.setOrgId(orgId);
                    info.setCurrencyId(currencyId);
                    info.setCoreBillId(coreBillId);
                    info.setCoreBillEntryId(coreBillEntryId);
                    info.setCoreBillAmt(row.getBigDecimal("e_pricetaxtotal"));
                    info.setCoreBaseQtyUp(row.getBigDecimal("e_baseunitqty"));
                    currentCacheList.add(info);
                }
            }
        }


        // The cache holds one JSON list of CoreBillInfo under cacheKey, shared by every submission
        // that takes the same lock.
        IAppCache iAppCache = AppCache.get("paysecurity");
        // Reading and rewriting the list happen under the lock so two submissions cannot overwrite
        // each other's additions; try-with-resources closes the lock and the inner finally unlocks
        // it even if deserialization fails.
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = iAppCache.get(cacheKey, String.class);
                if (value != null) {
                    // existsCache is replaced with the deserialized list, so what this method
                    // returns never contains the rows just built for this batch.
                    existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    // 已有缓存与当前单据合并后写回
                    currentCacheList.addAll(existsCache);
                }
                // Only a new batch writes back the merged list; a batch of stored bills only
                // reads.
                if (!isCurBillInDB) {
                    iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentCacheList));
                }
            } finally {
                lock.unlock();
            }
        }

        // The listener runs when the current transaction ends whether it commits or rolls back, so
        // a bill's cache entries live only while its submission is in flight.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                removeCache(iAppCache, billIds, cacheKey, lockKey);
            }
        });
        // Example: if another pending bill cached 400 against a line and this new bill adds 300,
        // the cache now holds both but this call returns only the 400 entry, because the 300 is
        // counted from the bill itself.
        return existsCache;
    }

    /**
     * Rereads the list under the same lock and drops every entry whose bill id is in billIds,
     * leaving entries of other submissions in place; when no cache value exists nothing is
     * written.
     */
    private void removeCache(IAppCache iAppCache, List<Long> billIds, String cacheKey, String lockKey) {
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = iAppCache.get(cacheKey, String.class);
                if (value != null) {
                    List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    Iterator<CoreBillInfo> iterator = cache.iterator();
                    while (iterator.hasNext()) {
                        CoreBillInfo next = iterator.next();
                        Long billId = next.getBillId();
                        if (billIds.contains(billId)) {
                            iterator.remove();
                        }
                    }
                    // The list is written back even when no entry matched, which just stores it
                    // unchanged.
                    iAppCache.put(cacheKey, SerializationUtils.toJsonString(cache));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Re-walks each row with the same org-and-supplier key used for the totals and turns flagged
     * keys into messages: amount failures give one message per row, quantity failures are grouped
     * into one message per bill and upstream type listing the row numbers joined by commas, for
     * example "2,5" when rows 2 and 5 of one bill exceed a purchase order's quantity.
     */
    private void doValidate(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfoGroupByOrg, Map<String, List<String>> toleranceResult) {
        List<String> messages = new ArrayList<>(16);
        // Keyed by bill number; HashMap iteration means the order of messages across bills is not
        // fixed.
        Map<String, List<Integer>> purOrderQtyTolFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> conmQtyTolFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> scpoQtyTolFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> pmomQtyTolFailBillInfo = new HashMap<>(16);

        // The tolerance result uses keys "qty" and "amt"; either list may be missing, so both are
        // null-checked below.
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            String sourceBillType = bill.getString("sourcebilltype");
            // Business type "114-1" is also excluded from the history query, so such bills neither
            // count toward totals nor get checked.
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay")
                    || "114-1".equals(bizTypeNum)) {
                // 表示溢价款与工程拆付款直接跳过
                continue;
            }
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            // Bills paid by amount still get the amount check below but skip the quantity check.
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                // Only these four upstream types are ever looked up, so rows of any other type
                // find no totals entry below and are skipped before coreBillName is used.
                String coreBillName = null;
                if (StringUtils.equals("pm_purorderbill", coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "FinPaymentSecuritySubmitCtrlService_0", "fi-ap-opplugin");
                } else if (StringUtils.equals("conm_purcontract", coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "FinPaymentSecuritySubmitCtrlService_1", "fi-ap-opplugin");
                } else if (StringUtils.equals("sctm_scpo", coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "FinPaymentSecuritySubmitCtrlService_2", "fi-ap-opplugin");
                } else if (StringUtils.equals("pm_om_purorderbill", coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "FinPaymentSecuritySubmitCtrlService_3", "fi-ap-opplugin");
                }
                // Org and supplier come from the payable header, matching how
                // loadNeedCtrlFinBillInfos builds its keys.
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                if (info == null) {
                    // 无需管控的行跳过
                    continue;
                }
                // The over-pay flag is copied from the upstream bill, so one flagged upstream bill
                // exempts all its lines for both checks.
                if (info.isAllowOverPay()) {
                    // 允许超额付款直接跳过
                    continue;
                }

                // The amount check ignores the header source type, so several rows or bills
                // sharing one flagged key each get their own message.
                if (this.isValidateAmt && amtToleranceRs != null && amtToleranceRs.contains(key)) {
                    String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额与%3$s价税合计的差异超过容差范围，请修改单据或修改容差方案后重试。", "FinPaymentSecuritySubmitCtrlService_4", "fi-ap-opplugin"),
                            billNo, row.getInt("seq"), coreBillName);
                    messages.add(msg);
                }

                if (!this.isValidateQty || !coreBillType.equals(sourceBillType)) {
                    // 只对直接上游就是该上游单据的行校验数量
                    continue;
                }
                if (isAmtBase) {
                    // 按金额付款的不校验数量
                    continue;
                }
                // The four branches differ only in the map they fill, which decides the message
                // text used for the group.
                if ("pm_purorderbill".equals(coreBillType)) {
                    if (qtyToleranceRs == null || !qtyToleranceRs.contains(key)) {
                        continue;
                    }
                    // The first failing row of a bill creates its list; later rows of the same
                    // bill and type append their seq.
                    List<Integer> seqs = purOrderQtyTolFailBillInfo.get(billNo);
                    if (seqs == null) {
                        seqs = new ArrayList<>(16);
                        seqs.add(row.getInt("seq"));
                        purOrderQtyTolFailBillInfo.put(billNo, seqs);
                    } else {
                        seqs.add(row.getInt("seq"));
                    }
                } else if ("conm_purcontract".equals(coreBillType)) {
                    if (qtyToleranceRs == null || !qtyToleranceRs.contains(key)) {
                        continue;
                    }
                    List<Integer> seqs = conmQtyTolFailBillInfo.get(billNo);
                    if (seqs == null) {
                        seqs = new ArrayList<>(16);
                        seqs.add(row.getInt("seq"));
                        conmQtyTolFailBillInfo.put(billNo, seqs);
                    } else {
                        seqs.add(row.getInt("seq"));
                    }
                } else if ("sctm_scpo".equals(coreBillType)) {
                    if (qtyToleranceRs == null || !qtyToleranceRs.contains(key)) {
                        continue;
                    }
                    List<Integer> seqs = scpoQtyTolFailBillInfo.get(billNo);
                    if (seqs == null) {
                        seqs = new ArrayList<>(16);
                        seqs.add(row.getInt("seq"));
                        scpoQtyTolFailBillInfo.put(billNo, seqs);
                    } else {
                        seqs.add(row.getInt("seq"));
                    }
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    // 国内简单委外的数量容差
                    if (qtyToleranceRs == null || !qtyToleranceRs.contains(key)) {
                        continue;
                    }
                    List<Integer> seqs = pmomQtyTolFailBillInfo.get(billNo);
                    if (seqs == null) {
                        seqs = new ArrayList<>(16);
                        seqs.add(row.getInt("seq"));
                        pmomQtyTolFailBillInfo.put(billNo, seqs);
                    } else {
                        seqs.add(row.getInt("seq"));
                    }
                }
            }
        }
        // One message per bill for purchase-order quantity failures; the three loops below do the
        // same for the other upstream types.
        for (Map.Entry<String, List<Integer>> failEntry : purOrderQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是采购订单查询的财务应付单基本数量之和与采购订单收货上限基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecuritySubmitCtrlService_9", "fi-ap-opplugin"),
                    failEntry.getKey(), StringUtils.join(failEntry.getValue(), ','));
            messages.add(msg);
        }
        for (Map.Entry<String, List<Integer>> failEntry : conmQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是采购合同查询的财务应付单基本数量之和与采购合同基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecuritySubmitCtrlService_10", "fi-ap-opplugin"),
                    failEntry.getKey(), StringUtils.join(failEntry.getValue(), ','));
            messages.add(msg);
        }
        for (Map.Entry<String, List<Integer>> failEntry : scpoQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是委外采购订单查询的财务应付单基本数量之和与委外采购订单收货上限基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecuritySubmitCtrlService_11", "fi-ap-opplugin"),
                    failEntry.getKey(), StringUtils.join(failEntry.getValue(), ','));
            messages.add(msg);
        }
        for (Map.Entry<String, List<Integer>> failEntry : pmomQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游是简单委外订单查询的财务应付单基本数量之和与简单委外订单收货上限基本数量的差异超过容差范围，请修改单据数量或修改容差方案后重试。", "FinPaymentSecuritySubmitCtrlService_12", "fi-ap-opplugin"),
                    failEntry.getKey(), StringUtils.join(failEntry.getValue(), ','));
            messages.add(msg);
        }
        // All messages are joined with newlines into one exception so the user sees every failure
        // at once.
        if (messages.size() > 0) {
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    /**
     * Builds totals per upstream line, org and supplier as the sum of this batch's rows, cached
     * rows of other pending bills and stored submitted or audited bills. Example: current row 300,
     * cached pending row 400 and history rows 250 give sumAmt 950 against the line's upstream
     * amount.
     */
    private Map<String, CoreBillInfo> loadNeedCtrlFinBillInfos(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfo, List<CoreBillInfo> cacheData) {
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);
        // 上游单据
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> cacheBillIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
            String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || isExpenseBill) {
                // 表示溢价款与工程拆付款直接跳过,费用单跳过
                continue;
            }
            // Ids of this batch, and below those of cached bills, are later excluded from the
            // history query results so no bill is added twice.
            cacheBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            // Amount precision comes from the bill's currency and quantity precision from each
            // row's base unit; both are stored for the tolerance service.
            int amtPrecision = bill.getInt("currency.amtprecision");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    // 上游单据为空时跳过
                    continue;
                }
                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                // A line the upstream service did not return cannot be compared and is left out of
                // all totals.
                if (info == null) {
                    // 上游单据在coreBillInfo中不存在时跳过
                    continue;
                }
                Long materialId = row.getLong("material.id");
                // 上游单据币别与当前单据币别不同时跳过
                Long coreCurrencyId = info.getCurrencyId();
                // A row whose currency differs from the upstream bill's settlement currency is not
                // controlled at all, because amounts in different currencies cannot be summed.
                if (!coreCurrencyId.equals(currencyId)) {
                    continue;
                }
                // Only lines that passed the checks above widen the history query.
                coreBillIds.add(coreBillId);
                int qtyPrecision = row.getInt("e_baseunit.precision");
                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                // The first row for a key seeds the sums with its own amount and quantity; later
                // rows for the same key add to them.
                if (ctrlInfo == null) {
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setMaterialId(materialId);

                    ctrlInfo.setCoreBillType(info.getCoreBillType());  // 单据类型
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());  // 是否允许超额
                    ctrlInfo.setCurrencyId(coreCurrencyId); // 币别
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);  // 单据行
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());  // 单据金额
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp()); // 单据数量上限
                    // 累计应付金额和数量
                    ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                    ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    ctrlInfo.setQtyPrecision(qtyPrecision); // 数量精度
                    ctrlInfo.setAmtPrecision(amtPrecision);
                    coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
                    continue;
                }
                // Repeated rows for one key, within one bill or across bills in the batch,
                // accumulate here.
                ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
            }
        }

        // 累加缓存中其他待提交单据的金额和数量
        if (cacheData.size() > 0) {
            // Cached rows only add to keys this batch has already opened; rows for other lines are
            // ignored.
            for (CoreBillInfo cacheInfo : cacheData) {
                String key = cacheInfo.getCoreBillId() + "_" + cacheInfo.getCoreBillEntryId() + "_" + cacheInfo.getOrgId() + "_" + cacheInfo.getSupplierId();
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(key);
                if (ctrlInfo == null) {
                    continue;
                }
                Long cacheCurrencyId = cacheInfo.getCurrencyId();
                Long ctrlCurrencyId = ctrlInfo.getCurrencyId();
                // Cached rows in another currency are left out, and their bill ids are then not
                // excluded from the history results.
                if (cacheCurrencyId.equals(ctrlCurrencyId)) {
                    cacheBillIds.add(cacheInfo.getBillId());
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(cacheInfo.getCoreBaseQtyUp()));
                }
            }
        }


        // 查询已提交或已审核的历史应付单，累加到各管控行
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("detailentry.corebillid", "in", coreBillIds));
        filter.and(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        filter.and(new QFilter("ispremium", "=", Boolean.FALSE));
        filter.and(new QFilter("istanspay", "=", Boolean.FALSE));
        filter.and(new QFilter("biztype.number", "!=", "114-1"));

        // minDate is normalised by DateUtils and the result is stored back in the field before it
        // becomes the lower bound on bizdate.
        if (minDate != null) {
            // 只查询业务日期不早于上游单据最早创建日期的单据
            minDate = DateUtils.getDataFormat(minDate, true);
            filter.and(new QFilter("bizdate", ">=", minDate));
        }

        // 历史财务应付单
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_finapbill", "id,org,asstact,currency,detailentry.corebillid corebillid,"
                + "detailentry.corebillentryseq corebillseq,detailentry.e_baseunitqty baseqty,detailentry.e_pricetaxtotal amt,detailentry.corebillentryid corebillentryid,detailentry.e_expensebillids_tag", new QFilter[]{filter});
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            // Bills already counted from memory or from the cache are skipped so they are not
            // added a second time.
            if (cacheBillIds.contains(billId)) {
                continue;
            }
            // 费用单跳过
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            // Here the tag is read from each history result row, while for the current batch only
            // the first detail row decides.
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill) {
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            String key = corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
            // Only keys opened by this batch are updated; history rows for other lines, orgs or
            // suppliers are ignored.
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if (info == null) {
                continue;
            }
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // History rows in another currency are not added, matching the currency rule applied
            // to current and cached rows.
            if (!infoCurrencyId.equals(historyCurrencyId)) {
                continue;
            }
            info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
            info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
        }
        return coreBillInfoGroupByOrg;
    }

    /**
     * Groups the referenced upstream line ids by upstream bill id for each of the four supported
     * types, calls one upstream service per type that has lines, and merges all answers into one
     * map keyed coreBillId_coreBillEntryId; HashSets collapse a line referenced by several rows
     * into one lookup.
     */
    private Map<String, CoreBillInfo> loadCoreBillInfos(DynamicObject[] bills) {
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);  // 国内简单委外类型单据

        for (DynamicObject bill : bills) {
            boolean isPremium = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
            String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isPremium || isTanspay || isExpenseBill) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    // 上游单据为空时跳过
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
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
                    // 国内简单委外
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
        // Each remote call to the "scmc" application is made only when its type has at least one
        // line, and its result is cast to the list-of-maps shape that setCoreBillInfoMap parses.
        if (coreOrderBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }
        if (corePmOmBillInfo.size() > 0) {
            // 国内简单委外
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[]{corePmOmBillInfo});
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
            // This call is the last lookup, so whenever simple outsourcing lines are present
            // minDate is cleared and the history query runs without a date bound, even if other
            // types set one.
            minDate = null;
        }
        return coreBillInfoMap;
    }

    /**
     * Expands each upstream bill's answer into one CoreBillInfo per line, taking the over-pay
     * flag, supplier and currency from the bill and org, amount and quantity from the line;
     * unboxing a missing isallowoverpay value throws, so every answer must carry it.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params, String coreBillType) {
        for (Map<String, Object> map : params) {
            boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            Date coreCreateTime = (Date) map.get("createtime");
            // minDate keeps the earliest creation time seen across all calls, for example the
            // earliest of three returned bills' times.
            if (coreCreateTime != null) {
                if (minDate == null) {
                    minDate = coreCreateTime;
                } else {
                    minDate = minDate.before(coreCreateTime) ? minDate : coreCreateTime;
                }
            }
            for (Map<String, Object> entry : entrys) {
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setAllowOverPay(isAllowOverPay);
                // Org is taken per line from its settlement org, unlike supplier and currency.
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillEntryId(entryId);
                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                Object baseQty = entry.get("receivebaseqtyup");
                // When a line has no receive upper-limit quantity, its plain base quantity serves
                // as the ceiling.
                if (baseQty == null) {
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                // A line returned twice keeps the last answer, since later puts overwrite earlier
                // ones.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }

        }
    }

    /**
     * Reads the two control records by number: "SZJK-PRE-0087" enables the amount check and
     * "SZJK-PRE-0088" the quantity check; a missing or disabled record leaves its flag unchanged.
     */
    private void initValidataType() {
        QFilter filter = new QFilter("number", "in", new String[]{"SZJK-PRE-0087", "SZJK-PRE-0088"});
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol",
                "number,enable", new QFilter[]{filter});
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0087".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    this.isValidateAmt = true;
                }
            } else if ("SZJK-PRE-0088".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    this.isValidateQty = true;
                }
            }
        }

    }
}
