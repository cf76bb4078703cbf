/*
 * Lets only bills in status A be deleted, and rejects bills in status A that have isadjust set,
 * naming the bill number in each message.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应付单列表删除校验：只有暂存（A）的单据可以删除，调汇生成的应付单（isadjust）不能删除。
 */
public class FinApListDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Status is checked first, so a non-draft bill gets only the status message whatever
            // isadjust holds.
            if (!"A".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：只有暂存状态的单据才能删除。",
                    "FinApListDeleteValidator_0", "fi-ap-opplugin"), bill.getString("billno")));
            } else if (bill.getBoolean("isadjust")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：调汇生成的应付单不允许删除。",
                    "FinApListDeleteValidator_1", "fi-ap-opplugin"), bill.getString("billno")));
            }
        }
    }
}
