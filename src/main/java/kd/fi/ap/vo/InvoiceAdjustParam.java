/*
 * Holds the adjustment mode, fixed at construction, and one mutable flag for invoice difference
 * adjustment. The flag stays false until setIgnoreSysParam is called.
 */
package kd.fi.ap.vo;

import kd.fi.ap.enums.InvoiceAdjustEnum;

/**
 * 发票差异调整的参数。
 */
public class InvoiceAdjustParam {
    private final InvoiceAdjustEnum mode;
    private boolean ignoreSysParam;

    public InvoiceAdjustParam(InvoiceAdjustEnum mode) {
        this.mode = mode;
    }

    public InvoiceAdjustEnum getMode() {
        return mode;
    }

    public boolean isIgnoreSysParam() {
        return ignoreSysParam;
    }

    public void setIgnoreSysParam(boolean ignoreSysParam) {
        this.ignoreSysParam = ignoreSysParam;
    }
}
