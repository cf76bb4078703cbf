/*
 * Validates assigning invoices to a payment application, using only the first data entity. The
 * assign service's validateApply runs first, and a non-null error stops all further checks. The
 * invoice ids from the invPks option variable, a JSON list, are then re-queried with the service's
 * filter for this application plus an id filter. Any shortfall in that result adds one error
 * listing the required conditions. Finally, when the invoice cloud config for the applying org has
 * identicalpartyinvcom "0", each entry's counterparty name is compared with each returned
 * invoice's asstactname.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class PayApplyAssignValidator  extends AbstractValidator {
    @Override
    public void validate() {
        // Only the first entity is checked; any others passed to this validator are ignored.
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
        String errorMessage = assignService.validateApply(dataEntity.getDataEntity());
        if (errorMessage != null) {
            addErrorMessage(dataEntity, errorMessage);
            // Returning here skips the id and name checks once the application itself is rejected.
            return;
        }
        Map<String, String> variableMap = this.getOption().getVariables();
        List<Long> invPks = JSONObject.parseObject(variableMap.get("invPks"), List.class);
        QFilter qFilter = assignService.constructQFilterByApply(dataEntity.getDataEntity());
        qFilter.and(new QFilter("id", "in", invPks));
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "billno,id,asstactname", new QFilter[] {qFilter});
        //  所选发票不在查询结果中，说明不满足指定要求
        if (invoices.isEmpty() || invoices.size() != invPks.size()) {
            String message = ResManager.loadKDString("所选收票单不满足以下条件，不允许指定。", "PayApplyAssignValidator_0", "fi-ap-opplugin", new Object[0]) + "\n"
                    + ResManager.loadKDString("1.收票单未入账。", "PayApplyAssignValidator_1", "fi-ap-opplugin", new Object[0]) + "\n"
                    + ResManager.loadKDString("2.收票单未参与发票匹配。", "PayApplyAssignValidator_2", "fi-ap-opplugin", new Object[0]) + "\n"
                    + ResManager.loadKDString("3.收票单未与财务应付单关联。", "PayApplyAssignValidator_3", "fi-ap-opplugin", new Object[0]) + "\n"
                    + ResManager.loadKDString("4.收票单未审核。", "PayApplyAssignValidator_4", "fi-ap-opplugin", new Object[0]);
            addErrorMessage(dataEntity, message);
        }
        DynamicObject applyBill = dataEntity.getDataEntity();
        Set<Long> orgIds = new HashSet<>(1);
        Long orgId = applyBill.getLong("applyorg.id");
        orgIds.add(orgId);
        // The config lookup takes a set, so the single applying org is wrapped in one.
        Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
        DynamicObject config = configByOrg.get(orgId);
        //identicalpartyinvcom为0时，校验往来户与收票单销方名称一致
        if (config != null && "0".equals(config.getString("identicalpartyinvcom"))) {
            DynamicObjectCollection entrys = applyBill.getDynamicObjectCollection("entry");
            // Every entry is compared with every matching invoice, so two entries and three
            // invoices can add up to six messages.
            for (DynamicObject entry : entrys) {
                String asstName = entry.getString("e_asstact.name");
                for (DynamicObject invoice : invoices) {
                    if (!asstName.equals(invoice.getString("asstactname"))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("付款申请单第%1$s行往来户与收票单: %2$s销方名称不一致，不允许指定。"
                                , "PayApplyAssignValidator_5", "fi-ap-opplugin",new Object[]{entry.getInt("seq"), invoice.getString("billno")}));
                    }
                }
            }
        }
    }
}
