/*
 * Links invoices to payable or apply bills and releases those links. The side chosen at
 * construction decides the entity, the i_srctype written and which rows a release touches. assign
 * sends explicit invoice params to assignByParams, the apply side to assignApply, and everything
 * else to the payable flow. antiAssign handles the release. row, fillRow, relate and invoices are
 * shared by all paths: relate moves amounts between an invoice's unrelated and related totals.
 * Each public path ends with finish, which saves the loaded invoices and refreshes their status.
 */
package kd.fi.ap.business.invoice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.BillRelationBuilder;

/**
 * 发票指定服务。财务应付单一侧（应付指定发票）与收票单一侧（发票指定应付）按应付单的未开票金额与
 * 收票单的未关联金额同向分配，写发票分录并把金额由未关联转为已关联；付款申请单一侧（到票预付）
 * 只登记发票行，不占用收票单金额。指定时记录收票单到单据的转换关系（createBOTP 为 false 时不记录），释放时删除；
 * 释放财务应付单的发票时撤销其发票差异调整。
 */
public class AssignInvoiceService implements IAssignInvoiceService {
    /**
     * FINAP and INVOICE both work on ap_finapbill and differ only in the source type they write
     * and release. APPLY works on ap_payapply.
     */
    public static final String FINAP = "finap";
    public static final String INVOICE = "invoice";
    public static final String APPLY = "apply";

    private final String side;

    public AssignInvoiceService(String side) {
        this.side = side;
    }

    @Override
    public void assign(AssignInvoiceParam param) {
        // Explicit invoice params take precedence over the side, including on the apply side.
        if (!param.getInvoiceBillParams().isEmpty()) {
            assignByParams(param);
            return;
        }
        if (APPLY.equals(side)) {
            assignApply(param);
            return;
        }
        DynamicObject[] finApBills = load("ap_finapbill", param.getBillIds());
        Map<Long, DynamicObject> invoices = invoices(param.getInvoiceIds(), finApBills, param.isAutoAssign());
        // Any side other than FINAP writes ASSIGNFINAPBILL as the source of new rows.
        String srcType = FINAP.equals(side) ? InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue() : InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue();
        for (DynamicObject bill : finApBills) {
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            BigDecimal remaining = bill.getBigDecimal("uninvoicedamt");
            List<DynamicObject> rows = new ArrayList<>();
            // Auto assign reuses existing rows with zero used amount whose invoice is loaded.
            // Manual assign finds or creates one row per requested invoice id.
            if (param.isAutoAssign()) {
                for (DynamicObject row : invEntry) {
                    if (row.getBigDecimal("i_usedamt").signum() == 0 && invoices.containsKey(row.getLong("invid"))) {
                        rows.add(row);
                    }
                }
            } else {
                for (Long invoiceId : param.getInvoiceIds()) {
                    rows.add(row(invEntry, invoiceId, srcType));
                }
            }
            List<Long> linked = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObject invoice = invoices.get(row.getLong("invid"));
                BigDecimal available = invoice == null ? BigDecimal.ZERO : invoice.getBigDecimal("unrelatedamt");
                // used is the smaller magnitude of remaining and available, and only when both
                // have the same sign. Remaining 100 against available 150 gives 100; against 60
                // gives 60; against -20 gives 0. When the magnitudes are equal, available is
                // taken.
                BigDecimal used = remaining.signum() == 0 || available.signum() != remaining.signum() ? BigDecimal.ZERO
                    : (remaining.abs().compareTo(available.abs()) < 0 ? remaining : available);
                if (used.signum() == 0) {
                    // Only rows created in this call (id 0) are dropped when nothing can be used;
                    // stored rows are kept. The loop walks rows, not invEntry, so the removal does
                    // not disturb it.
                    if (row.getLong("id") == 0L) {
                        invEntry.remove(row);
                    }
                    continue;
                }
                fillRow(row, invoice);
                row.set("i_usedamt", row.getBigDecimal("i_usedamt").add(used));
                relate(invoice, used, false);
                remaining = remaining.subtract(used);
                bill.set("invoicedamt", bill.getBigDecimal("invoicedamt").add(used));
                linked.add(invoice.getLong("id"));
            }
            // The header's uninvoiced amount is written once, after all rows are processed.
            bill.set("uninvoicedamt", remaining);
            if (param.isCreateBOTP()) {
                new BillRelationBuilder("ap_invoice", "ap_finapbill").saveRelation(linked, bill.getLong("id"));
            }
        }
        SaveServiceHelper.save(finApBills);
        // Every loaded invoice is saved, including those that received nothing.
        finish(invoices.values(), invoices.keySet());
    }

    private void assignApply(AssignInvoiceParam param) {
        // Only the first bill id is used, so the list must not be empty.
        DynamicObject[] applyBills = load("ap_payapply", param.getBillIds().subList(0, 1));
        if (applyBills.length == 0) {
            return;
        }
        DynamicObject applyBill = applyBills[0];
        DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
        for (DynamicObject invoice : load("ap_invoice", param.getInvoiceIds())) {
            DynamicObject row = row(invEntry, invoice.getLong("id"), ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue());
            fillRow(row, invoice);
            // Apply rows record the invoice's full price-tax total and never call relate, so the
            // invoice's unrelated amount is unchanged.
            row.set("i_usedamt", invoice.getBigDecimal("pricetaxtotal"));
        }
        SaveServiceHelper.save(applyBills);
        // On this path the relation is saved whatever createBOTP says.
        new BillRelationBuilder("ap_invoice", "ap_payapply").saveRelation(param.getInvoiceIds(), applyBill.getLong("id"));
        finish(Collections.emptyList(), param.getInvoiceIds());
    }

    /**
     * 精确关联：单据与发票按配对键（accurateArticulateId）成对，顺序 1 的发票先于 2；应付单按其可关联金额
     * 分配各发票给出的金额，发票行的来源取自 billAssignInvSrcTypeMap。
     */
    private void assignByParams(AssignInvoiceParam param) {
        List<InvoiceArticulateBillParam> invoiceParams = new ArrayList<>(param.getInvoiceBillParams());
        // The sort is stable, so params with the same order keep their given sequence.
        invoiceParams.sort(Comparator.comparingInt(InvoiceArticulateBillParam::getArticulateOrder));
        List<Long> billIds = new ArrayList<>();
        param.getAsstBillParams().forEach(billParam -> billIds.add(billParam.getBillId()));
        List<Long> invoiceIds = new ArrayList<>();
        invoiceParams.forEach(invoiceParam -> invoiceIds.add(invoiceParam.getBillId()));
        DynamicObject[] bills = load(APPLY.equals(side) ? "ap_payapply" : "ap_finapbill", billIds);
        Map<Long, DynamicObject> billMap = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
        }
        // With an empty bill array and autoAssign true, only the given invoice ids are loaded.
        Map<Long, DynamicObject> invoices = invoices(invoiceIds, new DynamicObject[0], true);
        for (InvoiceArticulateBillParam billParam : param.getAsstBillParams()) {
            DynamicObject bill = billMap.get(billParam.getBillId());
            if (bill == null) {
                continue;
            }
            Map<Long, String> srcTypes = param.getBillAssignInvSrcTypeMap().getOrDefault(billParam.getBillId(), Collections.emptyMap());
            // Allocation starts from the param's articulable amount, not from the bill's stored
            // uninvoiced amount.
            BigDecimal remaining = billParam.getCanArticulateAmt();
            List<Long> linked = new ArrayList<>();
            for (InvoiceArticulateBillParam invoiceParam : invoiceParams) {
                DynamicObject invoice = invoices.get(invoiceParam.getBillId());
                if (invoiceParam.getAccurateArticulateId() != billParam.getAccurateArticulateId() || invoice == null) {
                    continue;
                }
                // The row source comes from the per-bill map; when it is missing, the side's own
                // assign source is used.
                DynamicObject row = row(bill.getDynamicObjectCollection("inventry"), invoice.getLong("id"),
                    srcTypes.getOrDefault(invoice.getLong("id"), APPLY.equals(side) ? ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue()
                        : InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue()));
                fillRow(row, invoice);
                linked.add(invoice.getLong("id"));
                // The invoice is added to linked before this branch, so apply bills still get the
                // relation.
                if (APPLY.equals(side)) {
                    row.set("i_usedamt", invoice.getBigDecimal("pricetaxtotal"));
                    continue;
                }
                BigDecimal wanted = invoiceParam.getCanArticulateAmt();
                // Example: remaining 100 with wanted 40 uses 40, leaving 60; the next invoice
                // wanting 80 then uses 60. A zero result keeps the row and its relation here,
                // unlike the payable flow.
                BigDecimal used = remaining.signum() != wanted.signum() ? BigDecimal.ZERO
                    : (remaining.abs().compareTo(wanted.abs()) < 0 ? remaining : wanted);
                row.set("i_usedamt", row.getBigDecimal("i_usedamt").add(used));
                relate(invoice, used, false);
                // Unlike the payable flow, the header is updated after each invoice rather than
                // once at the end.
                bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").subtract(used));
                bill.set("invoicedamt", bill.getBigDecimal("invoicedamt").add(used));
                remaining = remaining.subtract(used);
            }
            if (param.isCreateBOTP()) {
                new BillRelationBuilder("ap_invoice", bill.getDataEntityType().getName()).saveRelation(linked, bill.getLong("id"));
            }
        }
        SaveServiceHelper.save(bills);
        finish(invoices.values(), invoices.keySet());
    }

    @Override
    public void antiAssign(AssignInvoiceParam param) {
        String entity = APPLY.equals(side) ? "ap_payapply" : "ap_finapbill";
        DynamicObject[] bills;
        // The INVOICE side finds bills through their invoice rows; the other sides load the given
        // bill ids.
        if (INVOICE.equals(side)) {
            bills = BusinessDataServiceHelper.load(entity, "id,inventry",
                new QFilter[] {new QFilter("inventry.invid", "in", param.getInvoiceIds())});
        } else {
            bills = load(entity, param.getBillIds());
        }
        // Passing false makes invoices load every invoice on the bills' rows, whatever ids were
        // given.
        Map<Long, DynamicObject> invoices = invoices(Collections.emptyList(), bills, false);
        for (DynamicObject bill : bills) {
            List<DynamicObject> released = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("inventry")) {
                if (releases(row, param)) {
                    released.add(row);
                }
            }
            // Rows are released in a second loop, so removing them does not disturb the iteration
            // above.
            for (DynamicObject row : released) {
                DynamicObject invoice = invoices.get(row.getLong("invid"));
                if (!APPLY.equals(side)) {
                    BigDecimal used = row.getBigDecimal("i_usedamt");
                    if (invoice != null) {
                        // A negative amount with the release flag moves related amounts back to
                        // unrelated.
                        relate(invoice, used.negate(), true);
                    }
                    bill.set("uninvoicedamt", bill.getBigDecimal("uninvoicedamt").add(used));
                    bill.set("invoicedamt", bill.getBigDecimal("invoicedamt").subtract(used));
                    row.set("i_usedamt", BigDecimal.ZERO);
                }
                // Auto release keeps the row with zero used amount. Manual release removes the row
                // and its stored relation.
                if (!param.isAutoAssign()) {
                    bill.getDynamicObjectCollection("inventry").remove(row);
                    InvoiceHelper.deleteRelation(entity, bill.getLong("id"), row.getLong("invid"));
                }
            }
            if (!APPLY.equals(side)) {
                // Difference adjustments on payable bills are undone after the amounts are
                // released.
                new InvoiceAdjustDiffService().rollback(bill);
            }
        }
        SaveServiceHelper.save(bills);
        finish(invoices.values(), invoices.keySet());
    }

    /**
     * 释放哪些发票行：自动释放（反审核）放回全部已分配金额、保留行；手工释放去掉本侧指定的行。
     */
    private boolean releases(DynamicObject row, AssignInvoiceParam param) {
        String srcType = row.getString("i_srctype");
        if (APPLY.equals(side)) {
            return ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(srcType);
        }
        if (INVOICE.equals(side)) {
            // The INVOICE side releases only rows it created itself, and only for the given
            // invoice ids.
            return InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(srcType) && param.getInvoiceIds().contains(row.getLong("invid"));
        }
        // On the FINAP side, auto release takes every row with a used amount, whatever its source.
        // Manual release takes every ASSIGNINVOICE row without checking the invoice ids.
        return param.isAutoAssign() ? row.getBigDecimal("i_usedamt").signum() != 0
            : InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(srcType);
    }

    /**
     * 收票单：给出的，或（自动指定时）应付单发票分录上的。
     */
    private static Map<Long, DynamicObject> invoices(List<Long> invoiceIds, DynamicObject[] bills, boolean autoAssign) {
        Set<Long> ids = new HashSet<>(invoiceIds);
        // Ids are taken from bill rows when none are given or when not auto-assigning. Both assign
        // paths pass autoAssign true, so their given ids are used as they stand.
        if (ids.isEmpty() || !autoAssign) {
            for (DynamicObject bill : bills) {
                bill.getDynamicObjectCollection("inventry").forEach(row -> ids.add(row.getLong("invid")));
            }
        }
        Map<Long, DynamicObject> invoices = new LinkedHashMap<>();
        for (DynamicObject invoice : load("ap_invoice", new ArrayList<>(ids))) {
            invoices.put(invoice.getLong("id"), invoice);
        }
        return invoices;
    }

    /**
     * 收票单的未关联金额减少 amount（释放时为负），其明细行按行序移动同样的合计：指定时取自各行的未关联金额，
     * 释放时还给各行的关联金额。
     */
    private static void relate(DynamicObject invoice, BigDecimal amount, boolean release) {
        invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").subtract(amount));
        BigDecimal rest = amount;
        for (DynamicObject row : invoice.getDynamicObjectCollection("entry")) {
            // When assigning, each row can take up to its unrelated amount. When releasing, room
            // is its related amount negated, so it matches the negative amount. Example: assigning
            // 70 over rows with 50 and 40 unrelated moves 50 and then 20. The header always
            // changes by the full amount, even if the rows absorb less.
            BigDecimal room = release ? row.getBigDecimal("e_relatedamt").negate() : row.getBigDecimal("e_unrelatedamt");
            BigDecimal moved = room.signum() != rest.signum() ? BigDecimal.ZERO : (room.abs().compareTo(rest.abs()) < 0 ? room : rest);
            row.set("e_relatedamt", row.getBigDecimal("e_relatedamt").add(moved));
            row.set("e_unrelatedamt", row.getBigDecimal("e_unrelatedamt").subtract(moved));
            rest = rest.subtract(moved);
        }
    }

    private static DynamicObject row(DynamicObjectCollection invEntry, long invoiceId, String srcType) {
        // An existing row for the invoice is reused with its stored source type; srcType is
        // written only on new rows.
        for (DynamicObject row : invEntry) {
            if (row.getLong("invid") == invoiceId) {
                return row;
            }
        }
        DynamicObject row = new DynamicObject(invEntry.getDynamicObjectType());
        row.set("invid", invoiceId);
        row.set("i_srctype", srcType);
        invEntry.add(row);
        return row;
    }

    /**
     * Copies the invoice's number fields, amounts and counterparty name onto the row; the used
     * amount is left to the caller.
     */
    private static void fillRow(DynamicObject row, DynamicObject invoice) {
        row.set("i_serialno", invoice.getString("serialno"));
        row.set("i_invoiceno", invoice.getString("invoiceno"));
        row.set("i_invoicecode", invoice.getString("invoicecode"));
        row.set("i_amount", invoice.getBigDecimal("amount"));
        row.set("i_tax", invoice.getBigDecimal("tax"));
        row.set("i_pricetaxtotal", invoice.getBigDecimal("pricetaxtotal"));
        row.set("i_asstactname", invoice.getString("asstactname"));
    }

    private static DynamicObject[] load(String entity, List<Long> ids) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 保存收票单并重算其关联状态。
     */
    private static void finish(Collection<DynamicObject> invoices, Collection<Long> invoiceIds) {
        // Saving happens before the status refresh, so the refresh sees the new amounts.
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        InvoiceHelper.updateInvoiceStatus(invoiceIds.toArray(new Long[0]));
    }
}
