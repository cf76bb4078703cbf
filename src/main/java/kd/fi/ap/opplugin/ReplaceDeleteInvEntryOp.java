/*
 * After the transaction ends, asks the row-delete service to remove from the operation's first
 * bill the invoice rows whose ids are listed in the invPks option variable. The service gets a
 * single-entry map from that bill's id to the parsed id set. If invPks is absent or empty, the set
 * sent is empty.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * Unlike Replace4InvDeleteOp, the invoice ids come from an option rather than from the bill's own
 * rows.
 */
public class ReplaceDeleteInvEntryOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ReplaceDeleteInvEntryOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    /**
     * 按选项 invPks 中的发票id删除换票申请的发票行
     *
     * @param e 事务结束事件参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("ReplaceDeleteInvEntryOp endOperationTransaction begin. ");
        // Only index 0 is read, so at least one data entity is required and any further bills are
        // ignored.
        DynamicObject replaceBill = e.getDataEntities()[0];
        Set<Long> deleteInvoiceIds = new HashSet<>(16);

        Map<String, String> optionMap = getOption().getVariables();
        String pks = optionMap.get("invPks");
        if (!ObjectUtils.isEmpty(pks)) {
            // invPks is parsed as a JSON array of ids. For example, "[101,102]" yields a set of
            // two ids that replaces the empty default.
            deleteInvoiceIds = JSONObject.parseObject(pks, Set.class);
        }
        logger.info("ReplaceDeleteInvEntryOp endOperationTransaction pks is : " + pks);

        Map<Long, Set<Long>> replace4InvoiceMap = new HashMap<>(8);
        replace4InvoiceMap.put(replaceBill.getLong("id"), deleteInvoiceIds);

        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        deleteParam.setBill4InvoiceMap(replace4InvoiceMap);
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.REPLACEDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
        logger.info("ReplaceDeleteInvEntryOp endOperationTransaction end. ");
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only org is added here; the id read from the bill is the entity's own primary key.
        fieldKeys.add("org");
    }
}
