/*
 * Blocks manual operations on input invoices that are bound to a source document. It skips
 * everything when the operation option carries "isreffin". Otherwise it sorts the batch's invoice
 * ids by businesssource and runs up to three queries. The first finds payable bill invoice rows
 * with a collecting source type. The second finds prepayment application rows of the
 * invoice-collect or assign-invoice type. The third finds replacement application rows whose bill
 * status is not "C". Each hit becomes a map entry keyed by invoice id, and a final pass adds one
 * message per source bill type found for each invoice.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.opplugin.InvoiceSubmitOp;
import kd.fi.ap.piaozone.InvoiceHelper;

/**
 *  进项发票操作时校验：
 *    <br>1、发票数据来源单据【财务应付单】+【预付款申请单：申请原因为发票收集或指定发票】+【换票申请单】
 *    <br>2、则不允许手工操作，只能在来源单据中对相关进项发票进行操作
 *
 */
public class InvoiceSrcCollectValidator extends AbstractValidator {

    /**
     * The logger uses InvoiceSubmitOp as its category, so these entries appear under that class's
     * name.
     */
    private static final Log logger = LogFactory.getLog(InvoiceSubmitOp.class);

    @Override
    public void validate() {
        OperateOption option = getOption();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Only whether the "isreffin" variable exists matters, not its value; when it is present,
        // every check is skipped.
        boolean autoOp = option.containsVariable("isreffin");
        logger.info("InvoiceSrcCollectValidator isreffin is "+ autoOp);
        if(autoOp){
            return;
        }
        //预付款申请单不允许在其他地方操作发票，只能在预付款申请单中操作
        List<Long> finApCollectInvoiceIds =  new ArrayList<>(64);
        //applyCollectInvoiceIds 包含查询的 发票收集 的数据也包含 指定到发票的 数据
        List<Long> applyCollectInvoiceIds = new ArrayList<>(64);
        // Every invoice goes into this list whatever its businesssource, so the replacement query
        // covers the whole batch.
        List<Long> replaceCollectInvoiceIds = new ArrayList<>(64);
        Set<Long> orgIds = new HashSet<>(64);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            long invoiceId = invoice.getLong("id");
            String sourceBillType = invoice.getString("businesssource");
            if("ap_payapply".equals(sourceBillType)){
                applyCollectInvoiceIds.add(invoiceId);
            }else if("ap_finapbill".equals(sourceBillType)) {
                finApCollectInvoiceIds.add(invoiceId);
            }
            replaceCollectInvoiceIds.add(invoiceId);
            orgIds.add(invoice.getLong("org.id"));
        }
        // Because every invoice is added to the replacement list, this returns early only for an
        // empty batch.
        if(finApCollectInvoiceIds.isEmpty() && applyCollectInvoiceIds.isEmpty() && replaceCollectInvoiceIds.isEmpty()){
            return;
        }
        Map<Long, DynamicObject> unOperatorInv4FinApMap = new HashMap<>(8);
        if(!finApCollectInvoiceIds.isEmpty()){
            // The source types returned for the true flag define which payable bill rows block a
            // manual operation.
            Set<String> unHandDeleteRowType = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
            QFilter qf = new QFilter("inventry.invid", "in", finApCollectInvoiceIds);
            qf.and(new QFilter("inventry.i_srctype", "in", unHandDeleteRowType));
            qf.and(new QFilter("org", "in", orgIds));
            //财务应付单  收到 发票的明细行
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "billno,inventry.invid,inventry.i_srctype",
                    new QFilter[]{qf});
            // If several bill rows reference the same invoice, the later row overwrites the
            // earlier one, so the message names a single bill.
            for (DynamicObject finApRow : finApBills) {
                unOperatorInv4FinApMap.put(finApRow.getLong("inventry.invid"), finApRow);
            }
        }
        Map<Long, DynamicObject> unOperatorInv4ApplyMap = new HashMap<>(8);
        //在预付款申请单中关联 发票明细行的 来源类型为 发票收集  invoicecollect  或者 指定的发票  assigninvoice
        if(!applyCollectInvoiceIds.isEmpty()){
            QFilter qf = new QFilter("inventry.invid", "in", applyCollectInvoiceIds);
            qf.and(new QFilter("inventry.i_srctype", "in", Arrays.asList(
                    ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue(),
                    ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue()
            )));
            // Prepayment applications are matched on settleorg rather than org.
            qf.and(new QFilter("settleorg", "in", orgIds));
            DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply",
                    "billno,inventry.invid,inventry.i_srctype", new QFilter[]{qf});
            for (DynamicObject apply : applyBills) {
                unOperatorInv4ApplyMap.put(apply.getLong("inventry.invid"), apply);
            }
        }
        Map<Long, DynamicObject> unOperatorInv4ReplaceMap = new HashMap<>(8);
        //在换票申请单中关联换票明细line 中的发票收集
        if(!replaceCollectInvoiceIds.isEmpty()){
            QFilter filter = new QFilter("newinventry.n_invid", "in", replaceCollectInvoiceIds);
            filter.and(new QFilter("newinventry.n_srctype", "=", ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue()));
            filter.and(new QFilter("org", "in", orgIds));
            // Replacement applications with billstatus "C" are excluded, so only applications in
            // other statuses block the invoice.
            filter.and(new QFilter("billstatus", "!=", "C"));
            DynamicObjectCollection replaceBills = QueryServiceHelper
                    .query("ap_replaceinvapply", "billno,newinventry.n_invid", new QFilter[] { filter });
            for (DynamicObject replace : replaceBills) {
                unOperatorInv4ReplaceMap.put(replace.getLong("newinventry.n_invid"), replace);
            }
        }

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            long invoiceId = invoice.getLong("id");
            // The three checks are independent, so one invoice can get up to three messages, one
            // for each source bill type that references it.
            DynamicObject finApBill = unOperatorInv4FinApMap.get(invoiceId);
            if(finApBill!=null){
                String billNo = finApBill.getString("billno");
                String srcType = finApBill.getString("inventry.i_srctype");
                // A source type with no name in InvoiceSrcTypeEnum falls back to a fixed localized
                // label, so the message is still complete.
                String srcRowTypeName = ObjectUtils.isEmpty(InvoiceSrcTypeEnum.getName(srcType))?
                        ResManager.loadKDString("二开扩展发票明细", "InvoiceSrcCollectValidator_1", "fi-ap-opplugin" )
                        : InvoiceSrcTypeEnum.getName(srcType) ;
                // getOperationName fills in the action, so the same text serves whichever
                // operation runs this validator.
                this.addMessage(dataEntity, String
                        .format(ResManager.loadKDString("应付单（%1$s）%2$s生成的收票单，无法手工%3$s。",
                                        "InvoiceSrcCollectValidator_0",
                                        "fi-ap-opplugin"),
                                billNo, srcRowTypeName, getOperationName()));
            }
            DynamicObject applyBill = unOperatorInv4ApplyMap.get(invoiceId);
            if(applyBill!=null){
                String billNo = applyBill.getString("billno");
                this.addMessage(dataEntity, String
                        .format(
                                ResManager.loadKDString("预付款申请单%1$s关联的收票单，不允许手工%2$s。",
                                        "InvoiceSrcCollectValidator_2",
                                        "fi-ap-opplugin"),
                                billNo, getOperationName()));
            }

            DynamicObject replaceBill = unOperatorInv4ReplaceMap.get(invoiceId);
            if(replaceBill!=null){
                String billNo = replaceBill.getString("billno");
                this.addMessage(dataEntity, String
                        .format(
                                ResManager.loadKDString("换票申请%1$s关联的收票单，不允许手工%2$s。",
                                        "InvoiceSrcCollectValidator_3",
                                        "fi-ap-opplugin"),
                                billNo, getOperationName()));
            }
        }

    }

}
