/*
 * Submit plugin for payment application bills. It registers the submit validators and adds the
 * amount validator only when the system parameter forcing amount checks is on; onPreparePropertys
 * uses the same test, so the extra fields are loaded only when that validator runs. Before the
 * transaction it fills in a missing bill source type. Inside the transaction it repairs the data
 * and runs a customized execution-control service. After the transaction it clears a cache entry
 * for bills with very many entry rows.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.ap.validator.ApplyPaySubmit4RedRowValidator;
import kd.fi.ap.validator.ApplyPaySubmitAmountValidator;
import kd.fi.ap.validator.PayApplyInvoiceValidator;
import kd.fi.ap.validator.PayApplySrcTypeValidator;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.PayApplyExcessValidator;

public class ApplyPaySubmitOp extends ArapBaseOp {
    
    /**
     * Row-count threshold used by removeCache: a bill with 2001 entry rows has its cache entry
     * removed, and one with exactly 2000 does not.
     */
    private static final int rowCountOneBatch = 2000;
    private static final Log logger = LogFactory.getLog(ApplyPaySubmitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        logger.info("ApplyPaySubmitOp.onAddValidators start");
        
        // 是否强校验金额
        if (SystemParameterHelper.isForceValidateAmt()) {
            //金额校验
            e.addValidator(new ApplyPaySubmitAmountValidator());
        }
        //红字行校验
        e.addValidator(new ApplyPaySubmit4RedRowValidator());
        //供应商付款保留校验
        e.addValidator(new SupplierPayHoldValidator());
        //基础资料数据状态校验
        e.addValidator(new BaseDataEnableValidator());
        //必录项校验
        e.addValidator(new MustInputValidator());
        //超申请金额校验
        e.addValidator(new PayApplyExcessValidator());
        //发票校验
        e.addValidator(new PayApplyInvoiceValidator());
        //来源类型校验
        e.addValidator(new PayApplySrcTypeValidator());
        logger.info("ApplyPaySubmitOp.onAddValidators end");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        logger.info("ApplyPaySubmitOp.beforeExecuteOperationTransaction start");
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            // Only a bill with no source type of its own that was created from a source bill is
            // marked AUTO. A billsrctype that is already set is never overwritten, and a bill with
            // no source bill type keeps an empty value.
            if (StringUtils.isEmpty(data.getString("billsrctype")) && StringUtils.isNotEmpty(data.getString("sourcebilltype"))){
                data.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
            }
        }
        logger.info("ApplyPaySubmitOp.beforeExecuteOperationTransaction end");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("ApplyPaySubmitOp.beginOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        // The repair runs inside the transaction and before the control service, so that service
        // receives the repaired entities.
        ArApDataRepairHelper.repairPayApplyDatas(entities);

        // try-with-resources closes the trace span even if the control service throws.
        try (TraceSpan span = Tracer.create("paymentsecurity", "beginOperationTransaction")) {
            // The control code is passed as given, with a null second argument and the bills being
            // submitted.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0079", null, entities);
        }
        logger.info("ApplyPaySubmitOp.beginOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        logger.info("ApplyPaySubmitOp.afterExecuteOperationTransaction start");
        removeCache(e.getDataEntities());
        logger.info("ApplyPaySubmitOp.afterExecuteOperationTransaction end");
    }
    
    /**
     * Removes the "appendentryrows" cache entry, keyed by the bill id as a string, for each bill
     * whose entry count is above rowCountOneBatch; smaller bills are left alone.
     */
    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

    @Override 
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are loaded onto the entities given to the validators and to the transaction
        // events; some keys appear more than once in the list.
        List<String> lst = e.getFieldKeys();
        lst.add("applyamount");
        lst.add("approvalamount");// 核准金额
        lst.add("paystatus");// 付款状态
        lst.add("billstatus");// 单据状态
        lst.add("e_paidamt");// 已付金额
        lst.add("sourcebillid");// 来源单据id
        lst.add("sourcebilltype");// 来源单据类型
        lst.add("e_applyamount");// 申请金额
        lst.add("e_approvedseleamt");// 核准金额(结算币)
        lst.add("imageno");// 影像编号
        lst.add("applyorg");// 申请组织
        lst.add("creator");// 创建人
        lst.add("modifier");// 修改人
        lst.add("createtime");// 创建日期
        lst.add("modifytime");// 修改日期
        lst.add("settleorg");// 结算组织
        lst.add("e_expaydate");// 期望付款日期
        lst.add("appseleamount");
        lst.add("aprseleamount");
        lst.add("e_payamount");
        lst.add("e_appseleamount");
        lst.add("e_approvedamt");
        lst.add("entry.seq");
        lst.add("entry_lk");
        lst.add("e_corebilltype");// 源单类型
        lst.add("e_corebillno");// 源单编号
        lst.add("e_corebillid");// 来源单据id
        lst.add("e_corebillentryid");// 来源单据明细ID
        lst.add("e_corebillentryseq");// 来源单据分录序号
        lst.add("billsrctype");// 单据来源
        lst.add("e_costcenter");
        lst.add("exchangerate"); // 单据汇率
        lst.add("paycurrency"); //付款币别
        lst.add("settlecurrency"); //结算币别
        lst.add("exratetable");//汇率表
        lst.add("e_asstacttype"); //辅助账类型
        lst.add("e_asstact"); //辅助账
        lst.add("entry_lk_sbillid"); //应付单id
        lst.add("entry_lk_sid"); //应付分录id

        lst.add("entry.e_paymenttype"); //付款方式
        lst.add("inventry.i_srctype"); //来源类型
        lst.add("inventry.invid");//发票id
        lst.add("inventry.i_serialno");//序号
        lst.add("entry.e_paymenttype");//付款方式
        lst.add("entry.e_asstacttype");//辅助账类型
        lst.add("entry.e_approvedseleamt");//核准金额(结算币)
        lst.add("entry.e_asstact");//辅助账
        lst.add("isprepayinvoice");//是否预付发票
        lst.add("sourcebilltype");//来源单据类型
        lst.add("aprseleamount");//核准金额(结算币)
        lst.add("billstatus");//单据状态
        lst.add("settleorg");//结算组织
        lst.add("settlecurrency");//结算币
        lst.add("billtype");// 付款申请单类型
        lst.add("i_asstactname");
        lst.add("inventry.seq");

        // This test matches the one in onAddValidators, so the amount validator's required fields
        // are loaded exactly when that validator is registered.
        if (SystemParameterHelper.isForceValidateAmt()) {
            // 金额校验所需字段
            lst.addAll(ApplyPaySubmitAmountValidator.getRequiredFields());
        }
    }

}
