/*
 * Unaudit plugin for payment application bills. It registers two validators and, after the
 * transaction, unaudits and deletes the downstream purchase payment applications ("pur_payapply")
 * generated from each bill. Downstream bills are found through the BOTP tracker. Each source bill
 * is handled in its own try block, so a failure on one bill is only logged and neither stops the
 * remaining bills nor fails the operation.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.ap.validator.ApplyPayUnAuditValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.validator.PayBillStatusValidator;

public class ApplyPayUnAuditOp extends ArapBaseOp {

    private static final Log log = LogFactory.getLog(ApplyPayUnAuditOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        log.info("ApplyPayUnAuditOp.onAddValidators start");
        ApplyPayUnAuditValidator v = new ApplyPayUnAuditValidator();
        e.addValidator(v);
        PayBillStatusValidator payBillStatusValidator = new PayBillStatusValidator();
        e.addValidator(payBillStatusValidator);
        log.info("ApplyPayUnAuditOp.onAddValidators end");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        log.info("ApplyPayUnAuditOp.afterExecuteOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject appBill : entities) {
            try {
                // Any exception from the lookup or the remote call is caught here and only its
                // message is logged, so the loop moves on to the next bill.
                deleteBillToPurPayApply(appBill);
            } catch (Exception exc) {
                // 异常情况，不影响后续业务
                log.info(exc.getMessage());
            }
        }
        log.info("ApplyPayUnAuditOp.afterExecuteOperationTransaction end");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("applyamount");
        lst.add("appseleamount");
        lst.add("approvalamount"); // 核准金额
        lst.add("aprseleamount");
        lst.add("paystatus"); // 付款状态
        lst.add("billstatus"); // 单据状态
        lst.add("e_paidamt"); // 已付金额
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("e_approvedamt"); // 核准金额
        lst.add("e_applyamount");
        lst.add("e_approvedseleamt");
        lst.add("e_appseleamount");
        lst.add("settleorg");
        lst.add("billsrctype"); // 单据来源
        lst.add("billno"); //单据编号
    }

    /**
     * 删除关联的下游采购付款申请单
     */
    private void deleteBillToPurPayApply(DynamicObject payApply) {
        // Looks up targets for this single bill under its own entity name; the result maps each
        // target entity name to the ids of that entity's bills.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(payApply.getDataEntityType().getName(), new Long[]{payApply.getLong("id")});
        if (targetBills.size() == 0) {
            return;
        }

        Map<String, Object> param = new HashMap<>(64);
        // Only "pur_payapply" targets are handled, and other target types are ignored. A missing
        // or empty id set ends the method without a remote call.
        HashSet<Long> idSet = targetBills.get("pur_payapply");
        if (ObjectUtils.isEmpty(idSet)) {
            return;
        }
        List<Long> ids = new ArrayList<>(idSet);
        param.put("ids", ids);
        param.put("entityName", "pur_payapply");

        // Calls "unAuditAndDeleteBill" on IBillGenericService in the "scm"/"pur" service, passing
        // a single map that holds the id list and the entity name.
        DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill", new Object[]{param});
    }
}
