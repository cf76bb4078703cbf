/*
 * Checks paid bills whose source type is import; bills from other sources pass untouched. It
 * rejects orgs that have finished AP initialisation, business dates that are not earlier than the
 * initialisation start date, and entry rows that hold both a material and an expense item. Errors
 * accumulate, so one bill can receive several.
 */
package kd.fi.ap.validator;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 *
 * 已付款单导入校验
 *
 */
public class PaidBillImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            String billSrctype = bill.getString("billsrctype");
            //导入才校验
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
                //校验组织在初始化中
                DynamicObject org = bill.getDynamicObject("org");
                Long orgPk = org.getLong("id");
                // One InitHelper per bill supplies both the finish flag and the start date for
                // that bill's org.
                InitHelper init = new InitHelper(orgPk, "ap_init");
                if (init.isFinishInit()) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("组织“%s”已经结束初始化，无法导入。", "PaidBillImportValidator_0", "fi-ap-opplugin", new Object[0]), org.getLocaleString("name").getLocaleValue()));
                }
                //校验业务时间早于启用时间
                Date bizDate = bill.getDate("bizdate");
                // compareTo >= 0 means a date equal to the start date also fails; this runs even
                // when the org has finished initialisation.
                if (DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) {
                    // Both dates are shown as yyyy-MM-dd in the message.
                    SimpleDateFormat short_date = new SimpleDateFormat("yyyy-MM-dd");
                    String message = String.format(ResManager.loadKDString("业务日期（%1$s）应早于启用日期（%2$s）。", "PaidBillImportValidator_1", "fi-ap-opplugin", new Object[0]),
                            short_date.format(bizDate), short_date.format(init.getStartDate()));
                    addErrorMessage(data, message);
                }
                //校验同一个分录同时有物料和费用项目
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    if((entry.get("e_material") != null) && (entry.get("e_expenseitem") != null)) {
                        // The index is zero-based, so the first entry is reported as row 1.
                        addErrorMessage(data, String.format(ResManager.loadKDString("第%s行分录：物料与费用项目无法同时录入。", "PaidBillImportValidator_2", "fi-ap-opplugin", new Object[0]), i+1));
                    }
                }
            }
        }
    }
}
