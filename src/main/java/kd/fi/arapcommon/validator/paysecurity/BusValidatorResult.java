/*
 * Pairs a failing row id with its message; both are fixed in the constructor and only read
 * afterward.
 */
package kd.fi.arapcommon.validator.paysecurity;

/**
 * 按上游业务单据校验的结果：未通过的单据行及提示。
 */
public class BusValidatorResult {
    private final Long entryId;
    private final String message;

    public BusValidatorResult(Long entryId, String message) {
        this.entryId = entryId;
        this.message = message;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getMessage() {
        return message;
    }
}
