/*
 * Supplies the amount rules that the inherited submit check applies to an invoice bill with one
 * entry collection, "entry". Three hooks each return parameter objects: per-row rules, rules
 * comparing a header field with an entry column, and header-only rules. How each kind is run is
 * decided by the base class. Each rule pairs a source key with target keys, a validation strategy
 * where one is set, and a localized message.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * <p>
 * 功能描述： 发票 金额校验
 * </p>
 */
public class FinApInvoiceSubmitAmountValidator extends AbstractBillSubmitAmountValidator {


    @Override
    protected List<String> entryKeys() {
        // Only one entry collection is checked, and the same "entry" key is used as the map key in
        // both entry builders below.
        List<String> entryKeys = new ArrayList<>(2);

        entryKeys.add("entry");
        return entryKeys;
    }


    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(16);
        entryParamMap.put("entry", entryParams);

        // This rule is added only while the inherited isInDataBase flag is true. Its message asks
        // for a zero related amount, and it carries neither target keys nor a strategy.
        if (isInDataBase) {

            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_relatedamt")
                    .setValidateInfo(ResManager.loadKDString("“关联金额”应等于0，请检查。", "FinApInvoiceSubmitAmountValidator_1", "fi-ap-opplugin"))
            );


        }

        // Each per-row rule pairs a source amount with its local-currency target under
        // NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO. Its message states that the local amount should not
        // be zero.
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("discountamt")
                .setTarKeys("discountlocalamt")
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("折扣额(本位币)不应等于0，请检查。", "FinApInvoiceSubmitAmountValidator_3", "fi-ap-opplugin"))
        );

        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_pricetaxtotal")
                .setTarKeys("e_pricetaxtotalbase")
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("价税合计(本位币)不应等于0，请检查。", "FinApInvoiceSubmitAmountValidator_4", "fi-ap-opplugin"))
        );


        return entryParamMap;
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {

        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        paramMap.put("entry", params);


        // Each rule ties a header field (source) to an entry column (target) whose row values are
        // summed. All four set the correct flag, which the other two rule kinds leave unset.
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("amountbase")
                .setTarKeys("e_amountbase")
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“应付金额(本位币)”与分录的“金额(本位币)”总和不相等，请检查。", "FinApInvoiceSubmitAmountValidator_6", "fi-ap-opplugin"))
        );

        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("pricetaxtotalbase")
                .setTarKeys("e_pricetaxtotalbase")
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“价税合计(本位币)”与分录的“价税合计(本位币)”总和不相等，请检查。", "FinApInvoiceSubmitAmountValidator_8", "fi-ap-opplugin"))
        );

        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("amount")
                .setTarKeys("e_amount")
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“金额”与分录的“金额”总和不相等，请检查。", "FinApInvoiceSubmitAmountValidator_5", "fi-ap-opplugin"))
        );

        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("pricetaxtotal")
                .setTarKeys("e_pricetaxtotal")
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“应付金额”与分录的“应付金额”总和不相等，请检查。", "FinApInvoiceSubmitAmountValidator_7", "fi-ap-opplugin"))
        );


        return paramMap;
    }


    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(4);

        // Header-only rules reuse the same strategy on total-to-local pairs. The price-tax message
        // key _4 is shared with the per-row rule in buildEntryValidateParam.
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("pricetaxtotal")
                .setTarKeys("pricetaxtotalbase")
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("价税合计(本位币)不应等于0，请检查。", "FinApInvoiceSubmitAmountValidator_4", "fi-ap-opplugin")));


        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("amount")
                .setTarKeys("amountbase")
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("金额(本位币)不应等于0，请检查。", "FinApInvoiceSubmitAmountValidator_2", "fi-ap-opplugin"))
        );


        return params;
    }
}
