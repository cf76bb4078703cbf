/*
 * Checks each detail row of payable bills that have an upstream source type against the upstream
 * business documents, by delegating to FinApExcessBusValidator. Ids of bills with a non-empty
 * sourcebilltype are validated together with the current operation key. The results are keyed by
 * row id, and each bill's detail rows are looked up in that map. Any message found is added to the
 * row's bill.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;
import kd.fi.arapcommon.validator.paysecurity.FinApExcessBusValidator;

/**
 * <p>
 * FinApToBusEntryQtyAndAmtToleranceValidator
 * 有上游单据的应付单，按分录校验相对上游业务单据的数量、金额是否超出容差
 * </p>
 */
public class FinApToBusEntryQtyAndAmtToleranceValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        List<Long> apBillIds = new ArrayList<>(16);

        for(ExtendedDataEntity data : dataEntities){
            DynamicObject bill = data.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            if(!StringUtils.isEmpty(sourceBillType)){
                //有上游单据类型才需要进行后续校验，否则跳过
                apBillIds.add(bill.getLong("id"));
            }
        }

        // When no bill has a source type, the delegate is never created or called.
        if(apBillIds.size() == 0){
            return;
        }

        AbstractBusBillPaySecurityValidator validator = new FinApExcessBusValidator();

        List<BusValidatorResult> results = validator.validate(apBillIds,operateKey);

        // Collectors.toMap throws IllegalStateException if two results share a row id, and
        // NullPointerException if a message is null.
        Map<Long,String> entryId2Result = results.stream().collect(Collectors.toMap(BusValidatorResult::getEntryId, BusValidatorResult::getMessage));

        for(ExtendedDataEntity data : dataEntities){
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");

            for(DynamicObject row : entry){
                Long entryId = row.getLong("id");
                String message = entryId2Result.get(entryId);
                // Rows absent from the results pass, and each row with a result adds its own
                // message, so one bill can get several.
                if(message != null){
                    addMessage(data,message);
                }
            }

        }

    }
}
