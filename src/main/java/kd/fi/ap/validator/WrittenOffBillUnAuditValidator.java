/*
 * Stops the un-audit of written-off bills in the batch in two cases: when occupying their source
 * bills again would exceed what is left, or when a source bill shows verification under more than
 * one relation. Flagged bills are gathered and keyed by source bill id. BusWrittenOffWoffFromFinap
 * then reports the over-occupied sources, and ap_verifyrecord is read for those sources, matched
 * on either the header bill id or an entry bill id.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.buswoff.BusWrittenOffWoffFromFinap;

/**
 * 校验参与暂估核销的冲销是否可以反审核
 */
public class WrittenOffBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        Map<Long,ExtendedDataEntity> srcBillIdMap = new HashMap<>(8);
        Map<Long,Long> srcFinIdToWrittenOff = new HashMap<>(2);
        Set<Long> orgIds = new HashSet<>(datas.length);
        // Bills without the iswrittenoff flag are ignored. If two flagged bills share one source
        // bill id, only the later one stays in both maps, so the later checks and error messages
        // reach only that one.
        for(ExtendedDataEntity data : datas){
            DynamicObject finApBill = data.getDataEntity();
            // 找出所有的冲销
            if(finApBill.getBoolean("iswrittenoff")){
                // The org ids narrow both verification record queries further down.
                orgIds.add(finApBill.getLong("org.id"));
                long srcBillId = finApBill.getLong("sourcebillid");
                srcBillIdMap.put(srcBillId, data);
                srcFinIdToWrittenOff.put(srcBillId, finApBill.getLong("id"));
            }
        }

        // 没有手工冲销/其它冲销，直接不校验
        if(ObjectUtils.isEmpty(srcBillIdMap)){
            // Returning here also skips both verification record queries when nothing in the batch
            // is written off.
            return;
        }

        Set<Long> srcBillIds = srcBillIdMap.keySet();

        // 校验是否能重新占用暂估应付单，即未冲回数量与金额、未确认应付数量与金额是否足够
        BusWrittenOffWoffFromFinap busWrittenOffWoffFromFinap = new BusWrittenOffWoffFromFinap();
        // Each key of the returned map is looked up in srcBillIdMap to find the bill to reject,
        // and its set of source bill numbers is joined with commas into the message.
        Map<Long, Set<String>> overfullSrcFinBillnoMap = busWrittenOffWoffFromFinap.unAuditValidate(srcFinIdToWrittenOff);
        for(Map.Entry<Long, Set<String>> overfullSrcFinBillnoEntry : overfullSrcFinBillnoMap.entrySet()){
            addErrorMessage(srcBillIdMap.get(overfullSrcFinBillnoEntry.getKey()),
                    String.format(ResManager.loadKDString("反审核会重新占用暂估应付单“%1$s”的未冲回数量与金额、未确认应付数量与金额，额度不足，反审核失败。", "WrittenOffBillUnAuditValidator_3", "fi-ar-opplugin", new Object[0]),
                            String.join(",", overfullSrcFinBillnoEntry.getValue())));
        }

        // 冲销与实例单据明确参与核销的情况下不允许反审
        QFilter filterByMain = new QFilter("org", "in", orgIds);
        // This query matches records whose header bill id is a source bill id; the second query
        // catches sources that appear only on an entry row.
        filterByMain.and(new QFilter("billid", "in", srcBillIds));
        DynamicObjectCollection verifyRecordsByMain = QueryServiceHelper.query("ap_verifyrecord",
                "verifyrelation,billid",  filterByMain.toArray());

        QFilter filterByAsst = new QFilter("org", "in", orgIds);
        filterByAsst.and(new QFilter("entry.e_billid", "in", srcBillIds));
        DynamicObjectCollection verifyRecordsByAsst = QueryServiceHelper.query("ap_verifyrecord",
                "verifyrelation,entry.e_billid",  filterByAsst.toArray());

        // 没有核销记录，直接不校验
        if(ObjectUtils.isEmpty(verifyRecordsByMain) && ObjectUtils.isEmpty(verifyRecordsByAsst)){
            return;
        }

        // 是否参与核销
        Map<Long, Set<String>> verifyRelationMap = new HashMap<>();
        // Header matches and entry matches are merged into one set per bill id, so a relation seen
        // in both queries counts once.
        for (DynamicObject verifyRecord : verifyRecordsByMain) {
            long billId = verifyRecord.getLong("billid");
            Set<String> verifyRelations = verifyRelationMap.get(billId);
            if(ObjectUtils.isEmpty(verifyRelations)){
                verifyRelations = new HashSet<>();
            }
            verifyRelations.add(verifyRecord.getString("verifyrelation"));
            verifyRelationMap.put(billId, verifyRelations);
        }
        for (DynamicObject verifyRecord : verifyRecordsByAsst) {
            long billId = verifyRecord.getLong("entry.e_billid");
            Set<String> verifyRelations = verifyRelationMap.get(billId);
            if(ObjectUtils.isEmpty(verifyRelations)){
                verifyRelations = new HashSet<>();
            }
            verifyRelations.add(verifyRecord.getString("verifyrelation"));
            verifyRelationMap.put(billId, verifyRelations);
        }

        // 找出所有明确参与核销的情况，不允许反审核
        for(ExtendedDataEntity writtenOffBill : srcBillIdMap.values()){
            DynamicObject bill = writtenOffBill.getDataEntity();
            Set<String> verifyRelation = verifyRelationMap.get(bill.getLong("sourcebillid"));
            // A source with no record or a single distinct relation passes. For example, records
            // with relations A and B for one source id fail, while three records all with relation
            // A pass.
            if(!ObjectUtils.isEmpty(verifyRelation) && verifyRelation.size() > 1){
                addErrorMessage(writtenOffBill,
                        ResManager.loadKDString("参与核销单据的冲销单不允许反审核。", "WrittenOffBillUnAuditValidator_0", "fi-ap-opplugin", new Object[]{bill.getString("billno")}));
            }
        }
    }
}
