/*
 * Rejects bills that have detail rows with VMI materials while the bill's contact type is not
 * bd_supplier.
 */
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 供应商寄存（VMI）校验：明细行物料为 VMI 物料（material.isvmi）时，往来户须为供应商。
 */
public class SupplierandMaterial4VmiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
            for (int i = 0; i < rows.size(); i++) {
                // asstacttype is read from the bill header. With a non-supplier contact, every VMI
                // row reports its own 1-based row number, and rows without a VMI material never
                // report.
                if (rows.get(i).getBoolean("material.isvmi") && !"bd_supplier".equals(bill.getString("asstacttype"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：VMI物料的往来类型须为供应商。",
                        "SupplierandMaterial4VmiValidator_0", "fi-arapcommon"), i + 1));
                }
            }
        }
    }
}
