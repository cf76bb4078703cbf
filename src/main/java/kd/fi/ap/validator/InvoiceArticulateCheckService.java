/*
 * Execution-control service that checks amount fields when invoices are articulated with payable
 * bills. It expects exactly two arguments: a list of InvoiceArticulateBillParam for invoices and a
 * list for the associated bills. It collects their bill ids into sets and runs the payable-bill
 * check, then the invoice check. Any AmountCheckExecption is rethrown as KDBizException with the
 * same message, and the method returns null.
 */
package kd.fi.ap.validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.check.helper.InvoiceBillCheckHelper;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;
import kd.fi.arapcommon.exception.AmountCheckExecption;

public class InvoiceArticulateCheckService implements IExecCtrlService<Object> {
    @Override
    public <T> T execute(Object... param) {
        // With any other argument count, no check runs and null is returned.
        if (ObjectUtils.isEmpty(param) || param.length != 2) {
            return null;
        }
        List<InvoiceArticulateBillParam> invoiceBillParams = (List<InvoiceArticulateBillParam>) param[0];
        List<InvoiceArticulateBillParam> asstBillParams = (List<InvoiceArticulateBillParam>) param[1];
        Set<Long> invoiceIds = invoiceBillParams.stream().map(InvoiceArticulateBillParam::getBillId).collect(Collectors.toSet());
        Set<Long> finApBillIds = asstBillParams.stream().map(InvoiceArticulateBillParam::getBillId).collect(Collectors.toSet());
        try {
            FinApBillCheckHelper.checkInvoiceAmountField(finApBillIds);
            InvoiceBillCheckHelper.checkRelateAmountField(invoiceIds);
        }catch (AmountCheckExecption e){
            throw new KDBizException(e.getMessage());
        }
        return null;
    }
}
