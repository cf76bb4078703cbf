/*
 * Audits received invoices, pushing and saving a financial payable bill when the org's "ap_001"
 * parameter is non-zero. The validator checks each bill against that parameter. It flags bills
 * whose amounts show they are already related. It also flags bills when no enabled conversion rule
 * exists. Source-collection and amount-tolerance validators follow. After the transaction, each
 * invoice with the parameter set and isreffin false is pushed through BOTP. Any missing settlement
 * type is filled with the default one. The new bills are saved and the result is asserted.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceToBusEntryAmtToleranceValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class InvoiceAuditOp extends ApBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Queried once per validation run and shared by all bills. Only whether it is null
                // matters here.
                String ruleId = getBotpRuleId();
                // 按组织缓存系统参数值
                Map<Long, Integer> paramMap = new HashMap<>(8);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    long orgId = info.getLong("org.id");
                    // computeIfAbsent reads the parameter once per org. Ten bills of the same org
                    // therefore cost one lookup.
                    int para = paramMap.computeIfAbsent(orgId, (key) -> SystemParameterHelper.getParameterNull(orgId, "ap_001"));
                    BigDecimal pricetaxtotal = info.getBigDecimal("pricetaxtotal");
                    BigDecimal unrelatedamt = info.getBigDecimal("unrelatedamt");
                    // A bill counts as related when its unrelated amount differs from its total.
                    // With total 1000 and unrelated 1000 it is not related. With unrelated 600 it
                    // is. compareTo ignores scale, so 1000.00 and 1000 are equal.
                    boolean isRefFin = pricetaxtotal.compareTo(unrelatedamt) != 0;
                    // The two checks are independent, so one bill can receive both messages.
                    if (isRefFin && para != 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据已关联“财务应付单”，无法继续生成。",
                                "InvoiceAuditOp_0", "fi-ap-opplugin"));
                    }
                    if (para != 0 && ruleId == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("无符合条件的转换规则，自动下推财务应付单失败。若无需审核自动下推应付，请前往“系统参数>应付”关闭参数“发票认列”。",
                                "InvoiceAuditOp_2", "fi-ap-opplugin"));
                    }
                }
            }
        });

        e.addValidator(new InvoiceSrcCollectValidator());
        e.addValidator(new InvoiceToBusEntryAmtToleranceValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Loaded once, from cache, before the loop. It is null when no settlement type is flagged
        // as default.
        DynamicObject defaultSettleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{ new QFilter("isdefault", "=", '1') });
        for (DynamicObject invoice : entities) {

            // 系统参数 - 发票认列 取值
            int para = SystemParameterHelper.getParameterNull(invoice.getLong("org.id"), "ap_001");
            // 未关联财务应付单时 发票下推财务应付单
            if (para != 0 && !invoice.getBoolean("isreffin")) {
                // Converts this single invoice into payable bills. The localized text is the
                // message used if the push fails.
                DynamicObject[] objects = BOTPHelper.push("ap_invoice", "ap_finapbill", null, invoice, ResManager.loadKDString("收票单下推财务应付单失败。", "InvoiceAuditOp_1", "fi-ap-opplugin"));
                for (DynamicObject data : objects) {
                    DynamicObject settleType = data.getDynamicObject("settlementtype");
                    // Only empty settlement types are filled; a value set by the conversion is
                    // kept.
                    if (settleType == null) {
                        // 取默认结算方式
                        data.set("settlementtype", (defaultSettleType == null) ? null : defaultSettleType.getPkValue());
                    }
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("mutex_writeback", "false");
                option.setVariableValue("ishasright", "true");
                // Saves this invoice's pushed bills with the two option variables before the next
                // invoice is pushed. assertResult then checks the save result.
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_finapbill", objects, option);
                OperationHelper.assertResult(saveResult);
            }
        }


    }

    /**
     * Returns the id of an enabled conversion rule from ap_invoice to ap_finapbill, or null if
     * there is none. With one rule, that rule is used. With several, the first flagged defrule
     * wins; if none is flagged, the first rule loaded is used. For example, with rules A and B
     * where only B is default, B's id is returned.
     */
    private String getBotpRuleId() {
        QFilter[] filter = {
                new QFilter("sourceentitynumber", "=", "ap_invoice"),
                new QFilter("targetentitynumber", "=", "ap_finapbill"),
                new QFilter("enabled", "=", '1')
        };
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id,defrule", filter);
        if (rules.length < 1) {
            return null;
        }
        // 多个转换规则时优先取默认规则
        if (rules.length > 1) {
            for (DynamicObject rule : rules) {
                if (rule.getBoolean("defrule")) {
                    return rule.getString("id");
                }
            }
        }
        return rules[0].getString("id");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("finbillno");
        e.getFieldKeys().add("pricetaxtotal");
        e.getFieldKeys().add("unrelatedamt");
        e.getFieldKeys().add("isreffin");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("businesssource");
        e.getFieldKeys().add("sourcebilltype");
    }
}
