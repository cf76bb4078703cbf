/*
 * Reverses the audit of invoices brought in by invoice collection that sit on the bills'
 * new-invoice rows. After the transaction, it gathers the "n_invid" of every "newinventry" row
 * whose source type equals the INVOICECOLLECT value, across all bills. If any were found, it runs
 * the "nocheckunaudit" operation on "ap_invoice" with the "ishasright" variable set and asserts
 * the result. onPreparePropertys adds the two new-row fields the loop reads.
 */
package kd.fi.ap.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 替换发票反操作，对新发票分录中由发票采集来源的发票反审核
 */
public class Replace4InvAntiOp extends ArapBaseOp {
    
    private static final Log logger = LogFactory.getLog(Replace4InvAntiOp.class);
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // No validators of its own are added; only the base class validators apply.
        super.onAddValidators(e);
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("ReplaceInvoiceUnSubmitOp endOperationTransaction begin .");
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set is used, so an invoice appearing on several rows or bills is unaudited once.
        Set<Long> needUnAuditInvoiceIds = new HashSet<>(8);
        for (DynamicObject applyBill : dataEntities) {
            DynamicObjectCollection newInvEntry = applyBill.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                // The enum value is the receiver of equals, so a row with a null "n_srctype" is
                // simply skipped.
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
                    needUnAuditInvoiceIds.add(newInvRow.getLong("n_invid"));
                }
            }
        }
        
        logger.info("ReplaceInvoiceUnSubmitOp endOperationTransaction needUnAuditInvoiceIds is : "
            + needUnAuditInvoiceIds);
        // When no collected invoices are found, the unaudit operation is not invoked.
        if (!needUnAuditInvoiceIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true"); // 是否有权限
            // The ids go as a Long array. The assert that follows checks the unaudit result before
            // the transaction hook returns.
            OperationResult result = OperationServiceHelper.executeOperate("nocheckunaudit", "ap_invoice",
                needUnAuditInvoiceIds.toArray(new Long[0]), option);
            OperationHelper.assertResult(result);
        }
        logger.info("ReplaceInvoiceUnSubmitOp endOperationTransaction begin end.");
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the new-invoice row fields are added, with no call to the base class.
        List<String> selectors = e.getFieldKeys();
        selectors.add("n_srctype");
        selectors.add("n_invid");
    }
}
