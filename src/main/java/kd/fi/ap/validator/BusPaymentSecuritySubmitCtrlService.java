/*
 * Blocks submission of payable bills ("ap_busbill") when, for a core purchase document entry, the
 * summed amount or base quantity billed against it falls outside tolerance. execute reads two
 * execution-control switches, then asks the supply-chain services for each referenced core entry's
 * limits. It then publishes the batch's rows to a shared application cache so concurrent
 * submissions count each other. Next it adds the batch, other in-flight batches and saved history
 * bills into per-entry, per-org, per-supplier totals, passes those to
 * PaymentSecurityToleranceValidatorService, and throws one KDBizException listing every failing
 * row. The flags and minDate are fields set by earlier steps and read by later ones, so the call
 * order inside execute matters.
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

public class BusPaymentSecuritySubmitCtrlService {
    /**日志*/
    private final static Log logger = LogFactory.getLog(BusPaymentSecuritySubmitCtrlService.class);

    /** 数量管控  **/
    private boolean isValidataQty;

    /** 金额管控  **/
    private boolean isValidataAmt;

    /** 最早创建日期 **/
    private Date minDate = null;

    /**
     * Entry point for a batch being submitted; it returns quietly when there is nothing to control
     * and throws KDBizException when any row breaks a tolerance.
     */
    public void execute(DynamicObject[] bills){
        if(bills.length == 0){
            logger.info("bills length is zero");
            return ;
        }
        logger.info("bus-order-amtctrl-start");
        logger.info("bills count:"+bills.length);
        // Sets isValidataQty and isValidataAmt from the execution-control table; the check right
        // after depends on it having run.
        initValidataLevel();
        if(!isValidataQty && !isValidataAmt){
            logger.info("execcontrol is disable");
            return ;
        }
        // 1.查询核心单据的管控相关字段
        Map<String,CoreBillInfo> coreBillInfoMap  = queryCoreBill(bills);

        // No referenced core entry was found or returned by the services, so there are no limits
        // to compare against; in that case nothing is written to the shared cache either.
        if(coreBillInfoMap.size() == 0){
            logger.info("coreBillInfoMap size is zero");
            return;
        }

        // Must run before getCtrlBillInfo: it publishes this batch's rows and returns only the
        // rows other submissions had already published, which getCtrlBillInfo adds to the totals.
        List<CoreBillInfo> cacheData = getBillFromCache(bills);
        // 2.获取管控的单据信息
        Map<String,CoreBillInfo> coreBillInfoGroupByOrg  = getCtrlBillInfo(bills,coreBillInfoMap,cacheData);

        // 3.校验获取到的管控容差数据结果
        Map<String,List<String>> toleranceResult = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg,isValidataQty,isValidataAmt, "ap_busbill");

        // 4.校验
        doValidate(bills,coreBillInfoGroupByOrg,toleranceResult);
    }

    /**
     * Publishes the lines of the bills being submitted to the shared "buscache" entry, so
     * concurrent submissions against the same core bill entry see each other before commit.
     * Adjusting bills are left out, and so are bills whose first row has an expense-bill tag,
     * matching the skips in queryCoreBill and getCtrlBillInfo, and 114-1 bills, as in getCtrlBillInfo.
     */
    private List<CoreBillInfo>  getBillFromCache(DynamicObject[] bills){
        String cacheKey = "buscache";
        // Every read-modify-write of the cache entry, here and in removeCache, takes this
        // distributed lock so two submissions cannot overwrite each other's rows.
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";

        List<Long> billIds = new ArrayList<>(16);
        List<CoreBillInfo> existsCache =  new ArrayList<>(16);

        IAppCache iAppCache = AppCache.get("paysecurity");
        List<CoreBillInfo> currentCacheList = new ArrayList<>(16);
        for(DynamicObject bill : bills){
            // The expense-bill tag is read from the first row only; a bill without entry rows is
            // no expense bill.
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            // Guards against get(0) on an empty entry collection.
            String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            // A bill is skipped when it is an adjusting bill, when its first row carries a
            // non-empty expense-bill tag, or when its business type is 114-1.
            if(bill.getBoolean("isadjust") || isExpenseBill || "114-1".equals(bill.getString("biztype.number"))){
                continue;
            }
            Long billId = bill.getLong("id");
            Long asstactId = bill.getLong("asstact.id");
            Long orgId = bill.getLong("org.id");
            Long currencyId = bill.getLong("currency.id");
            // Recorded before the row loop, so a bill whose rows all lack core references is still
            // cleared from the cache by removeCache.
            billIds.add(billId);
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                // A row that references no core bill or no core entry has no limit to count
                // against.
                if(coreBillId == 0 || coreBillEntryId==0){
                    continue;
                }
                CoreBillInfo info = new CoreBillInfo();
                info.setBillId(billId);
                info.setCoreBillEntryId(coreBillEntryId);
                info.setSupplierId(asstactId);
                info.setOrgId(orgId);
                info.setCurrencyId(currencyId);
                info.setCoreBillId(coreBillId);
                info.setCoreBillEntrySeq(row.getInt("e_corebillentryseq"));
                // In cached entries the row's own price-tax total and base quantity are stored in
                // the coreBillAmt and coreBaseQtyUp slots; getCtrlBillInfo adds these values
                // straight onto the sums.
                info.setCoreBillAmt(row.getBigDecimal("e_pricetaxtotal"));
                info.setCoreBaseQtyUp(row.getBigDecimal("e_baseunitqty"));
                currentCacheList.add(info);
            }
        }
        try (DLock lock = DLock.create(lockKey)) {
            try {
                lock.lock();
                String value = iAppCache.get(cacheKey, String.class);
                if(value != null){
                    // existsCache now holds the rows published by other submissions; it stays
                    // empty when the cache entry is absent.
                    existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    // The cache is rewritten as this batch plus everything already there, so later
                    // submissions see both.
                    currentCacheList.addAll(existsCache);
                }
                iAppCache.put(cacheKey,SerializationUtils.toJsonString(currentCacheList));
            } finally {
                lock.unlock();
            }
        }
        // The batch's rows are removed when the surrounding transaction ends, whether it committed
        // or rolled back. After a commit, the saved bills are counted by the history query
        // instead.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                removeCache(iAppCache,billIds,cacheKey,lockKey);
            }
        });
        // Returns only the rows read before this batch was added, so the batch is not counted
        // twice next to its own row totals.
        return existsCache;
    }

    /**
     * Under the same lock, rewrites the cache entry without any rows whose bill id is in billIds;
     * it does nothing when the entry is absent.
     */
    private void removeCache(IAppCache iAppCache, List<Long> billIds, String cacheKey, String lockKey) {
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = iAppCache.get(cacheKey, String.class);
                if(value != null){
                    List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    Iterator<CoreBillInfo> iterator = cache.iterator();

                    while (iterator.hasNext()) {
                        CoreBillInfo next = iterator.next();
                        Long billId = next.getBillId();
                        // Matching is by payable bill id, so every row of a listed bill goes,
                        // including rows left by an earlier submission of the same bill.
                        if (billIds.contains(billId)) {
                            iterator.remove();
                        }
                    }

                    iAppCache.put(cacheKey,SerializationUtils.toJsonString(cache));
                }
            } finally {
                lock.unlock();
            }
        }

    }

    /**
     * 处理校验逻辑
     * @param bills              数据包
     * @param coreBillInfoGroupByOrg          核心单据map
     * @param toleranceResult    校验结果
     */
    private void doValidate(DynamicObject[] bills,Map<String,CoreBillInfo> coreBillInfoGroupByOrg, Map<String,List<String>> toleranceResult){
        // Turns the tolerance service's failing keys into messages: amount failures give one
        // message per row, while quantity failures are grouped per bill number and core type. All
        // messages are then thrown together at the end.
        List<String> messages = new ArrayList<String>(16);
        Map<String,List<Integer>> purOrderQtyTolFailBillInfo = new HashMap<>(16);
        Map<String,List<Integer>> conmQtyTolFailBillInfo = new HashMap<>(16);
        Map<String,List<Integer>> scpoQtyTolFailBillInfo = new HashMap<>(16);
        Map<String,List<Integer>> pmomQtyTolFailBillInfo = new HashMap<>(16);
        // Each list holds keys in the coreBillId_entryId_orgId_supplierId form built by
        // getCtrlBillInfo; a missing list means no failures of that kind.
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");
        for(DynamicObject bill : bills){
            String billNo =bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            String sourceBillType = bill.getString("sourcebilltype");
            // Adjusting bills and 114-1 bills were never totalled, so none of their rows can fail
            // here.
            if(bill.getBoolean("isadjust") || "114-1".equals(bizTypeNum)){
                continue;
            }
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if(coreBillId == 0 || coreBillEntryId==0){
                    continue;
                }
                // The display name fills the core-document placeholder in the messages; it stays
                // null for any other core type.
                String coreBillType = row.getString("e_corebilltype");
                String coreBillName = null;
                if("pm_purorderbill".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购订单","BusPaymentSecuritySubmitCtrlService_0","fi-ap-opplugin");
                }else if("conm_purcontract".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购合同","BusPaymentSecuritySubmitCtrlService_1","fi-ap-opplugin");
                }else if("sctm_scpo".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("委外采购订单","BusPaymentSecuritySubmitCtrlService_2","fi-ap-opplugin");
                }else if("pm_om_purorderbill".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("简单委外订单","BusPaymentSecuritySubmitCtrlService_3","fi-ap-opplugin");
                }
                // Same key layout as ctrlCoreKey in getCtrlBillInfo, so a row finds the total that
                // its own bill's org and supplier contributed to.
                String key = coreBillId+"_"+coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                if(info == null){
                    continue;
                }
                // A core bill that allows over-payment is exempt from both amount and quantity
                // checks.
                if(info.isAllowOverPay()){
                    continue;
                }
                if(isValidataAmt){
                    if(amtToleranceRs != null && amtToleranceRs.contains(key)){
                        // The message repeats the core-document name for both %3$s places, and the
                        // row's seq fills %2$s.
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计应付金额与%3$s价税合计的差异超过容差范围，请修改单据或修改容差方案后重试。","BusPaymentSecuritySubmitCtrlService_4","fi-ap-opplugin"),billNo,row.getInt("seq"),coreBillName);
                        messages.add(msg);
                    }
                }
                if(isValidataQty){
                    // Quantity is checked only when the core document is this bill's direct source
                    // type and the payment property is not amount-based.
                    if(coreBillType.equals(sourceBillType) && !isAmtBase){
                        if("pm_purorderbill".equals(coreBillType)){
                            if(info.isAllowOverPay()){
                                continue;
                            }
                            // For example, if rows 2 and 5 of bill B001 fail against purchase
                            // orders, seqs for B001 becomes [2, 5] and yields one message below.
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)){
                                List<Integer> seqs = purOrderQtyTolFailBillInfo.get(billNo);
                                if(seqs == null){
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    purOrderQtyTolFailBillInfo.put(billNo,seqs);
                                }else{
                                    seqs.add(row.getInt("seq"));
                                }
                            }

                        }else if("conm_purcontract".equals(coreBillType)){
                            if(info.isAllowOverPay()){
                                continue;
                            }
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)){
                                List<Integer> seqs = conmQtyTolFailBillInfo.get(billNo);
                                if(seqs == null){
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    conmQtyTolFailBillInfo.put(billNo,seqs);
                                }else{
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }else if("sctm_scpo".equals(coreBillType)){
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)){
                                List<Integer> seqs = scpoQtyTolFailBillInfo.get(billNo);
                                if(seqs == null){
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    scpoQtyTolFailBillInfo.put(billNo,seqs);
                                }else{
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }else if("pm_om_purorderbill".equals(coreBillType)){
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)){
                                List<Integer> seqs = pmomQtyTolFailBillInfo.get(billNo);
                                if(seqs == null){
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    pmomQtyTolFailBillInfo.put(billNo,seqs);
                                }else{
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    }
                }

            }
        }
        // One message per bill number and core type, with failing row numbers joined by commas,
        // e.g. "2,5".
        for(Map.Entry<String,List<Integer>> failEntry : purOrderQtyTolFailBillInfo.entrySet()){
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游采购订单查询的暂估应付单基本数量之和与采购订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。","BusPaymentSecuritySubmitCtrlService_9","fi-ap-opplugin"),failEntry.getKey(),StringUtils.join(failEntry.getValue(),','));
            messages.add(msg);
        }
        for(Map.Entry<String,List<Integer>> failEntry : conmQtyTolFailBillInfo.entrySet()){
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游采购合同查查询的暂估应付单基本数量之和与采购合同查基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。","BusPaymentSecuritySubmitCtrlService_10","fi-ap-opplugin"),failEntry.getKey(),StringUtils.join(failEntry.getValue(),','));
            messages.add(msg);
        }
        for(Map.Entry<String,List<Integer>> failEntry : scpoQtyTolFailBillInfo.entrySet()){
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游委外采购订单查询的暂估应付单基本数量之和与委外采购订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。","BusPaymentSecuritySubmitCtrlService_11","fi-ap-opplugin"),failEntry.getKey(),StringUtils.join(failEntry.getValue(),','));
            messages.add(msg);
        }
        for(Map.Entry<String,List<Integer>> failEntry : pmomQtyTolFailBillInfo.entrySet()){
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按直接上游简单委外订单查询的暂估应付单基本数量之和与简单委外订单收货上限基本数量的差异超过容差范围，请修改单据或修改容差方案后重试。","BusPaymentSecuritySubmitCtrlService_12","fi-ap-opplugin"),failEntry.getKey(),StringUtils.join(failEntry.getValue(),','));
            messages.add(msg);
        }
        // All amount and quantity messages go into one exception, one per line, so the user sees
        // every failure at once.
        if(messages.size() > 0){
            throw new KDBizException(StringUtils.join(messages,"\n"));
        }
    }

    /**
     * 获取需要管控的单据信息
     * @param bills              数据包
     * @param coreBillInfo       管控数据信息
     * @return 返回需要管控的核心单据信息
     */
    private Map<String, CoreBillInfo> getCtrlBillInfo(DynamicObject[] bills,Map<String,CoreBillInfo> coreBillInfo,List<CoreBillInfo> cacheData){
        // Builds one total per coreBillId_entryId_orgId_supplierId from this batch's rows, then
        // adds rows from other in-flight submissions and from saved history bills. Each total also
        // carries the core entry's amount, base-quantity limit and over-pay flag.
        Map<String,CoreBillInfo> coreBillInfoGroupByOrg =  new HashMap<>(16);
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> cacheBillIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for(DynamicObject bill : bills){
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if(bill.getBoolean("isadjust") || isExpenseBill || "114-1".equals(bill.getString("biztype.number"))){
                continue;
            }
            // Bill ids of the batch are collected so the history query below does not count them a
            // second time, since their current row values are already included.
            cacheBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            int amtPrecision = bill.getInt("currency.amtprecision");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if(coreBillId == 0 || coreBillEntryId==0){
                    continue;
                }
                int coreBillSeq = row.getInt("e_corebillentryseq");
                String coreKey = coreBillId+"_"+coreBillEntryId;
                // Rows whose core entry the services did not return cannot be controlled and are
                // dropped.
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if(info == null){
                    continue;
                }
                Long materialId = row.getLong("e_material.id");
                // 币别相同才进行管控
                Long coreCurrencyId = info.getCurrencyId();
                // Only rows in the core document's settlement currency are summed; coreBillIds is
                // filled here, so a core bill seen only in other currencies is left out of the
                // history filter.
                if(coreCurrencyId.equals(currencyId)){
                    coreBillIds.add(coreBillId);
                    int qtyPrecision = row.getInt("e_baseunit.precision");
                    // Totals are split by the payable bill's org and supplier, so two bills
                    // against the same core entry but different suppliers are checked separately.
                    String ctrlCoreKey = coreBillId+"_"+coreBillEntryId + "_" + orgId + "_" + supplierId;
                    CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                    // The first row for a key copies the limits and starts the sums. Later rows
                    // only add, e.g. base quantities 3 and 4 on the same core entry give
                    // sumBaseQty 7.
                    if(ctrlInfo == null){
                        ctrlInfo = new CoreBillInfo();
                        ctrlInfo.setCoreBillId(coreBillId);
                        ctrlInfo.setCoreBillType(info.getCoreBillType());
                        ctrlInfo.setMaterialId(materialId);
                        ctrlInfo.setOrgId(orgId);
                        ctrlInfo.setSupplierId(supplierId);
                        ctrlInfo.setCoreBillEntrySeq(coreBillSeq);
                        ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                        ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                        ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                        ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                        ctrlInfo.setCurrencyId(coreCurrencyId);
                        ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                        ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                        ctrlInfo.setQtyPrecision(qtyPrecision);
                        ctrlInfo.setAmtPrecision(amtPrecision);
                        coreBillInfoGroupByOrg.put(ctrlCoreKey,ctrlInfo);
                    }else{
                        // Precision and material stay as taken from the first row for this key.
                        ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                        ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
                    }
                }
            }
        }
        logger.info(coreBillInfoGroupByOrg.toString());
        // 获取缓存中的数据
        if(cacheData.size() > 0){
            // Cached rows only add to keys the current batch already has, so another submission's
            // rows against unrelated core entries are ignored.
            for(CoreBillInfo cacheInfo : cacheData){
                String key = cacheInfo.getCoreBillId()+"_"+cacheInfo.getCoreBillEntryId() + "_" + cacheInfo.getOrgId() + "_" + cacheInfo.getSupplierId();
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(key);
                if(ctrlInfo == null){
                    continue;
                }
                Long cacheCurrencyId = cacheInfo.getCurrencyId();
                Long ctrlCurrencyId = ctrlInfo.getCurrencyId();
                if(cacheCurrencyId.equals(ctrlCurrencyId)){
                    // Marking the cached bill id keeps the history query from also counting that
                    // bill if it is already saved.
                    cacheBillIds.add(cacheInfo.getBillId());
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(cacheInfo.getCoreBaseQtyUp()));
                }
            }
        }
        QFilter filter = new QFilter("org","in",orgIds);
        filter.and(new QFilter("entry.corebillid","in",coreBillIds));
        // Bills whose status is A are left out of history, and so are 114-1 bills, matching the
        // batch-side skip.
        filter.and(new QFilter("billstatus","!=","A"));
        filter.and(new QFilter("biztype.number","!=","114-1"));
        // minDate is the earliest core-bill creation time seen in setCoreBillInfoMap; it bounds
        // the history by bizdate and is null when no creation time came back or when simple
        // outsourced orders were queried.
        if(minDate != null){
            minDate = DateUtils.getDataFormat(minDate,true);
            filter.and("bizdate", ">=", minDate);
        }
        // Selecting entry fields yields one result row per bill entry, so a history bill with
        // several rows contributes each row separately.
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_busbill", "id,org,biztype.number,asstact,currency,isadjust,hadrevaluation,entry.corebillid corebillid,entry.e_corebillentryseq corebillseq,entry.e_baseunitqty baseqty,entry.e_pricetaxtotal amt,entry.corebillentryid corebillentryid,entry.e_expensebillids_tag,entry.e_unwoffamt", new QFilter[]{filter});
        for(DynamicObject bill :  historyBills){
            Long billId = bill.getLong("id");
            // Skips bills from the current batch and from the in-flight cache rows already summed.
            if(cacheBillIds.contains(billId)){
                continue;
            }
            String expenseBillIds = bill.getString("entry.e_expensebillids_tag");
            // The expense tag is checked per entry row here, whereas the batch side checks only
            // the first row.
            if(expenseBillIds != null && !"".equals(expenseBillIds)){
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            String key = corebillId+"_"+coreBillEntryId + "_" + orgId + "_" + asstactId;
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if(info == null) {
                continue;
            }
            BigDecimal amt = bill.getBigDecimal("amt");
            // For a revalued, non-adjusting bill the unwritten-off amount is taken off, e.g. amt
            // 1000 with e_unwoffamt 200 adds 800.
            if(bill.getBoolean("hadrevaluation") && !bill.getBoolean("isadjust")){
                amt = amt.subtract(bill.getBigDecimal("entry.e_unwoffamt"));
            }
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // History rows in another currency add nothing to either sum, the base quantity
            // included.
            if(infoCurrencyId.equals(historyCurrencyId)){
                info.setSumAmt(info.getSumAmt().add(amt));
                info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
            }
        }
        return coreBillInfoGroupByOrg;
    }

    /**
     * 查询核心单据信息
     * @param bills              数据包
     * @return 返回核心单据信息
     */
    private Map<String,CoreBillInfo> queryCoreBill(DynamicObject[] bills){
        // 采购订单
        Map<Long,Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        // 采购合同
        Map<Long,Set<Long>> coreConBillInfo = new HashMap<>(16);
        // 委外采购订单
        Map<Long,Set<Long>> coreOmBillInfo = new HashMap<>(16);
        // 简单委外订单
        Map<Long,Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        // Groups the core entry ids referenced by the batch per core bill id, separately for each
        // of the four core document types, so each supply-chain service is called once with only
        // its own ids.
        for(DynamicObject bill : bills){
            boolean isAdjust = bill.getBoolean("isadjust");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            String expenseBillIds = rows.isEmpty() ? null : rows.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            // Adjusting and expense-tagged bills contribute no core ids, so their references never
            // get limits and are not totalled.
            if(isAdjust || isExpenseBill){
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if(coreBillId == 0 || coreBillEntryId==0){
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                // Rows of any other core type are ignored and get no limits.
                if("pm_purorderbill".equals(coreBillType)){
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if(coreOrderBillEntryIds == null){
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId,coreOrderBillEntryIds);
                    }else{
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                }else if("conm_purcontract".equals(coreBillType)){
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if(coreConBillEntryIds == null){
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId,coreConBillEntryIds);
                    }else{
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                }else if("sctm_scpo".equals(coreBillType)){
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if(coreOmBillEntryIds == null){
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId,coreOmBillEntryIds);
                    }else{
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                }else if("pm_om_purorderbill".equals(coreBillType)){
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if(corePmOmBillEntryIds == null){
                        corePmOmBillEntryIds = new HashSet<>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId,corePmOmBillEntryIds);
                    }else{
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }
        // Keyed by coreBillId_entryId; the key carries neither org nor supplier, since it holds
        // the core entry's own limits.
        Map<String,CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        if(coreOrderBillInfo.size() > 0){
            // Each call returns one map per core bill with its over-pay flag, supplier, currency,
            // creation time and entry list, as read by setCoreBillInfoMap.
            List<Map<String,Object>>  orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc","pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }
        if(coreConBillInfo.size() > 0){
            List<Map<String,Object>>  orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc","conm", "PurConmService", "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }
        if(coreOmBillInfo.size() > 0){
            List<Map<String,Object>>  orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc","sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }
        if(corePmOmBillInfo.size() > 0){
            // Simple outsourced orders use a different service method but the same result layout.
            List<Map<String,Object>>  orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc","pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
            // Clears the date bound after the last merge, so when any simple outsourced order is
            // referenced the history query has no bizdate lower bound.
            minDate = null;
        }
        return coreBillInfoMap;
    }

    /**
     * Flattens one service result into coreBillInfoMap entries keyed coreBillId_entryId and lowers
     * minDate to the earliest creation time seen; a later entry with the same key replaces an
     * earlier one.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params,String coreBillType) {
        for(Map<String,Object> map : params){
            boolean isAllowOverPay = (boolean)map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier") ;
            Long currencyId = (Long) map.get("settlecurrency");
            Date coreCreateTime = (Date) map.get("createtime");
            // Keeps the earlier of the current minDate and this bill's creation time; a null
            // creation time leaves minDate as it was.
            if(coreCreateTime != null){
                if(minDate == null){
                    minDate = coreCreateTime;
                }else{
                    minDate = minDate.before(coreCreateTime) ? minDate : coreCreateTime;
                }
            }
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            for(Map<String,Object> entry : entrys){
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                int seq = (int)entry.get("seq");
                info.setAllowOverPay(isAllowOverPay);
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setCoreBillEntryId(entryId);
                // The org comes from each entry's settlement org, while supplier and currency are
                // shared by all entries of the core bill.
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillEntrySeq(seq);
                info.setCoreBillAmt((BigDecimal)entry.get("amountandtax"));
                // The receiving upper-limit base quantity is used as the quantity limit when
                // present, else the entry's plain base quantity.
                Object baseQty = entry.get("receivebaseqtyup");
                if(baseQty == null){
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal)baseQty);
                String key = id+"_"+entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * 初始化管控级次
     */
    private void initValidataLevel(){
        // Reads the two control records; one that is missing or disabled leaves its flag
        // unchanged, and when both flags end false execute stops early.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable", new QFilter[]{new QFilter("number","in",new String[]{"SZJK-PRE-0085","SZJK-PRE-0086"})});
        // 数量和金额管控
        for(DynamicObject ctrl : execcontrols){
            String number = ctrl.getString("number");
            // SZJK-PRE-0085 switches on the amount check.
            if("SZJK-PRE-0085".equals(number)){
                if(ctrl.getBoolean("enable")){
                    isValidataAmt = true;
                }
            }else if("SZJK-PRE-0086".equals(number)){
                // SZJK-PRE-0086 switches on the quantity check.
                if(ctrl.getBoolean("enable")){
                    isValidataQty =  true;
                }
            }
        }
    }
}
