/*
 * Blocks save, audit or submit of payable bills whose linked invoices don't match. The AP
 * parameter ap_021, read per org, decides whether invoice amounts are checked at all. When it is
 * on and the bill keeps invoice rows not in status "2", save and audit compare the header
 * price-tax total, tax and amount with sums over those rows. Every operation also rejects a bill
 * whose number is in the map of invoices occupied by other payables. Save checks written-off bills
 * only, and the operation key picks the word put into the message.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * <p>
 * 功能描述： 发票校验
 * </p>
 */
public class FinInvAmtValidator extends AbstractValidator {
    @Override
    public void validate() {

        String operateKey = getOperateKey();

        // Per-org cache of ap_021 so each org's parameter is read once per batch.
        Map<Long, Boolean> checkInvoiceMap = new HashMap<>(8);

        ExtendedDataEntity[] dataEntities = getDataEntities();

        //要使用的文本
        String operateName;

        // Any key other than save or audit, including submit, gets the submit wording.
        if("save".equals(operateKey)){
            operateName = ResManager.loadKDString("操作","FinInvAmtValidator_1","fi-ap-opplugin");
        } else if("audit".equals(operateKey)){
            operateName = ResManager.loadKDString("审核","FinInvAmtValidator_2","fi-ap-opplugin");
        } else {
            operateName = ResManager.loadKDString("提交","FinInvAmtValidator_3","fi-ap-opplugin");
        }

        // Bills are passed together so the occupancy map and invoice records are each loaded once
        // for the whole batch rather than per bill.
        DynamicObject[] finApBills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);

        //发票被其他应付单占用的单据，按单据编号
        Map<String, Set<String>> moreOccupyFinMap = InvoiceHelper.getInvoiceOtherOccupyMap(finApBills, new HashSet<>(2));

        //所有发票数据
        Map<Long, DynamicObject> invoiceMap = InvoiceHelper.getInvoiceMap(dataEntities);


        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            if("save".equals(operateKey) && !bill.getBoolean("iswrittenoff")){
                //保存时非核销单不需要校验
                continue;
            }

            Long orgPk = bill.getLong("org.id");
            //是否启用金额匹配
            Boolean checkInvoiceAmount = checkInvoiceMap.get(orgPk);

            // A missing cache entry is filled from ap_021 for that org.
            if(EmptyUtils.isEmpty(checkInvoiceAmount)){
                checkInvoiceAmount = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_021");
                checkInvoiceMap.put(orgPk,checkInvoiceAmount);
            }


            DynamicObjectCollection invEntrys = bill.getDynamicObjectCollection("inventry");

            List<DynamicObject> invEntryList = new ArrayList<>(8);

            for(DynamicObject invRow : invEntrys){
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));

                // A row whose invoice is missing from invoiceMap is kept, so only a found invoice
                // with status "2" is excluded.
                if(invoice != null && "2".equals(invoice.getString("invoicestatus"))){
                    //排除发票状态为2的发票
                    continue;
                }

                invEntryList.add(invRow);
            }

            // With the parameter off, or no remaining invoice rows, the bill skips every check
            // here, including the occupancy one.
            if(checkInvoiceAmount && !invEntryList.isEmpty()) {

                BigDecimal invPriceTaxTotal = BigDecimal.ZERO;
                BigDecimal invTaxToTal = BigDecimal.ZERO;
                BigDecimal invAmountTotal = BigDecimal.ZERO;

                // For example, rows of 113/13/100 and 226/26/200 sum to 339, 39 and 300, which
                // must equal the header's pricetaxtotal, tax and amount.
                for(DynamicObject invEntry : invEntryList){
                    invPriceTaxTotal = invPriceTaxTotal.add(invEntry.getBigDecimal("i_pricetaxtotal"));
                    invTaxToTal = invTaxToTal.add(invEntry.getBigDecimal("i_tax"));
                    invAmountTotal = invAmountTotal.add(invEntry.getBigDecimal("i_amount"));
                }
                //保存、审核时还需要单独校验价税合计、税额、金额是否相等
                if("save".equals(operateKey) || "audit".equals(operateKey)){

                    BigDecimal headPriceTax = bill.getBigDecimal("pricetaxtotal");
                    BigDecimal headAmount = bill.getBigDecimal("amount");
                    BigDecimal headTax = bill.getBigDecimal("tax");

                    // A single differing value is enough, and compareTo ignores scale, so 300 and
                    // 300.00 count as equal.
                    if (headPriceTax.compareTo(invPriceTaxTotal) != 0 || headTax.compareTo(invTaxToTal) != 0
                            || headAmount.compareTo(invAmountTotal) != 0) {

                        addMessage(dataEntity, String.format(ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许%1$s。",
                                "FinInvAmtValidator_0",
                                "fi-ap-opplugin"), operateName));
                        // Skipping ahead keeps a bill from getting the same message twice when it
                        // is also in the occupancy map.
                        continue;
                    }
                }

                //提交、保存、审核时均要校验单据是否有被多条应付单占用的发票

                if(moreOccupyFinMap.containsKey(bill.getString("billno"))){
                    //如果单据在这里面 说明发票已经被其他应付单占用 不允许操作

                    addMessage(dataEntity, String.format(ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许%1$s。",
                            "FinInvAmtValidator_0","fi-ap-opplugin"), operateName));
                }

            }
        }
    }
}
