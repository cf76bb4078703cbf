/*
 * Checks red and blue payment applications on submit so that approved amounts stay between zero
 * and the applied amount, on the same sign side. The header amounts are checked first, then each
 * entry row, through one shared checkAmount; a null seq selects the header wording and a row seq
 * selects the row wording. Each row then also has its applied amount checked against its payable
 * amount, unless the StdConfig switch isnotcheckapplyamt is "true".
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 红字付款申请校验
 */
public class ApplyPaySubmit4RedRowValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyPayBill = dataEntity.getDataEntity();
            // Header totals: applied and approved amounts, each in its own currency and in
            // settlement currency; checkAmount pairs applyamount with approvalamount and
            // appseleamount with aprseleamount.
            BigDecimal applyAmount = applyPayBill.getBigDecimal("applyamount");
            BigDecimal appseleAmount = applyPayBill.getBigDecimal("appseleamount");
            BigDecimal approvalAmount = applyPayBill.getBigDecimal("approvalamount");
            BigDecimal aprseleAmount = applyPayBill.getBigDecimal("aprseleamount");
            //表头校验
            checkAmount(dataEntity, applyAmount, appseleAmount, approvalAmount, aprseleAmount,null);
            //分录校验
            DynamicObjectCollection entries = applyPayBill.getDynamicObjectCollection("entry");
            // Every row runs checkAmount, even when header errors were already added.
            for (DynamicObject entry : entries) {
                BigDecimal entryPayAmount= entry.getBigDecimal("e_payamount");
                BigDecimal entryApplyAmount = entry.getBigDecimal("e_applyamount");
                BigDecimal entryAppseleAmount = entry.getBigDecimal("e_appseleamount");
                BigDecimal entryApprovedAmt = entry.getBigDecimal("e_approvedamt");
                BigDecimal entryApprovedseleAmt = entry.getBigDecimal("e_approvedseleamt");
                // Passing the row seq makes checkAmount use the row-level messages that include
                // the row number.
                checkAmount(dataEntity, entryApplyAmount, entryAppseleAmount, entryApprovedAmt, entryApprovedseleAmt, entry.getString("seq"));

                //明细申请金额校验
                //按配置跳过申请金额校验
                String isNotCheckApplyAmt = StdConfig.get("isnotcheckapplyamt");
                // The switch is read for each row. When it is "true", only the payable-amount
                // checks below are skipped; checkAmount has already run for this row.
                if("true".equals(isNotCheckApplyAmt)){
                    continue;
                }
                // With a positive payable amount, the applied amount must lie in (0, payable]. For
                // example, payable 100 and applied 120 fails, and applied 0 also fails.
                if(entryPayAmount.compareTo(BigDecimal.ZERO) > 0 && (BigDecimal.ZERO.compareTo(entryApplyAmount) >= 0 || entryApplyAmount.compareTo(entryPayAmount) > 0)){
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("明细第%s行，申请金额应大于0并且小于等于应付金额，请检查。",
                                    "ApplyPaySubmit4RedRowValidator_0", "fi-ap-opplugin", new Object[]{}), entry.getString("seq")));
                }
                // With a negative payable amount, the applied amount must lie in [payable, 0). For
                // example, payable -100 and applied -120 fails because -120 < -100. A payable
                // amount of exactly zero passes both checks unchecked.
                if(entryPayAmount.compareTo(BigDecimal.ZERO) < 0 && (BigDecimal.ZERO.compareTo(entryApplyAmount) <= 0 || entryApplyAmount.compareTo(entryPayAmount) < 0)){
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("明细第%s行，申请金额应大于等于应付金额并且小于等于0，请修改。",
                                    "ApplyPaySubmit4RedRowValidator_1", "fi-ap-opplugin", new Object[]{}), entry.getString("seq")));
                }

            }
        }
    }

    /**
     * Applies the same sign rule to both amount pairs. A positive applied amount needs approved in
     * [0, applied], a negative one needs approved in [applied, 0], and zero is not checked. seq
     * chooses header or row wording.
     */
    private void checkAmount(ExtendedDataEntity dataEntity, BigDecimal applyAmount, BigDecimal appseleAmount, BigDecimal approvalAmount, BigDecimal aprseleAmount,String seq){
        // Example: applied 100 with approved -5 or 120 fails; approved 0 or 100 passes.
        if(applyAmount.compareTo(BigDecimal.ZERO) > 0 && (BigDecimal.ZERO.compareTo(approvalAmount) > 0 || approvalAmount.compareTo(applyAmount) > 0)){
            if(seq == null){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额应大于等于0并且小于等于申请金额，请检查。",
                                "ApplyPaySubmit4RedRowValidator_2", "fi-ap-opplugin", new Object[]{}));
            }else{
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("明细第%s行，核准金额应大于等于0并且小于等于申请金额，请检查。",
                                "ApplyPaySubmit4RedRowValidator_3", "fi-ap-opplugin", new Object[]{}), seq));
            }
        }
        // Example: applied -50 with approved 10 fails because 0 < 10; approved -60 fails because
        // -60 < -50.
        if(applyAmount.compareTo(BigDecimal.ZERO) < 0 && (BigDecimal.ZERO.compareTo(approvalAmount) < 0 || approvalAmount.compareTo(applyAmount) < 0)){
            if(seq == null){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额应大于等于申请金额并且小于等于0,请检查。",
                                "ApplyPaySubmit4RedRowValidator_4", "fi-ap-opplugin", new Object[]{}));
            }else{
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("明细第%s行，核准金额应大于等于申请金额并且小于等于0，请检查。",
                                "ApplyPaySubmit4RedRowValidator_5", "fi-ap-opplugin", new Object[]{}), seq));
            }
        }
        // The same two rules, repeated for the settlement-currency pair with their own messages.
        if(appseleAmount.compareTo(BigDecimal.ZERO) > 0 && (BigDecimal.ZERO.compareTo(aprseleAmount) > 0 || aprseleAmount.compareTo(appseleAmount) > 0)){
            if(seq == null){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额折结算币应大于等于0并且小于等于申请金额折结算币，请检查。",
                                "ApplyPaySubmit4RedRowValidator_6", "fi-ap-opplugin", new Object[]{}));
            }else{
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("明细第%s行，核准金额折结算币应大于等于0并且小于等于申请金额折结算币，请检查。",
                                "ApplyPaySubmit4RedRowValidator_7", "fi-ap-opplugin", new Object[]{}), seq));
            }
        }
        if(appseleAmount.compareTo(BigDecimal.ZERO) < 0 && (BigDecimal.ZERO.compareTo(aprseleAmount) < 0 || aprseleAmount.compareTo(appseleAmount) < 0)){
            if(seq == null){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("金额信息面板的核准金额折结算币应大于等于申请金额折结算币并且小于等于0，请检查。",
                                "ApplyPaySubmit4RedRowValidator_8", "fi-ap-opplugin", new Object[]{}));
            }else{
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("明细第%s行，核准金额折结算币应大于等于申请金额折结算币并且小于等于0，请检查。",
                                "ApplyPaySubmit4RedRowValidator_9", "fi-ap-opplugin", new Object[]{}), seq));
            }
        }
    }
}
