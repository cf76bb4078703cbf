/*
 * Releases the invoice assignment of payable bills when they are un-audited, splitting the work
 * across the operation's transaction phases. beginOperationTransaction handles bills already
 * flagged as written off, and endOperationTransaction handles the rest, so each bill passes
 * through antiAssign in exactly one phase. In each phase, getNeedProcessFinApBillIds narrows the
 * bills to those needing release, judged by adjustment differences, linked invoice rows and, as a
 * fallback, write-off match records. The resulting ids go to the assign-invoice service in
 * automatic mode. FinApBillAnti4AssignValidator is registered for the operation, and
 * onPreparePropertys adds the invoice-adjust selector fields to the loaded data.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.FinApBillAnti4AssignValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 反审核时解除开票
 */
public class FinApBillAnti4AssignOp extends AbstractOperationServicePlugIn {
    
    private static final Log logger = LogFactory.getLog(FinApBillAnti4AssignOp.class);
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinApBillAnti4AssignValidator());
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(InvoiceHelper.getInvoiceAdjustSelectors());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("FinApBillAnti4AssignOp beginOperationTransaction begin");
        this.antiAssign(e.getDataEntities(), true);
        logger.info("FinApBillAnti4AssignOp beginOperationTransaction end");
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("FinApBillAnti4AssignOp endOperationTransaction begin");
        this.antiAssign(e.getDataEntities(), false);
        logger.info("FinApBillAnti4AssignOp endOperationTransaction end");
    }
    
    private void antiAssign(DynamicObject[] dataEntities, boolean isBeginOperation) {
        // Keeps the bills whose iswrittenoff flag equals the phase flag: true at transaction begin
        // and false at transaction end, so no bill is released twice in one operation. If none
        // match, the phase does nothing.
        DynamicObject[] finApBills = Arrays.stream(dataEntities).filter(bill -> isBeginOperation == bill.getBoolean("iswrittenoff")).toArray(DynamicObject[]::new);
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        // An empty list means every remaining bill was sourced from an invoice or was judged not
        // to need release, so the service is not called.
        List<Long> finApBillIds = this.getNeedProcessFinApBillIds(finApBills);
        if (ObjectUtils.isEmpty(finApBillIds)) {
            return;
        }
        logger.info("FinApBillAnti4AssignOp antiAssign IAssignInvoiceService begin");
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        String appId = this.getOption().getVariables().get("appnumber");
        String operateKey = String.valueOf(this.operateMeta.get("key"));
        // Automatic mode is set and no invoice ids are given. The manual release in
        // FinApBillAntiAssignOp sets it false instead. The app number and operation key come from
        // the current operation's option variables and metadata.
        assignInvoiceParam.setBillIds(finApBillIds).setAutoAssign(true).setAppId(appId).setOperateKey(operateKey);
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
        assignInvoiceService.antiAssign(assignInvoiceParam);
        logger.info("FinApBillAnti4AssignOp antiAssign IAssignInvoiceService end");
    }
    
    /**
     * Returns the distinct ids of the bills to release. Bills sourced from ap_invoice are skipped.
     * A bill with any non-zero tax, amount or price-tax difference on a detail row, or with linked
     * invoice rows, is taken directly. A bill with neither is taken only if a matching write-off
     * record names it. Example: A has a difference of 5 on one row, B has no difference but one
     * invoice row, and C has neither; A and B are returned, and C only if a record query returns
     * it.
     */
    private List<Long> getNeedProcessFinApBillIds(DynamicObject[] dataEntities) {
        // 需要解开票的单据id
        Set<Long> finApBillIds = new HashSet<>(64);
        // 需要根据核销记录判断是否解开票的单据id
        List<Long> writeOffFinApBillIds = new ArrayList<>(16);
        // Orgs of the deferred bills, used to narrow both record queries.
        Set<Long> orgIds = new HashSet<>(8);
        // 来源于发票的单据不处理
        for (DynamicObject dataEntity : dataEntities) {
            if ("ap_invoice".equals(dataEntity.getString("sourcebilltype"))) {
                continue;
            }
            long finApBillId = dataEntity.getLong("id");
            // 是否存在调整差异
            boolean isHasAdjustDiff = false;
            DynamicObjectCollection detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
            for (DynamicObject detail : detailEntry) {
                // One non-zero difference is enough, so the scan stops at the first such row.
                if (detail.getBigDecimal("e_taxdiffamt").signum() != 0
                        || detail.getBigDecimal("e_amountdiffamt").signum() != 0
                        || detail.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                    isHasAdjustDiff = true;
                    break;
                }
            }
            // A bill with a difference skips this block and is added directly. Without one, it is
            // deferred to the record check only when it has no invoice rows.
            if (!isHasAdjustDiff) {
                // 无调整差异且未关联发票的，根据核销记录判断
                if (dataEntity.getDynamicObjectCollection("inventry").isEmpty()) {
                    writeOffFinApBillIds.add(finApBillId);
                    orgIds.add(dataEntity.getLong("org.id"));
                    continue;
                }
            }
            // Reached by bills that have a difference or at least one invoice row.
            finApBillIds.add(finApBillId);
        }
        if (!writeOffFinApBillIds.isEmpty()) {
            // 作为主单的核销记录
            QFilter filter = new QFilter("org", "in", orgIds);
            filter.and(new QFilter("writeofftypeid", "=", 1893666267970144256L));
            // Finds deferred bills named as the main bill of a matching verify record.
            // Try-with-resources closes the DataSet after iteration.
            try (DataSet asMainRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_mian", "ap_matchrecord_verify", "entry.billid", new QFilter[]{filter, new QFilter("entry.billid", "in", writeOffFinApBillIds)}, "")) {
                for (Row row : asMainRecordDataSet) {
                    finApBillIds.add(row.getLong("entry.billid"));
                }
            }
            // 作为辅单的核销记录
            try (DataSet asAssRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_ass", "ap_matchrecord_verify", "entry.assbillid", new QFilter[]{filter, new QFilter("entry.assbillid", "in", writeOffFinApBillIds)}, "")) {
                // Same check for bills named as the assistant bill. A bill found by both queries
                // is kept once by the set.
                for (Row row : asAssRecordDataSet) {
                    finApBillIds.add(row.getLong("entry.assbillid"));
                }
            }
        }
        // The list order follows the HashSet, not the order of the input bills.
        return new ArrayList<>(finApBillIds);
    }
}
