/*
 * Checks whether payment application bills may be frozen; the plugin only adds fields to load and
 * registers an inline validator, and it changes no data. For each bill the validator adds up the
 * settlement-currency approved amount and the locked amount over all entry rows. It reports an
 * error when the two totals are equal, and a separate error when no row is both open ("A") and
 * "unfreeze".
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ApplyPayFreezeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> selecter = e.getFieldKeys();
        selecter.add("settleorg");
        selecter.add("entry.lockedamt");// 冻结[结算币]金额
        selecter.add("entry.e_approvedamt");// 核准金额
        selecter.add("entry.e_approvedseleamt");// 核准金额(结算币)
        selecter.add("e_freezestate");
        selecter.add("e_closestatus");
        selecter.add("paycurrency");
        selecter.add("settlecurrency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                long orgId = 0L;

                for(ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject info = dataEntity.getDataEntity();
                    long tempOrgId = (long) info.getDynamicObject("settleorg").getPkValue();
                    if (orgId == 0L) {
                        orgId = tempOrgId;
                    }
                    boolean isAllowFreeze = false;

                    DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
                    Long payCurrencyId = info.getLong("paycurrency.id");
                    Long settleCurrencyId = info.getLong("settlecurrency.id");
                    BigDecimal e_approvedamt = BigDecimal.ZERO;
                    BigDecimal lockedamt = BigDecimal.ZERO;
                    for(DynamicObject entry : entrys){
                        // Both totals use settlement-currency fields. Approved 100 and 50 with
                        // locked 100 and 50 leave a difference of 0, which is rejected. Locked 30
                        // and 0 leave 120, which passes.
                        e_approvedamt = e_approvedamt.add(entry.getBigDecimal("e_approvedseleamt"));
                        lockedamt = lockedamt.add(entry.getBigDecimal("lockedamt"));
                        String e_freezestate = entry.getString("e_freezestate");
                        String e_closestatus = entry.getString("e_closestatus");
                        // A single row that is open and not yet frozen is enough to allow the
                        // freeze.
                        if ("A".equals(e_closestatus)
                            && "unfreeze".equals(e_freezestate)){
                            isAllowFreeze = true;
                        }

                    }
                    // The field name shown in the message depends on the currencies: equal pay and
                    // settlement currency ids give the plain approved-amount label, and different
                    // ids give the label for the amount converted to settlement currency.
                    String approveField = payCurrencyId.equals(settleCurrencyId) ?
                            ResManager.loadKDString("核准金额", "ApplyPayFreezeOp_2", "fi-ap-opplugin", new Object[0])
                            :ResManager.loadKDString("核准金额折结算币", "ApplyPayFreezeOp_3", "fi-ap-opplugin", new Object[0]);
                    if(e_approvedamt.subtract(lockedamt).compareTo(BigDecimal.ZERO) == 0){
                        this.addMessage(dataEntity, ResManager.loadKDString("明细中只能冻结满足条件（“%1$s”-“关联付款金额”≠0）的数据。", "ApplyPayFreezeOp_0", "fi-ap-opplugin", new Object[] {
                                approveField }));
                    }
                    // This check is independent of the amount check, so one bill can get both
                    // messages.
                    if (!isAllowFreeze){
                        this.addMessage(dataEntity, ResManager.loadKDString("明细行不存在冻结状态为未冻结和关闭状态为正常的数据，无需冻结。", "ApplyPayFreezeOp_1", "fi-ap-opplugin", new Object[0]));
                    }
                }

            }
        });
    }
}
