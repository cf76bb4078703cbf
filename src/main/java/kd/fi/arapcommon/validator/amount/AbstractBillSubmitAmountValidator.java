/*
 * Base class for amount checks at submit time, with the rules supplied by subclasses. For each
 * bill it first sets isInDataBase. It then applies row rules to every row of each named entry,
 * then sum rules that compare a header field with the total of one row field, then header rules.
 * Each failure adds a message or corrects the header. The rule maps are rebuilt for every bill, so
 * subclasses can read isInDataBase while building them.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据提交前的金额校验：按子类声明的分录行规则、分录总计规则与表头规则逐张单据校验。
 *
 * <p>规则（源字段 S，目标字段 T）：没有 T 也没有策略时 S 应为 0；一个 T 时 S = T；两个 T 时 S = T1 + T2；
 * 有策略时按策略校验。总计规则为表头 S = 分录各行 T 之和，设置了修正标识时把表头 S 修正为该和，不再提示。
 * 空值按 0 处理（策略除外）。
 */
public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {

    /** 当前校验的单据是否已保存在数据库中；构建参数前按单据设置。 */
    protected boolean isInDataBase;

    protected abstract List<String> entryKeys();

    /**
     * Maps an entry key to the rules applied to each of its rows.
     */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    /**
     * Maps an entry key to its sum rules; only the first target key of each rule is summed.
     */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Set before the build methods run, so subclasses can build different rules for new
            // and saved bills.
            isInDataBase = QueryServiceHelper.exists(bill.getDataEntityType().getName(), bill.getPkValue());
            for (Map.Entry<String, List<ValidateAndCorrectParam>> entryParams : buildEntryValidateParam().entrySet()) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryParams.getKey())) {
                    for (ValidateAndCorrectParam param : entryParams.getValue()) {
                        if (!check(row, param)) {
                            // The message is the row's seq prefix followed by the rule's own text,
                            // one message per failing rule and row.
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：",
                                "AbstractBillSubmitAmountValidator_0", "fi-arapcommon"), row.getString("seq")) + param.getValidateInfo());
                        }
                    }
                }
            }
            for (Map.Entry<String, List<ValidateAndCorrectParam>> sumParams : buildEntrySumValidateParam().entrySet()) {
                for (ValidateAndCorrectParam param : sumParams.getValue()) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject row : bill.getDynamicObjectCollection(sumParams.getKey())) {
                        // Null row values count as 0. Example: rows of 100 and null against a
                        // header of 90 give a sum of 100, which is not equal to 90.
                        sum = sum.add(zeroIfNull(amount(row, param.getTarKeys()[0])));
                    }
                    if (sum.compareTo(zeroIfNull(amount(bill, param.getSrcKey()))) == 0) {
                        continue;
                    }
                    // With the correct flag set, the header is overwritten with the sum (100 in
                    // the example) and no message is added. The change is made only on the
                    // in-memory bill.
                    if (param.isCorrectFlag()) {
                        bill.set(param.getSrcKey(), sum);
                    } else {
                        addErrorMessage(dataEntity, param.getValidateInfo());
                    }
                }
            }
            // Header rules run after the sum corrections, so they see the corrected header values.
            for (ValidateAndCorrectParam param : buildTotalValidateParam()) {
                if (!check(bill, param)) {
                    addErrorMessage(dataEntity, param.getValidateInfo());
                }
            }
        }
    }

    private static boolean check(DynamicObject obj, ValidateAndCorrectParam param) {
        String[] tarKeys = param.getTarKeys();
        BigDecimal src = amount(obj, param.getSrcKey());
        // A strategy gets the raw values with nulls kept, so it decides for itself how missing
        // amounts are treated.
        if (param.getValidateStrategy() != null) {
            BigDecimal[] tars = new BigDecimal[tarKeys.length];
            for (int i = 0; i < tarKeys.length; i++) {
                tars[i] = amount(obj, tarKeys[i]);
            }
            return param.getValidateStrategy().validate(src, tars);
        }
        // Without a strategy, the source must equal the sum of its targets; with no targets, it
        // must be 0. Example: src 5 with targets 2 and 3 passes. compareTo ignores scale, so 5.00
        // also passes.
        BigDecimal expected = BigDecimal.ZERO;
        for (String tarKey : tarKeys) {
            expected = expected.add(zeroIfNull(amount(obj, tarKey)));
        }
        return zeroIfNull(src).compareTo(expected) == 0;
    }

    private static BigDecimal amount(DynamicObject obj, String key) {
        Object value = obj.get(key);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Values that are not BigDecimal, such as Integer or Long, are converted through their
        // text. Text that is not a number throws NumberFormatException.
        return new BigDecimal(value.toString());
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
