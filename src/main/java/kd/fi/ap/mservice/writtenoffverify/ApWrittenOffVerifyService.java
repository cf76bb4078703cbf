/*
 * Keeps payable write-off bills and their verification records in step, reading and writing the
 * unverified and verified quantity and amount on each bill's detailentry rows.
 * finGenerateRedVerifyRecord reverses every original record of the source bill onto the write-off
 * bill. finWrittenOffVerify instead verifies the write-off bill directly against its source bill
 * row by row. Both build records through newRecord and addRow, cap each row's share with within,
 * move the figures with verify, and save the changed bills and the new records in one save call.
 */
package kd.fi.ap.mservice.writtenoffverify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

/**
 * 冲销单的核销：核销记录（ap_verifyrecord：表头 billid 为主方单据，分录 e_billid、e_verifyqty、e_verifyamt
 * 为应付方；writeofftypeid 不为 0 的是冲销产生的记录）。
 */
public class ApWrittenOffVerifyService {
    /**
     * Marks every record built here; original records carry 0, which is what
     * finGenerateRedVerifyRecord filters on, so red records are never reversed again.
     */
    private static final long WRITEOFF_TYPE = 1L;

    /**
     * 源单参与的每条核销记录生成一条红字记录，记到冲销单上，数量与金额取反，并按行序计入冲销单明细行的核销数量与金额
     * （每行至多到其未核销的部分）。
     */
    public void finGenerateRedVerifyRecord(RedVerifyRecordParam param, String billEntity) {
        // A missing write-off bill ends the call before any record is loaded or saved.
        DynamicObject writeOffBill = BusinessDataServiceHelper.loadSingle(param.getBillId(), billEntity);
        if (writeOffBill == null) {
            return;
        }
        List<DynamicObject> reds = new ArrayList<>();
        QFilter filter = new QFilter("entry.e_billid", "=", param.getSourcebillId());
        filter.and("writeofftypeid", "=", 0L);
        // Only original records (writeofftypeid 0) that have a row for the source bill are
        // reversed.
        for (DynamicObject record : BusinessDataServiceHelper.load("ap_verifyrecord", "id,entry", filter.toArray())) {
            // The red record keeps the original's main bill and relation, so it sits against the
            // same main bill as the record it reverses.
            DynamicObject red = newRecord(param, record.getLong("billid"), record.getString("verifyrelation"));
            DynamicObjectCollection redRows = red.getDynamicObjectCollection("entry");
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                // Rows of other bills in the same record are left out of the reversal.
                if (row.getLong("e_billid") == param.getSourcebillId()) {
                    BigDecimal qty = row.getBigDecimal("e_verifyqty").negate();
                    BigDecimal amt = row.getBigDecimal("e_verifyamt").negate();
                    addRow(redRows, param.getBillId(), qty, amt);
                    // The negated figure is spread over the detail rows in order, each taking at
                    // most its own unverified part. Example: qty -50 over rows with
                    // unverifyquantity -30 and -40 gives -30, then -20, leaving the second row at
                    // -20. Once the remainder reaches 0, within returns 0 and later rows are
                    // unchanged. Rows are changed in place, so later records see what earlier ones
                    // took.
                    for (DynamicObject woRow : writeOffBill.getDynamicObjectCollection("detailentry")) {
                        BigDecimal rowQty = within(qty, woRow.getBigDecimal("unverifyquantity"));
                        BigDecimal rowAmt = within(amt, woRow.getBigDecimal("e_unverifyamount"));
                        verify(woRow, rowQty, rowAmt);
                        qty = qty.subtract(rowQty);
                        amt = amt.subtract(rowAmt);
                    }
                }
            }
            reds.add(red);
        }
        // The write-off bill is saved with the red records, and it is saved even when no record
        // matched.
        reds.add(writeOffBill);
        SaveServiceHelper.save(reds.toArray(new DynamicObject[0]));
    }

    /**
     * 冲销单与源单按明细行顺序互相核销，至多到双方都未核销的部分：双方核销数量与金额增加、未核销数量与金额减少，
     * 并记一条核销记录。
     */
    public void finWrittenOffVerify(RedVerifyRecordParam param, String billEntity, boolean isAsync) {
        DynamicObject writeOffBill = BusinessDataServiceHelper.loadSingle(param.getBillId(), billEntity);
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(param.getSourcebillId(), billEntity);
        if (writeOffBill == null || srcBill == null) {
            return;
        }
        // A single record for the whole pairing, with the source bill as main bill and fixed
        // relation apwrittenoff.
        DynamicObject record = newRecord(param, param.getSourcebillId(), "apwrittenoff");
        DynamicObjectCollection woRows = writeOffBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection srcRows = srcBill.getDynamicObjectCollection("detailentry");
        // Rows are paired by position; extra rows on the longer bill are not touched.
        for (int i = 0; i < woRows.size() && i < srcRows.size(); i++) {
            DynamicObject woRow = woRows.get(i);
            // The source's unverified figure is negated, so the write-off row's figure of the
            // opposite sign can match it. Example: write-off -100 and source 60 gives within(-100,
            // -60) = -60. The write-off row is left at -40 and the source at 0.
            BigDecimal qty = within(woRow.getBigDecimal("unverifyquantity"), srcRows.get(i).getBigDecimal("unverifyquantity").negate());
            BigDecimal amt = within(woRow.getBigDecimal("e_unverifyamount"), srcRows.get(i).getBigDecimal("e_unverifyamount").negate());
            // Pairs with nothing left on both sides add no record row.
            if (qty.signum() == 0 && amt.signum() == 0) {
                continue;
            }
            verify(woRow, qty, amt);
            // The source side moves by the opposite sign, so both rows head toward zero
            // unverified.
            verify(srcRows.get(i), qty.negate(), amt.negate());
            addRow(record.getDynamicObjectCollection("entry"), param.getBillId(), qty, amt);
        }
        // The record is only saved when it has at least one row; both bills are always saved.
        SaveServiceHelper.save(record.getDynamicObjectCollection("entry").isEmpty() ? new DynamicObject[] {writeOffBill, srcBill}
            : new DynamicObject[] {writeOffBill, srcBill, record});
    }

    /**
     * wanted 中不超过 room 的部分：两者同向时取绝对值较小者，否则为 0。
     */
    private static BigDecimal within(BigDecimal wanted, BigDecimal room) {
        // Example: wanted -30 and room -50 gives -30; wanted -30 and room 20 gives 0; a zero on
        // either side gives 0.
        return wanted.signum() != room.signum() ? BigDecimal.ZERO : (wanted.abs().compareTo(room.abs()) < 0 ? wanted : room);
    }

    /**
     * Moves qty and amt from the unverified to the verified fields, keeping the sum of verified
     * and unverified unchanged per row.
     */
    private static void verify(DynamicObject row, BigDecimal qty, BigDecimal amt) {
        row.set("verifyquantity", row.getBigDecimal("verifyquantity").add(qty));
        row.set("unverifyquantity", row.getBigDecimal("unverifyquantity").subtract(qty));
        row.set("verifyamount", row.getBigDecimal("verifyamount").add(amt));
        row.set("e_unverifyamount", row.getBigDecimal("e_unverifyamount").subtract(amt));
    }

    /**
     * Takes the organization from the first org id in param, so the list must hold at least one.
     */
    private static DynamicObject newRecord(RedVerifyRecordParam param, long mainBillId, String relation) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_verifyrecord"));
        record.set("org", param.getOrgIds().get(0));
        record.set("billid", mainBillId);
        record.set("verifyrelation", relation);
        record.set("writeofftypeid", WRITEOFF_TYPE);
        record.set("bookdate", param.getBookDate());
        record.set("bizdate", param.getBizDate());
        record.set("remark", param.getRemark());
        return record;
    }

    /**
     * The new row takes its type from the target collection, so it fits whichever record owns
     * rows.
     */
    private static void addRow(DynamicObjectCollection rows, long billId, BigDecimal qty, BigDecimal amt) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("e_billid", billId);
        row.set("e_verifyqty", qty);
        row.set("e_verifyamt", amt);
        rows.add(row);
    }
}
