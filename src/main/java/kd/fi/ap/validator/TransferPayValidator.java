/*
 * Validates a transfer-payment bill and stops at the first failed check, adding one message.
 * Summary transfer with mixed currencies fails, as does an empty detail entry, or an empty plan
 * entry when the org settles by payment plan. A base-on-amount flag that differs from the first
 * detail row's source payable also fails. The checks then total the transfer amounts per source
 * payable and compare each total with the sum of unlocked amounts on that payable's detail rows.
 * Only the first entity in dataEntities is examined.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class TransferPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 实体数据
        ExtendedDataEntity data = dataEntities[0];
        DynamicObject transPay = data.getDataEntity();
        boolean isPlan =
            SystemParameterHelper.isPlanSettle(transPay.getLong("org.id"), false);// 是否按照付款计划付款

        // 是否汇总单据转付
        boolean methodtype = transPay.getBoolean("methodtype");
        // 是否存在不同币种
        boolean isdfcurrency = transPay.getBoolean("isdfcurrency");
        if (methodtype && isdfcurrency) {
            // Only this check is raised as a fatal error; the later checks use addErrorMessage.
            this.addMessage(data,
                ResManager.loadKDString("汇总转付的币种和单据类型必须保持一致。", "TransferPayValidator_0", "fi-ap-opplugin", new Object[] {}),
                ErrorLevel.FatalError);
            return;
        }

        // 转入明细
        DynamicObjectCollection detailRows = transPay.getDynamicObjectCollection("entry");
        if (detailRows.isEmpty()) {
            this.addErrorMessage(data,
                ResManager.loadKDString("转入明细不允许为空，请修改。", "TransferPayValidator_1", "fi-ap-opplugin", new Object[] {}));
            return;
        }
        // 转入付款计划
        DynamicObjectCollection planRows = transPay.getDynamicObjectCollection("planentry");
        if (isPlan && planRows.isEmpty()) {
            this.addErrorMessage(data,
                ResManager.loadKDString("转入付款计划不允许为空，请修改。", "TransferPayValidator_4", "fi-ap-opplugin", new Object[] {}));
            return;
        }

        // 源单是否基于金额
        long srcBillId = detailRows.get(0).getLong("finbillid");
        // Only the first detail row's source payable is compared, so other rows' sources are not
        // checked for this flag.
        DynamicObject srcFinApBill = QueryServiceHelper.queryOne("ap_finapbill", "payproperty.isbasedonamt",
            new QFilter[] {new QFilter("id", QCP.equals, srcBillId)});
        if (srcFinApBill.getBoolean("payproperty.isbasedonamt") != transPay.getBoolean("payproperty.isbasedonamt")) {
            this.addErrorMessage(data,
                ResManager.loadKDString("所选款项性质“是否金额基准”与源单不一致，请修改。", "TransferPayValidator_2", "fi-ap-opplugin", new Object[] {}));
            return;
        }

        // 待转入应付单的ID集合
        Set<Long> finBillIds = new HashSet<>(64);
        // 应付单对应的转入价税合计
        Map<Long, BigDecimal> transferAmtSumMap = new HashMap<>();
        // Totals the transfer amount per payable; two rows on payable 7 of 300 and 200 give 500.
        for (DynamicObject detailRow : detailRows) {
            long finBillId = detailRow.getLong("finbillid");
            finBillIds.add(finBillId);
            BigDecimal transferSumAmt = transferAmtSumMap.getOrDefault(finBillId, BigDecimal.ZERO);
            transferSumAmt = transferSumAmt.add(detailRow.getBigDecimal("transpricetaxtotal"));
            transferAmtSumMap.put(finBillId, transferSumAmt);
        }

        // 获取待转入应付单对应的应付余额合计
        DataSet unLockAmtDataSet = QueryServiceHelper.queryDataSet("querySumUnLockAmt", "ap_finapbill",
            "id,detailentry.unlockamt unlockamt", new QFilter[] {new QFilter("id", QCP.in, finBillIds)}, "");
        // Groups the unlocked-amount rows by payable id and sums them, so each payable gets one
        // balance.
        DataSet sumUnLockAmtDataSet = unLockAmtDataSet.groupBy(new String[] {"id"}).sum("unlockamt").finish();

        Map<Long, BigDecimal> sumUnLockAmtSumMap = new HashMap<>();
        for (Row row : sumUnLockAmtDataSet) {
            sumUnLockAmtSumMap.put(row.getLong("id"), row.getBigDecimal("unlockamt"));
        }
        // Both datasets are closed once the sums are copied into the map.
        sumUnLockAmtDataSet.close();
        unLockAmtDataSet.close();

        for (Map.Entry<Long, BigDecimal> transferEntry : transferAmtSumMap.entrySet()) {
            Long finBillId = transferEntry.getKey();
            BigDecimal sumTransferAmt = transferEntry.getValue();// 转入金额合计
            BigDecimal sumUnLockAmt = sumUnLockAmtSumMap.get(finBillId);// 应付余额合计
            // A payable that the query did not return has no balance and is skipped rather than
            // failed.
            if (sumUnLockAmt == null) {
                continue;
            }

            // With a nonzero balance, the transfer must have the same sign and no larger
            // magnitude. For a balance of -500, a transfer of -300 passes. A transfer of 300, 0 or
            // -600 fails.
            if (sumUnLockAmt.signum() != 0
                && (sumTransferAmt.abs().compareTo(sumUnLockAmt.abs()) > 0
                    || sumTransferAmt.signum() != sumUnLockAmt.signum())) {
                this.addErrorMessage(data,
                    ResManager.loadKDString("转付应付金额合计超过了源单应付余额，请修改。", "TransferPayValidator_3", "fi-ap-opplugin", new Object[] {}));
                return;
            }
            // A zero balance accepts only a zero transfer total.
            if (sumUnLockAmt.signum() == 0 && sumTransferAmt.signum() != 0) {
                this.addErrorMessage(data,
                    ResManager.loadKDString("转付应付金额合计超过了源单应付余额，请修改。", "TransferPayValidator_3", "fi-ap-opplugin", new Object[] {}));
                return;
            }
        }
    }
}
