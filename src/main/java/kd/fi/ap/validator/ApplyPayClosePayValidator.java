/*
 * Rejects closing payment applications that are not in status C or E, that still have downstream
 * cas_paybill records outside statuses D, F, G, H and I, or that the invoice-replacement helper
 * reports as in transit. getUnPayBillIds runs first and uses the BOTP link helper to turn the
 * selected applications and rows into the set of application ids with such pay bills. validate
 * then gathers settle orgs and bill ids for the in-transit lookup. Each bill is checked against
 * both sets and against its own status.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

public class ApplyPayClosePayValidator extends AbstractValidator {


    @Override
    public void validate() {
        // Computed once for the whole batch so the link lookup and status query run once rather
        // than per bill; the set holds application ids, not pay bill ids.
        Set<Long> validatorApplyBillIds = getUnPayBillIds();
        ExtendedDataEntity[] datas = this.getDataEntities();
        // orgIds is a set, so bills from the same settle org add one entry; billIds keeps one id
        // per bill.
        Set<Long> orgIds = new HashSet<>(8);
        List<Long> billIds = new ArrayList<>(32);
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            orgIds.add(bill.getLong("settleorg.id"));
            billIds.add(bill.getLong("id"));
        }
        //判断是否存在在途单据
        Map<Long, Set<Long>> onTheWayApplyIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_payapply", orgIds, billIds);
        // The in-transit map is read only by key, as application id; its value sets are not used
        // here.
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // The three checks are independent, so one bill can receive all three messages; any
            // status other than C or E fails this one.
            if (!bill.getString("billstatus").equals("C") && !bill.getString("billstatus").equals("E")) {
                this.addErrorMessage(data, ResManager.loadKDString("只有审核状态或部分关闭状态的付款申请允许关闭。", "ApplyPayClosePayValidator_0", "fi-ap-opplugin", new Object[0]));
            }
            if (validatorApplyBillIds.contains(bill.getLong("id"))) {
                this.addErrorMessage(data, ResManager.loadKDString("存在未付款付款单，不允许关闭付款申请。", "ApplyPayClosePayValidator_1", "fi-ap-opplugin", new Object[0]));
            }
            //处理在途逻辑
            if (onTheWayApplyIdsMap.containsKey(bill.getLong("id"))) {
                // Recorded with addMessage rather than addErrorMessage, unlike the two checks
                // above.
                this.addMessage(data, ResManager.loadKDString(
                        "操作失败。存在未审核的换票记录，请通过联查-查看换票记录删除或审核换票记录后重试。", "ApplyPayClosePayValidator_2", "fi-ap-opplugin", new Object[]{}));
            }
        }
    }

    /**
     * Returns the ids of the given applications that have at least one linked cas_paybill whose
     * status is not D, F, G, H or I; an empty set means no such pay bills.
     */
    private Set<Long> getUnPayBillIds() {
        List<Long> applyBillIds = new ArrayList<>(8);
        List<Long> applyRowIds = new ArrayList<>(8);
        ExtendedDataEntity[] datas = this.getDataEntities();
        Map<String, String> paramMap = getOption().getVariables();
        // selectrows is an operation variable; when present it limits the lookup to the listed
        // entry rows instead of every row of every bill.
        String selectrows = paramMap.get("selectrows");
        if (ObjectUtils.isEmpty(selectrows)) {
            for (ExtendedDataEntity data : datas) {
                DynamicObject bill = data.getDataEntity();
                applyBillIds.add(bill.getLong("id"));
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    applyRowIds.add(row.getLong("id"));
                }
            }
        } else {
            for (ExtendedDataEntity data : datas) {
                DynamicObject bill = data.getDataEntity();
                applyBillIds.add(bill.getLong("id"));
            }
            // Each element goes through toString and then Long.valueOf, so numbers and numeric
            // strings both work; a non-numeric element makes Long.valueOf throw
            // NumberFormatException, and "0" entries are dropped.
            List selectrowList = SerializationUtils.fromJsonString(selectrows, List.class);
            for (Object rowId : selectrowList) {
                if (!"0".equals(rowId.toString())) {
                    applyRowIds.add(Long.valueOf(rowId.toString()));
                }
            }
        }
        // The result is keyed by application id, and each value maps a target entity key to that
        // entity's linked bill ids; only "cas_paybill" is read below.
        Map<Long, Map<String, List<Long>>> allTargetBillIds = BOTPNewHelper.loadAllTargetBillIds("ap_payapply", "entry", applyBillIds.toArray(new Long[]{}), applyRowIds.toArray(new Long[]{}));
        if (allTargetBillIds.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> allCasPayBillIds = new HashSet<>(8);
        for (Map.Entry<Long, Map<String, List<Long>>> targetEntry : allTargetBillIds.entrySet()) {
            List<Long> casPayBillIds = targetEntry.getValue().get("cas_paybill");
            if (ObjectUtils.isEmpty(casPayBillIds))
                continue;
            allCasPayBillIds.addAll(casPayBillIds);
        }
        if (allCasPayBillIds.isEmpty()) {
            return new HashSet<>(2);
        }
        QFilter filter = new QFilter("id", "in", allCasPayBillIds);
        filter.and(new QFilter("billstatus", "!=", "D"));
        filter.and(new QFilter("billstatus", "!=", "F"));
        filter.and(new QFilter("billstatus", "!=", "G"));
        filter.and(new QFilter("billstatus", "!=", "H"));
        filter.and(new QFilter("billstatus", "!=", "I"));
        DynamicObjectCollection casPayBills = QueryServiceHelper.query("cas_paybill", "id", new QFilter[]{filter});
        if (casPayBills.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> validatorCasBillIds = new HashSet<>(8);
        for (DynamicObject casPayBill : casPayBills) {
            validatorCasBillIds.add(casPayBill.getLong("id"));
        }
        Set<Long> validatorApplyBillIds = new HashSet<>(8);
        // Maps blocking pay bills back to their applications. For example, if application 1 links
        // pay bills 10 and 11 and only 11 comes back from the query, application 1 is added.
        for (Map.Entry<Long, Map<String, List<Long>>> targetEntry : allTargetBillIds.entrySet()) {
            List<Long> casBillIds = targetEntry.getValue().get("cas_paybill");
            if (ObjectUtils.isEmpty(casBillIds))
                continue;
            for (Long casBillId : casBillIds) {

                if (validatorCasBillIds.contains(casBillId)) {
                    validatorApplyBillIds.add(targetEntry.getKey());
                    // One blocking pay bill is enough, so the remaining ids of this application
                    // are skipped.
                    break;
                }
            }
        }
        return validatorApplyBillIds;
    }

}
