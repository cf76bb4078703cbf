/*
 * Manually releases the invoice assignment of every bill in the operation. At transaction end, it
 * collects all bill ids and passes them to the assign-invoice service with automatic mode off.
 * Unlike FinApBillAnti4AssignOp, it does no filtering of its own; which bills reach this phase is
 * left to AdjustDiffValidator and FinApAntiAssignValidator.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.FinApAntiAssignValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 解除开票操作插件
 */
public class FinApBillAntiAssignOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FinApBillAntiAssignOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustDiffValidator());
        e.addValidator(new FinApAntiAssignValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("FinApBillAntiAssignOp endOperationTransaction begin");

        // Every entity that reached this phase is included, with no check of invoice source,
        // differences or write-off state.
        List<Long> finApBillIds = Arrays.stream(e.getDataEntities()).map(bill -> bill.getLong("id")).collect(Collectors.toList());

        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        String appId = getOption().getVariables().get("appnumber");
        String operateKey = String.valueOf(operateMeta.get("key"));
        // Automatic mode is false and no invoice ids are set, so the request carries only the bill
        // ids.
        assignInvoiceParam.setBillIds(finApBillIds).setAutoAssign(false).setAppId(appId).setOperateKey(operateKey);

        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
        assignInvoiceService.antiAssign(assignInvoiceParam);

        logger.info("FinApBillAntiAssignOp endOperationTransaction end");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Appends the invoice-adjust selectors to the field keys so those fields are present on
        // the entities the operation loads.
        List<String> lst = e.getFieldKeys();
        // 发票调整所需字段
        Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
        lst.addAll(invoiceAdjustSelectors);
    }
}
