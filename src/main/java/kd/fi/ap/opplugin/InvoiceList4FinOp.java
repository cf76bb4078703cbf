/*
 * Blocks assigning payables for invoices whose invoice status is set to anything other than "0".
 * onPreparePropertys loads the status field. The validator adds a per-bill error message instead
 * of throwing, so each offending bill gets its own error.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <p>功能说明：发票状态不为空且不为“0”的单据，不允许指定应付。<br/>
 */
public class InvoiceList4FinOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // invoicestatus is the only field the validator reads, so it is the only one added.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("invoicestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    String invoiceStatus = info.getString("invoicestatus");
                    // A null, empty or "0" status passes. A status of "1" or any other non-empty
                    // value gets an error.
                    if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("发票状态为异常/红冲/作废/失控（取发票状态值），不允许指定应付。",
                                "InvoiceList4FinOp_0", "fi-ap-opplugin"));
                    }
                }
            }
        });
    }
}
