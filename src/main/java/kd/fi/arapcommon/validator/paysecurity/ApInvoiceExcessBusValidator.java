/*
 * Points the shared bus-bill excess check at ap_invoice and its entry rows, passing false.
 */
package kd.fi.arapcommon.validator.paysecurity;

/**
 * 收票单明细行相对上游暂估应付单行的累计价税合计超额校验。
 */
public class ApInvoiceExcessBusValidator extends AbstractBusBillPaySecurityValidator {

    public ApInvoiceExcessBusValidator() {
        super("ap_invoice", "entry", false);
    }
}
