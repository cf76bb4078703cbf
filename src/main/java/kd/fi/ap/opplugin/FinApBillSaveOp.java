/*
 * Implements the save operation for financial payable bills (entity "ap_finapbill") by hooking
 * each phase of the platform operation lifecycle. It registers validators, then normalizes bill
 * data before the transaction opens, and at transaction start marks write-off bills audited and
 * writes new premium bills back to their sources. At transaction end it runs a fixed write-off
 * chain for bills flagged iswrittenoff, in this order: lock and check sources, reverse and redo
 * settlement, fix zero-amount settle status, write back, flag sources, invalidate, remove invoice
 * rows, verify. The instance list writeOffBillPks is shared between WriteOffBillValidator and the
 * later phases, which leave out any bill whose id it holds. After the transaction, the remaining
 * write-off bills are submitted and audited through no-check operations.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.mservice.ApExpenseCostService;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.writtenoffverify.ApWrittenOffVerifyService;
import kd.fi.ap.validator.FinApBillCodeRuleValidator;
import kd.fi.ap.validator.FinApBillImportValidator;
import kd.fi.ap.validator.FinApSubmitPremiumValidator;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.AsstactInfoImportHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.WriteOffUnSettleService;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.FarmTaxValidator;
import kd.fi.arapcommon.validator.SupplierandMaterial4VmiValidator;
import kd.fi.arapcommon.validator.WriteOffBillValidator;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 财务应付保存插件.
 */
public class FinApBillSaveOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(FinApBillSaveOp.class);
    /**
     * Ids held here are excluded from the write-off chain in endOperationTransaction and from
     * submit/audit in afterExecuteOperationTransaction. The same list object is handed to
     * WriteOffBillValidator, so entries added through it are seen by those later phases of this
     * plugin instance. The starting capacity of 1 only sizes the backing array; the list grows as
     * needed.
     */
    private final List<Long> writeOffBillPks = new ArrayList<>(1);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A missing variable counts as not appending, because "true".equals(null) is false. In
        // that case the import validator is added.
        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if (!"true".equals(isAppend)) {
            e.addValidator(new FinApBillImportValidator());
        }
        e.addValidator(new SupplierandMaterial4VmiValidator());
        e.addValidator(new FinApBillCodeRuleValidator());
        e.addValidator(new BillPriceValidator());
        // The validator receives writeOffBillPks itself rather than a copy made here, which is how
        // ids reach the transaction phases below.
        e.addValidator(new WriteOffBillValidator(writeOffBillPks));
        e.addValidator(new FinApSubmitPremiumValidator());
        e.addValidator(new FarmTaxValidator());
        e.addValidator(new BaseDataEnableValidator());

        e.addValidator(new FinPaymentSecurityAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Each helper below returns nothing and works by changing the bills in this array in
        // place. The changed bills are what the save then stores, and the helpers run in the order
        // written.
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction start");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPlanDueDate start");
        // Plan rows are ordered by due date before the book date is set and before the pre-entry
        // clean-up that follows.
        ArApHelper.sortPlanDueDate(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPlanDueDate end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setBookDate start");
        BookDateHelper.billSavesetBookDate(entities, false);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setBookDate end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry start");
        // Empty pre-entry rows are removed before the remaining pre-entries are sorted by date.
        ArApRecOrPayBillHelper.removeEmptyPreEntry(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate start");
        ArApRecOrPayBillHelper.sortPreEntryByDate(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setFinDecuAmt start");
        ApFarmTaxAmtHelper.setFinDecuAmt(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setFinDecuAmt end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction putUnallocatedAmt start");
        // Affects only bills flagged iswrittenoff; see putUnallocatedAmt for how each detail row's
        // value is chosen.
        putUnallocatedAmt(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction putUnallocatedAmt end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setAsstactInfoForImport start");
        // This step and the plan split below both decide for the whole batch from the first bill's
        // billsrctype. They therefore need a non-empty array.
        setAsstactInfoForImport(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setAsstactInfoForImport end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport start");
        splitPlanEntryForImport(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport end");
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setImptSuppliers start");
        // Only bills with source type "1" or "3" and supplier counterparties are affected.
        setImptSuppliers(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setImptSuppliers end");
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeSubEntry start");
        // Detail sub-entries are cleared only when the save appends entry rows; otherwise this
        // call changes nothing.
        removeSubEntry(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeSubEntry end");
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction end");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinApBillSaveOp.beginOperationTransaction start");

        logger.info("FinApBillSaveOp.beginOperationTransaction appendAmt start");
        // Runs first in this phase: in append mode a write-off bill throws here, before the
        // status, repair and premium steps can run.
        appendAmt(entities);
        logger.info("FinApBillSaveOp.beginOperationTransaction appendAmt end");

        logger.info("FinApBillSaveOp.beginOperationTransaction writeOffBillSetAuditStatus start");
        // Write-off bills are stored with status "C", an auditor and an audit date already set.
        // This is why afterExecuteOperationTransaction can submit and audit them with the no-check
        // operations.
        writeOffBillSetAuditStatus(entities);
        logger.info("FinApBillSaveOp.beginOperationTransaction writeOffBillSetAuditStatus end");

        logger.info("FinApBillSaveOp.beginOperationTransaction repairFinApBillDatas start");
        ArApDataRepairHelper.repairFinApBillDatas(entities);
        logger.info("FinApBillSaveOp.beginOperationTransaction repairFinApBillDatas end");

        logger.info("FinApBillSaveOp.beginOperationTransaction premiumSaveDispose start");
        //过滤出是保证金，且没有被冲销的应付单
        DynamicObject[] premiumBills = Stream.of(entities)
                .filter(entity -> entity.getBoolean("ispremium") && !entity.getBoolean("iswrittenoff"))
                .toArray(DynamicObject[]::new);

        // The filter keeps premium bills that are not themselves write-offs. premiumSaveDispose
        // then drops any whose id already exists in ap_finapbill, so source write-back happens
        // only for premium bills not yet stored.
        premiumSaveDispose(premiumBills);
        logger.info("FinApBillSaveOp.beginOperationTransaction premiumSaveDispose end");

        logger.info("FinApBillSaveOp.beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        logger.info("FinApBillSaveOp.endOperationTransaction start");

        // Transfer-pay and premium bills must carry a bill number by this point. An empty billno
        // for either kind throws and stops the whole save, while other bills may keep an empty
        // number.
        for (DynamicObject bill : entities) {
            if (ObjectUtils.isEmpty(bill.getString("billno")) && (bill.getBoolean("istanspay") || bill.getBoolean("ispremium"))) {
                throw new KDBizException(ResManager.loadKDString("财务应付未按要求填写“单据编号”且未找到满足条件的编码规则，请检查。", "FinApBillSaveOp_5", "fi-arapcommon", new Object[0]));
            }
        }
        logger.info("FinApBillSaveOp.endOperationTransaction expense start");
        // ExpenseIdsByBotp returns a map from detail-entry id to a string. When the map is
        // non-empty, saveExpenseFiled reloads the bills and writes each value into
        // e_expensebillids_tag.
        ApExpenseCostService exService = new ApExpenseCostService();
        Map<Long, String> expenseFiledMap = exService.ExpenseIdsByBotp(e.getDataEntities());
        if (expenseFiledMap != null && expenseFiledMap.size() > 0) {
            saveExpenseFiled(e.getDataEntities(), expenseFiledMap);
        }
        logger.info("FinApBillSaveOp.endOperationTransaction expense end");
        // Only bills flagged iswrittenoff and absent from writeOffBillPks enter the chain below.
        // Example: three bills, two written off and one of those two listed in writeOffBillPks,
        // leaves one bill. With none left the method returns early.
        List<DynamicObject> writeOffBills = Stream.of(entities).filter(entity -> entity.getBoolean("iswrittenoff")).collect(Collectors.toList());

        writeOffBills = writeOffBills.stream().filter(bill -> !writeOffBillPks.contains(bill.getLong("id"))).collect(Collectors.toList());
        if (writeOffBills.size() == 0) {
            return;
        }

        logger.info("FinApBillSaveOp.endOperationTransaction addWriteOffCtrl start");
        // Comes first in the chain: it places write-off concurrency control on the source bills
        // and throws if any source already has hadwrittenoff set.
        addWriteOffCtrl(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction addWriteOffCtrl end");

        logger.info("FinApBillSaveOp.endOperationTransaction settle start");
        // Reverses each source's settlement, settles the source against its write-off bill, pushes
        // journals and creates reversing premium bills.
        executeSettle(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction settle end");

        logger.info("FinApBillSaveOp.endOperationTransaction updateSettleStatusZeroBills start");
        // Runs after settlement and reloads bills whose stored settlestatus is still "unsettle".
        // Only write-off bills that settlement left unsettled can be switched to settled here.
        updateSettleStatusZeroBills(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction updateSettleStatusZeroBills start");

        logger.info("FinApBillSaveOp.endOperationTransaction writebackbus start");
        // The false flag and the write-off list are passed straight to BusWoffHelper for the
        // business write-back on save.
        BusWoffHelper.finWriteOffWriteBackBusForSave(false, writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction writebackbus end");

        logger.info("FinApBillSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus start");
        // Sets hadwrittenoff on the sources. Because addWriteOffCtrl rejects sources with that
        // flag, a later attempt to write off the same source fails.
        writeBackSrcBillWrittenStatus(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus start");

        logger.info("FinApBillSaveOp.endOperationTransaction invalidBill start");
        // The source bills are invalidated, not the write-off bills themselves.
        invalidBill(writeOffBills.toArray(new DynamicObject[0]));
        logger.info("FinApBillSaveOp.endOperationTransaction invalidBill end");

        logger.info("FinApBillSaveOp.endOperationTransaction writeBackScmcBill start");
        // The true flag is passed to the helper together with the write-off bills for the
        // supply-chain write-back.
        ArApProcessParamsHelper.writeBackScmcBill(writeOffBills.toArray(new DynamicObject[0]), true);
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackScmcBill end");

        logger.info("FinApBillSaveOp.endOperationTransaction delInvEntrys start");
        // Invoice rows are removed from the sources and their premium bills; sources that lose no
        // rows have their invoice match records unarticulated instead.
        delInvEntrys(writeOffBills.toArray(new DynamicObject[0]));
        logger.info("FinApBillSaveOp.endOperationTransaction delInvEntrys end");

        logger.info("FinApBillSaveOp.endOperationTransaction verify start");
        // Verification runs last, after settlement, invoice clean-up and the source status
        // updates.
        executeVerify(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction verify end");
        logger.info("FinApBillSaveOp.endOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] datas = e.getDataEntities();
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction start");

        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction recordTaxLog start");
        // Tax logging covers every saved bill, with false passed as the helper's second argument.
        TaxHelper.recordTaxLog(datas, false);
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction recordTaxLog end");

        // Keeps every saved bill whose id is not in writeOffBillPks. The iswrittenoff filter is
        // applied inside executeWriteOffBillSubmitAndAudit.
        DynamicObject[] writeOffBills = Stream.of(datas).filter(data -> !writeOffBillPks.contains(data.getLong("id"))).toArray(DynamicObject[]::new);
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit start");
        executeWriteOffBillSubmitAndAudit(writeOffBills);
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit end");

        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction end");
    }

    /**
     * Collects source ids into a set, so two write-off bills of one source count once. It
     * registers write-off concurrency control on those ids inside the current transaction, then
     * reloads the sources and throws at the first one already flagged hadwrittenoff.
     */
    private void addWriteOffCtrl(List<DynamicObject> writeOffBills) {
        Set<Long> srcBillIds = new HashSet<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            srcBillIds.add(writeOffBill.getLong("sourcebillid"));
        }
        ConcurrencyCtrlUtil.addCtrlInTX("ap_finapbill", ConcuCtrlBizEnum.WRITEOFF.getValue(), srcBillIds, false);

        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill", "id,hadwrittenoff", new QFilter[]{new QFilter("id", "in", srcBillIds)});
        for (DynamicObject srcBill : srcBills) {
            if (srcBill.getBoolean("hadwrittenoff")) {
                throw new KDBizException(ResManager.loadKDString("源单已经被冲销，请检查。", "FinApBillSaveOp_3", "fi-ap-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 审核保证金单，同时财务应付保证金回写到源单.
     *
     * @param finBills 保证金单集合
     */
    private void premiumSaveDispose(DynamicObject[] finBills) {
        // Returns only premium bills not yet found in the database. An empty result means nothing
        // is written back and no source is saved.
        List<DynamicObject> noSavedPremiumBills = getNoSavedPremiumBills(finBills);
        if (noSavedPremiumBills.isEmpty()) {
            return;
        }
        // Source ids may repeat when several premium bills share a source; the IN filter still
        // loads each source once.
        List<Long> premiumSourceBillIds = new ArrayList<>(noSavedPremiumBills.size());
        for (DynamicObject bill : noSavedPremiumBills) {
            premiumSourceBillIds.add(bill.getLong("sourcebillid"));
        }

        QFilter[] sourceBillFilters = new QFilter[]{new QFilter("id", "in", premiumSourceBillIds)};
        // Starts from the field list FinApBillHandleHelper gives for lock write-back. It adds
        // creator, copied onto the premium bill, and billno, used in the error message.
        List<String> selectors = FinApBillHandleHelper.getLockWBSelector();
        selectors.add("creator");
        selectors.add("billno");
        DynamicObject[] sourceFinBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", selectors), sourceBillFilters);

        // Keyed by pk value so that each premium bill can find its source through its
        // sourcebillid.
        Map<Object, DynamicObject> sourceFinBillsMap = new HashMap<>(sourceFinBills.length);
        for (DynamicObject finBill : sourceFinBills) {
            sourceFinBillsMap.put(finBill.getPkValue(), finBill);
        }

        for (DynamicObject premiumBill : noSavedPremiumBills) {
            // 回写源单
            Long sourceBillId = premiumBill.getLong("sourcebillid");
            DynamicObject sourceFinBill = sourceFinBillsMap.get(sourceBillId);
            // 用源单的创建人修改保证金单的创建人
            Object srcCreator = sourceFinBill.get("creator");
            // Creator and modifier of the premium bill both take the source bill's creator before
            // the write-back runs.
            premiumBill.set("creator", srcCreator);
            premiumBill.set("modifier", srcCreator);
            PremiumWBFinBillServiceHelper.saveWriteBack(sourceFinBill, premiumBill);

            String billno = sourceFinBill.getString("billno");
            DynamicObjectCollection entryCol = sourceFinBill.getDynamicObjectCollection("detailentry");
            // After the write-back, each source detail row is checked against its own total. A
            // positive e_pricetaxtotal fails when lockedamt is larger; a negative one fails when
            // lockedamt is smaller. Examples: 100 total with 120 locked fails, -100 total with
            // -120 locked fails, and a zero total never fails. Any failure throws before the
            // sources are saved.
            for (DynamicObject entryInfo : entryCol) {
                BigDecimal price = entryInfo.getBigDecimal("e_pricetaxtotal");
                BigDecimal lockedAmt = entryInfo.getBigDecimal("lockedamt");
                if (price.compareTo(BigDecimal.ZERO) > 0 && lockedAmt.compareTo(price) > 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("编码为【%s】的应付单质保金金额超过单据的未锁定金额，审核失败，请检查单据信息。", "FinApBillSaveOp_0",
                                    "fi-ap-opplugin", new Object[0]), billno));
                } else if (price.compareTo(BigDecimal.ZERO) < 0 && lockedAmt.compareTo(price) < 0) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("编码为【%s】的应付单质保金金额超过单据的未锁定金额，审核失败，请检查单据信息。", "FinApBillSaveOp_0",
                                    "fi-ap-opplugin", new Object[0]), billno));
                } else {
                    continue;
                }
            }
        }

        // 保存源单
        SaveServiceHelper.save(sourceFinBills);
    }

    /**
     * 过滤出没有保存到库的保证金单集合
     *
     * @param finBills 财务应付单
     * @return 保证金单集合
     */
    private List<DynamicObject> getNoSavedPremiumBills(DynamicObject[] finBills) {
        // Non-premium bills are dropped. Premium bills whose pk value EmptyUtils reports empty are
        // always kept; those with a pk are kept only if no ap_finapbill row with that id is found.
        List<Object> premiumBillIds = new ArrayList<>(1);
        List<DynamicObject> premiumBills = new ArrayList<>(1);
        // 判断保证金单是否已经保存过了分别添加
        for (DynamicObject bill : finBills) {
            if (bill.getBoolean("ispremium")) {
                premiumBills.add(bill);
                Object pkValue = bill.getPkValue();
                if (!EmptyUtils.isEmpty(pkValue)) {
                    premiumBillIds.add(pkValue);
                }
            }
        }

        // 已经保存过了的则过滤出去
        if (!premiumBillIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", premiumBillIds)};
            DynamicObjectCollection savedPremiumBills =
                    QueryServiceHelper.query("ap_finapbill", "id", filters);

           // Example: premium bills 11 and 12, with only 11 found in the database, leave bill 12
           // in the returned list. The list is changed in place through the iterator, which avoids
           // a concurrent-modification failure.
           Set<Long> savedPremiumBillIds =
                    savedPremiumBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
            Iterator<DynamicObject> iterator = premiumBills.iterator();
            while (iterator.hasNext()) {
                DynamicObject premiumBill = iterator.next();
                Long billId = premiumBill.getLong("id");
                if (savedPremiumBillIds.contains(billId)) {
                    iterator.remove();
                }
            }
        }
        return premiumBills;

    }

    /**
     * For each write-off bill in turn, this reverses the source's settlement records at the
     * write-off book date and reloads the source. It then settles the source (main row) against
     * the write-off bill (assistant row) as an automatic settlement and pushes journals for the
     * write-off bill. Finally it creates reversing premium bills for any premium bills linked to
     * the source.
     */
    private void executeSettle(List<DynamicObject> writeOffBills) {
        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.APWRITEOFF.getValue());

        JournalService journalService = new JournalService();
        for (DynamicObject writeOffBill : writeOffBills) {
            long srcBillID = writeOffBill.getLong("sourcebillid");
            Date bookDate = writeOffBill.getDate("bookdate");

            try {
                // A KDBizException from the reversal is re-thrown with its message inside a
                // localized prefix. It still ends the whole save, and no later bill is settled.
                WriteOffUnSettleService unSettleService = new WriteOffUnSettleService(srcBillID, bookDate, false);
                unSettleService.unSettle();
            } catch (KDBizException e) {
                String message = e.getMessage();
                throw new KDBizException(String.format(ResManager.loadKDString("结算记录红冲失败：%s", "FinApBillSaveOp_1",
                        "fi-ap-opplugin", new Object[0]), message));
            }

            // Loaded after unSettle, so the settlement that follows sees whatever the reversal
            // saved.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID, "ap_finapbill");

            DynamicObject[] mainRows = {srcBill};
            DynamicObject[] asstRows = {writeOffBill};
            SettleSchemeVO scheme = new SettleSchemeVO();
            // The settle parameter of the source's org is fetched for every bill. A value of 1
            // sets onlyByBotp on the scheme; any other value keeps the scheme's default.
            int settleParam = ArApHelper.getApSettleParam(srcBill.getLong("org.id"));
            if (settleParam == 1) {
                scheme.setOnlyByBotp(true);
            }

            // The journal push needs the settlement to have happened first, so these two calls keep
            // this order.
            service.settle(mainRows, asstRows, scheme, SettleTypeEnum.AUTO.getValue());

            // 结算会生成日记账
            journalService.pushAndSaveJournals(new DynamicObject[]{writeOffBill});

            //如果源单关联财务应付保证金则需要生成反保证金单
            List<DynamicObject> finPrems = FinapPremHelper.gettargetFinPrem(srcBill);
            // Each linked premium bill is pushed through the given conversion rule into new
            // ap_finapbill data, which is then saved through the standard save operation.
            // assertResult throws on a failed save, and an empty push result is simply skipped.
            if (finPrems != null && finPrems.size() > 0) {
                for (DynamicObject finPrem : finPrems) {
                    DynamicObject[] writeFin = BOTPHelper.push("ap_finapbill", "ap_finapbill",
                            "520819751337865216", finPrem, ResManager.loadKDString("财务应付单冲销失败。",
                                    "FinApBillSaveOp_2", "fi-ap-opplugin", new Object[0]));

                    if (writeFin.length > 0) {
                        OperationResult saveReault = OperationServiceHelper.executeOperate("save",
                                "ap_finapbill", writeFin, OperateOption.create());
                        OperationHelper.assertResult(saveReault);
                    }
                }

            }
        }
    }

    /**
     * Bill types listed by VerifyServiceHelper.getExcludeBillTypeNum are skipped. If the source
     * already has write-off-typed verify records, a distributed task is registered through
     * newVerify. Otherwise red verify records are generated and the write-off verification is run
     * directly. The verifyService instance is shared by all bills.
     */
    private void executeVerify(List<DynamicObject> writeOffBills) {
        ApWrittenOffVerifyService verifyService = new ApWrittenOffVerifyService();

        for (DynamicObject writeOffBill : writeOffBills) {
            String billEntityKey = writeOffBill.getDataEntityType().getName();
            long srcBillID = writeOffBill.getLong("sourcebillid");
            String billType = writeOffBill.getString("billtypeid.number");
            if (VerifyServiceHelper.getExcludeBillTypeNum().contains(billType)) {
                continue;
            }

            // The parameter carries the write-off bill's remark, id, org, source id, book date and
            // business date. newVerify and the direct path both read it.
            RedVerifyRecordParam redVerifyRecordParam = new RedVerifyRecordParam();
            redVerifyRecordParam.setRemark(writeOffBill.getString("remark"));
            redVerifyRecordParam.setBillId(writeOffBill.getLong("id"));

            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(writeOffBill.getLong("org.id"));
            redVerifyRecordParam.setOrgIds(orgIds);
            redVerifyRecordParam.setSourcebillId(srcBillID);
            redVerifyRecordParam.setBookDate(writeOffBill.getDate("bookdate"));
            redVerifyRecordParam.setBizDate(writeOffBill.getDate("bizdate"));

            // Any write-off-typed verify record on the source sends the bill down the newVerify
            // path, and the continue skips the direct verification calls.
            List<Long> verifyRecordIds = getVerifyRecordIds(srcBillID);
            if (verifyRecordIds.size() > 0) {
                newVerify(redVerifyRecordParam, verifyRecordIds);
                continue;
            }

            verifyService.finGenerateRedVerifyRecord(redVerifyRecordParam, billEntityKey);
            verifyService.finWrittenOffVerify(redVerifyRecordParam, billEntityKey, false);
        }
    }


    /**
     * Marks every distinct source bill hadwrittenoff and saves them in one call. Only id and
     * hadwrittenoff are loaded, and those are the fields set.
     */
    private void writeBackSrcBillWrittenStatus(List<DynamicObject> writeOffBills) {
        Set<Long> hadWrittenOffBillIds = new HashSet<>(writeOffBills.size());

        for (DynamicObject writeOffBill : writeOffBills) {
            hadWrittenOffBillIds.add(writeOffBill.getLong("sourcebillid"));
        }

        if (EmptyUtils.isNotEmpty(hadWrittenOffBillIds)) {
            DynamicObject[] hadWrittenOffBills = BusinessDataServiceHelper.load("ap_finapbill", "id,hadwrittenoff", new QFilter[]{new QFilter("id", "in",
                    hadWrittenOffBillIds)});
            for (DynamicObject hadWrittenOffBill : hadWrittenOffBills) {
                hadWrittenOffBill.set("hadwrittenoff", Boolean.TRUE);
            }

            SaveServiceHelper.save(hadWrittenOffBills);
        }
    }

    private void writeOffBillSetAuditStatus(DynamicObject[] entities) {
        // The current user is loaded once from the cache, and one Date is shared, so all write-off
        // bills in the batch get the same auditor and audit date. Other bills are left unchanged.
        Long curUserPk = RequestContext.get().getCurrUserId();
        DynamicObject curUser = BusinessDataServiceHelper.loadSingleFromCache(curUserPk, "bos_user");
        Date curDate = new Date();
        for (DynamicObject bill : entities) {
            if (bill.getBoolean("iswrittenoff")) {
                bill.set("billstatus", "C");
                bill.set("auditor", curUser);
                bill.set("auditdate", curDate);
            }
        }
    }

    private void newVerify(RedVerifyRecordParam redVerifyRecordParam, List<Long> verifyRecordIds) {
        // The map describes a charge-against on cal_purwfrecord records with bill type
        // ap_finapbill, plus book date, business date and remark. caBillIdMapping pairs the source
        // bill id with the write-off bill id.
        Map<Object, Object> schemaMap = new HashMap<>(2);
        schemaMap.put("recordType", "cal_purwfrecord");
        schemaMap.put("recordPk", verifyRecordIds);
        schemaMap.put("caBillType", "ap_finapbill");
        schemaMap.put("bookDate", redVerifyRecordParam.getBookDate());
        schemaMap.put("bizDate", redVerifyRecordParam.getBizDate());
        schemaMap.put("remark", redVerifyRecordParam.getRemark());
        Map<Object, Object> caBillIdMapping = new HashMap<>(2);
        caBillIdMapping.put(redVerifyRecordParam.getSourcebillId(), redVerifyRecordParam.getBillId());
        schemaMap.put("caBillIdMapping", caBillIdMapping);
        // A new global id on every call gives each registration its own uniquekey, even when the
        // same bill is verified again.
        long uniqueKey = DB.genGlobalLongId();
        schemaMap.put("uniquekey", uniqueKey);

        CommonParam param = new CommonParam();
        param.put("schemamap", schemaMap);

        // The schema map is wrapped in a CommonParam and registered with ECServiceHelper for the
        // ap_writtenoff business instead of being executed inline here.
        ECServiceHelper.beginAndRegister("ap_writtenoff", "", "mpscmm", "mscommon", "ChargeAgainstRecordImpl", param, "");
    }

    /** 调整表头金额时使用的锁，同一时间只允许一个线程进入 */
    private static final ReentrantLock lock = new ReentrantLock();
    /** 需要保存到上下文的字段 */
    private final String[] filedKeys = {"pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax",
            "uninvoicedamt", "unverifyamount", "unsettleamount", "unsettleamountbase", "adjustamount", "adjustlocalamt"};

    /**
     * 追加分录保存时不允许冲销单
     * @param datas 单据数据
     */
    private void appendAmt(DynamicObject[] datas) {
        // Outside append-entry-rows mode nothing is checked. Inside it, the first iswrittenoff
        // bill found throws and stops the save.
        if (isAppendEntryRows()) {

            for(DynamicObject data : datas) {
                if(data.getBoolean("iswrittenoff")) {
                    throw new KDBizException(ResManager.loadKDString("财务应付单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录请参考社区文档，采用后台冲销的方式处理:https://community.example/knowledge/writtenoff", "FinApBillSaveOp_4", "fi-ap-opplugin", new Object[0]));
                }
            }
        }
    }

    private boolean isAppendEntryRows() {

        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        // An absent variable yields false; only the exact string "true" means rows are being
        // appended.
        return "true".equals(isAppend);
    }

    /**
     * 调整表头金额
     * @param datas 数据
     */
    @Deprecated
    private void appendHeadAmt(DynamicObject[] datas) {
        try {
            // 加锁，避免映射的map被其他对同一数据的线程赋值
            lock.lock();
            for (DynamicObject data : datas) {
                String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
                Map<String, BigDecimal> amtMap = new HashMap<>(16);
                if (amtJson != null) {
                    amtMap = SerializationUtils.fromJsonString(amtJson, Map.class);
                    for (String filedKey : this.filedKeys) {
                        data.set(filedKey, data.getBigDecimal(filedKey).add(amtMap.getOrDefault(filedKey, BigDecimal.ZERO)));
                    }
                }
                buildAmtMap(amtMap, data);
                ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 重新调整付款计划的金额
     * @param datas 数据
     */
    @Deprecated
    private void appendPlanAmt(DynamicObject[] datas) {

        String selector = "settlementtype,basecurrency,currency,exchangerate,paycond,pricetaxtotal,"
            + "duedate,termsdate,pricetaxtotalbase,planentity.seq,planentity.planpricetax,"
            + "planentity.unplanlockamt,planentity.unplansettleamt,planentity.planpricetaxloc,"
            + "planentity.unplansettlelocamt,planentity.planduedate,planentity.plansettletype,planentity.e_freezestate";
        List<Long> ids = Stream.of(datas).map(data -> data.getLong("id")).collect(Collectors.toList());
        DynamicObject[] dbFinApBills =
            BusinessDataServiceHelper.load("ap_finapbill", selector, new QFilter[]{new QFilter("id", "in", ids)});
        if (dbFinApBills.length == 0) {
            return;
        }
        Map<Long, DynamicObject> dbFinApMap = new HashMap<>(dbFinApBills.length);
        for (DynamicObject dbFinApBill : dbFinApBills) {
            dbFinApMap.put(dbFinApBill.getLong("id"), dbFinApBill);
        }
        FinPlanRowService planRowService = new FinPlanRowService();
        for (DynamicObject finApBill : datas) {
            Date planMaxDuedate = null;
            final int baseprecision = finApBill.getInt("basecurrency.amtprecision");
            final int amtprecision = finApBill.getInt("currency.amtprecision");
            Date termsDate = finApBill.getDate("termsdate");
            if (termsDate == null) {
                termsDate = planRowService.getTermsDate(finApBill);
                finApBill.set("termsdate", termsDate);
            }
            List<PlanRow> planRows = planRowService.calculatePlanRows(finApBill, termsDate);
            DynamicObject settlementType = finApBill.getDynamicObject("settlementtype");
            BigDecimal amt = BigDecimal.ZERO;
            BigDecimal amtLoc = BigDecimal.ZERO;
            BigDecimal rate = finApBill.getBigDecimal("exchangerate");
            DynamicObjectCollection planEntryDatas = finApBill.getDynamicObjectCollection("planentity");
            DynamicObjectCollection dbPlanEntryDatas = dbFinApMap.get(finApBill.getLong("id")).getDynamicObjectCollection("planentity");
            planEntryDatas.clear();
            for (int i = 0; i <planRows.size();i++) {
                DynamicObject  planEntry = new DynamicObject(planEntryDatas.getDynamicObjectType()) ;
                PlanRow planRow = planRows.get(i);
                DynamicObject  dbPlanRow = dbPlanEntryDatas.get(i) ;
                Date palnDuedate = planRow.getDueDate();
                BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision,RoundingMode.HALF_UP);
                BigDecimal planAmtLoc = planAmt.multiply(rate).setScale(baseprecision,RoundingMode.HALF_UP);
                amt = amt.add(planAmt.setScale(amtprecision, RoundingMode.HALF_UP));
                amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, RoundingMode.HALF_UP));
                //最后一行的金额要考虑舍差
                if (i == planRows.size() - 1) {
                    BigDecimal pricetaxtotal = finApBill.getBigDecimal("pricetaxtotal");
                    BigDecimal pricetaxtotalbase = finApBill.getBigDecimal("pricetaxtotalbase");
                    if (amt.compareTo(pricetaxtotal) > 0) {
                        BigDecimal price = amt.subtract(pricetaxtotal);
                        planAmt = planAmt.subtract(price);
                    } else if (amt.compareTo(pricetaxtotal) < 0) {
                        BigDecimal price = pricetaxtotal.subtract(amt);
                        planAmt = planAmt.add(price);
                    }
                    if (amtLoc.compareTo(pricetaxtotalbase) > 0) {
                        BigDecimal priceLoc = amtLoc.subtract(pricetaxtotalbase);
                        planAmtLoc = planAmtLoc.subtract(priceLoc);
                    } else if (amtLoc.compareTo(pricetaxtotalbase) < 0) {
                        BigDecimal priceLoc = pricetaxtotalbase.subtract(amtLoc);
                        planAmtLoc = planAmtLoc.add(priceLoc);
                    }
                }
                planEntry.set("id", dbPlanRow.getLong("id"));
                planEntry.set("seq", i + 1);
                planEntry.set("planpricetax", planAmt);
                planEntry.set("unplanlockamt", planAmt);
                planEntry.set("unplansettleamt", planAmt);
                planEntry.set("planpricetaxloc", planAmtLoc);
                planEntry.set("unplansettlelocamt", planAmtLoc);
                planEntry.set("planduedate",palnDuedate);
                planEntry.set("plansettletype",settlementType);
                planEntry.set("e_freezestate", "unfreeze");
                if (planMaxDuedate == null) {
                    planMaxDuedate = palnDuedate;
                } else if (palnDuedate != null){
                    planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
                }
                planEntryDatas.add(planEntry);
            }
            if (finApBill.getDate("duedate") == null && planMaxDuedate != null) {
                finApBill.set("duedate", planMaxDuedate);
            }
            //清除库中原始的付款计划数据
            dbPlanEntryDatas.clear();
        }
        SaveServiceHelper.save(dbFinApBills);
    }

    /**
     * 构建需要保存到上下文的字段集合
     * @param amtMap 金额map
     * @param data 数据
     */
    private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
        for (String filedKey : this.filedKeys) {
            amtMap.put(filedKey, data.getBigDecimal(filedKey));
        }
    }

    /**
     * Selects ap_verifyrecord rows whose entry bill id is the given source and narrows them with
     * ArApXDBHelper's filter for ap_finapbill. It keeps only records with a writeofftypeid that is
     * neither null nor zero. An empty list sends executeVerify down the direct red-record path.
     */
    private List<Long> getVerifyRecordIds(Long id) {
        List<Long> verifyRecordIds = new ArrayList<>(2);
        QFilter asstFilter = new QFilter("entry.e_billid", "in", id);
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ap_finapbill", new Long[]{id}, false);
        asstFilter.and(commonFilter);

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet recordAssts = QueryServiceHelper.queryDataSet("queryVR4Asst",
                "ap_verifyrecord",
                "id,writeofftypeid",
                new QFilter[]{asstFilter},
                null)) {
            for (Row record : recordAssts) {
                Long writeoffTypeId = record.getLong("writeofftypeid");
                // 冲销记录
                if (writeoffTypeId != null && writeoffTypeId != 0) {
                    verifyRecordIds.add(record.getLong("id"));
                }
            }
        }
        return verifyRecordIds;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adds the fields that the steps of this plugin read, so the loaded bills carry them:
        // write-off flags, source ids, amounts, plan rows, pre-entries and invoice-related keys.
        // The Set removes duplicates among these keys before they are appended in one call.
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> props = new HashSet<>(50);
        props.add("iswrittenoff");
        props.add("hadwrittenoff");
        props.add("sourcebillid");
        props.add("sourcebilltype");
        props.add("isadjust");
        props.add("istanspay");
        props.add("pricetaxtotal");
        props.add("payproperty");
        props.add("ispremium");
        props.add("billno");
        props.add("bookdate");
        props.add("quotation");
        props.add("asstacttype");
        props.add("biztype");
        props.add("material");
        props.add("billsrctype");
        props.add("org");
        props.add("configuredcode");
        props.add("bizdate");
        props.add("asstact");
        props.add("billtypeid");
        props.add("detailentry.corebillid");
        props.add("detailentry.corebillentryid");
        props.add("detailentry.corebilltype");
        props.add("detailentry.e_baseunitqty");
        props.add("detailentry.e_pricetaxtotal");
        props.add("detailentry.e_conbillentity");
        props.add("detailentry.e_conbillid");
        props.add("detailentry.e_conbillentryid");
        props.add("detailentry.lockedamt");
        props.add("detailentry.unlockamt");
        props.add("detailentry.quantity");
        props.add("detailentry.e_verifybaseqty");
        props.add("detailentry.verifyquantity");
        props.add("detailentry.unverifyquantity");
        props.add("planentity.planduedate");
        props.add("preentry.y_billid");
        props.add("preentry.y_date");
        props.add("remark");
        props.add("detailentry.material");
        props.add("detailentry.measureunit");
        props.add("detailentry.e_unitconvertrate");
        props.add("detailentry.configuredcode");
        props.add("isperiod");
        props.add("isincludetax");
        props.add("detailentry.discountmode");
        props.add("detailentry.discountrate");
        props.add("detailentry.pricetax");
        props.add("detailentry.price");
        props.add("duedate");
        props.add("planentity.planpricetax");
        props.add("planentity.planlockedamt");
        props.add("planentity.unplanlockamt");
        props.add("planentity.plansettledamt");
        props.add("planentity.unplansettleamt");
        props.add("e_amountbase");
        props.add("basecurrency");
        props.add("istaxdeduction");
        props.add("e_pricetaxtotalbase");
        props.add("curdeductibleamt");
        props.add("intercostamt");
        props.add("e_unallocatedamt");
        props.add("deductiblerate");
        props.add("payeebanknum");
        props.add("bebank");
        props.add("settlementtype");
        props.add("e_farmproducts");
        props.add("splitscheme");
        props.add("e_taxlocalamt");
        props.add("taxrate");
        props.add("detailentry.ispresent");
        props.add("invoicebiztype");
        props.add("relationpay");
        props.add("e_taxdiffamt");
        props.add("e_amountdiffamt");
        props.add("e_pricetaxdiffamt");
        props.add("unsettleamt");
        props.add("settledamt");
        props.add("settleamount");
        props.add("unsettleamount");
        props.add("amountbase");
        props.add("taxlocamt");
        props.add("pricetaxtotalbase");
        props.add("unsettleamountbase");
        props.add("adjustlocalamt");
        props.add("tax");
        props.add("amount");
        props.add("adjustamount");
        props.add("e_tax");
        props.add("discountamount");
        props.add("discountlocalamt");
        props.add("e_amount");
        props.add("unsettleamtbase");
        props.add("e_adjustamount");
        props.add("e_adjustlocalamt");
        props.add("planpricetaxloc");
        props.add("unplansettlelocamt");
        props.add("unverifyamount");
        props.add("p_sourcebillid");
        props.add("p_sourcebillentryid");
        props.add("settleversion");
        props.add("preentry.seq");
        props.add("haspaperticket");
        props.add("planentity.plancorebillid");
        props.add("planentity.p_splitdimensionid");
        props.add("planentity.seq");
        props.add("paycond");
        props.add("entry.e_splitdimensionid");
        // The handle-helper selector and the split-scheme dimension fields are added on top of the
        // fixed list, so splitPlanEntry and the lock write-back find their fields.
        props.addAll(FinApBillHandleHelper.getSelector());
        // 拆分方案维度
        props.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(false));
        fieldKeys.addAll(props);
    }

    private void executeWriteOffBillSubmitAndAudit(DynamicObject[] entities) {
        List<Long> writeOffBillIds = new ArrayList<>(16);

        for (DynamicObject entity : entities) {
            boolean isWriteOff = entity.getBoolean("iswrittenoff");
            if (isWriteOff) {
                writeOffBillIds.add(entity.getLong("id"));
            }
        }

        // With no iswrittenoff bill, neither operation runs and no voucher call is made.
        if (EmptyUtils.isEmpty(writeOffBillIds)) {
            return;
        }

        // The same option object, with ishasright "true", WF "false" and mutex_writeback "false",
        // is used for both the submit and the audit.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        // assertResult throws when the submit fails, so audit and the voucher call then never run.
        // Audit failure likewise stops the voucher call.
        OperationResult submitResult = OperationServiceHelper.executeOperate("nochecksubmit", "ap_finapbill", writeOffBillIds.toArray(new Object[0]), option);
        OperationHelper.assertResult(submitResult);

        OperationResult auditResult = OperationServiceHelper.executeOperate("nocheckaudit", "ap_finapbill", writeOffBillIds.toArray(new Object[0]), option);
        OperationHelper.assertResult(auditResult);

        // 凭证白名单
        Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityType.getName(),
                "nocheckaudit", writeOffBillIds, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);

        // The voucher call's result is only logged; a false or null value does not stop the
        // method.
        logger.info("Voucher Insert White List result: " + isSuccess);
    }

    private void invalidBill(DynamicObject[] dataEntities) {
        // Source ids are parsed from the string form of sourcebillid and are not de-duplicated. An
        // empty array returns without calling the invalidation service.
        Object[] pkIds = Arrays.stream(dataEntities)
                .filter(entity -> entity.getBoolean("iswrittenoff"))
                .map(entity -> Long.valueOf(entity.getString("sourcebillid")))
                .toArray();
        if (EmptyUtils.isEmpty(pkIds)) {
            return;
        }
        ValidOperationServiceHelper.invalid("ap_finapbill", pkIds);
    }

    /**
     * 如果打开了下推自动保存则在此处清空子单据体.
     * @param entities 财务应付单
     */
    private void removeSubEntry(DynamicObject[] entities) {
        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if ("true".equals(isAppend)) {
            // Each detail row's type is checked for a subentryentity property before clearing, so
            // rows whose type has no such property are skipped.
            for (DynamicObject data : entities) {
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entryList) {
                    Optional<IDataEntityProperty> findFirst = entry.getDataEntityType().getProperties().stream().filter(p -> "subentryentity".equals(p.getName()))
                            .findFirst();
                    if (findFirst.isPresent()) {
                        entry.getDynamicObjectCollection("subentryentity").clear();
                    }
                }
            }
        }
    }

    /**
     * 对来源类型为1或3、往来类型为供应商的单据处理导入供应商.
     * @param entities 财务应付单
     */
    private void setImptSuppliers(DynamicObject[] entities) {
        // Picks bills with billsrctype "1" or "3" and asstacttype bd_supplier. They are passed
        // with the detailentry key to FinApBillHelper.setImptsuppliers, and nothing is called when
        // none match.
        List<DynamicObject> sipplierBills = Arrays.stream(entities)
                .filter(s -> ("1".equals(s.getString("billsrctype")) || "3".equals(s.getString("billsrctype"))) && "bd_supplier".equals(s.getString("asstacttype")))
                .collect(Collectors.toList());
        if(sipplierBills.size() > 0) {
            FinApBillHelper.setImptsuppliers(sipplierBills, "detailentry");
        }
    }

    /**
     * 导入单据按配置拆分付款计划行
     * @param entities 单据
     */
    private void splitPlanEntryForImport(DynamicObject[] entities) {
        // Only the first bill's billsrctype is read, so the whole batch is either split or not.
        // The array must hold at least one bill.
        String billSrctype = entities[0].getString("billsrctype");
        if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype) && isSplitPlanEntry()) {
            this.splitPlanEntry(entities);
        }
    }

    /**
     * 处理导入单据的往来户信息
     * @param entities 单据
     */
    private void setAsstactInfoForImport(DynamicObject[] entities) {
        // As with the plan split, the first bill decides for the batch, and a non-import batch is
        // left untouched.
        String billSrctype = entities[0].getString("billsrctype");
        if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
            AsstactInfoImportHelper.setAsstactInfo4ApBill(entities);
        }
    }

    private void splitPlanEntry(DynamicObject[] datas) {
        List<DynamicObject> needSplitDatas = new ArrayList<>(8);
        List<Long> splitSchemeIds = new ArrayList<>(8);
        List<DynamicObject> needMatchSplitDatas = new ArrayList<>(8);
        // Bills in status "C" are skipped. A bill with a splitscheme is split by that scheme; one
        // without goes to splitAndBuildByApi, which matches a scheme by the split dimensions.
        for (DynamicObject data : datas) {
            // 非C状态的单据需要拆分分录
            if ("C".equals(data.getString("billstatus"))) {
                continue;
            }
            // 当拆分方案存在则获取或直接拆分
            if (data.getDynamicObject("splitscheme") != null) {
                splitSchemeIds.add(data.getDynamicObject("splitscheme").getLong("id"));
                needSplitDatas.add(data);
            } else {
                // 否则根据拆分方案维度筛选拆分方案
                needMatchSplitDatas.add(data);
            }
        }
        // 获取拆分方案
        DynamicObject[] schemes = PlanSplitSchemeServiceHelper.getSchemesBySchemeIds(billEntityType.getName(), splitSchemeIds);
        // All named schemes are fetched in one call and then looked up by id for each bill.
        // splitAndBuildByApi still runs with an empty array when every bill had a scheme or was
        // skipped.
        Map<Long, DynamicObject> schemeMap = new HashMap<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            schemeMap.put(scheme.getLong("id"), scheme);
        }
        for (DynamicObject needSplitData : needSplitDatas) {
            PlanSplitAndBuilder.splitAndBuild(needSplitData, schemeMap.get(needSplitData.getDynamicObject("splitscheme").getLong("id")));
        }
        // 根据拆分方案维度拆分
        PlanSplitAndBuilder.splitAndBuildByApi(needMatchSplitDatas.toArray(new DynamicObject[0]));
    }

    /**
     * 获取导入方式是否进行付款计划行的拆分
     * false 为不拆分
     * true为进行拆分
     * @return 默认为进行拆分
     */
    private boolean isSplitPlanEntry() {
        // An unset key splits, and so does the exact string "true"; any other value disables
        // splitting. Example: "TRUE" in upper case gives false because equals is case-sensitive.
        String isSplitPlanEntry = StdConfig.get("isSplitPlanEntry");
        return isSplitPlanEntry == null || "true".equals(isSplitPlanEntry);
    }

    /**
     * Deletes invoice rows from the source bills of the write-offs and from premium bills raised
     * on those sources. Sources that end up with no rows to delete have their invoice match
     * records unarticulated instead.
     */
    private void delInvEntrys(DynamicObject[] writeOffBills) {
        // 1.查询数据封装
        List<Long> srcBillSet = new ArrayList<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject offBill : writeOffBills) {
            srcBillSet.add(offBill.getLong("sourcebillid"));
            orgIds.add(offBill.getLong("org.id"));
        }
        // Maps a bill id, either a source or a premium bill, to the set of invoice ids whose rows
        // may be deleted.
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(16);
        // 2.查询发票封装
        DynamicObjectCollection srcFinApBills = QueryServiceHelper.query("ap_finapbill",
                "id,inventry.invid,inventry.i_srctype",
                new QFilter[]{new QFilter("id", "in", srcBillSet)});
        // The query yields one row per invoice entry, so a bill can appear several times;
        // getOrDefault plus put collects all its invoices. Invoices brought in by invoice matching
        // (BYINVOICE) are not added, but the bill still gets a possibly empty entry.
        for (DynamicObject srcFinApBill : srcFinApBills) {
            long billId = srcFinApBill.getLong("id");
            Set<Long> deleteInvoiceIds = bill4InvoiceMap.getOrDefault(billId, new HashSet<>(8));
            // 非发票匹配带入的发票才能删除
            if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(srcFinApBill.getString("inventry.i_srctype"))) {
                deleteInvoiceIds.add(srcFinApBill.getLong("inventry.invid"));
            }
            bill4InvoiceMap.put(billId, deleteInvoiceIds);
        }
        // 3.查询保证金单关联的发票
        DynamicObjectCollection premiumFinApBills = QueryServiceHelper.query("ap_finapbill",
                "id,inventry.invid,inventry.i_srctype",
                new QFilter[]{new QFilter("sourcebillid", "in", srcBillSet).and("ispremium", "=", Boolean.TRUE)});
        // Premium bills on the same sources are keyed by their own id, which puts their deletable
        // invoices in the same map as the sources' invoices.
        for (DynamicObject premiumFinApBill : premiumFinApBills) {
            long billId = premiumFinApBill.getLong("id");
            Set<Long> deleteInvoiceIds = bill4InvoiceMap.getOrDefault(billId, new HashSet<>(8));
            // 非发票匹配带入的发票才能删除
            if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(premiumFinApBill.getString("inventry.i_srctype"))) {
                deleteInvoiceIds.add(premiumFinApBill.getLong("inventry.invid"));
            }
            bill4InvoiceMap.put(billId, deleteInvoiceIds);
        }
        // The map is empty only when neither query returned a row, and then the match-record
        // clean-up is skipped too.
        if (bill4InvoiceMap.isEmpty()) {
            return;
        }
        // 4.过滤发票是已暂存或者无状态的
        Set<Long> canDeleteRowIds = new HashSet<>(16);
        Set<Long> allInvoiceIds = new HashSet<>(8);
        bill4InvoiceMap.forEach((key, value) -> allInvoiceIds.addAll(value));
        QFilter filter = new QFilter("id", "in", allInvoiceIds);
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,invoicestatus",
                new QFilter[]{filter});
        for (DynamicObject invoice : invoices) {
            String invoiceStatus = invoice.getString("invoicestatus");
            // Only invoices whose status is "0" or an empty string can have their rows deleted.
            if ("0".equals(invoiceStatus) || "".equals(invoiceStatus)) {
                canDeleteRowIds.add(invoice.getLong("id"));
            }
        }
        // Each bill keeps only deletable invoice ids, and bills left with none are removed.
        // Example: bill 5 with {7, 8} where only 7 has status "0" keeps {7}; bill 6 with {9},
        // where 9 is not deletable, is dropped.
        Iterator<Map.Entry<Long, Set<Long>>> iterator = bill4InvoiceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Set<Long> deleteInvIds =  next.getValue();
            deleteInvIds.removeIf(invId -> !canDeleteRowIds.contains(invId));
            if (deleteInvIds.isEmpty()) {
                iterator.remove();
            }
        }

        // 5.调用发票删除行服务
        logger.info("FinApBillSaveOp delInvEntrys bill4InvoiceMap is : " + bill4InvoiceMap);
        if (!bill4InvoiceMap.isEmpty()) {
            InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
            // One delete call covers every remaining bill. It has billClose set, and the current
            // operation key and the appnumber variable are passed along.
            deleteParam.setBill4InvoiceMap(bill4InvoiceMap).setBillClose(true)
                    .setOperateKey(String.valueOf(operateMeta.get("key")))
                    .setAppId(this.getOption().getVariables().get("appnumber"));
            IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
            deleteService.deleteInvoiceRow(deleteParam);
        }
        // Sources that still have invoice rows queued for deletion are removed here. Only the
        // other sources go on to the match-record clean-up.
        srcBillSet.removeIf(bill4InvoiceMap::containsKey);

        if (!srcBillSet.isEmpty()) {
            // 6.删除发票勾稽
            QFilter recordFilter = new QFilter("org", "in", orgIds);
            // Match records are limited to the write-off bills' orgs and to the single
            // writeofftypeid value given here.
            recordFilter.and("writeofftypeid", "=", 1893666267970144256L);
            List<Long> recordIds = new ArrayList<>(8);
            // A source can be either the main or the assistant bill of a match record, so both are
            // queried. union plus distinct yields each record id once, and try-with-resources
            // closes all three DataSets.
            try (DataSet recordAsMainDataSet = QueryServiceHelper.queryDataSet("query_match_record",
                    "ap_matchrecord_verify", "id",
                    new QFilter[]{recordFilter,
                            new QFilter("entry.billid","in", srcBillSet)}, "");

                 DataSet recordAsAssDataSet = QueryServiceHelper.queryDataSet("query_match_record",
                    "ap_matchrecord_verify", "id",
                    new QFilter[]{recordFilter,
                            new QFilter("entry.assbillid","in", srcBillSet)}, "");
                 DataSet recordDataSet = recordAsMainDataSet.union(recordAsAssDataSet).distinct()) {
                for (Row row : recordDataSet) {
                    recordIds.add(row.getLong("id"));
                }
            }
            logger.info("FinApBillSaveOp delInvEntrys recordIds is : " + recordIds);
            // Unarticulation is called only when at least one match record was found.
            if (!recordIds.isEmpty()) {
                IInvoiceArticulateService articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory
                        .getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
                articulateService.unArticulate(recordIds);
            }
        }
    }

    /**
     * 为冲销单的明细分录设置未分摊金额.
     * @param dataEntities 财务应付单
     */
    private void putUnallocatedAmt(DynamicObject[] dataEntities) {
        // For write-off bills, each detail row's e_unallocatedamt takes intercostamt, or
        // e_amountbase when intercostamt compares equal to zero. compareTo ignores scale, so 0.00
        // counts as zero. Example: intercostamt 0.00 with e_amountbase -50 gives -50; intercostamt
        // -30 gives -30.
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getBoolean("iswrittenoff")) {
                DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : detailentries) {
                    BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                    if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                        entry.set("e_unallocatedamt", entry.getBigDecimal("e_amountbase"));
                    } else {
                        entry.set("e_unallocatedamt", interCostAmt);
                    }
                }
            }
        }
    }

    private void saveExpenseFiled(DynamicObject[] entities, Map<Long, String> expenseFiledMap) {

        // 集合
        Set<Long> billIdSet = Arrays.stream(entities).map(t -> t.getLong("id")).collect(Collectors.toSet());
        // The bills are reloaded with only the tag and material detail fields. Each detail row
        // gets the map value for its entry id, or null when the map has none, and all reloaded
        // bills are saved together.
        DynamicObject[] apBills =
                BusinessDataServiceHelper.load("ap_finapbill", "detailentry.e_expensebillids_tag,detailentry.material",
                        new QFilter[]{new QFilter("id", "in", billIdSet)});

        // 赋值
        for (DynamicObject apBill : apBills) {
            DynamicObjectCollection entrys = apBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                entry.set("e_expensebillids_tag", expenseFiledMap.get(entry.getLong("id")));
            }
        }
        SaveServiceHelper.save(apBills);
    }

    private void updateSettleStatusZeroBills(List<DynamicObject> writeOffBills) {
        // Caches the settle parameter per org across this batch, so each org is looked up at most
        // once through checkAmt4Settled.
        Map<Long, Integer> orgMap = new HashMap<>(4);
        // 1.查询单据数据
        List<Long> writeOffBillIds = writeOffBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // Only write-off bills whose stored settlestatus is still "unsettle" are loaded. Bills
        // already settled by executeSettle are not touched.
        DynamicObject[] noSettleBills = BusinessDataServiceHelper.load(
                "ap_finapbill",
                "org,pricetaxtotal,settleversion,settlestatus,e_pricetaxtotal," +
                        "planpricetax,planpricetaxloc,unplanlockamt,planlockedamt," +
                        "unplansettleamt,plansettledamt,unplansettlelocamt,plansettledlocamt",
                new QFilter[] {new QFilter("id", "in", writeOffBillIds),
                        new QFilter("settlestatus", "=", "unsettle")
                }
        );

        for (DynamicObject bill : noSettleBills) {
            // A bill judged settled gets settlestatus SETTLED, and every plan row becomes fully
            // locked and settled. Unlocked and unsettled amounts are set to 0, the locked and
            // settled amounts to planpricetax, and the local settled amount to planpricetaxloc.
            // Every loaded bill is saved, changed or not.
            if (checkAmt4Settled(bill, orgMap)) {
                bill.set("settlestatus", APSettleStatusEnum.SETTLED.getValue());
                DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", BigDecimal.ZERO);
                    planEntry.set("planlockedamt", planPricetax);
                    planEntry.set("unplansettleamt", BigDecimal.ZERO);
                    planEntry.set("plansettledamt", planPricetax);
                    planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                    planEntry.set("plansettledlocamt", planPricetaxLoc);
                }
            }
        }

        SaveServiceHelper.save(noSettleBills);
    }

    /**
     * 校验价税合计金额为0时单据已结算.
     * @param entity 财务应付单
     * @param orgMap 组织与结算参数的缓存
     * @return 是否已结算
     */
    private boolean checkAmt4Settled(DynamicObject entity, Map<Long, Integer> orgMap) {

        // 1.价税合计不为0，直接返回
        if (BigDecimal.ZERO.compareTo(entity.getBigDecimal("pricetaxtotal")) != 0) {
            return false;
        }

        // 2.价税合计为0时，默认单据已结算
        boolean isSettled = true;

        // 2.1)结算参数为1时，明细分录价税合计存在不为0的情况，说明单据未结算
        Long orgPk = entity.getDynamicObject("org").getLong("id");
        // ObjectUtils.isEmpty treats an org not yet in the map as a miss. The parameter is then
        // fetched and stored for later bills of the same org.
        Integer param = orgMap.get(orgPk);
        if (ObjectUtils.isEmpty(param)) {
            param = ArApHelper.getApSettleParam(orgPk);
            orgMap.put(orgPk, param);
        }
        // With parameter 1 the detail rows decide: any non-zero e_pricetaxtotal means not settled.
        // Example: a header total of 0 with rows of 100 and -100 returns false.
        if (1 == param) {
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_pricetaxtotal")) != 0) {
                    isSettled =  false;
                    break;
                }
            }
            return isSettled;
        }

        // 2.2)非旧版本时逐付款计划校验
        boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(entity);
        // For bills whose settle version is not old, the plan rows decide the same way; any
        // non-zero planpricetax yields false.
        if (!isOldVersion) {
            // 付款计划价税合计存在不为0的情况，说明单据未结算
            DynamicObjectCollection planEntries = entity.getDynamicObjectCollection("planentity");
            for (DynamicObject planEntry : planEntries) {
                if (BigDecimal.ZERO.compareTo(planEntry.getBigDecimal("planpricetax")) != 0) {
                    isSettled = false;
                }
            }
            return isSettled;
        }

        // Reached only for old-version bills in orgs whose parameter is not 1. There a zero header
        // total alone counts as settled.
        return isSettled;
    }
}
