/*
 * Assigns chosen invoices to one payment application bill after the operation transaction. A
 * single assign validator is registered. When "modeltypeforwf" is "bill", the bill is saved and
 * the result asserted first. The invoice ids are then read as JSON from the "invPks" option
 * variable and passed, with the bill id, to the assign service's assign method. onPreparePropertys
 * loads the invoice entry fields plus settlement, amount and org fields on top of the base class
 * fields.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.validator.PayApplyAssignValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 付款申请单占用发票
 */
public class PayApplyAssignOp extends ArapBaseOp {
    
    protected static final Log logger = LogFactory.getLog(PayApplyAssignOp.class);
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayApplyAssignValidator());
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("PayApplyAssignInvoiceOp endOperationTransaction begin");
        // Only the first data entity is used, so the operation expects exactly one bill. An empty
        // array would fail here.
        DynamicObject dataEntity = e.getDataEntities()[0];
        Map<String, String> variableMap = this.getOption().getVariables();
        if(variableMap.containsKey("modeltypeforwf") && "bill".equals(variableMap.get("modeltypeforwf"))){
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_payapply", e.getDataEntities(), OperateOption.create());
            OperationHelper.assertResult(saveResult);
        }
        
        // "invPks" is expected to be JSON array text. For example, "[101,102]" becomes a
        // two-element list of invoice ids.
        List<Long> invPks = JSONObject.parseObject(variableMap.get("invPks"), List.class);
        
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        // The bill id is wrapped in a one-element list because the param takes a list of bills.
        // setInvoiceIds chains on the same param.
        assignInvoiceParam.setBillIds(Collections.singletonList(dataEntity.getLong("id"))).setInvoiceIds(invPks);
        
        IAssignInvoiceService assignInvoiceService
            = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue());
        // Unlike the anti-assign operation, this passes explicit invoice ids, so only the listed
        // invoices are assigned to the bill.
        assignInvoiceService.assign(assignInvoiceParam);
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the fields the assign step needs to the base class field list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("inventry.invid");
        fieldKeys.add("inventry.i_serialno");
        fieldKeys.add("inventry.i_srctype");
        fieldKeys.add("billstatus");
        fieldKeys.add("isprepayinvoice");
        fieldKeys.add("settleorg");
        fieldKeys.add("settlecurrency");
        fieldKeys.add("e_asstacttype");
        fieldKeys.add("e_asstact");
        fieldKeys.add("billno");
        fieldKeys.add("applyamount"); // 申请金额
        fieldKeys.add("applyorg");  // 申请组织
        fieldKeys.add("entry.seq");
    }
}
