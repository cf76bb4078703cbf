/*
 * An enum of reusable amount strategies. Each constant wraps a Strategy lambda, which instance()
 * returns for use with ValidateAndCorrectParam.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

/**
 * 金额校验策略。
 */
public enum AmountValidator {
    /** 原币金额不为空且不为0时，本位币（结算币）金额也不应为空或0。 */
    NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO((src, tars) -> src == null || src.signum() == 0
        || (tars.length > 0 && tars[0] != null && tars[0].signum() != 0));

    private final Strategy strategy;

    AmountValidator(Strategy strategy) {
        this.strategy = strategy;
    }

    public Strategy instance() {
        return strategy;
    }

    /**
     * 一条校验策略：源金额与目标金额符合规则时返回 true。
     */
    @FunctionalInterface
    public interface Strategy {
        /**
         * tars follows the order of the rule's target keys, with nulls kept.
         */
        boolean validate(BigDecimal src, BigDecimal[] tars);
    }
}
