/*
 * Runs settlement schemes after the operation transaction. Two validators check the schemes first.
 * One ApRPASchemeSettleService is created with a manual flag, and execute is called on it for each
 * scheme whose "enable" field is "1". The manual flag stays true unless an "isManual" option
 * variable is present. onPreparePropertys loads the scheme's rule entry and org entry fields that
 * settlement reads.
 */
package kd.fi.ap.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ap.mservice.ApRPASchemeSettleService;
import kd.fi.ap.validator.RPASchemeSettleValidator;
import kd.fi.arapcommon.validator.RPASettleSchemeExecuteValidator;

public class RPASettleSchemeExecuteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RPASchemeSettleValidator());
        e.addValidator(new RPASettleSchemeExecuteValidator(false));
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs the base class end-transaction logic before any scheme is executed.
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // 传入isManual变量时为机器结算，否则默认为手工结算
        Map<String , String> variables = this.getOption().getVariables();
        boolean isManual = true;
        // Only the presence of the variable matters, not its value. Passing isManual="true" still
        // sets isManual to false.
        if (variables.get("isManual") != null){
            isManual = false;
        }

        // A single service instance, built with the manual flag, is shared by every scheme in the
        // batch.
        ApRPASchemeSettleService schemeSettleService = new ApRPASchemeSettleService(isManual);
        for (DynamicObject scheme : entities) {
            // Schemes whose "enable" is anything other than "1", including null, are skipped
            // without any message.
            boolean isExecute = "1".equals(scheme.getString("enable"));
            if (isExecute) {
                schemeSettleService.execute(scheme);
            }
        }
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The rule entry and org entry fields are added on top of the base class fields.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("creator");
        fieldKeys.add("enable");
        fieldKeys.add("executor");
        fieldKeys.add("ruleentry.settlerelation");
        fieldKeys.add("ruleentry.asstactmatch");
        fieldKeys.add("ruleentry.timeorder");
        fieldKeys.add("ruleentry.description");
        fieldKeys.add("ruleentry.matchfieldinfo");
        fieldKeys.add("ruleentry.mainbill");
        fieldKeys.add("ruleentry.asstbill");
        fieldKeys.add("ruleentry.mainfilter_tag");
        fieldKeys.add("ruleentry.asstfilter_tag");
        fieldKeys.add("ruleentry.maindatesrc");
        fieldKeys.add("ruleentry.asstdatesrc");
        fieldKeys.add("orgentry.org");
        fieldKeys.add("orgentry.settlemodel");
    }
}
