/*
 * After the operation's transaction ends, picks the replacement applications that have at least
 * one new-invoice row whose n_srctype equals the invoice-collect source value, reloads those bills
 * from ap_replaceinvapply, and hands them to the collect service with the app id and operation
 * key. getSelectors is the one field list used both to widen what the operation loads in
 * onPreparePropertys and to choose what the reload reads. The collect service therefore gets
 * freshly loaded bills rather than the operation's own entities. When no bill qualifies, nothing
 * is loaded and the service is not called.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 换票申请中来源为发票采集的新票行，在事务结束后交由采集服务处理
 */
public class Replace4InvCollOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(Replace4InvCollOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("Replace4InvCollOp endOperationTransaction begin .");

        // Cuts the batch down to the qualifying bills. An empty result means no bill had a
        // collect-sourced new row, so the method returns early.
        DynamicObject[] dataEntities = getNeedProcessReplaceBills(e.getDataEntities());
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }

        logger.info("Replace4InvCollOp endOperationTransaction begin collect.");
        // Map.get returns null when the caller set no "appnumber" variable, and that null is
        // passed on as the app id.
        String appId = getOption().getVariables().get("appnumber");
        InvoiceCollectParam collectParam = new InvoiceCollectParam();
        collectParam.setAppId(appId);
        // String.valueOf turns a missing "key" entry into the text "null" instead of failing.
        collectParam.setOperateKey(String.valueOf(operateMeta.get("key")));

        // The service is looked up by the REPLACEINVCOLLECT enum value, and the cast requires that
        // the registered implementation is an ICollectInvoiceService.
        ICollectInvoiceService collectService = (ICollectInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.REPLACEINVCOLLECT.getValue());
        collectService.collectInvoice(collectParam, dataEntities);
        logger.info("Replace4InvCollOp endOperationTransaction begin end.");
    }

    /**
     * Example: bill A with new rows (other, collect, collect) and bill B with only (other) yields
     * ids [A]. A is listed once because of the break, and one bill is then loaded by id.
     */
    private DynamicObject[] getNeedProcessReplaceBills(DynamicObject[] dataEntities) {
        List<Long> billIds = new ArrayList<>(8);

        for (DynamicObject applyBill : dataEntities) {
            DynamicObjectCollection newInvEntry = applyBill.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
                    billIds.add(applyBill.getLong("id"));
                    break;
                }
            }
        }
        // Returning early with an empty array skips the query, so no "in" filter is built on an
        // empty list.
        if (ObjectUtils.isEmpty(billIds)) {
            return new DynamicObject[0];
        }

        // The selectors are joined into one comma-separated field string. Ids that no longer exist
        // simply produce no entity.
        return BusinessDataServiceHelper.load("ap_replaceinvapply", String.join(",", getSelectors()), new QFilter[]{new QFilter("id", "in", billIds)});
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> lst = e.getFieldKeys();
        // Appends to the event's own list in place, which asks the platform to load these fields
        // for the operation's entities.
        lst.addAll(getSelectors());
    }

    /**
     * Returns a new list on each call. Fields prefixed o_ are read from oldinventry rows and n_
     * fields from newinventry rows, as Replace4InvCollOp and ReplaceInvoiceSubmitOp use them.
     */
    private List<String> getSelectors() {
        List<String> selectors = new ArrayList<>(256);
        selectors.add("org");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("billno");

        selectors.add("o_isprepayinv");
        selectors.add("o_invbillno");
        selectors.add("o_serialno");
        selectors.add("o_apbillno");
        selectors.add("o_usedamt");
        selectors.add("o_apbillid");
        selectors.add("o_applybillno");
        selectors.add("o_applybillid");
        selectors.add("o_applybillid");
        selectors.add("o_invbillno");
        selectors.add("o_invid");

        selectors.add("n_isprepayinv");
        selectors.add("n_invid");
        selectors.add("n_invbillno");
        selectors.add("n_serialno");
        selectors.add("n_blueinvid");
        selectors.add("n_blueinvno");
        selectors.add("n_apbillno");
        selectors.add("n_usedamt");
        selectors.add("n_apbillid");
        selectors.add("n_applybillno");
        selectors.add("n_applybillid");
        selectors.add("n_srctype");

        selectors.add("oldinventry.pid");
        selectors.add("newinventry.pid");
        return selectors;
    }

}
