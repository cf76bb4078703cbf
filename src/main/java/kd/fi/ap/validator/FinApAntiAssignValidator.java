/*
 * Checks payable bills before the invoices assigned to them are released. A first pass gathers org
 * ids and bill ids so that the lookup for unaudited invoice-exchange records runs once for the
 * whole batch. A second pass checks each bill's status, its invoice rows, and an org-level
 * parameter cached per org. Some outcomes are errors, and others are plain messages added through
 * addMessage.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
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
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付单取消指定发票校验
 */
public class FinApAntiAssignValidator extends AbstractValidator{
    /**
     * Validates unassigning invoices from payable bills. The source-type hint and the pending
     * invoice-exchange check use addMessage rather than addErrorMessage.
     */
    @Override
    public void validate() {
        // Caches the parameter per org id, so bills of the same org fetch it only once.
        Map<Long,Boolean> paramMap = new HashMap<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        List<Long> billIds = new ArrayList<>(16);
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject info = dataEntity.getDataEntity();
            orgIds.add(info.getLong("org.id"));
            billIds.add(info.getLong("id"));
        }
        //查询存在未审核换票记录的单据
        Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill",orgIds, billIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Status A is rejected on its own, so the later checks are skipped for these bills.
            if ("A".equals(info.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("暂存态不允许取消指定。", "FinApAntiAssignValidator_3", "fi-ap-opplugin"));
            } else {
                String billStatus =  info.getString("billstatus");
                long orgPk =  info.getLong("org.id");
                Boolean param =  paramMap.get(orgPk);
                if(param == null){
                    param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                    paramMap.put(orgPk, param);
                }
                DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");
                Set<String> entrySrctypes = new HashSet<>(8);
                for(DynamicObject invEntry : invEntrys){
                    entrySrctypes.add(invEntry.getString("i_srctype"));
                }
               // A bill with no invoice rows gets an error, and the audit and row-source checks
               // are skipped.
               if(invEntrys.isEmpty()){
                   this.addErrorMessage(dataEntity, ResManager.loadKDString("没有指定发票，无需取消指定。", "FinApAntiAssignValidator_0", "fi-ap-opplugin"));
               }else{
                   //已审核不允许反指定
                   if (param && "C".equals(billStatus)) {
                       this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已审核，不允许释放发票。如需释放发票，请先反审核单据。", "FinApAntiAssignValidator_1", "fi-ap-opplugin"));
                   }
                   // If no row comes from assigned invoices, a hint is added, even when other rows
                   // exist.
                   boolean contains = entrySrctypes.contains(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
                   if(!contains){
                       this.addMessage(dataEntity, ResManager.loadKDString("发票明细的行来源不为“应付指定发票”，无需取消指定。\n" +
                               "若需释放发票请按以下内容处理：行来源为“发票采集”、“应收协同”、“供应商协同”，需删除发票行；行来源为“发票指定应付”，需找到对应收票单进行取消指定；"
                               + "行来源为“发票下推”、“发票匹配”，需删除应付单。", "FinApAntiAssignValidator_2", "fi-ap-opplugin"));
                   }
               }
                // Runs for every bill not in status A, including those with no invoice rows, so
                // such a bill can get two messages.
                if(onTheWayBillIdsMap.containsKey(info.getLong("id"))){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：操作失败。存在未审核的换票记录，请通过联查-查看换票记录删除或审核换票记录后重试。", "FinApAntiAssignValidator_4", "fi-ap-opplugin"),info.getString("billno")));
                }

            }
        }

    }
}
