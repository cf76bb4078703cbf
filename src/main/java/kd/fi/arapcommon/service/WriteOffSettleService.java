/*
 * Settles payable bills against their write-off bills, pairing every main bill with every
 * assistant bill. Both bills of a pair are reduced by the smaller absolute unsettled amount
 * through the base class lower helper. Each settled pair yields one ap_settlerecord, with the main
 * bill in the header and the assistant bill in a single entry row. Everything stays in memory
 * until the end and is saved in three batches: main bills, assistant bills, then records.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付单与其冲销单的结算：主方（源单）与辅方（冲销单）未结算金额方向相反时，按两者绝对值较小者结算，
 * 只按转换关系结算时两单须有转换关系。
 */
public class WriteOffSettleService extends AbstractSettleTemplate {

    @Override
    public void settle(DynamicObject[] mainBills, DynamicObject[] asstBills, SettleSchemeVO scheme, String settleType) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject main : mainBills) {
            for (DynamicObject asst : asstBills) {
                // Amounts are reread on every pass because lower has already reduced them for
                // earlier pairs. A main bill brought to 0 by one write-off is skipped for the rest
                // of the loop.
                BigDecimal mainAmt = main.getBigDecimal("unsettleamount");
                BigDecimal asstAmt = asst.getBigDecimal("unsettleamount");
                // Skipped pairs are those where the main bill is already settled, where both
                // amounts share a sign and cannot offset, and, when the scheme settles only by
                // conversion links, pairs without a botp_link row.
                if (mainAmt.signum() == 0 || mainAmt.signum() == asstAmt.signum() || (scheme.isOnlyByBotp() && !linked(main, asst))) {
                    continue;
                }
                // Example: main 100 and assistant -60 settle 60, which leaves main at 40 and
                // assistant at 0.
                BigDecimal amount = mainAmt.abs().min(asstAmt.abs());
                lower(main, amount);
                lower(asst, amount);
                // The record stores the amount with the main bill's sign: 60 here, or -60 when the
                // main bill is negative.
                records.add(record(main, asst, settleType, mainAmt.signum() < 0 ? amount.negate() : amount));
            }
        }
        SaveServiceHelper.save(mainBills);
        SaveServiceHelper.save(asstBills);
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    private static boolean linked(DynamicObject main, DynamicObject asst) {
        QFilter filter = new QFilter("sourceid", "=", main.getLong("id"));
        filter.and("targetid", "=", asst.getLong("id"));
        // Linked means a botp_link row whose source is the main bill and whose target is the
        // assistant bill, in that direction only.
        return QueryServiceHelper.queryOne("botp_link", "id", filter.toArray()) != null;
    }

    private static DynamicObject record(DynamicObject main, DynamicObject asst, String settleType, BigDecimal mainSettleAmt) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_settlerecord"));
        record.set("org", main.getLong("org.id"));
        record.set("settlerelation", SettleRelationEnum.APWRITEOFF.getValue());
        record.set("settletype", settleType);
        // The settle date is the assistant bill's book date, or the current date when that is
        // empty.
        record.set("settledate", asst.getDate("bookdate") == null ? new Date() : asst.getDate("bookdate"));
        record.set("mainbillentity", main.getDataEntityType().getName());
        record.set("mainbillid", main.getLong("id"));
        record.set("mainbillno", main.getString("billno"));
        record.set("mainsettleamt", mainSettleAmt);
        record.set("isvoucher", Boolean.FALSE);
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("billentity", asst.getDataEntityType().getName());
        row.set("billid", asst.getLong("id"));
        row.set("billno", asst.getString("billno"));
        // The entry row carries the opposite sign of the main amount, so the header and the row
        // sum to zero.
        row.set("settleamt", mainSettleAmt.negate());
        rows.add(row);
        return record;
    }
}
