/*
 * Blocks an operation on bills that already appear in verification or settlement records of the ar
 * or ap application. Bill ids are collected once. For each record type, two queries find the ids
 * that appear as main party or as assistant party. Each bill then gets one message for each record
 * type it appears in.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据已有核销记录（ap_verifyrecord / ar_verifyrecord，单据为主方 billid 或辅方 entry.e_billid）或结算记录
 * （ap_settlerecord / ar_settlerecord，单据为主方 mainbillid 或辅方 entry.billid）时不允许操作。
 */
public class BillVerifyAndSettleRecordValidator extends AbstractValidator {
    /**
     * Either "ar" or "ap", used as the prefix that picks the record entities to query.
     */
    private final String appId;

    public BillVerifyAndSettleRecordValidator(boolean isAr) {
        this.appId = isAr ? "ar" : "ap";
    }

    @Override
    public void validate() {
        List<Long> billIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            billIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        // With no bills there is nothing to check, so no query with an empty in-list is run.
        if (billIds.isEmpty()) {
            return;
        }
        // Both sets are loaded once for the whole batch, so the per-bill loop below only does set
        // lookups.
        Set<Long> verified = billIds(appId + "_verifyrecord", "billid", "entry.e_billid", billIds);
        Set<Long> settled = billIds(appId + "_settlerecord", "mainbillid", "entry.billid", billIds);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long billId = bill.getLong("id");
            if (verified.contains(billId)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：单据已有核销记录，请先反核销。",
                    "BillVerifyAndSettleRecordValidator_0", "fi-arapcommon"), bill.getString("billno")));
            }
            if (settled.contains(billId)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s：单据已有结算记录，请先反结算。",
                    "BillVerifyAndSettleRecordValidator_1", "fi-arapcommon"), bill.getString("billno")));
            }
        }
    }

    /**
     * 记录中作为主方或辅方出现的所给单据。
     */
    private static Set<Long> billIds(String entity, String mainField, String asstField, List<Long> billIds) {
        // Each query filters on one field and reads back only that field. A record matched as main
        // party therefore adds the main bill id, and one matched through its entry adds the entry
        // bill id. The set merges a bill that appears in both or in many records.
        Set<Long> found = new HashSet<>(8);
        for (DynamicObject record : QueryServiceHelper.query(entity, mainField, new QFilter[]{new QFilter(mainField, "in", billIds)})) {
            found.add(record.getLong(mainField));
        }
        for (DynamicObject record : QueryServiceHelper.query(entity, asstField, new QFilter[]{new QFilter(asstField, "in", billIds)})) {
            found.add(record.getLong(asstField));
        }
        return found;
    }
}
