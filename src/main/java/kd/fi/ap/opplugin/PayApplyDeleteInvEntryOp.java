/*
 * Deletes chosen invoice rows from a single payment application bill after the operation
 * transaction. An invoice-entry delete validator is registered. When "modeltypeforwf" is "bill",
 * the bill is saved and the result asserted first. The invoice ids to remove come from the
 * "invPks" option variable as a JSON set, are keyed by the bill id, and are sent to the
 * invoice-row delete service.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.validator.PayApplyDeleteInvEntryValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 修改和删除付款申请单，删除发票分录操作插件（单个）
 */
public class PayApplyDeleteInvEntryOp extends AbstractOperationServicePlugIn {
    
    private static final Log logger = LogFactory.getLog(PayApplyDeleteInvEntryOp.class);
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayApplyDeleteInvEntryValidator());  //发票分录删除校验器
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("PayApplyDeleteInvEntryOp endOperationTransaction begin. ");
        // Only the first data entity is read, so exactly one bill is expected.
        DynamicObject applyBill = e.getDataEntities()[0];
        Map<String, String> variableMap = this.getOption().getVariables();
        if(variableMap.containsKey("modeltypeforwf") && "bill".equals(variableMap.get("modeltypeforwf"))){
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_payapply", e.getDataEntities(), OperateOption.create());
            OperationHelper.assertResult(saveResult);
        }
        
        // Starts as an empty set. If "invPks" is absent or empty, the service is still called,
        // with the bill id mapped to no invoice ids.
        Set<Long> deleteInvoiceIds = new HashSet<>(16);
        // This reads the same option variable map as variableMap above.
        Map<String, String> optionMap = this.getOption().getVariables();
        String pks = optionMap.get("invPks");
        if (!ObjectUtils.isEmpty(pks)) {
            // JSON such as "[5,7,7]" becomes a set, so the repeated 7 is kept once.
            deleteInvoiceIds = JSONObject.parseObject(pks, Set.class);
        }
        logger.info("PayApplyDeleteInvEntryOp endOperationTransaction pks is : " + pks);
        
        Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);
        // The map holds a single key, the bill id, with the parsed invoice ids as its value.
        apply4InvoiceMap.put(applyBill.getLong("id"), deleteInvoiceIds);
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // Only the bill-to-invoice map is set on the param. The save flag, operate key and app id
        // are left unset, unlike the bulk delete on bill removal.
        deleteParam.setBill4InvoiceMap(apply4InvoiceMap);
        
        IInvoiceEntryDeleteService deleteService = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW
            .getValue());
        deleteService.deleteInvoiceRow(deleteParam);
        
        logger.info("PayApplyDeleteInvEntryOp endOperationTransaction end. ");
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys are added without an entry prefix.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("invid");
        fieldKeys.add("i_srctype");
        fieldKeys.add("isprepayinvoice");
    }
}
