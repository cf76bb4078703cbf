/*
 * Lists the fields needed to load payable bills for lock and settle handling, and moves amounts
 * between a detail row's locked and unlocked columns. getSelector builds on getLockWBSelector.
 * disposeLockedAmt first queries which ap_finapbill holds the row, then loads that bill with only
 * the lock fields, shifts the amount and saves it.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务应付单锁定金额的处理：明细行的已锁定金额（lockedamt）与未锁定金额（unlockamt），付款计划行的
 * 已锁定金额（planlockedamt）与未锁定金额（unplanlockamt）。
 */
public class FinApBillHandleHelper {

    /**
     * 回写源单锁定金额所需的字段；返回新的可修改列表。
     */
    public static List<String> getLockWBSelector() {
        // A fresh ArrayList is returned because getSelector appends to it, and the fixed-size list
        // from Arrays.asList alone would refuse addAll.
        return new ArrayList<>(Arrays.asList("org", "detailentry.e_pricetaxtotal", "detailentry.lockedamt", "detailentry.unlockamt",
            "planentity.planpricetax", "planentity.planlockedamt", "planentity.unplanlockamt"));
    }

    /**
     * 保存时处理锁定与结算金额所需的字段。
     */
    public static Collection<String> getSelector() {
        List<String> selectors = getLockWBSelector();
        selectors.addAll(Arrays.asList("unsettleamount", "settleamount", "detailentry.unsettleamt", "detailentry.settledamt",
            "planentity.unplansettleamt", "planentity.plansettledamt"));
        return selectors;
    }

    /**
     * 源单明细行 srcEntryId 的锁定金额增加（isLock）或释放 amount，并保存源单。
     */
    public static void disposeLockedAmt(long srcEntryId, BigDecimal amount, Boolean isLock) {
        // The owning bill id is found from the row id; when no row matches, nothing happens.
        DynamicObject row = QueryServiceHelper.queryOne("ap_finapbill", "id",
            new QFilter[]{new QFilter("detailentry.id", "=", srcEntryId)});
        if (row == null) {
            return;
        }
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "ap_finapbill",
            String.join(",", getLockWBSelector()));
        // A null isLock counts as a release. Locking 40 moves 40 from unlockamt to lockedamt, and
        // releasing moves it back.
        BigDecimal change = Boolean.TRUE.equals(isLock) ? amount : amount.negate();
        for (DynamicObject entry : srcBill.getDynamicObjectCollection("detailentry")) {
            if (entry.getLong("id") == srcEntryId) {
                entry.set("lockedamt", entry.getBigDecimal("lockedamt").add(change));
                entry.set("unlockamt", entry.getBigDecimal("unlockamt").subtract(change));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{srcBill});
    }
}
