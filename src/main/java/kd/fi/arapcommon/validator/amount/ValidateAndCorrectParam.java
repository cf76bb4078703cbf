/*
 * A fluent holder for one amount rule. New() creates it, every setter returns the same object for
 * chaining, and the validators read it through the getters.
 */
package kd.fi.arapcommon.validator.amount;

/**
 * 金额校验与修正参数：源字段 srcKey 与目标字段 tarKeys 的关系、校验策略、提示信息，以及总计规则是否修正表头。
 */
public class ValidateAndCorrectParam {
    private String srcKey;
    /**
     * Defaults to no targets, so a rule without setTarKeys expects its source to be 0.
     */
    private String[] tarKeys = new String[0];
    /**
     * When set, this replaces the equality check for row and header rules; sum rules do not read
     * it.
     */
    private AmountValidator.Strategy validateStrategy;
    private String validateInfo;
    /**
     * Read only by sum rules: when true, the sum is written into the header instead of a message
     * being reported.
     */
    private boolean correctFlag;

    public static ValidateAndCorrectParam New() {
        return new ValidateAndCorrectParam();
    }

    public ValidateAndCorrectParam setSrcKey(String srcKey) {
        this.srcKey = srcKey;
        return this;
    }

    public ValidateAndCorrectParam setTarKeys(String... tarKeys) {
        // Stores the varargs array as given; calling with no keys gives an empty array.
        this.tarKeys = tarKeys;
        return this;
    }

    public ValidateAndCorrectParam setValidateStrategy(AmountValidator.Strategy validateStrategy) {
        this.validateStrategy = validateStrategy;
        return this;
    }

    public ValidateAndCorrectParam setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
        return this;
    }

    public ValidateAndCorrectParam setCorrectFlag(boolean correctFlag) {
        this.correctFlag = correctFlag;
        return this;
    }

    public String getSrcKey() {
        return srcKey;
    }

    public String[] getTarKeys() {
        return tarKeys;
    }

    public AmountValidator.Strategy getValidateStrategy() {
        return validateStrategy;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    public boolean isCorrectFlag() {
        return correctFlag;
    }
}
