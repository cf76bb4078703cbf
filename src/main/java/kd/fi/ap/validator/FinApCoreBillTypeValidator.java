/*
 * Rejects a bill whose detail rows point to core documents of more than one type. preparePropertys
 * lists the fields the check reads: the row core type and core id, plus the bill number. validate
 * walks each bill's detail rows and collects the core type of every row that has both a nonzero
 * core id and a non-empty type. As soon as a second distinct type appears, one message with the
 * bill number is added and that bill's scan stops.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <p>
 * 功能描述：  核心单据类型一致性校验
 * </p>
 */
public class FinApCoreBillTypeValidator extends AbstractExecControlValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(4);
        selector.add("detailentry.corebilltype");
        selector.add("detailentry.corebillid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();


            String billNo = bill.getString("billno");

            Set<String> coreBillTypes = new HashSet<>(2);

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for(DynamicObject row : entry){
                Long coreBillId = row.getLong("corebillid");
                // Rows with no linked core document (id 0) are ignored, so a bill may mix linked
                // and unlinked rows.
                if(coreBillId == 0){
                    continue;
                }

                String coreBillType = row.getString("corebilltype");
                // A linked row with an empty type is also skipped rather than counted as a
                // distinct type.
                if(StringUtils.isEmpty(coreBillType)){
                    continue;
                }

                coreBillTypes.add(coreBillType);
                // The set drops repeats, so types A, A, B reach size 2 only at the third row; the
                // break then stops more rows from adding the same message again.
                if(coreBillTypes.size() > 1){
                    addMessage(dataEntity,
                            String.format(ResManager.loadKDString("单据编号%1$s：核心单据类型必须一致，请检查。", "FinApCoreBillTypeValidator_0", "fi-ap-opplugin"), billNo));
                    break;
                }
            }

        }

    }
}
