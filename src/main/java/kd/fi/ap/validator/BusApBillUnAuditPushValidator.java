/*
 * Stops the unaudit of business payable bills (ap_busbill) that have a prepaid entry when a
 * downstream ar_busbill of type ar_busbill_other_BT_S is in a status other than "A". Bill and
 * entry ids go to BOTPHelper to find the nearest ar_busbill targets. Those targets are then
 * filtered by bill type and status, and each surviving target's sourcebillid marks a payable that
 * is blocked. The method returns early when no targets exist or none pass the filter.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class BusApBillUnAuditPushValidator extends AbstractValidator {

    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> billIds = new ArrayList<>(dataEntities.length);
        Set<Long> entryIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject busApBill = data.getDataEntity();
            billIds.add(busApBill.getLong("id"));
            DynamicObjectCollection entryColl = busApBill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entryColl){
                entryIdSet.add(entry.getLong("id"));
            }
        }
        // The result is keyed by source payable id, with lists of target ar_busbill ids; an empty
        // map means there is nothing downstream to check.
        Map<Long, List<Long>> apIdArBillMap = BOTPHelper.loadNearTarBillIds("ap_busbill", "entry", billIds.toArray(new Long[0]), entryIdSet.toArray(new Long[0]), "ar_busbill");
        if(ObjectUtils.isEmpty(apIdArBillMap)){
            return;
        }


        Set<Long> arIdSet = apIdArBillMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", arIdSet);
        filter.and(new QFilter("billtype.number", "=", "ar_busbill_other_BT_S"));
        filter.and(new QFilter("billstatus", "!=", "A"));
        DynamicObjectCollection tarBillColl = QueryServiceHelper.query("ar_busbill", "id,sourcebillid", new QFilter[]{filter});
        if(ObjectUtils.isEmpty(tarBillColl)){
            return;
        }
        // A bill is marked by the target's sourcebillid field, not by the keys of the map above,
        // so the final check compares that field with each payable's id.
        Set<Long> existArIdSet = tarBillColl.stream().map(tarBill -> tarBill.getLong("sourcebillid")).collect(Collectors.toSet());


        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject busApBill = data.getDataEntity();
            long id = busApBill.getLong("id");

            DynamicObjectCollection entryColl = busApBill.getDynamicObjectCollection("entry");
            boolean isPrePaid = false;
            // The loop stops at the first prepaid entry, so isPrePaid is true if any entry is
            // prepaid, and it stays false for a bill with no entries.
            for(DynamicObject detailEntry : entryColl){
                isPrePaid = detailEntry.getBoolean("e_prepaid");
                if(isPrePaid){
                    break;
                }
            }

            if(isPrePaid && existArIdSet.contains(id)){
                this.addErrorMessage(
                        data, ResManager.loadKDString("下游单据非暂存状态，不能进行反审核操作。", "BusApBillUnAuditPushValidator_0", "fi-ap-opplugin", new Object[0]));
            }
        }
    }
}
