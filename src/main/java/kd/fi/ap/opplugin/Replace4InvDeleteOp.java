/*
 * At the start of the operation's transaction, gathers for each replacement application the
 * invoice ids (n_invid) of its new-invoice rows whose n_srctype equals the invoice-collect value.
 * It then passes the bill-to-invoice map to the row-delete service, together with save set to
 * false, the operation key and the app id. onPreparePropertys asks for n_invid and n_srctype so
 * that both fields are loaded on the rows read here. Bills without such rows are left out of the
 * map, and if none qualify the service is not called.
 */
package kd.fi.ap.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 换票申请中来源为发票采集的新票行，在事务开始时交由删除服务处理
 */
public class Replace4InvDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(Replace4InvDeleteOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("Replace4InvDeleteOp beginOperationTransaction begin .");

        DynamicObject[] dataEntities = e.getDataEntities();
        releaseInvoice(dataEntities);

        logger.info("Replace4InvDeleteOp beginOperationTransaction end.");
    }

    /**
     * Example: bill 10 with rows (collect, invoice 5), (other, invoice 6) and (collect, invoice 5)
     * gives {10: {5}}. The other-source row is skipped, and the repeated id collapses in the set.
     */
    private void releaseInvoice(DynamicObject[] dataEntities) {
        Map<Long, Set<Long>> replace4InvoiceMap = new HashMap<>(8);
        for (DynamicObject replaceBill : dataEntities) {
            Long replaceBillId = replaceBill.getLong("id");
            DynamicObjectCollection newInvEntry = replaceBill.getDynamicObjectCollection("newinventry");
            for (DynamicObject newInvRow : newInvEntry) {
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
                    // The first matching row creates the set and put stores it. Later rows get the
                    // stored set back, so ids accumulate per bill.
                    Set<Long> deleteInvoiceIds = replace4InvoiceMap.getOrDefault(replaceBillId, new HashSet<>(8));
                    deleteInvoiceIds.add(newInvRow.getLong("n_invid"));
                    replace4InvoiceMap.put(replaceBillId, deleteInvoiceIds);
                }
            }
        }
        if (replace4InvoiceMap.isEmpty()) {
            return;
        }

        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        String appId = getOption().getVariables().get("appnumber");
        String operateKey = String.valueOf(operateMeta.get("key"));
        // Unlike ReplaceDeleteInvEntryOp, this also passes save=false, the operation key and the
        // app id, not just the map.
        deleteParam.setBill4InvoiceMap(replace4InvoiceMap).setSave(false).setOperateKey(operateKey).setAppId(appId);
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.REPLACEDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> selectors = e.getFieldKeys();
        selectors.add("n_invid");
        selectors.add("n_srctype");
    }

}
