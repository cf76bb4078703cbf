/*
 * Checks payable adjustment bills of bill type ApFin_borr_BT_S that are not written off. A first
 * pass collects the source bill ids of those whose source type is ap_finapbill. It then loads all
 * those source bills in one query, keyed by id. A second pass checks each bill's amount signs
 * against its adjustment type through adjustTypeAmtVal. It then compares the bill's payment
 * property with its source bill's. Each problem adds an error to that entity, and the later checks
 * still run, so one bill can collect several messages.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @description 财务应付单调整单校验类
 */
public class FinApAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 取源单，校验调整单的款项性质是否与上游源单的款项性质一致
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Filled only from the load below and read by source bill id in the second pass.
        Map<Long, DynamicObject> srcApBillMap = new HashMap<>(8);
        // A set, so several adjustment bills that point at the same source bill query it only
        // once.
        Set<Long> srcApBillIds = new HashSet<>(8);
        for (ExtendedDataEntity data : datas) {
            DynamicObject finApBill = data.getDataEntity();
            DynamicObject billtye = finApBill.getDynamicObject("billtypeid");
            Object sourceBillType = finApBill.getString("sourcebilltype");
            boolean iswrittenoff = finApBill.getBoolean("iswrittenoff");
            // This three-part condition must stay in step with the one in the second pass, or that
            // pass looks up ids the map was never loaded with.
            if (!iswrittenoff && "ApFin_borr_BT_S".equals(billtye.getString("number"))
                && "ap_finapbill".equals(sourceBillType)) {
                srcApBillIds.add(finApBill.getLong("sourcebillid"));
            }
        }
        // Skips the query when no bill qualified, so no "in" filter is built from an empty set.
        if (!srcApBillIds.isEmpty()) {
            // Only id and payproperty are loaded, so code reading srcApBill must use only these
            // fields.
            DynamicObject[] srcApBills =BusinessDataServiceHelper.load("ap_finapbill", "id,payproperty",
                new QFilter[] {new QFilter("id", "in", srcApBillIds)});
            for(DynamicObject srcApBill : srcApBills){
                srcApBillMap.put(srcApBill.getLong("id"),srcApBill);
            }
        }


        for (ExtendedDataEntity data : datas) {
            DynamicObject finApBill = data.getDataEntity();
            DynamicObject billtye = finApBill.getDynamicObject("billtypeid");
            Object sourceBillType = finApBill.getString("sourcebilltype");
            String adjustType = finApBill.getString("adjusttype");
            boolean iswrittenoff = finApBill.getBoolean("iswrittenoff");

                // 非冲红的调整单，按调整类型校验金额正负
                if (!iswrittenoff && "ApFin_borr_BT_S".equals(billtye.getString("number"))) {
                    // The sign check needs only the bill type and the non-written-off flag, so it
                    // also runs when the source type is not ap_finapbill.
                    adjustTypeAmtVal(data);
                }

            // 取源单，校验调整单的款项性质是否与上游源单的款项性质一致
            if (!iswrittenoff && "ApFin_borr_BT_S".equals(billtye.getString("number"))
                    && "ap_finapbill".equals(sourceBillType)) {
                DynamicObject srcApBiLL = srcApBillMap.get(finApBill.getLong("sourcebillid"));
               DynamicObject srcPayProperty =  srcApBiLL.getDynamicObject("payproperty");
               // If the source has no payment property, the bill may have none or a
               // non-amount-based one; only an amount-based one is rejected.
               if(EmptyUtils.isEmpty(srcPayProperty)){
                   // 源单没有款项性质时，调整单的款项性质只能是数量基准
                   DynamicObject payProperty = finApBill.getDynamicObject("payproperty");
                   if(EmptyUtils.isNotEmpty(payProperty)){
                       Boolean isBasedonamt  = payProperty.getBoolean("isbasedonamt");
                       if(isBasedonamt){
                           this.addErrorMessage(data, ResManager.loadKDString("上游“款项性质”为空，调整单“款项性质”需要设置为“数量基准”。", "FinApAdjustValidator_0", "fi-ap-opplugin"));
                       }
                   }

               }else{
                   boolean srcIsBasedOnAmt = srcPayProperty.getBoolean("isbasedonamt");
                   // A strict equality check: source true and bill false fails, as does source
                   // false and bill true.
                   boolean isBasedOnAmt = finApBill.getBoolean("payproperty.isbasedonamt");
                   if (srcIsBasedOnAmt != isBasedOnAmt) {
                       this.addErrorMessage(data, ResManager
                               .loadKDString("调整单“款项性质”的“是否数量基准”参数必须与上游一致。", "FinApAdjustValidator_1", "fi-ap-opplugin"));
                   }
               }
            }
        }
    }
    /**
     * Checks each detail row, then the header total, against the adjustment type. For buckle and
     * rebate, rows must have no positive amount or tax, and the header must be strictly negative.
     * For overdue, rows must have no negative amount or tax, and the header must be strictly
     * positive. Any other type passes unchecked. Row numbers in messages are i + 1, so the first
     * row reads 1.
     */
    public  void adjustTypeAmtVal(ExtendedDataEntity data) {
        DynamicObject finApBill = data.getDataEntity();
        String adjustType = finApBill.getString("adjusttype");
        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");

        // 分录行按调整类型校验金额、税额正负
        DynamicObjectCollection entryColls = finApBill.getDynamicObjectCollection("detailentry");
        if (entryColls != null && entryColls.size() > 0) {
            for (int i = 0; i < entryColls.size(); i++) {
                DynamicObject entry = entryColls.get(i);
                BigDecimal e_tax = entry.getBigDecimal("e_tax");
                BigDecimal e_amount = entry.getBigDecimal("e_amount");

                if ("buckle".equals(adjustType)) {
                    // Zero passes at row level. For example, amount 0 and tax -5 is accepted,
                    // while amount 10 and tax -5 is rejected.
                    if (e_tax.compareTo(BigDecimal.ZERO) > 0 || e_amount.compareTo(BigDecimal.ZERO) > 0) {
                        this.addErrorMessage(data, ResManager.loadKDString("分录第%s行：“调整类型”为扣罚款，请将“金额”和“税额”修改为负数。",
                                "FinApAdjustValidator_2", "fi-ap-opplugin", (i + 1)));
                    }
                } else if ("rebate".equals(adjustType)) {
                    if (e_tax.compareTo(BigDecimal.ZERO) > 0 || e_amount.compareTo(BigDecimal.ZERO) > 0) {
                        this.addErrorMessage(data, ResManager
                                .loadKDString("分录第%s行，调整类型为“返利折扣”，请修改金额、税额为负数。", "FinApAdjustValidator_3", "fi-ap-opplugin", (i + 1)));
                    }
                } else {
                    if ("overdue".equals(adjustType)) {
                        // Either a negative amount or a negative tax triggers the error, so amount
                        // 3 with tax -1 fails.
                        if (e_tax.compareTo(BigDecimal.ZERO) < 0 || e_amount.compareTo(BigDecimal.ZERO) < 0) {
                            this.addErrorMessage(data, ResManager.loadKDString("分录第%s行：“调整类型”为逾期利息，请将“金额”和“税额”修改为负数。",
                                    "FinApAdjustValidator_4", "fi-ap-opplugin", (i + 1)));
                        }
                    }
                }
            }
        }

        // 表头应付金额按调整类型校验正负
        if ("buckle".equals(adjustType)) {
            // 扣罚款应付金额为负数。
            if (priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0) {
                // Zero fails here because the test is >= 0, unlike the row check where zero
                // passes.
                this.addErrorMessage(data, ResManager
                        .loadKDString("调整类型为“扣罚款”，请修改应付金额为负数。", "FinApAdjustValidator_5", "fi-ap-opplugin"));
            }
        } else if ("rebate".equals(adjustType)) {
            // 返利折扣应付金额为负数。
            if (priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0) {
                this.addErrorMessage(data, ResManager
                        .loadKDString("“调整类型”为返利折扣，请将“应付金额”修改为负数。", "FinApAdjustValidator_6", "fi-ap-opplugin"));
            }
        } else {
            // 逾期利息，应付金额为正数。
            if ("overdue".equals(adjustType)) {
                // A zero total fails, as does any negative total.
                if (priceTaxTotal.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(data, ResManager
                            .loadKDString("调整类型为“逾期利息”，请修改应付金额为正数。", "FinApAdjustValidator_7", "fi-ap-opplugin"));
                }
            }
        }
    }
}
