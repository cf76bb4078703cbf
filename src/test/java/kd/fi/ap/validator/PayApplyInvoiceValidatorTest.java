package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Store;

/** Prepayment against invoices, run by ApplyPaySubmitOp and ApplyPayAuditOp (a later issue): a direct call. */
class PayApplyInvoiceValidatorTest {

    /** Supplier 5's scheme row allows 10 either way: PA-1 applies 1005 and PA-2 1050 on a 1000 invoice. */
    @Test
    void prepaymentMustBeWithinToleranceOfItsInvoices() {
        OperationTestSupport.load("prepayinvoice.json");
        PayApplyInvoiceValidator validator = new PayApplyInvoiceValidator();
        validator.bind(new ExtendedDataEntity[] {new ExtendedDataEntity(Store.get("ap_payapply", 1001L)),
            new ExtendedDataEntity(Store.get("ap_payapply", 1002L))}, "ap_payapply", "submit", OperateOption.create());
        validator.validate();

        List<Object> failed = new ArrayList<>();
        for (AbstractValidator.Message message : validator.messages()) {
            failed.add(message.dataEntity.getBillPkId());
            assertEquals("预付金额与预付发票的差异超过容差范围，请检查。", message.text);
        }
        assertEquals(Collections.singletonList((Object) 1002L), failed);
    }
}
