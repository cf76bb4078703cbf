/*
 * Reverses invoice assignment for payment application bills after the operation transaction. Two
 * validators run first: the invoice-entry delete validator and the anti-assign validator. When the
 * "modeltypeforwf" option variable is "bill", the bills are saved through the "save" operation and
 * the result is asserted before anything else. Then the ids of all bills in the batch go to the
 * assign-invoice service's antiAssign. onPreparePropertys keeps the base class fields and adds the
 * invoice entry fields and billstatus.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.validator.PayApplyAntiAssignValidator;
import kd.fi.ap.validator.PayApplyDeleteInvEntryValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 付款申请单反向占用发票
 */
public class PayApplyAntiAssignOp extends ArapBaseOp {
    
    protected static final Log logger = LogFactory.getLog(PayApplyAntiAssignOp.class);
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayApplyDeleteInvEntryValidator());
        e.addValidator(new PayApplyAntiAssignValidator());
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("PayApplyAntiAssignInvoiceOp endOperationTransaction begin");
        Map<String, String> variableMap = this.getOption().getVariables();
        // Only the exact value "bill" triggers the save. A missing variable or any other value
        // skips straight to the anti-assign step.
        if(variableMap.containsKey("modeltypeforwf") && "bill".equals(variableMap.get("modeltypeforwf"))){
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_payapply", e.getDataEntities(), OperateOption.create());
            OperationHelper.assertResult(saveResult);
        }
        // Yields one id per data entity, in array order.
        List<Long> applyBillIds = Arrays.stream(e.getDataEntities())
                .map(apply -> apply.getLong("id"))
                .collect(Collectors.toList());
        
        // Only bill ids are set on the param, so the service works from whole bills rather than
        // from chosen invoices.
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        assignInvoiceParam.setBillIds(applyBillIds);
        
        IAssignInvoiceService assignInvoiceService
            = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue());
        assignInvoiceService.antiAssign(assignInvoiceParam);
        logger.info("PayApplyAntiAssignInvoiceOp endOperationTransaction end");
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base class fields are added first, and the invoice entry fields are appended to
        // them.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("inventry.invid");
        fieldKeys.add("inventry.i_serialno");
        fieldKeys.add("inventry.i_srctype");
        fieldKeys.add("billstatus");
    }
}
