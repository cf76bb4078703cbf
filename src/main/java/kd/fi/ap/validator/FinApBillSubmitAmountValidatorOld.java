/*
 * Checks that each bill still in the saved status has consistent amounts, so a bill whose figures
 * disagree gets an error message. validate walks the detail rows and then the plan rows, checking
 * each row and adding its values to running sums. It then compares those sums with the header
 * fields, and finally checks the header fields against each other. Each bill gets at most one
 * message, because the first failed check jumps to the next bill through the billLoop label. Row
 * messages go through the private addErrorMessage, which puts the row's entity name and seq in
 * front of the text. getRequiredFields names the field keys these checks read.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * Validator with no fields of its own. Everything it checks comes from getDataEntities within one
 * validate call, so calls on different batches share no state.
 */
@Deprecated
public class FinApBillSubmitAmountValidatorOld extends AbstractValidator {

    @Override
    public void validate() {

        // Each ExtendedDataEntity wraps one bill, and any error messages are attached to that
        // wrapper rather than to the raw DynamicObject.
        ExtendedDataEntity[] datas = this.getDataEntities();
        // 每张单据出现第一个错误后即转到下一张单据
        billLoop:
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // Only bills whose billstatus equals the SAVE value are checked. Bills in any other
            // status pass without a message.
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))){
                continue;
            }
            // The header values are read once here so that the detail sums, the plan sums and the
            // header checks below all compare against the same numbers.
            BigDecimal amount = bill.getBigDecimal("amount");
            BigDecimal tax = bill.getBigDecimal("tax");
            // pricetaxtotal, kept as recamount, is the header payable total. It is compared
            // against the detail payable sum, the plan sums and the header unsettled amount.
            BigDecimal recamount = bill.getBigDecimal("pricetaxtotal");
            BigDecimal unsettleamount = bill.getBigDecimal("unsettleamount");
            BigDecimal unverifyamount = bill.getBigDecimal("unverifyamount");
            // 本位币
            BigDecimal localamt = bill.getBigDecimal("amountbase");
            BigDecimal reclocalamt = bill.getBigDecimal("pricetaxtotalbase");
            BigDecimal unsettlelocalamt = bill.getBigDecimal("unsettleamountbase");
            // 调整金额
            BigDecimal adjustamount = bill.getBigDecimal("adjustamount");
            BigDecimal adjustlocalamt = bill.getBigDecimal("adjustlocalamt");

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
            // With no detail rows, both the row checks and the header-to-detail sum checks are
            // skipped, and control goes straight to the plan rows.
            if (!ObjectUtils.isEmpty(entrys)) {
                // One running sum per header field. The sums are compared only after every row has
                // passed.
                BigDecimal amountSum = BigDecimal.ZERO;
                BigDecimal recamountSum = BigDecimal.ZERO;
                BigDecimal unsettleamtSum = BigDecimal.ZERO;
                BigDecimal localamtSum = BigDecimal.ZERO;
                BigDecimal reclocalamtSum = BigDecimal.ZERO;
                BigDecimal unsettlelocalamtSum = BigDecimal.ZERO;
                BigDecimal taxSum = BigDecimal.ZERO;
                BigDecimal adjustamountSum = BigDecimal.ZERO;
                BigDecimal adjustlocalamtSum = BigDecimal.ZERO;

                for (DynamicObject entry : entrys) {
                    BigDecimal e_unverifyamt = entry.getBigDecimal("e_unverifyamount");
                    BigDecimal e_unverifyqty = entry.getBigDecimal("unverifyquantity");
                    BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
                    BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");
                    BigDecimal e_quantity = entry.getBigDecimal("quantity");
                    BigDecimal e_amount = entry.getBigDecimal("e_amount");
                    BigDecimal e_tax = entry.getBigDecimal("e_tax");
                    BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
                    BigDecimal e_verifiedamt = entry.getBigDecimal("verifyamount");
                    BigDecimal e_verifiedqty = entry.getBigDecimal("verifyquantity");
                    BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
                    BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");

                    BigDecimal e_unsettlelocalamt = entry.getBigDecimal("unsettleamtbase");
                    BigDecimal e_settledlocalamt = entry.getBigDecimal("settledamtbase");
                    BigDecimal e_reclocalamt = entry.getBigDecimal("e_pricetaxtotalbase");
                    BigDecimal e_localamt = entry.getBigDecimal("e_amountbase");
                    BigDecimal e_adjustamount = entry.getBigDecimal("e_adjustamount");
                    BigDecimal e_adjustlocalamt = entry.getBigDecimal("e_adjustlocalamt");

                    // The sums grow before this row is checked. That is harmless, because a
                    // failing row leaves through continue billLoop and the partial sums are never
                    // compared.
                    amountSum = amountSum.add(e_amount);
                    recamountSum = recamountSum.add(e_recamount);
                    unsettleamtSum = unsettleamtSum.add(e_unsettleamt);
                    // 本位币
                    localamtSum = localamtSum.add(e_localamt);
                    reclocalamtSum = reclocalamtSum.add(e_reclocalamt);
                    unsettlelocalamtSum = unsettlelocalamtSum.add(e_unsettlelocalamt);
                    taxSum = taxSum.add(e_tax);
                    // 调整金额
                    adjustamountSum = adjustamountSum.add(e_adjustamount);
                    adjustlocalamtSum = adjustlocalamtSum.add(e_adjustlocalamt);
                    // 勾稽核对
                    if (!bill.getBoolean("istanspay") && !checkAmountEquals(e_unverifyamt, e_amount)) {
                        addErrorMessage(data, entry,
                            ResManager.loadKDString("未核销金额与金额不相等，请检查。", "FinApBillSubmitAmountValidatorOld_0", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!bill.getBoolean("istanspay") && !checkAmountEquals(e_unverifyqty, e_quantity)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("未核销数量与数量不相等，请检查。", "FinApBillSubmitAmountValidatorOld_1", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    // A row that is only saved must not yet be settled or locked, so its unsettled
                    // and unlocked amounts must each equal the whole row payable.
                    if (!checkAmountEquals(e_unsettleamt, e_recamount)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("未结算金额与应付金额不相等，请检查。", "FinApBillSubmitAmountValidatorOld_2", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEquals(e_unlockamt, e_recamount)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("未锁定金额与应付金额不相等，请检查。", "FinApBillSubmitAmountValidatorOld_3", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    // Only the unsettled amount has a local-currency check at row level. There is
                    // no local unlocked or local unverified check.
                    if (!checkAmountEquals(e_unsettlelocalamt, e_reclocalamt)) {
                        addErrorMessage(data, entry,
                            ResManager.loadKDString("未结算金额(本位币)与应付金额(本位币)不相等，请检查。", "FinApBillSubmitAmountValidatorOld_4", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    // Example: e_amount 100, e_tax 13 and e_adjustamount 0 give 113, which must
                    // equal e_pricetaxtotal. Because compareTo ignores scale, 113.00 also matches.
                    // If the payable were 112, the adjustment is zero, so message _5 is used. With
                    // an adjustment of -1 and a payable of 113, the total 112 does not match, and
                    // message _6, which names the adjustment, is used instead.
                    if (!checkAmountEquals(e_amount.add(e_tax).add(e_adjustamount), e_recamount)) {
                        if (BigDecimal.ZERO.compareTo(e_adjustamount) == 0) {
                            addErrorMessage(data, entry,
                                ResManager.loadKDString("金额与税额相加不等于应付金额，请检查。", "FinApBillSubmitAmountValidatorOld_5", "fi-ap-opplugin", new Object[0]));
                        } else {
                            addErrorMessage(data, entry,
                                ResManager.loadKDString("金额与税额、调整金额相加不等于应付金额，请检查。", "FinApBillSubmitAmountValidatorOld_6", "fi-ap-opplugin", new Object[0]));
                        }
                        continue billLoop;
                    }
                    // The already verified, settled and locked values, in both quantity and amount
                    // and in local currency, must all be zero on a bill that has only been saved.
                    if (!checkAmountEqualsZero(e_verifiedamt)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("已核销金额应等于0，请检查。", "FinApBillSubmitAmountValidatorOld_7", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEqualsZero(e_verifiedqty)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("已核销数量应等于0，请检查。", "FinApBillSubmitAmountValidatorOld_8", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEqualsZero(e_settledamt)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("已结算金额应等于0，请检查。", "FinApBillSubmitAmountValidatorOld_9", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEqualsZero(e_lockedamt)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("已锁定金额应等于0，请检查。", "FinApBillSubmitAmountValidatorOld_10", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEqualsZero(e_settledlocalamt)) {
                        addErrorMessage(data, entry, ResManager.loadKDString("已结算金额(本位币)应等于0，请检查。", "FinApBillSubmitAmountValidatorOld_11", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }

                }
                // Reached only when every detail row passed. The header is then compared with each
                // sum in a fixed order: amount, payable, unsettled, the three local amounts, tax,
                // then the adjustments. Only the first mismatch is reported.
                if (!checkAmountEquals(amount, amountSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头金额与分录金额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_12", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(recamount, recamountSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头应付金额与分录应付金额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_13", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(unsettleamount, unsettleamtSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头未结算金额与分录未结算金额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_14", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                // Each local-currency header field is compared with the sum of its matching row
                // field, the same way as the transaction-currency fields above.
                if (!checkAmountEquals(localamt, localamtSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头金额折本币与分录金额折本币总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_15", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(reclocalamt, reclocalamtSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头应付金额折本币与分录应付金额折本币总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_16", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(unsettlelocalamt, unsettlelocalamtSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头未结算金额折本币与分录未结算金额折本币总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_17", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(tax, taxSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头税额与分录税额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_18", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(adjustamount, adjustamountSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头调整金额与分录调整金额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_19", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(adjustlocalamt, adjustlocalamtSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头调整金额折本币与分录调整金额折本币总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_20", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
            }

            // The plan rows are checked in the same way as the detail rows: row rules first, then
            // the sums against the header. They run only if the detail section raised nothing.
            DynamicObjectCollection planentitys = bill.getDynamicObjectCollection("planentity");
            if (!ObjectUtils.isEmpty(planentitys)) {
                BigDecimal planpricetaxSum = BigDecimal.ZERO;
                BigDecimal planpricetaxlocSum = BigDecimal.ZERO;
                BigDecimal unplanlockamtSum = BigDecimal.ZERO;
                BigDecimal unplansettleamtSum = BigDecimal.ZERO;
                // For each plan row, only the payable amounts are summed in both currencies. The
                // unlocked and unsettled amounts are summed in transaction currency only.
                for (DynamicObject plan : planentitys) {
                    BigDecimal plansettledamt = plan.getBigDecimal("plansettledamt");
                    BigDecimal unplansettleamt = plan.getBigDecimal("unplansettleamt");

                    BigDecimal planlockedamt = plan.getBigDecimal("planlockedamt");
                    BigDecimal unplanlockamt = plan.getBigDecimal("unplanlockamt");

                    BigDecimal planpricetax = plan.getBigDecimal("planpricetax");
                    BigDecimal planpricetaxloc = plan.getBigDecimal("planpricetaxloc");

                    planpricetaxSum = planpricetaxSum.add(planpricetax);
                    planpricetaxlocSum = planpricetaxlocSum.add(planpricetaxloc);
                    unplansettleamtSum = unplansettleamtSum.add(unplansettleamt);
                    unplanlockamtSum = unplanlockamtSum.add(unplanlockamt);

                    // A plan row must show nothing settled or locked yet. Its unlocked and
                    // unsettled amounts must each equal its planned payable.
                    if (!checkAmountEqualsZero(plansettledamt)) {
                        addErrorMessage(data, plan, ResManager.loadKDString("计划行已结算金额应等于0，请检查。", "FinApBillSubmitAmountValidatorOld_21", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEqualsZero(planlockedamt)) {
                        addErrorMessage(data, plan, ResManager.loadKDString("计划行已锁定金额应等于0，请检查。", "FinApBillSubmitAmountValidatorOld_22", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEquals(unplanlockamt, planpricetax)) {
                        addErrorMessage(data, plan, ResManager.loadKDString("计划行未锁定金额与计划行应付金额不相等，请检查。", "FinApBillSubmitAmountValidatorOld_23", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                    if (!checkAmountEquals(unplansettleamt, planpricetax)) {
                        addErrorMessage(data, plan, ResManager.loadKDString("计划行未结算金额与计划行应付金额不相等，请检查。", "FinApBillSubmitAmountValidatorOld_24", "fi-ap-opplugin", new Object[0]));
                        continue billLoop;
                    }
                }

                // Both payable sums are checked against the header payable in their own currency.
                // The unlocked and unsettled sums are checked against the header payable directly,
                // not against planpricetaxSum. The row rules already make those values equal when
                // every field is present.
                if (!checkAmountEquals(recamount, planpricetaxSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头应付金额与计划行应付金额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_25", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(reclocalamt, planpricetaxlocSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头应付金额(本位币)与计划行应付金额(本位币)总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_26", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(recamount, unplanlockamtSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头应付金额与计划行未锁定金额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_27", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
                if (!checkAmountEquals(recamount, unplansettleamtSum)) {
                    addErrorMessage(data, ResManager.loadKDString("表头应付金额与计划行未结算金额总和不相等，请检查。", "FinApBillSubmitAmountValidatorOld_28", "fi-ap-opplugin", new Object[0]));
                    continue billLoop;
                }
            }

            // The header-only checks run for every saved bill that reached this point, including a
            // bill with no detail or plan rows.
            if (!checkAmountEquals(unsettleamount, recamount)) {
                addErrorMessage(data, ResManager.loadKDString("表头未结算金额与表头应付金额不相等，请检查。", "FinApBillSubmitAmountValidatorOld_29", "fi-ap-opplugin", new Object[0]));
                continue billLoop;
            }
            // The same istanspay flag that skips the row verification checks also skips this
            // header check.
            if (!bill.getBoolean("istanspay") && !checkAmountEquals(unverifyamount, amount)) {
                addErrorMessage(data, ResManager.loadKDString("表头未核销金额与表头金额不相等，请检查。", "FinApBillSubmitAmountValidatorOld_30", "fi-ap-opplugin", new Object[0]));
                continue billLoop;
            }
            if (!checkAmountEquals(unsettlelocalamt, reclocalamt)) {
                addErrorMessage(data, ResManager.loadKDString("表头未结算金额(本位币)与表头应付金额(本位币)不相等，请检查。", "FinApBillSubmitAmountValidatorOld_31", "fi-ap-opplugin", new Object[0]));
                continue billLoop;
            }
            // The same amount plus tax plus adjustment rule as the row check, applied to the
            // header fields. The adjustment decides which of the two messages is used.
            if (!checkAmountEquals(amount.add(tax).add(adjustamount), recamount)) {
                if (BigDecimal.ZERO.compareTo(adjustamount) == 0) {
                    addErrorMessage(data, ResManager.loadKDString("表头金额与税额相加不等于表头应付金额，请检查。", "FinApBillSubmitAmountValidatorOld_32", "fi-ap-opplugin", new Object[0]));
                } else {
                    addErrorMessage(data, ResManager.loadKDString("表头金额与税额、调整金额相加不等于表头应付金额，请检查。", "FinApBillSubmitAmountValidatorOld_33", "fi-ap-opplugin", new Object[0]));
                }
                continue billLoop;
            }
        }
    }

    /**
     * Adds the row's location to the message before passing it to the framework method. The format
     * puts the entity display name first, then the row's seq, then the content. For example, a
     * detail row with seq 3 reads as the display name followed by row 3 and the text. It relies on
     * seq being loaded, which is why getRequiredFields lists detailentry.seq and planentity.seq.
     */
    private void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject row, String content) {
        String displayName = row.getDataEntityType().getDisplayName().getLocaleValue();
        Object seq = row.get("seq");
        String message = String.format(ResManager.loadKDString("%1$s第%2$s行，%3$s", "FinApBillSubmitAmountValidatorOld_34", "fi-ap-opplugin", new Object[0]), displayName,
            seq, content);
        super.addErrorMessage(dataEntity, message);
    }

    /**
     * Returns true when ObjectUtils.isEmpty reports either value empty, so an absent field never
     * causes a mismatch. Otherwise it compares with compareTo, so 5.0 and 5.00 count as equal.
     */
    public boolean checkAmountEquals(BigDecimal amount1, BigDecimal amount2) {
        if (ObjectUtils.isEmpty(amount1) || ObjectUtils.isEmpty(amount2)) {
            return true;
        }
        return 0 == amount1.compareTo(amount2);
    }

    /**
     * Like checkAmountEquals, an empty value passes. Otherwise compareTo against zero ignores
     * scale, so 0.00 passes as well.
     */
    public boolean checkAmountEqualsZero(BigDecimal amount1) {
        if (!ObjectUtils.isEmpty(amount1)) {
            return 0 == amount1.compareTo(BigDecimal.ZERO);
        }
        return true;
    }

    /**
     * Builds a new list on each call. It holds the header keys first, then the detail row keys,
     * then the plan row keys, and last the two seq keys that the row messages print.
     */
    public static List<String> getRequiredFields() {
        List<String> lst = new LinkedList<>();
        lst.add("istanspay");
        lst.add("billstatus");
        lst.add("amount");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("unsettleamount");
        lst.add("amountbase");
        lst.add("pricetaxtotalbase");
        lst.add("unsettleamountbase");
        lst.add("unverifyamount");
        lst.add("adjustamount");
        lst.add("adjustlocalamt");
        lst.add("e_unverifyamount");
        lst.add("unverifyquantity");
        lst.add("unsettleamt");
        lst.add("unlockamt");
        lst.add("quantity");
        lst.add("e_amount");
        lst.add("e_tax");
        lst.add("e_pricetaxtotal");
        lst.add("verifyamount");
        lst.add("verifyquantity");
        lst.add("settledamt");
        lst.add("lockedamt");
        lst.add("unsettleamtbase");
        lst.add("settledamtbase");
        lst.add("e_pricetaxtotalbase");
        lst.add("settledamt");
        lst.add("e_amountbase");
        lst.add("e_adjustamount");
        lst.add("e_adjustlocalamt");

        lst.add("unplansettleamt");
        lst.add("plansettledamt");
        lst.add("planlockedamt");
        lst.add("unplanlockamt");
        lst.add("planpricetax");
        lst.add("planpricetaxloc");

        // The seq keys are named with their collection prefix because both collections have a seq
        // field and the row messages need both.
        lst.add("detailentry.seq");
        lst.add("planentity.seq");
        return lst;
    }

}
