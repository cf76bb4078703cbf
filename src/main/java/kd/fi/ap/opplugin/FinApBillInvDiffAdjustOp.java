/*
 * Redoes the invoice amount difference adjustment on payable bills inside the operation
 * transaction. For each bill it collects the invoice ids of invoice rows with a nonzero used
 * amount. It then releases those invoices while keeping the rows and the source-target links,
 * reloads the bills, rolls back and reapplies the difference adjustment, and saves them. After
 * that it auto-assigns the same invoices again. Last, it compares the bills' current invoice rows
 * with the map built at the start and creates links only for invoices that were not in it.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.FinApBillInvDiffAdjustValidator;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * description: 应付单发票金额差异调整使用的op
 *
 */

public class FinApBillInvDiffAdjustOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(FinApBillInvDiffAdjustOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinApBillInvDiffAdjustValidator());
        // 不判断系统参数
        final AdjustDiffValidator adjustDiffValidator = new AdjustDiffValidator();
        // The system parameter is ignored here, as it is for the adjustment itself through
        // invoiceAdjustParam.setIgnoreSysParam(true) further down.
        adjustDiffValidator.setIgnoreSysParam(true);
        e.addValidator(adjustDiffValidator);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        logger.info("FinApBillInvDiffAdjustOp endOperationTransaction begin");
        DynamicObject[] dataEntities = e.getDataEntities();
        // 1、构建数据
        // key 应付单 id， value 是发票 id
        final Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
        // 全部的发票id
        final List<Long> allInvoiceIds = new ArrayList<>(8);

        for (DynamicObject finApBill : dataEntities) {
            // The set removes repeats within one bill, but allInvoiceIds is a list, so an invoice
            // found on two bills or two rows is listed twice.
            final Set<Long> needReleaseInvoiceIds = new HashSet<>(8);
            final DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                final long invId = invRow.getLong("invid");
                // 去除金额为0 的情况
                if (BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_usedamt")) != 0) {
                    // Rows with a zero used amount are neither released nor treated as already
                    // linked, so processBotpRelation may create a link for them if assignment
                    // gives them an amount.
                    needReleaseInvoiceIds.add(invId);
                    allInvoiceIds.add(invId);
                }
            }
            // Every bill gets an entry, even one with an empty set, so all bills are reloaded and
            // reassigned and processBotpRelation never gets null for a queried bill id.
            bill4InvoiceMap.put(finApBill.getLong("id"), needReleaseInvoiceIds);
        }
        logger.info("FinApBillInvDiffAdjustOp endOperationTransaction bill4InvoiceMap is : " + bill4InvoiceMap);

        final String appId = this.getOption().getVariables().get("appnumber");
        final String operateKey = String.valueOf(this.operateMeta.get("key"));
        // 2、释放发票（不删除发票行，保留BOTP关系）
        final InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // Invoice rows are not deleted and existing links are kept, which is why step 4 only adds
        // links for invoices outside bill4InvoiceMap.
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap).setOperateKey(operateKey).setAppId(appId)
                .setDeleteInvRow(false).setNotDeleteBOTP(true);
        final IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
        // 应付单 ap_finapbill
        dataEntities = BusinessDataServiceHelper.load("ap_finapbill",
                String.join(",", getSelectors()), new QFilter[]{new QFilter("id",
                        "in", bill4InvoiceMap.keySet())});
        // 先回滚发票中的差异金额，再重新调整
        final InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // Runs on the bills reloaded just above by id with the fields from getSelectors, not on
        // the entities the operation received.
        final InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
        invoiceAdjustParam.setIgnoreSysParam(true);
        adjustDiffService.executeAdjustDiff(dataEntities, invoiceAdjustParam);

        // The adjusted bills are saved before invoice assignment runs.
        SaveServiceHelper.save(dataEntities);
        // 3、重新匹配发票
        final AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        // Link creation is turned off here because processBotpRelation creates the links
        // afterwards, and only for newly matched invoices.
        assignInvoiceParam.setBillIds(new ArrayList<>(bill4InvoiceMap.keySet())).setInvoiceIds(allInvoiceIds).setAutoAssign(true)
                .setAppId(appId).setOperateKey(operateKey).setCreateBOTP(false);
        //  匹配发票服务
        final IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
        assignInvoiceService.assign(assignInvoiceParam);

        // 4、为新匹配的发票生成关系
        processBotpRelation(bill4InvoiceMap);

        logger.info("FinApBillInvDiffAdjustOp endOperationTransaction end");
    }

    /**
     * 重新构建发票和单据的关系
     *
     * @param bill4InvoiceMap 单据对应的发票id
     */
    private void processBotpRelation(final Map<Long, Set<Long>> bill4InvoiceMap) {
        // 1、查询最新的应付单信息
        final Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);
        // The query returns one row per invoice row of each bill, so a bill appears once per
        // invoice.
        try (DataSet latestFinApDataSet = QueryServiceHelper.queryDataSet("query",
                "ap_finapbill",
                "id,inventry.invid,inventry.i_usedamt",
                new QFilter[]{new QFilter("id", "in",
                        bill4InvoiceMap.keySet())}, "")) {
            // 2、遍历
            for (Row latestFinApRow : latestFinApDataSet) {
                final Long billId = latestFinApRow.getLong("id");
                final Long invId = latestFinApRow.getLong("inventry.invid");
                final BigDecimal iUserAmt = latestFinApRow.getBigDecimal("inventry.i_usedamt");
                final Set<Long> hasBotpInvIds = bill4InvoiceMap.get(billId);
                // getOrDefault gives a new list that is not yet in the map, and it is stored only
                // once it holds an id.
                final List<Long> needCreateBotpInvIds = needSaveBotpMap.getOrDefault(billId, new ArrayList<>(8));
                // For example, with the map {100 -> {1, 2}} and current rows (100, 1, 50), (100,
                // 3, 20) and (100, 4, 0), only invoice 3 is new with a nonzero amount, giving {100
                // -> [3]}.
                if (iUserAmt != null && BigDecimal.ZERO.compareTo(iUserAmt) != 0 &&
                        !hasBotpInvIds.contains(invId)) {
                    needCreateBotpInvIds.add(invId);
                }
                if (!needCreateBotpInvIds.isEmpty()) {
                    needSaveBotpMap.put(billId, needCreateBotpInvIds);
                }
            }
        }

        if (!needSaveBotpMap.isEmpty()) {
            // 3、重新构建BOTP
            final BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", "ap_finapbill");
            for (Map.Entry<Long, List<Long>> entry : needSaveBotpMap.entrySet()) {
                billRelationBuilder.saveRelation(entry.getValue(), entry.getKey());
            }
        }
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        // Adds the same fields used for the reload, so the operation's own entities also carry
        // what the adjustment reads.
        fieldKeys.addAll(this.getSelectors());
    }

    /**
     * 获取单据需要的属性
     *
     * @return Set
     */
    private Set<String> getSelectors() {
        // Union of the plan split fields and the invoice adjustment fields; the set drops
        // duplicates.
        final Set<String> fieldKeys = new HashSet<>(128);
        // 需要单据中需要使用的字段
        final Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        fieldKeys.addAll(properties);

        final Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
        fieldKeys.addAll(invoiceAdjustSelectors);
        return fieldKeys;
    }

}
