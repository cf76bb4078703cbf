/*
 * Checked exception whose message is the localized text of a failed amount check.
 */
package kd.fi.arapcommon.exception;

/**
 * 单据金额字段不一致。
 */
public class AmountCheckExecption extends Exception {
    private static final long serialVersionUID = 1L;

    public AmountCheckExecption(String message) {
        super(message);
    }
}
