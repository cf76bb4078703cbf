/*
 * Checks each manual-settlement display configuration before save or submit. The settle-list rows
 * may not outnumber the extension columns from ManualSettleExtColumnHelper. When the bill number
 * is cas_paybill or cas_recbill, each filter row that is not system preset must also have a match
 * field key. A list that is too long adds one error and skips the filter check for that bill;
 * otherwise each filter row missing a key adds its own error.
 */
package kd.fi.ap.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.service.ext.ManualSettleExtColumnHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 手工结算扩展字段保存校验器
 */
public class SettleExtSaveOrSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String number = bill.getString("number");

            DynamicObjectCollection entrySettleList = bill.getDynamicObjectCollection("entry_settle_list");
            // 分录行数不能超过手工结算列表扩展字段的数量
            List<String> columns = ManualSettleExtColumnHelper.getAllExtColumns();
            // For example, with 5 extension columns a sixth settle-list row fails, and the message
            // shows 5.
            if (entrySettleList.size() > columns.size()) {
                String message =
                    String.format(ResManager.loadKDString(
                        "“手工结算列表显示配置”的分录行数不能超过“手工结算列表”显示扩展字段的数量：%s。", 
                        "SettleExtSaveOrSubmitValidator_0", "fi-ap-opplugin", new Object[0]), columns.size());
                addErrorMessage(dataEntity, message);
                continue;
            }

            // 过滤条件，非系统预置类型，且抬头业务类型为付款、收款时，匹配属性标识列必录
            DynamicObjectCollection settleFilterList = bill.getDynamicObjectCollection("entry_settle_filter");
            for (DynamicObject settleFilter : settleFilterList) {
                // 系统预置类型不需要处理
                if (settleFilter.getBoolean("e_sys_preset")) {
                    continue;
                }
                // The number check is repeated for every non-preset row, so any other bill number
                // accepts an empty match field key.
                if ("cas_paybill".equals(number) || "cas_recbill".equals(number)) {
                    // 匹配属性标识列
                    String matchFiledKey = settleFilter.getString("e_matchfieldkey");
                    if (StringUtils.isEmpty(matchFiledKey)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("非系统预置的过滤条件配置需要设置匹配属性标识列",
                            "SettleExtSaveOrSubmitValidator_1", "fi-ap-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
