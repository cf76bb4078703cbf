/*
 * Blocks the unaudit of payable invoices that are still linked to downstream payable bills or to
 * pending replacement applications. validate() first collects invoice and org ids. It then runs
 * three batch lookups: the ap_001 parameter per org, the payable bill rows that reference each
 * invoice in their invoice entries, and the replacement applications returned by
 * ReplaceInvoiceHelper. getReturnFinApIds builds on the payable map to find status-A bills that
 * have cas_paybill targets. A second loop then checks each invoice. It adds a message for a
 * pending replacement application and error messages for assignment links. Depending on ap_001, it
 * also adds errors for downstream bill state or for bills generated by the invoice.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * Messages are attached per ExtendedDataEntity, so each invoice in the batch passes or fails on
 * its own.
 */
public class InvoiceUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Both loops walk the same array; the first only builds the inputs, so each lookup runs
        // once per validation rather than once per invoice.
        ExtendedDataEntity[] entities = this.getDataEntities();
        //发票id
        List<Long> invoiceIds = new ArrayList<>(64);
        //组织id
        Set<Long> orgIds = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject invoice = entity.getDataEntity();
            long orgId = invoice.getLong("org.id");
            orgIds.add(orgId);
            invoiceIds.add(invoice.getLong("id"));
        }
        //应付参数 ap_001
        Map<Long, Object> ap001Map = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, new ArrayList<>(orgIds), "ap_001");
        //查询下游应付单
        Map<Long, List<DynamicObject>> invToFinApMap = getInvToFinApMap(invoiceIds, orgIds);
        //查询存在下游付款单的应付单
        Set<Long> returnFinApIds = getReturnFinApIds(invToFinApMap);
        //查询待受理的换票申请
        Map<Long, String> onTheWayInvMessageMap = invoiceOnTheWayValidate(orgIds, invoiceIds);

        // Every result map used below is keyed by invoice id or org id, as gathered in the first
        // loop.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject invoice = entity.getDataEntity();
            long orgId = invoice.getLong("org.id");
            long invoiceId = invoice.getLong("id");
            //待受理的换票申请校验
            if(onTheWayInvMessageMap.containsKey(invoiceId)){
                // This uses addMessage, while the payable checks below use addErrorMessage; the
                // text joins the invoice billno with the message built in invoiceOnTheWayValidate.
                this.addMessage(entity
                        , String.format(ResManager.loadKDString("单据编号%1$s：%2$s", "InvoiceUnauditValidator_7", "fi-ap-opplugin", new Object[0])
                                , invoice.getString("billno"), onTheWayInvMessageMap.get(invoiceId)));
            }
            //应付单校验
            List<DynamicObject> finApBills = invToFinApMap.get(invoiceId);
            // The map only holds invoices that have payable rows, so get returns null otherwise
            // and all payable checks are skipped.
            if (!ObjectUtils.isEmpty(finApBills)) {
                //当前发票指定的应付单单号
                List<String> invoiceAssignFinApNos = new ArrayList<>(8);
                //指定了当前发票的应付单单号
                List<String> finApAssignInvoiceNos = new ArrayList<>(8);
                //是否存在状态不为A的下游应付单
                boolean isExistUnAFinAp = false;
                // One row per matching invoice entry row of a payable bill; each bill number is
                // listed once.
                for (DynamicObject finApBill : finApBills) {
                    String billNo = finApBill.getString("billno");
                    String iSrcType = finApBill.getString("inventry.i_srctype");
                    // Rows with any other source type, such as BYINVOICE, go into neither list but
                    // still count toward the status flag.
                    if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)) {
                        if (!invoiceAssignFinApNos.contains(billNo)) {
                            invoiceAssignFinApNos.add(billNo);
                        }
                    } else if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                            || InvoiceSrcTypeEnum.INVOICEMATCH.getValue().equals(iSrcType)) {
                        if (!finApAssignInvoiceNos.contains(billNo)) {
                            finApAssignInvoiceNos.add(billNo);
                        }
                    }
                    // A single non-A row flags the whole invoice; the flag is read only when ap001
                    // is on.
                    if (!"A".equals(finApBill.getString("billstatus"))) {
                        isExistUnAFinAp = true;
                    }
                }
                //财务应付单指定了当前发票单据的提示
                if (!finApAssignInvoiceNos.isEmpty()) {
                    String billNos;
                    // Only the first three bill numbers are shown, joined with 、; for example,
                    // bills B1 to B5 give "B1、B2、B3". The size test is repeated below to pick the
                    // message variant that says more bills exist.
                    if (finApAssignInvoiceNos.size() > 3) {
                        billNos = String.join("、", finApAssignInvoiceNos.subList(0, 3));
                    } else {
                        billNos = String.join("、", finApAssignInvoiceNos);
                    }
                    if (finApAssignInvoiceNos.size() > 3) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                "操作失败。已被财务应付单“%1$s”等指定，请先在财务应付单中取消指定。"
                                , "InvoiceUnauditValidator_1", "fi-ap-opplugin", new Object[0]), billNos));
                    } else {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString(
                                "操作失败。已被财务应付单“%1$s”指定，请先在财务应付单中取消指定。"
                                , "InvoiceUnauditValidator_2", "fi-ap-opplugin", new Object[0]), billNos));
                    }
                }
                // 当前发票指定了财务应付单的提示
                if (!invoiceAssignFinApNos.isEmpty()) {
                    String billNos;
                    // Same three-number cap and wording choice as above, applied to bills that the
                    // invoice itself assigned.
                    if (invoiceAssignFinApNos.size() > 3) {
                        billNos = String.join("、", invoiceAssignFinApNos.subList(0, 3));
                    } else {
                        billNos = String.join("、", invoiceAssignFinApNos);
                    }
                    if (invoiceAssignFinApNos.size() > 3) {
                        this.addErrorMessage(entity, String.format(
                                ResManager.loadKDString("操作失败。已指定财务应付单%1$s等，请先取消指定。", "InvoiceUnauditValidator_3", "fi-ap-opplugin", new Object[0]),
                                billNos));
                    } else {
                        this.addErrorMessage(entity, String.format(
                                ResManager.loadKDString("操作失败。已指定财务应付单%1$s，请先取消指定。", "InvoiceUnauditValidator_4", "fi-ap-opplugin", new Object[0]),
                                billNos));
                    }
                }
                // ap001为true时，存在状态不为A或已有下游付款单的应付单则不允许反审核；否则存在按发票生成的应付单则不允许反审核
                boolean ap001 = ap001Map.get(orgId) != null && (Boolean) ap001Map.get(orgId);
                // A missing or null parameter for the org counts as false and takes the else
                // branch.
                if (ap001) {
                    // This check and the paid-bill loop below add the same text, so one invoice
                    // can get that error twice.
                    if (isExistUnAFinAp) {
                        this.addErrorMessage(entity,
                                ResManager.loadKDString("操作失败。下游财务应付单不满足删除条件。", "InvoiceUnauditValidator_0", "fi-ap-opplugin", new Object[0]));
                    }
                    for (DynamicObject finBill : finApBills) {
                        // The set only holds status-A bills that have payment bill targets; break
                        // keeps it to one error even when several rows match.
                        if ("A".equals(finBill.getString("billstatus")) && returnFinApIds.contains(finBill.getLong("id"))) {
                            this.addErrorMessage(entity, ResManager.loadKDString("操作失败。下游财务应付单不满足删除条件。",
                                    "InvoiceUnauditValidator_0", "fi-ap-opplugin", new Object[0]));
                            break;
                        }
                    }
                } else {
                    for (DynamicObject finApRow : finApBills) {
                        // In this branch only rows generated by invoice block the unaudit;
                        // assignment rows are already reported above.
                        if (InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(finApRow.getString("inventry.i_srctype"))) {
                            this.addErrorMessage(entity, ResManager.loadKDString("下游有应付单，不允许反审核。"
                                    , "InvoiceUnauditValidator_5", "fi-ap-opplugin", new Object[0]));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 待受理的换票申请校验
     */
    private Map<Long, String> invoiceOnTheWayValidate(Set<Long> orgIds, List<Long> billIds) {
        // validate() treats the keys as invoice ids and the values as ids of their pending
        // replacement applications.
        Map<Long, Set<Long>> onTheWayInvoiceIdsMap =
                ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, billIds);
        Map<Long, String> onTheWayInvMessageMap = new HashMap<>(8);
        // Returning early skips the application query when there is nothing to look up.
        if (onTheWayInvoiceIdsMap.isEmpty()) {
            return onTheWayInvMessageMap;
        }

        // All application ids are pooled so that their bill numbers come from a single query.
        List<Long> allReplaceIds = new ArrayList<>(32);
        for (Map.Entry<Long, Set<Long>> onTheWayEntry : onTheWayInvoiceIdsMap.entrySet()) {
            allReplaceIds.addAll(onTheWayEntry.getValue());
        }
        //通过换票申请id查询单号
        DynamicObjectCollection replaceBills = QueryServiceHelper.query("ap_replaceinvapply", "id,billno", new QFilter[]{
                new QFilter("id", "in", allReplaceIds)
        });
        Map<Long, String> replaceBillNoMap = new HashMap<>(32);
        //换票单号
        for (DynamicObject replaceBill : replaceBills) {
            replaceBillNoMap.put(replaceBill.getLong("id"), replaceBill.getString("billno"));
        }

        for (Map.Entry<Long, Set<Long>> onTheWayEntry : onTheWayInvoiceIdsMap.entrySet()) {
            Long invoiceId = onTheWayEntry.getKey();
            Set<Long> replaceIds = onTheWayEntry.getValue();
            List<String> replaceBillNos = new ArrayList<>(8);
            for (Long replaceId : replaceIds) {
                replaceBillNos.add(replaceBillNoMap.get(replaceId));
            }
            // For example, applications R1 and R2 on one invoice are inserted as "R1,R2".
            onTheWayInvMessageMap.put(invoiceId, String.format(ResManager.loadKDString(
                    "已关联未审核的换票申请（%1$s），请通过联查-查看换票记录删除或审核换票申请后重试。", "InvoiceUnauditValidator_8"
                    , "fi-ap-opplugin", new Object[0]), String.join(",", replaceBillNos)));
        }
        return onTheWayInvMessageMap;
    }

    /**
     * 查询存在下游付款单的状态为A的应付单id
     */
    private Set<Long> getReturnFinApIds(Map<Long, List<DynamicObject>> invToFinApMap) {
        // An empty map means no payable rows exist, so no BOTP lookup is needed.
        if (ObjectUtils.isEmpty(invToFinApMap)) {
            return new HashSet<>(2);
        }
        Set<Long> allFinApBillIds = new HashSet<>(64);
        for (Map.Entry<Long, List<DynamicObject>> invoiceEntry : invToFinApMap.entrySet()) {
            List<DynamicObject> finApBills = invoiceEntry.getValue();
            for (DynamicObject finApBill : finApBills) {
                // Only status-A bills are looked up, because non-A bills already fail through the
                // status flag in validate().
                if ("A".equals(finApBill.getString("billstatus"))) {
                    allFinApBillIds.add(finApBill.getLong("id"));
                }
            }
        }
        // If no bill is in status A, the BOTP call is skipped.
        if (ObjectUtils.isEmpty(allFinApBillIds)) {
            return new HashSet<>(2);
        }
        //cas_paybill
        Map<Long, Set<Long>> targetBillIdMap = BOTPHelper.findDirtTargetBillIds("ap_finapbill", allFinApBillIds.toArray(new Long[0]), "cas_paybill", "cas_paybill");
        // validate() checks payable bill ids against these keys; the result is the map's key-set
        // view.
        return targetBillIdMap.keySet();
    }

    /**
     * 查詢發票製單獲取下游應付單對應關係
     */
    private Map<Long, List<DynamicObject>> getInvToFinApMap(List<Long> invoiceIds, Set<Long> orgIds) {
        Map<Long, List<DynamicObject>> invToFinApMap = new HashMap<>(64);
        // The org filter limits matches to payable bills in the orgs of the invoices being
        // validated.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("inventry.invid", "in", invoiceIds));
        // Selecting invoice-entry fields yields one row per matching entry, so one bill can appear
        // several times.
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billstatus,billno,inventry.invid,inventry.i_srctype",
                new QFilter[]{filter});
        if (ObjectUtils.isEmpty(finApBills)) {
            return invToFinApMap;
        }
        for (DynamicObject finApBill : finApBills) {
            long invId = finApBill.getLong("inventry.invid");
            // For the first row of an invoice, getOrDefault returns a new list that is not in the
            // map yet, so the put below is what stores it.
            List<DynamicObject> finApList = invToFinApMap.getOrDefault(invId, new ArrayList<>(8));
            finApList.add(finApBill);
            invToFinApMap.put(invId, finApList);
        }
        return invToFinApMap;
    }
}
