/*
 * Checks new premium payable bills against their source bills. The first pass picks premium bills
 * that are not written off and not yet saved, and gathers their source ids. One load then fetches
 * those source bills and indexes their detail rows by row id. The second pass sums each bill's
 * detail amounts per source row and compares each sum with that row's unlocked amount.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 新质保金应付单（ispremium，非冲销单，尚未保存）的校验：源单（sourcebillid）须存在，质保金单明细行
 * （按 e_sourcebillentryid 对应源单明细行）的应付金额合计不能超过源单明细行的未锁定金额。
 */
public class FinApSubmitPremiumValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<ExtendedDataEntity> premiumBills = new ArrayList<>(4);
        List<Long> sourceBillIds = new ArrayList<>(4);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Object pk = bill.getPkValue();
            // A bill counts as new when it has no primary key or its key is not yet in
            // ap_finapbill; saved bills are not checked again.
            if (!bill.getBoolean("ispremium") || bill.getBoolean("iswrittenoff")
                    || (!EmptyUtils.isEmpty(pk) && QueryServiceHelper.exists("ap_finapbill", pk))) {
                continue;
            }
            premiumBills.add(dataEntity);
            sourceBillIds.add(bill.getLong("sourcebillid"));
        }
        if (premiumBills.isEmpty()) {
            return;
        }
        // Rows of all source bills share one map, looked up by e_sourcebillentryid.
        Map<Long, DynamicObject> sourceRows = new HashMap<>(16);
        Map<Long, DynamicObject> sourceBills = new HashMap<>(4);
        for (DynamicObject sourceBill : BusinessDataServiceHelper.load("ap_finapbill", "billno,detailentry.unlockamt",
                new QFilter[]{new QFilter("id", "in", sourceBillIds)})) {
            sourceBills.put(sourceBill.getLong("id"), sourceBill);
            for (DynamicObject row : sourceBill.getDynamicObjectCollection("detailentry")) {
                sourceRows.put(row.getLong("id"), row);
            }
        }
        for (ExtendedDataEntity dataEntity : premiumBills) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject sourceBill = sourceBills.get(bill.getLong("sourcebillid"));
            if (sourceBill == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("质保金应付单的源单不存在，请检查。",
                    "FinApSubmitPremiumValidator_0", "fi-ap-opplugin"));
                continue;
            }
            Map<Long, BigDecimal> premiumAmts = new HashMap<>(8);
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                // Several rows pointing at the same source row are summed before comparing.
                premiumAmts.merge(row.getLong("e_sourcebillentryid"), row.getBigDecimal("e_pricetaxtotal"), BigDecimal::add);
            }
            for (Map.Entry<Long, BigDecimal> premiumAmt : premiumAmts.entrySet()) {
                DynamicObject sourceRow = sourceRows.get(premiumAmt.getKey());
                // A source row that is not found counts as zero unlocked, so any nonzero amount
                // against it fails.
                BigDecimal unlockAmt = sourceRow == null ? BigDecimal.ZERO : sourceRow.getBigDecimal("unlockamt");
                BigDecimal amount = premiumAmt.getValue();
                // Example with unlockamt 100: 80 passes, 120 fails, -20 fails on sign, and 0 is
                // never checked.
                if (amount.signum() != 0 && (amount.signum() != unlockAmt.signum() || amount.abs().compareTo(unlockAmt.abs()) > 0)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为【%s】的应付单质保金金额超过单据的未锁定金额，请检查单据信息。",
                        "FinApSubmitPremiumValidator_1", "fi-ap-opplugin"), sourceBill.getString("billno")));
                    // Stops at the first excess, so each bill gets at most one such message.
                    break;
                }
            }
        }
    }
}
