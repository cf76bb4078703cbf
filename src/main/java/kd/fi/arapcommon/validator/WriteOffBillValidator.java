/*
 * Checks write-off bills before they are processed. Bills without the iswrittenoff flag are
 * ignored. Those already audited (status C) have their ids added to the caller's skipIds list.
 * Every other write-off bill needs a source bill of the same entity type that exists and is
 * audited.
 */
package kd.fi.arapcommon.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 冲销单校验：已审核的冲销单（冲销处理时即审核）不再作为新冲销处理（记入 skipIds）；新冲销单的源单须存在且已审核。
 */
public class WriteOffBillValidator extends AbstractValidator {
    /**
     * A list owned by the caller and filled while validate runs; this class only appends to it.
     */
    private final List<Long> skipIds;

    public WriteOffBillValidator(List<Long> skipIds) {
        this.skipIds = skipIds;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!bill.getBoolean("iswrittenoff")) {
                continue;
            }
            // An audited write-off bill is recorded and not checked further, so it never raises an
            // error here.
            if ("C".equals(bill.getString("billstatus"))) {
                skipIds.add(bill.getLong("id"));
                continue;
            }
            // Loads the source bill by sourcebillid from the bill's own entity type, one load per
            // bill.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), bill.getDataEntityType().getName());
            if (source == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("冲销单的源单不存在。", "WriteOffBillValidator_0", "fi-arapcommon"));
            } else if (!"C".equals(source.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("源单未审核，不能冲销。", "WriteOffBillValidator_1", "fi-arapcommon"));
            }
        }
    }
}
