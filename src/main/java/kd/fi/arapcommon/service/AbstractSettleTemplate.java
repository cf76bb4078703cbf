/*
 * Base for settlement services: subclasses implement settle, and the static lower and restore
 * helpers move an amount between a bill's unsettled and settled totals. Both helpers go through
 * shift, which changes the header, spreads the change over the entry rows in order and then
 * recomputes the settlement status. Amounts are signed, so negative (red) bills move toward zero
 * the same way positive ones do.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算服务的模板：主方单据与辅方单据结算，生成结算记录（ap_settlerecord）并改变两方的结算金额。
 */
public abstract class AbstractSettleTemplate {

    public abstract void settle(DynamicObject[] mainBills, DynamicObject[] asstBills, SettleSchemeVO scheme, String settleType);

    /**
     * 单据未结算金额向 0 减少 amount（表头与明细行），已结算金额相应增加，并更新结算状态。
     */
    public static void lower(DynamicObject bill, BigDecimal amount) {
        // The sign of the header unsettled amount picks the direction. For a negative bill an
        // amount of 30 becomes -30, so unsettled -100 goes to -70 and settled goes to -30.
        BigDecimal unsettled = bill.getBigDecimal("unsettleamount");
        shift(bill, unsettled.signum() < 0 ? amount.negate() : amount);
    }

    /**
     * 撤销结算：单据的未结算金额按价税合计的方向增加 amount，已结算金额相应减少。
     */
    public static void restore(DynamicObject bill, BigDecimal amount) {
        // The sign of the price-tax total is used instead of the current unsettled amount, which
        // is 0 once a bill is fully settled. Total 100 with restore 30 gives settle -30, so
        // unsettled rises by 30 and settled falls by 30.
        shift(bill, bill.getBigDecimal("pricetaxtotal").signum() < 0 ? amount : amount.negate());
    }

    private static void shift(DynamicObject bill, BigDecimal settle) {
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(settle));
        bill.set("settleamount", bill.getBigDecimal("settleamount").add(settle));
        BigDecimal left = settle;
        // ap_finapbill keeps its rows in detailentry; other bills use entry.
        String entryKey = "ap_finapbill".equals(bill.getDataEntityType().getName()) ? "detailentry" : "entry";
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (left.signum() == 0) {
                break;
            }
            BigDecimal unsettledRow = row.getBigDecimal("unsettleamt");
            // A row whose unsettled amount has the same sign as the remainder can absorb up to
            // that amount. Otherwise the negated settled amount is tried, which lets a restore
            // take back earlier settlement on that row.
            BigDecimal room = unsettledRow.signum() == left.signum() ? unsettledRow : row.getBigDecimal("settledamt").negate();
            if (room.signum() != left.signum()) {
                continue;
            }
            // The smaller magnitude is taken. With left 50 and room 30, the row takes 30 and 20 is
            // left for later rows; with left -50 and room -80, the row takes -50.
            BigDecimal take = left.signum() < 0 ? room.max(left) : room.min(left);
            row.set("unsettleamt", row.getBigDecimal("unsettleamt").subtract(take));
            row.set("settledamt", row.getBigDecimal("settledamt").add(take));
            left = left.subtract(take);
        }
        BigDecimal unsettled = bill.getBigDecimal("unsettleamount");
        // Unsettled 0 means settled, unsettled equal to the full price-tax total means unsettled,
        // and anything else means partly settled.
        bill.set("settlestatus", unsettled.signum() == 0 ? APSettleStatusEnum.SETTLED.getValue()
            : (unsettled.compareTo(bill.getBigDecimal("pricetaxtotal")) == 0 ? APSettleStatusEnum.UNSETTLE.getValue()
                : APSettleStatusEnum.PARTSETTLE.getValue()));
    }
}
