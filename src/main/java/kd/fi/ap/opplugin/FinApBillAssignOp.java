/*
 * Assigns invoices to payable bills in either automatic or manual mode. isAutoAssign decides the
 * mode by reading the invPks option variable. It is called both when validators are added and at
 * transaction end, so the validator set and the service call rest on the same reading. In manual
 * mode, the variable holds a JSON list of invoice ids and AdjustDiffValidator is also registered;
 * in automatic mode, only bill ids are sent. onPreparePropertys adds the plan-split and
 * invoice-adjust fields to the loaded data.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.AdjustDiffValidator;
import kd.fi.ap.validator.AssginInvoiceValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 开票操作插件
 */
public class FinApBillAssignOp extends ArapBaseOp {
    private static final Log logger = LogFactory.getLog(FinApBillAssignOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssginInvoiceValidator());
        // The difference check is registered only when the caller supplied the invoices.
        if (!isAutoAssign()) {
            e.addValidator(new AdjustDiffValidator());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("FinApBillAssignOp endOperationTransaction begin");

        boolean isAutoAssign = this.isAutoAssign();
        // All bills that reached this phase are sent.
        List<Long> finApBillIds = Arrays.stream(e.getDataEntities()).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        Map<String, String> variableMap = operateOption.getVariables();
        String invPksJson = variableMap.get("invPks");
        List<Long> invPks = new ArrayList<>(32);
        // The JSON is parsed only in manual mode. In automatic mode, invPks stays an empty list,
        // and setInvoiceIds still receives it.
        if (!isAutoAssign) {
            invPks.addAll(JSONObject.parseObject(invPksJson, List.class));
        }

        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        String appId = getOption().getVariables().get("appnumber");
        String operateKey = String.valueOf(operateMeta.get("key"));
        assignInvoiceParam.setBillIds(finApBillIds).setInvoiceIds(invPks).setAutoAssign(isAutoAssign).setAppId(appId).setOperateKey(operateKey);

        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
        // Calls assign, whereas the release plug-ins call antiAssign on the same service.
        assignInvoiceService.assign(assignInvoiceParam);

        logger.info("FinApBillAssignOp endOperationTransaction end");
    }

    /**
     * Reads invPks with a single space as the default when the variable is absent. It reports
     * automatic mode when EmptyUtils.isEmpty judges the resulting string empty.
     */
    private boolean isAutoAssign() {
        String invPksJson = operateOption.getVariableValue("invPks", " ");
        return EmptyUtils.isEmpty(invPksJson);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> lst = e.getFieldKeys();
        // Adds the properties PlanSplitSchemeServiceHelper returns for the false argument,
        // followed by the invoice-adjust selectors.
        Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        lst.addAll(properties);
        Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
        lst.addAll(invoiceAdjustSelectors);
    }
}
