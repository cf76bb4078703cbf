/*
 * Points the shared bus-bill excess check at ap_finapbill and its detailentry rows, passing true.
 */
package kd.fi.arapcommon.validator.paysecurity;

/**
 * 财务应付单明细行相对上游暂估应付单行的累计基本数量、价税合计超额校验。
 */
public class FinApExcessBusValidator extends AbstractBusBillPaySecurityValidator {

    public FinApExcessBusValidator() {
        super("ap_finapbill", "detailentry", true);
    }
}
