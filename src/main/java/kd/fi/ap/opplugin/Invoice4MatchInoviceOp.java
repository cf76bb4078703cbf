/*
 * Checks that every invoice selected for matching shares one settlement organisation, party type,
 * party, invoice type and settlement currency. onPreparePropertys loads the five fields the
 * validator reads. The validator takes the first bill's values as the reference. It compares each
 * later bill against them and throws a business exception at the first difference.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * <p>功能说明：校验所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，不一致时抛出异常。<br/>
 */
public class Invoice4MatchInoviceOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Works through the bills in order. The first one only sets the reference values. Each
        // later one is checked in the fixed order org, party type, party, invoice type, currency.
        // For example, with three bills where only the third has another currency, the loop throws
        // with the currency message while handling the third bill.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] datas = this.getDataEntities();
                // These starting values are always replaced by the first bill's values before any
                // comparison. With zero bills or one bill, no comparison ever runs.
                Long firstOrgId = 0L;
                String firstAsstActType = "";
                Long firstAsstActId = 0L;
                String firstInvoiceType = "";
                Long firstCurrencyId = 0L;
                // Whether the reference is captured depends on this flag, not on the placeholder
                // values. A real id of 0 or an empty string therefore cannot be mistaken for "not
                // yet set".
                boolean isFirst = true;
                for (ExtendedDataEntity data : datas) {
                    DynamicObject invBill = data.getDataEntity();
                    Long orgId = invBill.getLong("org.id");
                    String asstActType = invBill.getString("asstacttype");
                    Long asstActId = invBill.getLong("receivablessupp.id");
                    String invoiceType = invBill.getString("invoicetype");
                    Long currencyId = invBill.getLong("currency.id");
                    if (isFirst) {
                        isFirst = false;
                        firstOrgId = orgId;
                        firstAsstActType = asstActType;
                        firstAsstActId = asstActId;
                        firstInvoiceType = invoiceType;
                        firstCurrencyId = currencyId;
                    } else {
                        // Throwing stops validation of the whole batch, not just this bill. No
                        // later checks or bills are examined, so the order of these checks decides
                        // which message the user sees.
                        if (!(firstOrgId.equals(orgId))) {
                            throw new KDBizException(ResManager.loadKDString("所选多张收票单结算组织不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。",
                                    "Invoice4MatchInoviceOp_0", "fi-ap-opplugin"));
                        }
                        if (!(firstAsstActType.equals(asstActType))) {
                            throw new KDBizException(ResManager.loadKDString("所选多张收票单往来类型不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。",
                                    "Invoice4MatchInoviceOp_1", "fi-ap-opplugin"));
                        }
                        if (!(firstAsstActId.equals(asstActId))) {
                            throw new KDBizException(ResManager.loadKDString("所选多张收票单往来户不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。",
                                    "Invoice4MatchInoviceOp_2", "fi-ap-opplugin"));
                        }
                        if (!(firstInvoiceType.equals(invoiceType))) {
                            throw new KDBizException(ResManager.loadKDString("所选多张收票单发票类型不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。",
                                    "Invoice4MatchInoviceOp_3", "fi-ap-opplugin"));
                        }
                        if (!(firstCurrencyId.equals(currencyId))) {
                            throw new KDBizException(ResManager.loadKDString("所选多张收票单结算币不一致。所选收票单的结算组织、往来类型、往来户、发票类型、结算币必须一致，请重新选择。",
                                    "Invoice4MatchInoviceOp_4", "fi-ap-opplugin"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure the org, currency and party references are loaded. Without them the
        // validator's org.id, receivablessupp.id and currency.id reads would find no data.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("invoicetype");
        fieldKeys.add("asstacttype");
        fieldKeys.add("receivablessupp");
        fieldKeys.add("currency");
    }
}
