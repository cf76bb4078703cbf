/*
 * Checks whether a batch of financial payable bills selected for line-by-line payment transfer can
 * be transferred together. validate first requires a number rule for the first bill. It then
 * reloads the selected bills from the database and requires that they agree on the amount-basis
 * flag of their payment property and on the sign of their price-tax total. Each bill is then
 * compared with the first on bill type, contact type, settlement org, payment org and currency.
 * Batch-wide failures mark every bill through setAllError and stop, while settlement-status and
 * unlocked-amount failures mark only the offending bill.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * @Description: 应付转应付按行转付校验器
 */
public class FinApBillTransferValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Primary keys of the whole selection, used as the in-filter for the reload below.
        Set<Object> billIds = Arrays.stream(datas).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());
        // The first selected bill sets the reference values every other bill must match; these are
        // read from the in-memory entity, while the comparisons below read the reloaded copies.
        DynamicObject firstFinApBill = datas[0].getDataEntity();//第一张财务应付单
        long firstBillTypeId = firstFinApBill.getLong("billtypeid.id");
        String firstAsstactType = firstFinApBill.getString("asstacttype");
        long firstOrgId = firstFinApBill.getLong("org.id");
        long firstPayorgId = firstFinApBill.getLong("payorg.id");
        long firstCurrencyId = firstFinApBill.getLong("currency.id");
        //应付单未开维护编码规则，不能被转付
        if (!ArApHelper.isExistNumberRule("ap_finapbill", firstFinApBill.getLong("id"), String.valueOf(firstOrgId))) {
            // This failure concerns the whole batch, so every selected bill gets the message and
            // no further check runs.
            setAllError(ResManager.loadKDString("财务应付单没有编码规则，不允许转付。","FinApBillTransferValidator_7","fi-ap-opplugin",new Object[0]));
            return;
        }
        Map<Long,DynamicObject> billMap = new HashMap<>(8);
        // The reload fetches only the fields the checks read; billMap keys the rows by id so the
        // loop can match each in-memory entity to its stored row.
        DynamicObject[] billDatas = BusinessDataServiceHelper.load("ap_finapbill", "id,billtypeid,asstacttype,org,payorg,currency,detailentry,unlockamt,settlestatus,payproperty,pricetaxtotal",
                new QFilter[]{new QFilter("id","in",billIds)});
        //校验所选的单据款项属性是否金额基准一致； 如果一致，再校验单据应付金额方向是否一致；
        Set<String> isBaseDonAmtSet = new HashSet<>(2);
        // Holds signum values of -1, 0 or 1; for example, totals of 100 and -30 give {1, -1}, size
        // 2, and the batch is rejected. A zero total counts as a direction of its own.
        Set<Integer> amtDirection = new HashSet<>(2);
        for(DynamicObject billData : billDatas){
            isBaseDonAmtSet.add(billData.getString("payproperty.isbasedonamt"));
            amtDirection.add(billData.getBigDecimal("pricetaxtotal").signum());
            billMap.put(billData.getLong("id"),billData);
        }
        // Exactly one distinct value is required; an empty set, which occurs when no bill was
        // loaded, also fails this test.
        if(isBaseDonAmtSet.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据款项性质是否金额基准不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币、款项性质是否金额基准必须一致，请重新选择。","FinApBillTransferAllValidator_1","fi-ap-opplugin",new Object[0]));
            return;
        }else if(amtDirection.size() != 1){
            setAllError(ResManager.loadKDString("多选单据进行按行转付时，每个单据的应付金额方向必须一致。请重新选择。","FinApBillTransferAllValidator_7","fi-ap-opplugin",new Object[0]));
            return;
        }
        // Any header mismatch rejects the whole batch and returns at once, so bills after the
        // mismatch are not examined. Per-bill errors already added for earlier bills remain.
        for (ExtendedDataEntity data : datas){
            Long billId = data.getDataEntity().getLong("id");
            //判断单据类型，往来类型，结算组织，付款组织，结算币是否相同
            DynamicObject info = billMap.get(billId);
            if (firstBillTypeId != info.getLong("billtypeid.id")) {
                setAllError(ResManager.loadKDString("所选多张单据单据类型不一致。所选单据的单据类型、往来类型、结算组织、"
                        + "付款组织、结算币、款项性质是否金额基准必须一致，请重新选择。","FinApBillTransferAllValidator_5","fi-ap-opplugin",new Object[0]));
                return;
            } else if (!firstAsstactType.equals(info.getString("asstacttype"))) {
                setAllError(ResManager.loadKDString("所选多张单据往来类型不一致。所选单据的单据类型、往来类型、结算组织、"
                        + "付款组织、结算币、款项性质是否金额基准必须一致，请重新选择。","FinApBillTransferAllValidator_6","fi-ap-opplugin",new Object[0]));
                return;
            } else if (firstOrgId != info.getLong("org.id")) {
                setAllError(ResManager.loadKDString("所选多张单据结算组织不一致。所选单据的单据类型、往来类型、结算组织、"
                        + "付款组织、结算币、款项性质是否金额基准必须一致，请重新选择。","FinApBillTransferAllValidator_2","fi-ap-opplugin",new Object[0]));
                return;
            } else if (firstPayorgId != info.getLong("payorg.id")) {
                setAllError(ResManager.loadKDString("所选多张单据付款组织类型不一致。所选单据的单据类型、往来类型、结算组织、"
                        + "付款组织、结算币、款项性质是否金额基准必须一致，请重新选择。","FinApBillTransferAllValidator_3","fi-ap-opplugin",new Object[0]));
                return;
            } else if (firstCurrencyId != info.getLong("currency.id")) {
                setAllError(ResManager.loadKDString("所选多张单据结算币不一致。所选单据的单据类型、往来类型、结算组织、"
                        + "付款组织、结算币、款项性质是否金额基准必须一致，请重新选择。","FinApBillTransferAllValidator_4","fi-ap-opplugin",new Object[0]));
                return;
            }
            //校验结算状态,全部结算不能转付
            if(APSettleStatusEnum.SETTLED.getValue().equals(info.getString("settlestatus"))){
                // A fully settled bill gets its own error, and continue skips the unlocked-amount
                // check so the bill does not receive a second message.
                this.addErrorMessage(data, ResManager.loadKDString("结算状态不等于全部结算,才可以进行转付处理。",
                        "FinApBillTransferValidator_5","fi-ap-opplugin", new Object[0]));
                continue;
            }
            // 校验未锁定金额,未锁定金额都为0不能转付
            DynamicObjectCollection detailRows= info.getDynamicObjectCollection("detailentry");
            // Starts as true, so a bill with no detail rows counts as all-zero and is rejected;
            // any single nonzero unlockamt, positive or negative, clears it.
            boolean isAllDetailIsZero = true;
            for (DynamicObject detailRow  :detailRows) {
                BigDecimal unlockAmt = detailRow.getBigDecimal("unlockamt");
                if (unlockAmt.signum() != 0) {
                    isAllDetailIsZero = false;
                }
            }
            if (isAllDetailIsZero) {
                this.addErrorMessage(data, ResManager.loadKDString("明细行未锁定金额不为0，才可进行转付。",
                        "FinApBillTransferValidator_8","fi-ap-opplugin", new Object[0]));
            }
        }
    }
    /**
     * Adds the same message to every entity in the selection, for failures that concern the batch
     * as a whole.
     */
    private void setAllError(String error) {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data:datas) {
            this.addErrorMessage(data, error);
        }
    }
}
