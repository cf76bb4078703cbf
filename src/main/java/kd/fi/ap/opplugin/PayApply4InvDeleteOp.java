/*
 * Releases the invoices held by payment application bills when those bills are deleted, then
 * clears their invoice replacement records. A validator for invoice-entry deletion is registered
 * before the transaction. At the start of the transaction, each bill's invoice ids are grouped by
 * bill id and handed to the invoice-row delete service. At the end of the transaction, settlement
 * org ids and bill ids go to ReplaceInvoiceHelper. onPreparePropertys adds every field these steps
 * read, including the "inventry" rows and "settleorg".
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.validator.PayApplyDeleteInvEntryValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 付款申请单删除发票分录删除操作插件
 */
public class PayApply4InvDeleteOp extends AbstractOperationServicePlugIn {
    
    private static final Log logger = LogFactory.getLog(PayApply4InvDeleteOp.class);
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayApplyDeleteInvEntryValidator());  //发票分录删除校验器
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("PayApply4InvDeleteOp beginOperationTransaction begin .");
        // Invoice release runs in the begin-transaction hook, before the end-transaction hook
        // removes replacement records for the same bills.
        DynamicObject[] dataEntities = e.getDataEntities();
        
        // 释放付款申请单占用的发票
        releaseInvoice(dataEntities);
        logger.info("PayApply4InvDeleteOp beginOperationTransaction end.");
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("PayApply4InvDeleteOp endOperationTransaction begin .");
        // Org ids go in a set, so two bills from one settlement org give one org id. Bill ids stay
        // one per entity: bills 10 and 11 in org 1 give {1} and [10, 11].
        Set<Long> orgIds = new HashSet<>(8);
        List<Long> billIds = new ArrayList<>(32);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("settleorg.id"));
            billIds.add(dataEntity.getLong("id"));
        }
        // The entity key "ap_payapply" scopes the replacement-record cleanup to payment
        // application bills.
        ReplaceInvoiceHelper.deleteReplaceRecord("ap_payapply", orgIds, billIds);
        logger.info("PayApply4InvDeleteOp endOperationTransaction end .");
    }
    
    /**
     * Builds a map from bill id to the set of invoice ids on its "inventry" rows and passes it to
     * the delete service. The rows must have been loaded through onPreparePropertys.
     */
    private void releaseInvoice(DynamicObject[] dataEntities) {
        Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);
        for (DynamicObject applyBill : dataEntities) {
            Long applyId = applyBill.getLong("id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                // The first row of a bill creates its set and later rows reuse it, so a repeated
                // invoice id is kept once. A bill 10 with invid rows 5, 5 and 7 yields {10: {5,
                // 7}}.
                Set<Long> deleteInvoiceIds = apply4InvoiceMap.getOrDefault(applyId, new HashSet<>(8));
                deleteInvoiceIds.add(invRow.getLong("invid"));
                apply4InvoiceMap.put(applyId, deleteInvoiceIds);
            }
        }
        
        // Bills without invoice rows never get a map key. If no bill has any, the service is not
        // called at all.
        if (apply4InvoiceMap.isEmpty()) {
            return;
        }
        
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // The app id comes from the "appnumber" option variable and is null when the caller did
        // not set it.
        String appId = this.getOption().getVariables().get("appnumber");
        // operateMeta is inherited from the plugin base class. String.valueOf turns a missing
        // "key" into the text "null" rather than a null reference.
        String operateKey = String.valueOf(operateMeta.get("key"));
        // The setters chain on the same param object, which carries the map, the save flag false,
        // the operate key and the app id.
        deleteParam.setBill4InvoiceMap(apply4InvoiceMap).setSave(false).setOperateKey(operateKey).setAppId(appId);
        
        // The delete implementation is looked up from the factory by the APPLYDELETEINVROW enum
        // value, not constructed here.
        IInvoiceEntryDeleteService deleteService = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW
            .getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> selectors = e.getFieldKeys();
        selectors.add("isprepayinvoice");
        selectors.add("settleorg");
        selectors.add("billno");
        selectors.add("entry.e_asstacttype");
        selectors.add("entry.e_asstact");
        selectors.add("inventry.i_serialno");
        selectors.add("inventry.invid");
        selectors.add("inventry.i_srctype");
    }
}
