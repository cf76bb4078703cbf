/*
 * Creates one journal row for each settlement record that lists the bill in its entries, tied to
 * both the bill and the record. Records that already have a journal are skipped, so the method can
 * run again after later settlements.
 */
package kd.fi.arapcommon.journal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日记账：单据结算后，为其每条结算记录生成一条日记账（ap_journal），已生成的不重复生成。
 */
public class JournalService {

    public void pushAndSaveJournals(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            QFilter filter = new QFilter("entry.billid", "=", bill.getLong("id"));
            for (DynamicObject record : QueryServiceHelper.query("ap_settlerecord", "id,org,settledate,entry.settleamt",
                filter.toArray())) {
                if (QueryServiceHelper.queryOne("ap_journal", "id", new QFilter("settlerecordid", "=", record.getLong("id")).toArray()) != null) {
                    continue;
                }
                DynamicObject journal = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_journal"));
                journal.set("org", record.getLong("org"));
                // billentity records which bill type the row came from, taken from the bill's own
                // entity name.
                journal.set("billentity", bill.getDataEntityType().getName());
                journal.set("billid", bill.getLong("id"));
                journal.set("billno", bill.getString("billno"));
                journal.set("settlerecordid", record.getLong("id"));
                // The book date comes from the bill, so it must already be set for the journal to
                // carry one.
                journal.set("bookdate", bill.getDate("bookdate"));
                journal.set("amount", record.getBigDecimal("entry.settleamt"));
                SaveServiceHelper.save(new DynamicObject[] {journal});
            }
        }
    }
}
