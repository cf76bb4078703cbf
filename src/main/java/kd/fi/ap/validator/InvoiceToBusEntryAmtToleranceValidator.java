/*
 * Runs an excess check on invoices that have a source bill. It collects the ids of invoices whose
 * sourcebilltype is non-empty and passes them, with the operate key, to
 * ApInvoiceExcessBusValidator. It then indexes the results by entry id and adds each result's
 * message to the invoice that owns the matching entry row.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.ApInvoiceExcessBusValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;

public class InvoiceToBusEntryAmtToleranceValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Long> invoiceIds = new ArrayList<>(16);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            // Invoices without a source bill type are not checked.
            if (StringUtils.isEmpty(sourceBillType)) {
                continue;
            }
            invoiceIds.add(bill.getLong("id"));
        }
        if (invoiceIds.size() == 0) {
            return;
        }
        AbstractBusBillPaySecurityValidator validator = new ApInvoiceExcessBusValidator();
        List<BusValidatorResult> results = validator.validate(invoiceIds, getOperateKey());
        // Collectors.toMap needs one result per entry id; a duplicate key makes it throw
        // IllegalStateException, and a null message throws NullPointerException.
        Map<Long,String> entryId2Result = results.stream().collect(Collectors.toMap(BusValidatorResult::getEntryId, BusValidatorResult::getMessage));

        // All entities are scanned again, including those skipped above; only entry ids that are
        // present in the result map produce messages.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long entryId = row.getLong("id");
                String message = entryId2Result.get(entryId);
                if (message != null) {
                    // Each flagged row adds its own message, so an invoice with two flagged rows
                    // gets two messages.
                    this.addMessage(data, message);
                }
            }
        }
    }
}
