/*
 * Runs when a replacement document is audited. It releases the amounts that old invoices held on
 * payable bills and payment applications, then links the new invoices to those bills.
 * endOperationTransaction first loads four lookups while the bills still show the state before
 * this run: invoice statuses, blue-invoice used amounts, each payable's current invoices, and
 * payable totals. It then walks each document's old and new invoice entries to build release maps
 * and paired invoice-side and bill-side parameters. It calls the services in a fixed order:
 * release on payables, assign on payables, release on applications, assign on applications. Last
 * it refreshes the invoices' own fields and rebuilds the invoice–payable relations.
 * onPreparePropertys lists the entry fields that this walk reads.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.ReplaceInvoiceSubmitAndAuditValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 发票更换-审核 反写发票信息
 */
public class ReplaceInvoiceAuditOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(ReplaceInvoiceAuditOp.class);

    /**
     * Status values that make an old application invoice eligible for release when its application
     * gets no blue invoice in the new entries. The check is an exact string match on invoicestatus
     * with no trimming.
     */
    private static final Set<String> redInvStatuses = new HashSet<>(Arrays.asList("", " ", "3", "7", "8", "0"));

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the validators registered by ArapBaseOp and adds the replacement submit/audit
        // validator beside them.
        super.onAddValidators(e);
        e.addValidator(new ReplaceInvoiceSubmitAndAuditValidator());
    }

    /**
     * Runs at the end of the operation transaction. The four lookups below are loaded before any
     * service call, so they hold the bills' links and used amounts as they were before this
     * replacement.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("ReplaceInvoiceAuditOp endOperationTransaction begin.");
        // 获得实际操作的数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取当前单据分录涉及的发票
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(dataEntities);
        // key（蓝字发票id），value（key：应付单id，value：已用金额）
        Map<Long, Map<Long, BigDecimal>> invoice4FinApUsedAmtMap = getInvoice4FinApUsedAmtMap(dataEntities);
        // key（应付单id），value（key：旧发票id，value：已用金额）
        Map<Long, Map<Long, BigDecimal>> oldFin4InvUsedAmtMap = getOldFin4InvUsedAmtMap(dataEntities);
        // key（应付单id），value（应付单）
        Map<Long, DynamicObject> finApBillMap = getFinApBillMap(dataEntities);

        // key（应付单id），value（需要删除的发票id）
        Map<Long, Set<Long>> finAp4DeleteInvoiceMap = new HashMap<>(8);
        // key（申请单id），value（需要删除的发票id）
        Map<Long, Set<Long>> apply4DeleteInvoiceMap = new HashMap<>(8);
        // 发票与应付单精确关联 应付单侧
        List<InvoiceArticulateBillParam> finApBillParams = new ArrayList<>(32);
        // 发票与应付单精确关联 发票侧
        List<InvoiceArticulateBillParam> invoiceAssignFinApParams = new ArrayList<>(32);
        // 发票与申请单精确关联 申请单侧
        List<InvoiceArticulateBillParam> applyBillParams = new ArrayList<>(32);
        // 发票与申请单精确关联 发票侧
        List<InvoiceArticulateBillParam> invoiceAssignApplyParams = new ArrayList<>(32);
        // key（应付单id），value（key：发票id，value：发票来源类型）
        Map<Long, Map<Long, String>> finApAssignInvSrcTypeMap = new HashMap<>(8);
        // key（申请单id），value（key：发票id，value：发票来源类型）
        Map<Long, Map<Long, String>> applyAssignInvSrcTypeMap = new HashMap<>(8);

        // A batch of 100 global ids is drawn up front, and getAccurateArticulateId takes ids from
        // it. One id is shared by a bill-side parameter and its invoice-side parameters so the
        // assign service can pair them. For example, a payable with two new invoices gets one id
        // on its own parameter and on both invoice parameters.
        long[] uniqueKeyArray = DB.genGlobalLongIds(100);
        PrimitiveIterator.OfLong iterator = Arrays.stream(uniqueKeyArray).iterator();
        // 用于后续更新发票信息
        Set<Long> allInvoiceIds = new HashSet<>(16);

        // The two old-invoice maps below are rebuilt for each document. The release maps and
        // parameter lists declared above accumulate across all documents in the batch.
        for (DynamicObject dataEntity : dataEntities) {
            // key（申请单id/应付单id），value（旧发票id）
            Map<Long, Set<Long>> apply4OldInvMap = new HashMap<>(8);
            // Holds the payable → old invoice ids for this document. The payable loop below uses
            // it to give those invoices articulate order 1.
            Map<Long, Set<Long>> finAp4OldInvMap = new HashMap<>(8);
            // 处理旧发票分录
            DynamicObjectCollection oldInvEntry = dataEntity.getDynamicObjectCollection("oldinventry");
            // Every old row linked to a payable is queued for release, whatever its pid. On the
            // application side only rows with pid 0 are recorded.
            for (DynamicObject oldInvRow : oldInvEntry) {
                long pid = oldInvRow.getLong("pid");
                long invId = oldInvRow.getLong("o_invid");
                long apBillId = oldInvRow.getLong("o_apbillid");
                long applyId = oldInvRow.getLong("o_applybillid");
                // An o_apbillid of 0 means the row is not linked to a payable.
                if (apBillId != 0) {
                    Set<Long> invoiceIds = finAp4DeleteInvoiceMap.getOrDefault(apBillId, new HashSet<>(8));
                    invoiceIds.add(invId);
                    finAp4DeleteInvoiceMap.put(apBillId, invoiceIds);

                    Set<Long> oldInvIds = finAp4OldInvMap.getOrDefault(apBillId, new HashSet<>(8));
                    oldInvIds.add(invId);
                    finAp4OldInvMap.put(apBillId, oldInvIds);
                }
                // The pid == 0 test keeps rows with a non-zero pid out of the application
                // candidate set, even when they carry an application id.
                if (applyId != 0L && pid == 0) {
                    Set<Long> oldInvIds = apply4OldInvMap.getOrDefault(applyId, new HashSet<>(8));
                    oldInvIds.add(invId);
                    apply4OldInvMap.put(applyId, oldInvIds);
                }

                // Old invoices are collected too, so invoiceUpdateBillInfo refreshes the sync
                // status and business source of both the replaced and the replacing invoices.
                allInvoiceIds.add(invId);
            }

            // key是新发票id, value是对应的蓝字发票id
            Map<Long, Long> newInv4BlueInvMap = new HashMap<>(8);
            // 用来判断是否删除旧的申请单发票，元素是申请单id
            Set<Long> hasBlueInv4ApplyIds = new HashSet<>(8);
            Set<Long> notBlueInv4ApplyIds = new HashSet<>(8);
            // 处理新发票分录
            DynamicObjectCollection newInvEntry = dataEntity.getDynamicObjectCollection("newinventry");
            // First pass: only builds the new-invoice → blue-invoice map and classifies
            // applications. It must finish before the second pass, because a row with non-zero pid
            // finds its blue invoice through the pid-0 row of the same invoice id.
            for (DynamicObject newInvRow : newInvEntry) {
                long invoiceId = newInvRow.getLong("n_invid");
                long blueInvId = newInvRow.getLong("n_blueinvid");
                long applyId = newInvRow.getLong("n_applybillid");
                // Only rows with pid 0 define the red-to-blue mapping. Other rows reuse it by
                // invoice id.
                if (newInvRow.getLong("pid") == 0 && blueInvId != 0L) {
                    newInv4BlueInvMap.put(invoiceId, blueInvId);
                }

                allInvoiceIds.add(invoiceId);
                if (applyId != 0L && blueInvId != 0L) {
                    hasBlueInv4ApplyIds.add(applyId);
                }
                if (applyId != 0L) {
                    notBlueInv4ApplyIds.add(applyId);
                }
            }

            // Second pass: builds payable → (invoice → used amount) for this document and the
            // application-side parameter pairs.
            Map<Long, Map<Long, BigDecimal>> finAp4InvAssignAmtMap = new HashMap<>(16);
            for (DynamicObject newInvRow : newInvEntry) {
                long pid = newInvRow.getLong("pid");
                long invoiceId = newInvRow.getLong("n_invid");
                BigDecimal usedAmt = newInvRow.getBigDecimal("n_usedamt");
                long apBillId = newInvRow.getLong("n_apbillid");
                long applyId = newInvRow.getLong("n_applybillid");
                String srcType = newInvRow.getString("n_srctype");
                // 用新发票的id去匹配蓝字发票id
                long blueInvId = newInv4BlueInvMap.getOrDefault(invoiceId, 0L);
                // Rows with a zero used amount never join the payable assignment. If the same
                // invoice appears twice for one payable, the later row's amount overwrites the
                // earlier one.
                if (apBillId != 0L && BigDecimal.ZERO.compareTo(usedAmt) != 0) {
                    Map<Long, BigDecimal> invoiceAmtMap = finAp4InvAssignAmtMap.getOrDefault(apBillId, new HashMap<>(8));
                    invoiceAmtMap.put(invoiceId, usedAmt);

                    // 红字发票对应的蓝字发票沿用其已关联金额
                    if (blueInvId != 0L && (!invoiceAmtMap.containsKey(blueInvId))) {
                        Map<Long, BigDecimal> blueInvoice4FinUsedAmtMap = invoice4FinApUsedAmtMap
                            .getOrDefault(blueInvId, new HashMap<>(8));
                        BigDecimal blueInvRelateAmt = blueInvoice4FinUsedAmtMap.getOrDefault(apBillId, BigDecimal.ZERO);
                        invoiceAmtMap.put(blueInvId, blueInvRelateAmt);
                    }
                    finAp4InvAssignAmtMap.put(apBillId, invoiceAmtMap);
                    Map<Long, String> invoiceSrcTypeMap =
                            finApAssignInvSrcTypeMap.getOrDefault(apBillId, new HashMap<>(8));
                    // The first row seen for an invoice on a payable fixes its source type.
                    // INVOICECOLLECT maps to the invoice INVOICECOLLECT value, and any other
                    // value, null included, maps to ASSIGNINVOICE. Blue invoices added through the
                    // carry-over get no entry here.
                    if (!invoiceSrcTypeMap.containsKey(invoiceId)) {
                        if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType)) {
                            invoiceSrcTypeMap.put(invoiceId, InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
                        } else {
                            invoiceSrcTypeMap.put(invoiceId, InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
                        }
                        finApAssignInvSrcTypeMap.put(apBillId, invoiceSrcTypeMap);
                    }
                }

                // Each top-level new row with an application gets its own articulate id and no
                // amount. An application with two such rows therefore yields two application-side
                // parameters.
                if (pid == 0L && applyId != 0L) {
                    long uniqueKey = getAccurateArticulateId(iterator);
                    InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                    invoiceParam.setBillId(invoiceId).setAccurateArticulateId(uniqueKey);
                    invoiceAssignApplyParams.add(invoiceParam);
                    InvoiceArticulateBillParam applyParam = new InvoiceArticulateBillParam();
                    applyParam.setBillId(applyId).setAccurateArticulateId(uniqueKey);
                    applyBillParams.add(applyParam);
                    Map<Long, String> invoiceSrcTypeMap =
                            applyAssignInvSrcTypeMap.getOrDefault(applyId, new HashMap<>(8));
                    if (!invoiceSrcTypeMap.containsKey(invoiceId)) {
                        // Same source-type rule as the payable side, but using the application
                        // enum's values.
                        if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType)) {
                            invoiceSrcTypeMap.put(invoiceId, ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue());
                        } else {
                            invoiceSrcTypeMap.put(invoiceId, ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue());
                        }
                        applyAssignInvSrcTypeMap.put(applyId, invoiceSrcTypeMap);
                    }
                }
            }

            // 没有蓝字发票的申请单，删除其旧的红字状态发票
            if (!notBlueInv4ApplyIds.isEmpty()) {
                // Leaves only applications that no new row links to a blue invoice. Their old
                // invoices are the release candidates.
                notBlueInv4ApplyIds.removeAll(hasBlueInv4ApplyIds);
                for (Long applyId : notBlueInv4ApplyIds) {
                    // Only old invoices from this document's pid-0 rows are candidates. An invoice
                    // missing from invoiceMap is skipped rather than released.
                    Set<Long> apply4InvIds = apply4OldInvMap.getOrDefault(applyId, new HashSet<>(2));
                    Set<Long> needDeleteApplyInvIds = new HashSet<>(8);
                    for (Long apply4InvId : apply4InvIds) {
                        DynamicObject oldInvoice = invoiceMap.get(apply4InvId);
                        if (oldInvoice != null) {
                            String invoiceStatus = oldInvoice.getString("invoicestatus");
                            // Only old invoices in one of the listed statuses are queued. Others
                            // on the same application stay linked.
                            if (redInvStatuses.contains(invoiceStatus)) {
                                needDeleteApplyInvIds.add(apply4InvId);
                            }
                        }
                    }
                    if (!needDeleteApplyInvIds.isEmpty()) {
                        // The merge lets several documents that release invoices from the same
                        // application add to one id set.
                        Set<Long> apply4DeleteInvIds = apply4DeleteInvoiceMap.getOrDefault(applyId, new HashSet<>(2));
                        apply4DeleteInvIds.addAll(needDeleteApplyInvIds);
                        apply4DeleteInvoiceMap.put(applyId, apply4DeleteInvIds);
                    }
                }
            }

            // One articulate id is drawn per payable per document. It is shared by the payable
            // parameter and all invoice parameters for that payable.
            if (!finAp4InvAssignAmtMap.isEmpty()) {

                for (Map.Entry<Long, Map<Long, BigDecimal>> finApAmtEntry : finAp4InvAssignAmtMap.entrySet()) {
                    long uniqueKey = getAccurateArticulateId(iterator);
                    Long finApBillId = finApAmtEntry.getKey();
                    Set<Long> finAp4OldInvIds = finAp4OldInvMap.getOrDefault(finApBillId, new HashSet<>(2));
                    // key（新发票id），value（本次使用金额）
                    Map<Long, BigDecimal> newInvoiceAmtMap = finApAmtEntry.getValue();
                    for (Map.Entry<Long, BigDecimal> invoiceAmtEntry : newInvoiceAmtMap.entrySet()) {
                        Long invoiceId = invoiceAmtEntry.getKey();
                        BigDecimal usedAmt = invoiceAmtEntry.getValue();
                        InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                        invoiceParam.setBillId(invoiceId).setAccurateArticulateId(uniqueKey)
                            .setCanArticulateAmt(usedAmt);
                        // Invoices already on this payable's old entry get order 1, so they are
                        // articulated before the new ones, which get order 2.
                        if (finAp4OldInvIds.contains(invoiceId)) {
                            // 旧发票优先关联
                            invoiceParam.setArticulateOrder(1);
                        } else {
                            invoiceParam.setArticulateOrder(2);
                        }
                        invoiceAssignFinApParams.add(invoiceParam);
                    }

                    InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                    finApParam.setBillId(finApBillId).setAccurateArticulateId(uniqueKey);

                    // The payable's articulable amount is pricetaxtotal minus uninvoicedamt; for
                    // example, 1000 − 300 gives 700. If the bill was not loaded, no amount is set
                    // on its parameter.
                    DynamicObject finApBill = finApBillMap.get(finApBillId);
                    if (finApBill != null) {
                        finApParam
                            .setCanArticulateAmt(finApBill.getBigDecimal("pricetaxtotal").subtract(finApBill.getBigDecimal("uninvoicedamt")));
                    }

                    finApBillParams.add(finApParam);
                }
            }
        }

        // String.valueOf(Object) turns a missing key into the text "null" rather than failing.
        String operateKey = String.valueOf(this.operateMeta.get("key"));

        // 应付单释放旧发票的关联金额
        logger.info("ReplaceInvoiceAuditOp endOperationTransaction finAp4DeleteInvoiceMap is : "
            + finAp4DeleteInvoiceMap);
        // Releases old payable links. A payable whose old invoices are all being replaced has
        // exactly those invoices released. Otherwise every invoice with a non-zero used amount is
        // released, and those not being replaced are re-added at their old amount so the assign
        // call links them again.
        if (!finAp4DeleteInvoiceMap.isEmpty()) {

            Map<Long, Set<Long>> tempFinAp4DeleteInvoiceMap = new HashMap<>(8);
            Map<Long, InvoiceArticulateBillParam> finApBillParamsMap = new HashMap<>(8);
            for (InvoiceArticulateBillParam finApBillParam : finApBillParams) {
                // If a payable appears in several documents, put keeps the last parameter for it,
                // so re-added invoices share that parameter's articulate id.
                finApBillParamsMap.put(finApBillParam.getBillId(), finApBillParam);
            }

            for (Map.Entry<Long, Set<Long>> finApDeleteEntry : finAp4DeleteInvoiceMap.entrySet()) {
                Long finApBillId = finApDeleteEntry.getKey();
                Set<Long> willChangeInvIds = finApDeleteEntry.getValue();
                Map<Long, BigDecimal> oldAllInvUsedAmtMap = oldFin4InvUsedAmtMap.get(finApBillId);

                // 应付单关联的发票全部被更换
                if (willChangeInvIds.size() == oldAllInvUsedAmtMap.size()) {
                    tempFinAp4DeleteInvoiceMap.put(finApBillId, willChangeInvIds);
                    continue;
                }

                Set<Long> oldUseInvIds = new HashSet<>(8);
                for (Map.Entry<Long, BigDecimal> oldInvUsedAmtEntry : oldAllInvUsedAmtMap.entrySet()) {
                    // Zero-amount links are left alone: they are not released and not re-added.
                    if (BigDecimal.ZERO.compareTo(oldInvUsedAmtEntry.getValue()) != 0) {
                        oldUseInvIds.add(oldInvUsedAmtEntry.getKey());
                    }
                }

                // 释放全部已用金额不为零的发票，未更换的发票再按原金额重新关联
                if (!oldUseInvIds.isEmpty()) {

                    // Example: a payable holds A 100, B 200 and C 0, and A is replaced. Then A and
                    // B are released, B is re-added with 200 at order 1, and C is untouched. If no
                    // link has a non-zero amount, the payable is absent from the release map.
                    tempFinAp4DeleteInvoiceMap.put(finApBillId, oldUseInvIds);
                    InvoiceArticulateBillParam finApBillParam = finApBillParamsMap.get(finApBillId);
                    long uniqueKey;
                    // A payable with no new-invoice amounts has no bill-side parameter yet. One is
                    // built here so the re-added invoices have a counterpart with the same
                    // articulate id.
                    boolean isContainsFinAp = finApBillParam != null;
                    if (isContainsFinAp) {
                        uniqueKey = finApBillParam.getAccurateArticulateId();
                    } else {
                        uniqueKey = getAccurateArticulateId(iterator);
                        finApBillParam = new InvoiceArticulateBillParam();
                        finApBillParam.setBillId(finApBillId).setAccurateArticulateId(uniqueKey);
                        DynamicObject finApBill = finApBillMap.get(finApBillId);
                        if (finApBill != null) {
                            finApBillParam
                                .setCanArticulateAmt(finApBill.getBigDecimal("pricetaxtotal").subtract(finApBill.getBigDecimal("uninvoicedamt")));
                        }
                        finApBillParams.add(finApBillParam);
                    }
                    for (Long oldUseInvId : oldUseInvIds) {
                        if (!willChangeInvIds.contains(oldUseInvId)) {
                            InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                            invoiceParam.setBillId(oldUseInvId).setCanArticulateAmt(oldAllInvUsedAmtMap.get(oldUseInvId))
                                .setAccurateArticulateId(uniqueKey).setArticulateOrder(1);
                            invoiceAssignFinApParams.add(invoiceParam);
                        }
                    }
                }
            }

            logger.info("ReplaceInvoiceAuditOp endOperationTransaction tempFinAp4DeleteInvoiceMap is : "
                + tempFinAp4DeleteInvoiceMap);

            // The release keeps the invoice rows and BOTP links and only frees the amounts. It
            // must run before the payable assign call below, which re-links the re-added invoices
            // at their old amounts.
            InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
            deleteParam.setBill4InvoiceMap(tempFinAp4DeleteInvoiceMap).setOperateKey(operateKey).setDeleteInvRow(false)
                .setOnlyReleaseAmt(true)
                // 不删除BOTP关系
                .setNotDeleteBOTP(true);
            IInvoiceEntryDeleteService deleteService =
                (IInvoiceEntryDeleteService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
            deleteService.deleteInvoiceRow(deleteParam);
            logger.info("ReplaceInvoiceAuditOp endOperationTransaction finapdeleteinvrow end.");
        }

        logger.info("ReplaceInvoiceAuditOp endOperationTransaction finApBillParams is : " + finApBillParams);
        logger
            .info("ReplaceInvoiceAuditOp endOperationTransaction invoiceAssignFinApParams is : "
                + invoiceAssignFinApParams);

        // Both sides must be non-empty to assign. No BOTP relation is created here because
        // needDeleteInvRow rebuilds the invoice–payable relations at the end.
        if (!finApBillParams.isEmpty() && !invoiceAssignFinApParams.isEmpty()) {
            // 应付单关联发票
            AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
            assignInvoiceParam.setInvoiceBillParams(invoiceAssignFinApParams).setAsstBillParams(finApBillParams)
                .setOperateKey(operateKey).setAutoAssign(false).setCreateBOTP(false)
                .setBillAssignInvSrcTypeMap(finApAssignInvSrcTypeMap);
            IAssignInvoiceService assignInvoiceService =
                (IAssignInvoiceService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
            assignInvoiceService.assign(assignInvoiceParam);
            logger.info("ReplaceInvoiceAuditOp endOperationTransaction finapassigninvoice end");
        }
        logger
            .info("ReplaceInvoiceAuditOp endOperationTransaction apply4DeleteInvoiceMap is : "
                + apply4DeleteInvoiceMap);
        // Releases the red-status application invoices chosen above. Unlike the payable release,
        // the row-deletion and BOTP flags are not set, so the service's own defaults apply.
        if (!apply4DeleteInvoiceMap.isEmpty()) {
            InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
            deleteParam.setBill4InvoiceMap(apply4DeleteInvoiceMap).setOnlyReleaseAmt(true).setOperateKey(operateKey);
            IInvoiceEntryDeleteService deleteService =
                (IInvoiceEntryDeleteService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());
            deleteService.deleteInvoiceRow(deleteParam);
            logger.info("ReplaceInvoiceAuditOp endOperationTransaction applydeleteinvrow end.");
        }

        logger.info("ReplaceInvoiceAuditOp endOperationTransaction applyBillParams is : " + applyBillParams);
        logger
            .info("ReplaceInvoiceAuditOp endOperationTransaction invoiceAssignApplyParams is : "
                + invoiceAssignApplyParams);
        // Links each top-level new invoice to its application using the one-to-one parameter pairs
        // built in the second pass, with no amounts set.
        if (!applyBillParams.isEmpty() && !invoiceAssignApplyParams.isEmpty()) {
            AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();

            // 申请单关联发票
            assignInvoiceParam.setInvoiceBillParams(invoiceAssignApplyParams).setAsstBillParams(applyBillParams)
                .setAutoAssign(false).setBillAssignInvSrcTypeMap(applyAssignInvSrcTypeMap)
                .setOperateKey(operateKey);
            IAssignInvoiceService assignInvoiceService =
                (IAssignInvoiceService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue());
            assignInvoiceService.assign(assignInvoiceParam);
            logger.info("ReplaceInvoiceAuditOp endOperationTransaction applyassigninvoice end");
        }

        // 更新发票侧字段
        logger.info("ReplaceInvoiceAuditOp endOperationTransaction invoiceUpdateBillInfo is : ");
        // Runs after every release and assign, so the payable and application links it reads are
        // the ones just written.
        invoiceUpdateBillInfo(allInvoiceIds);
        logger.info("ReplaceInvoiceAuditOp endOperationTransaction invoiceUpdateBillInfo end");
        logger
            .info("ReplaceInvoiceAuditOp endOperationTransaction needDeleteInvRow is : " + applyBillParams);
        // Only payables that appeared in old entries get their relations rebuilt.
        needDeleteInvRow(oldFin4InvUsedAmtMap);
        logger.info("ReplaceInvoiceAuditOp endOperationTransaction needDeleteInvRow end");

        logger.info("ReplaceInvoiceAuditOp endOperationTransaction end.");
    }

    /**
     * Collects the payables referenced by new rows and loads only pricetaxtotal and uninvoicedamt.
     * The payable loop uses them to compute the articulable amount.
     */
    private Map<Long, DynamicObject> getFinApBillMap(DynamicObject[] dataEntities) {
        Set<Long> finApBillIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection newInvEntry = dataEntity.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                long finApBillId = newInvRow.getLong("n_apbillid");
                if (finApBillId != 0) {
                    finApBillIds.add(finApBillId);
                }
            }
        }

        // Returns early with an empty map so no query runs with an empty id list.
        if (finApBillIds.isEmpty()) {
            return new HashMap<>(8);
        }

        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "pricetaxtotal,uninvoicedamt",
            new QFilter[] {new QFilter("id", "in", finApBillIds)});
        return Arrays.stream(finApBills).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
    }

    /**
     * Builds blue invoice → payable id → used amount for blue invoices named on new rows, limited
     * to payables in the documents' organisations. It is loaded before any release, so amounts are
     * those in force before this audit.
     */
    private Map<Long, Map<Long, BigDecimal>> getInvoice4FinApUsedAmtMap(DynamicObject[] dataEntities) {
        Map<Long, Map<Long, BigDecimal>> invoice4FinApUsedAmtMap = new HashMap<>(8);
        Set<Long> blueInvIds = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("org.id"));
            DynamicObjectCollection newInvEntry = dataEntity.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                long blueInvId = newInvRow.getLong("n_blueinvid");
                if (blueInvId != 0L) {
                    blueInvIds.add(blueInvId);
                }
            }
        }

        // With no blue invoices there is nothing to carry over, so the query is skipped.
        if (blueInvIds.isEmpty()) {
            return invoice4FinApUsedAmtMap;
        }

        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("inventry.invid", "in", blueInvIds);

        DataSet finApDataSet =
            QueryServiceHelper.queryDataSet("query_finap_inv_usedamt", "ap_finapbill", "id,inventry.invid,inventry.i_usedamt",
                new QFilter[] {filter}, "");

        // Callers only look this map up by blue invoice id. If a payable lists the same invoice on
        // two entry rows, the later row's amount wins.
        for (Row row : finApDataSet) {
            Long finApBillId = row.getLong("id");
            Long invoiceId = row.getLong("inventry.invid");
            BigDecimal usedAmt = row.getBigDecimal("inventry.i_usedamt");
            Map<Long, BigDecimal> finAp4UsedAmtMap = invoice4FinApUsedAmtMap.getOrDefault(invoiceId, new HashMap<>(8));
            finAp4UsedAmtMap.put(finApBillId, usedAmt);
            invoice4FinApUsedAmtMap.put(invoiceId, finAp4UsedAmtMap);
        }
        return invoice4FinApUsedAmtMap;
    }

    /**
     * 更新发票的同步状态与业务来源，并回写应付单发票分录的预付标识
     */
    private void invoiceUpdateBillInfo(Set<Long> allInvoiceIds) {
        // Invoices with a non-empty serial number are marked waitsynchro and stamped with the
        // current time. Invoices without one keep their sync status.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,synstatus,serialno,isreffin,businesssource,org,changesynstatustime",
            new QFilter[] {new QFilter("id", "in", allInvoiceIds)});

        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject invoice : invoices) {
            orgIds.add(invoice.getLong("org.id"));
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }
        // 关联申请单的发票
        Set<Long> relateApplyInvIds = new HashSet<>(8);
        // Finds which of the invoices are on an application whose settlement organisation is one
        // of the invoices' organisations. This set drives both the prepay flag and the business
        // source.
        DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply", "ap_payapply", "id,inventry.invid",
            new QFilter[] {new QFilter("settleorg", "in", orgIds), new QFilter("inventry.invid",
                "in", allInvoiceIds)}, "");
        for (Row row : applyDataSet) {
            relateApplyInvIds.add(row.getLong("inventry.invid"));
        }
        Set<Long> relateFinApInvIds = new HashSet<>(8);
        Set<Long> apCollectInvIds = new HashSet<>(8);
        // For each payable entry row carrying one of the invoices, isprepayinv is set true only
        // when the invoice is also on an application. Rows with other invoice ids are left
        // unchanged.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,inventry.invid,inventry.isprepayinv,inventry.i_srctype",
            new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("inventry.invid",
                "in", allInvoiceIds)});
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                if (allInvoiceIds.contains(invId)) {
                    relateFinApInvIds.add(invId);
                    invRow.set("isprepayinv", relateApplyInvIds.contains(invId));
                    // Records invoices that a payable lists with source type INVOICECOLLECT. Only
                    // these keep the payable as their business source when isreffin was not
                    // already set with an empty source.
                    if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                        apCollectInvIds.add(invId);
                    }
                }
            }
        }

        for (DynamicObject invoice : invoices) {
            long invoiceId = invoice.getLong("id");
            // 确定发票的业务来源
            if (invoice.getBoolean("isreffin") && ObjectUtils.isEmpty(invoice.getString("businesssource"))) {
                if (relateApplyInvIds.contains(invoiceId)) {
                    invoice.set("businesssource", "ap_payapply") ;
                } else {
                    invoice.set("businesssource", "ap_finapbill") ;
                }
            } else {
                // An application link takes priority over a payable link, and isreffin is left as
                // it was.
                if (relateApplyInvIds.contains(invoiceId)) {
                    invoice.set("businesssource", "ap_payapply");
                } else if (relateFinApInvIds.contains(invoiceId) && apCollectInvIds.contains(invoiceId)) {
                    invoice.set("isreffin", Boolean.TRUE) ;
                    invoice.set("businesssource", "ap_finapbill");
                } else {
                    invoice.set("isreffin", Boolean.FALSE) ;
                    invoice.set("businesssource", " ");
                }
            }
        }

        // Saving the payables persists the isprepayinv flags set above.
        SaveServiceHelper.save(invoices);
        SaveServiceHelper.save(finApBills);
    }

    /**
     * 删除旧发票与应付单的BOTP关系，并按应付单当前关联的发票重建
     */
    private void needDeleteInvRow(Map<Long, Map<Long, BigDecimal>> oldFin4InvUsedAmtMap) {
        List<Map<String, Long>> deleteBotpParamList = new ArrayList<>(8);
        for (Map.Entry<Long, Map<Long, BigDecimal>> finApInvEntry : oldFin4InvUsedAmtMap.entrySet()) {
            long finApBillId = finApInvEntry.getKey();
            Set<Long> invoiceIds = finApInvEntry.getValue().keySet();
            for (Long invoiceId : invoiceIds) {
                Map<String, Long> paramMap = new HashMap<>(2);
                paramMap.put("srcBillId", invoiceId);
                paramMap.put("tarBillId", finApBillId);
                deleteBotpParamList.add(paramMap);
            }
        }

        // The query runs after the assign calls, so it returns the payables' invoice links as they
        // now stand.
        QFilter filter = new QFilter("id", "in", oldFin4InvUsedAmtMap.keySet());
        DataSet finApBillDataSet =
            QueryServiceHelper.queryDataSet("query_latest_finap", "ap_finapbill", "id,inventry.invid",
                new QFilter[] {filter}, "");

        Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);
        // 应付单当前仍关联的发票
        for (Row finApRow : finApBillDataSet) {
            Long finApBillId = finApRow.getLong("id");
            Long invId = finApRow.getLong("inventry.invid");
            // 没有关联发票跳过
            if (invId == 0L) {
                continue;
            }

            List<Long> linkedInvoiceIds = needSaveBotpMap.getOrDefault(finApBillId, new ArrayList<>(8));
            linkedInvoiceIds.add(invId);
            needSaveBotpMap.put(finApBillId, linkedInvoiceIds);
        }

        for (Map<String, Long> paramMap : deleteBotpParamList) {
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            // Each call removes the relation whose source is the old invoice and whose target is
            // the payable.
            InvoiceHelper.deleteRelation("ap_finapbill", tarBillId, srcBillId);
        }

        if (!needSaveBotpMap.isEmpty()) {
            // One saveRelation call per payable, with the full list of invoices it now carries.
            BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", "ap_finapbill");
            for (Map.Entry<Long, List<Long>> botpEntry : needSaveBotpMap.entrySet()) {
                billRelationBuilder.saveRelation(botpEntry.getValue(), botpEntry.getKey());
            }
        }
    }

    /**
     * Builds payable → invoice → used amount for the payables named on old rows, from all their
     * current invoice entries, zero amounts included. The release step relies on that to compare
     * sizes and to pick the non-zero links. needDeleteInvRow uses the same keys as the relations
     * to delete.
     */
    private Map<Long, Map<Long, BigDecimal>> getOldFin4InvUsedAmtMap(DynamicObject[] dataEntities) {
        Set<Long> finApBillIds = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection oldInvEntry = dataEntity.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                long apBillId = oldInvRow.getLong("o_apbillid");
                if (apBillId != 0) {
                    finApBillIds.add(apBillId);
                }
            }
        }

        // No payable on any old row means no release and no relation rebuild, so an empty map is
        // returned without querying.
        if (finApBillIds.isEmpty()) {
            return new HashMap<>(8);
        }

        Map<Long, Map<Long, BigDecimal>> oldFin4InvUsedAmtMap = new HashMap<>(8);
        DataSet finApBillDataSet =
            QueryServiceHelper.queryDataSet("query_old_fin_inv", "ap_finapbill", "id,inventry.invid,inventry.i_usedamt",
                new QFilter[] {new QFilter("id", "in", finApBillIds)}, "");
        for (Row row : finApBillDataSet) {
            Long id = row.getLong("id");
            Long invId = row.getLong("inventry.invid");
            // 没有关联发票跳过
            if (invId == 0L) {
                continue;
            }
            Map<Long, BigDecimal> invUsedAmtMap = oldFin4InvUsedAmtMap.getOrDefault(id, new HashMap<>(8));
            invUsedAmtMap.put(invId, row.getBigDecimal("inventry.i_usedamt"));
            oldFin4InvUsedAmtMap.put(id, invUsedAmtMap);
        }
        return oldFin4InvUsedAmtMap;
    }

    /**
     * Returns the next pre-generated id. When the given iterator is exhausted, a new batch of 100
     * is generated and its first id is returned.
     */
    private long getAccurateArticulateId(PrimitiveIterator.OfLong iterator) {
        if (!iterator.hasNext()) {
            long[] uniqueKeyArray = DB.genGlobalLongIds(100);
            iterator = Arrays.stream(uniqueKeyArray).iterator();
        }
        return iterator.next();
    }

    /**
     * Loads id and invoicestatus for every old and new invoice. In this class the map is only read
     * to test the status of old application invoices.
     */
    private Map<Long, DynamicObject> getInvoiceMap(DynamicObject[] dataEntities) {
        Set<Long> invoiceIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection oldInvEntry = dataEntity.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                invoiceIds.add(oldInvRow.getLong("o_invid"));
            }
            DynamicObjectCollection newInvEntry = dataEntity.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                invoiceIds.add(newInvRow.getLong("n_invid"));
            }
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,invoicestatus",
            new QFilter[] {new QFilter("id", "in", invoiceIds)});

        return Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));

    }

    /**
     * Adds the header and entry fields that the audit logic reads, so they are present on the data
     * entities handed to endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> selectors = e.getFieldKeys();
        selectors.add("org");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("billno");

        selectors.add("o_isprepayinv");
        selectors.add("o_invbillno");
        selectors.add("o_serialno");
        selectors.add("o_apbillno");
        selectors.add("o_usedamt");
        selectors.add("o_apbillid");
        selectors.add("o_applybillno");
        selectors.add("o_applybillid");
        selectors.add("o_applybillid");
        selectors.add("o_invbillno");
        selectors.add("o_invid");

        selectors.add("n_isprepayinv");
        selectors.add("n_invid");
        selectors.add("n_invbillno");
        selectors.add("n_serialno");
        selectors.add("n_blueinvid");
        selectors.add("n_blueinvno");
        selectors.add("n_apbillno");
        selectors.add("n_usedamt");
        selectors.add("n_apbillid");
        selectors.add("n_applybillno");
        selectors.add("n_applybillid");
        selectors.add("n_srctype");
        selectors.add("oldinventry.pid");
        selectors.add("newinventry.pid");
        selectors.add("newinventry.seq");
        selectors.add("oldinventry.seq");
    }
}
