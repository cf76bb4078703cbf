/*
 * Validates assigning payable bills to the receipt invoices that are this operation's data
 * entities, with the payable ids read from the JSON option "finpks". A first loop over the loaded
 * payables runs the assign service's payable check, sums uninvoiced amounts, records whether any
 * payable is invoice-matched and keeps a supplier name. A second loop checks each invoice for
 * supplier-name consistency where its organization's configuration asks for it, checks match
 * state, runs the service's invoice check and sums unrelated amounts. Last, a direction mismatch
 * between the two sums throws an exception.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 收票单指定应付时的校验器
 *
 */
public class AssignFinApValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Long> finApBillIds = JsonUtils.jsonToObj(this.getOption().getVariableValue("finpks"), List.class);
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
                getFinSelector(), new QFilter[]{new QFilter("id", "in", finApBillIds)});

        boolean isFinMatched = false;
        BigDecimal finApUnInvoiceAmount = BigDecimal.ZERO;
        String asstactName = "";
        for (DynamicObject finApBill : finApBills) {
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            // 应付单校验
            String message = assignService.validateFin(new DynamicObject[]{finApBill});
            if (!ObjectUtils.isEmpty(message)) {
                // Payables are not data entities here, so their messages attach to the first
                // invoice.
                this.addMessage(this.getDataEntities()[0], message);
            }
            if (finApBill.getBoolean("isinvoicematch")) {
                isFinMatched = true;
            }
            finApUnInvoiceAmount = finApUnInvoiceAmount.add(finApBill.getBigDecimal("uninvoicedamt"));
            // The name is overwritten on every pass, so the last loaded payable's name is the one
            // compared below; with no payables it stays "".
            asstactName = finApBill.getString("asstact.name");
        }

        Set<Long> orgIds = new HashSet<>(8);
        // 控制发票销方名称一致性 取收票单的组织
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            orgIds.add(invoice.getLong("org.id"));
        }
        // The configuration is chosen by each invoice's organization, not by the payable's
        // organization.
        Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);

        BigDecimal invUnRelatedAmt = BigDecimal.ZERO;
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // 收票单校验
            DynamicObject invoice = dataEntity.getDataEntity();

            Long orgId = invoice.getLong("org.id");

            DynamicObject config = configByOrg.get(orgId);
            if (config != null) {
                // 控制一致性 是否允许往来户和表体收票单银企互联成功抬头不一致时指定发票
                if ("0".equals(config.getString("identicalpartyinvcom"))) {
                    String invAsstactName = invoice.getString("asstactname");
                    if (!asstactName.equals(invAsstactName)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("应付单往来户与发票（收票单编号: %s）销方名称不一致，不允许指定。", "AssignFinApValidator_4", "fi-ap-opplugin", new Object[]{invoice.getString("billno")}));
                    }
                }
            }
            invUnRelatedAmt = invUnRelatedAmt.add(invoice.getBigDecimal("unrelatedamt"));

            // 收票单已存在匹配记录时校验
            if (invoice.getBoolean("ismatched") && !isFinMatched) {
                this.addMessage(dataEntity, ResManager.loadKDString("收票单:%s已存在匹配记录，不允许进行指定应付操作。", "AssginInvoiceValidator_2", "fi-ap-opplugin", new Object[]{invoice.getString("billno")}));
            }

            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            String message = assignService.validateInvoice(new DynamicObject[]{invoice});
            if (!ObjectUtils.isEmpty(message)) {
                this.addMessage(dataEntity, message);
            }
        }

        // Worked example: payables of 100 and -150 sum to -50, and invoices of 40 sum to 40, so
        // the signs are -1 and 1 and an exception aborts the operation instead of adding a
        // message; zero on either side counts as its own direction.
        if(finApUnInvoiceAmount.signum() != invUnRelatedAmt.signum()){
            throw new KDBizException(ResManager.loadKDString("所选财务应付单的未开票应付金额和收票单的未关联金额方向不一致，不允许指定。", "AssignFinApValidator_1", "fi-ap-opplugin", new Object[0]));
        }
    }

    private String getFinSelector() {
        return  "billno,uninvoicedamt,isinvoicematch,sourcebilltype,billstatus,asstact,billsrctype";
    }

}
