/*
 * Validates assigning receipt invoices (ap_invoice) to the finance payable bills being operated
 * on, in two modes. When the option "invPks" is empty the mode is automatic, and each bill's own
 * inventry rows with zero used amount supply the invoice ids. Otherwise "invPks" holds the
 * selected invoice ids as JSON and the first data entity is the only payable. validate loads those
 * invoices once into a map keyed by id and makes three passes over it: per-bill payable and
 * direction checks, a per-organization supplier-name check with a check for unaudited replacement
 * records, and a manual-mode direction check. validateInvoice then checks match state and, in
 * manual mode, runs the assign service's invoice check.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 发票指定应付时的校验器
 *
 */
public class AssginInvoiceValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The same map is shared by every pass below; in auto mode it holds only invoices from
        // rows whose used amount is zero, so other rows add nothing to the sums.
        Map<Long, DynamicObject> invoiceMap = this.getInvoiceMap();

        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
        // Organizations and bill ids are gathered in this first pass so that the configuration and
        // replacement-record lookups after the loop each run once for the whole batch.
        Set<Long> orgIds = new HashSet<>(4);
        List<Long> billIds = new ArrayList<>(32);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            orgIds.add(finApBill.getLong("org.id"));
            billIds.add(finApBill.getLong("id"));
            // 应付单校验
            String message = assignService.validateFin(new DynamicObject[]{finApBill});
            // When validateFin reports a problem, its message is added and the direction check is
            // skipped for that bill.
            if (!ObjectUtils.isEmpty(message)) {
                this.addMessage(dataEntity, message);
            }else if (this.isAutoAssign() ) {
                // 自动发票指定校验方向
                BigDecimal invSumAmount = BigDecimal.ZERO;
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // The lookup is null for rows left out of the map, such as rows with a nonzero
                    // used amount, so those rows add nothing.
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    if (invoice != null){
                        invSumAmount = invSumAmount.add(invoice.getBigDecimal("unrelatedamt"));
                    }
                }
                // Worked example: uninvoicedamt 100 against invoices of -30 and 20 gives a sum of
                // -10, signs 1 and -1, so a message is added; with no counted invoices the sum is
                // 0, and a nonzero payable also fails.
                if(finApBill.getBigDecimal("uninvoicedamt").signum() != invSumAmount.signum()){
                    this.addMessage(dataEntity, ResManager.loadKDString("应付金额与发票价税合计方向不一致，操作失败。", "AssginInvoiceValidator_1", "fi-ap-opplugin", new Object[0]));
                }
            }
        }

        // Organizations without a configuration get no supplier-name check.
        Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
        // Keys of this map are the ids of bills that still have unaudited replacement records;
        // only containsKey is used below.
        Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgIds, billIds);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            Long orgId = finApBill.getLong("org.id");
            String asstactName = finApBill.getString("asstact.name");

            DynamicObject config = configByOrg.get(orgId);
            Set<String> warningBillnos = new HashSet<>(8);
            if (config != null){
                // 控制一致性 是否允许往来户和表体收票单银企互联成功抬头不一致时指定发票
                if ("0".equals(config.getString("identicalpartyinvcom"))) {
                    // Auto mode compares only the invoices in this bill's own inventry rows; manual
                    // mode compares every selected invoice.
                    Set<Long> billInvIds = finApBill.getDynamicObjectCollection("inventry").stream()
                            .map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
                    for (Map.Entry<Long, DynamicObject> inv : invoiceMap.entrySet()) {
                        // In auto mode, invoices that belong to other bills in the batch are
                        // skipped so that each bill is compared only against its own invoices.
                        if (this.isAutoAssign() && !billInvIds.contains(inv.getKey())) {
                            continue;
                        }
                        DynamicObject bill = inv.getValue();
                        String invAsstactName = bill.getString("asstactname");
                        // Collecting into a set means an invoice number appears once per bill,
                        // even when the same invoice is selected more than once.
                        if (!asstactName.equals(invAsstactName)) {
                            warningBillnos.add(bill.getString("billno"));
                        }
                    }
                }
            }
            if(warningBillnos.size() > 0){
                // The set has no order, so the comma-joined numbers can appear in any order in the
                // message.
                String billnos = StringUtils.join(warningBillnos.toArray(),",");
                this.addMessage(dataEntity,ResManager.loadKDString("财务应付单往来户与收票单: %s销方名称不一致，不允许指定。", "AssginInvoiceValidator_4", "fi-ap-opplugin",new Object[] {billnos}));
            }
            // 存在未审核的换票记录，请通过联查-查看换票记录删除或审核换票记录后重试。
            if(onTheWayBillIdsMap.containsKey(finApBill.getLong("id"))){
                this.addMessage(dataEntity,ResManager.loadKDString("存在未审核的换票记录，请通过联查-查看换票记录删除或审核换票记录后重试。", "AssginInvoiceValidator_6", "fi-ap-opplugin",new Object[0]));
            }
        }

        // Manual mode sums every selected invoice against the first bill only, because one payable
        // is assigned to many invoices.
        if (!this.isAutoAssign() ) {
            // 手动发票指定校验方向 主动指定1个财务应付单,其他为选择的收票单
            DynamicObject finApBill = this.getDataEntities()[0].getDataEntity();
            BigDecimal invSumAmount = BigDecimal.ZERO;
            for (DynamicObject invoice : invoiceMap.values()) {
                invSumAmount = invSumAmount.add(invoice.getBigDecimal("unrelatedamt"));
            }
            if(finApBill.getBigDecimal("uninvoicedamt").signum() != invSumAmount.signum()){
                this.addMessage(this.getDataEntities()[0], ResManager.loadKDString("财务应付单的未开票应付金额与所选收票单未关联金额的方向不一致，不允许指定。", "AssginInvoiceValidator_3", "fi-ap-opplugin", new Object[0]));
            }
        }
        // The invoice checks run last and in both modes, after all per-bill messages have been
        // added.
        validateInvoice(invoiceMap);
    }

    /**
     * If any bill in the batch is already invoice-matched, invoices that are already matched are
     * allowed; otherwise each matched invoice produces an error. All messages here go to the first
     * data entity, because invoices are not data entities of this operation.
     */
    private void validateInvoice(Map<Long, DynamicObject> invoiceMap) {
        boolean isFinMatched = false;
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if(dataEntity.getDataEntity().getBoolean("isinvoicematch")){
                isFinMatched = true;
            }
        }
        for (DynamicObject invoice : invoiceMap.values()) {
            // 收票单已存在匹配记录时校验
            if (invoice.getBoolean("ismatched") && !isFinMatched) {
                this.addErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("收票单:%s已存在匹配记录，不允许进行指定应付操作。", "AssginInvoiceValidator_2", "fi-ap-opplugin", new Object[]{ invoice.getString("billno")}));
            }
            // 发票方向、业务组织、往来户、币别,来源,申请单bos不一致时校验,自动匹配校验时已校验此处不校验
            if (!this.isAutoAssign()) {
                // The service is fetched again for each invoice, and only in manual mode, because
                // auto mode's invoices came from the bills' own rows.
                InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
                String message = assignService.validateInvoice(new DynamicObject[]{invoice});
                if (!ObjectUtils.isEmpty(message)) {
                    this.addMessage(this.getDataEntities()[0], message);
                }
            }
        }
    }

    private Map<Long, DynamicObject> getInvoiceMap() {
        List<Long> invoiceIds = this.getInvoiceIds();
        String selectors = "billno,unrelatedamt,ismatched,billstatus,invoicestatus,org,asstacttype,receivablessupp,currency,asstactname";
        // The invoices are loaded by id with only the listed fields, and the result is keyed by
        // id.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice" ,selectors,
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        return Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
    }

    private List<Long> getInvoiceIds() {
        // In auto mode, ids from every bill are pooled into one list, so an id shared by rows is
        // listed more than once, and the "in" filter loads it once.
        if (this.isAutoAssign()) {
            List<Long> invoiceIds = new ArrayList<>(16);
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                DynamicObject finApBill = dataEntity.getDataEntity();
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // compareTo ignores scale, so a used amount of 0.00 also counts as zero and
                    // the invoice is checked.
                    if(BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_usedamt")) == 0){
                        // 已使用金额为0 需要校验
                        invoiceIds.add(invRow.getLong("invid"));
                    }
                }
            }
            return invoiceIds;
        } else {
            // In manual mode the selected ids come from the JSON array in the "invPks" option.
            return JsonUtils.jsonToObj(this.getOption().getVariableValue("invPks"), List.class);
        }
    }

    /**
     * 是否是点击[自动发票指定]操作
     */
    private boolean isAutoAssign(){
        // The default " " is used when the option is missing; the mode is automatic whenever
        // EmptyUtils treats the value as empty.
        String invPksJson = this.getOption().getVariableValue("invPks", " ");
        return EmptyUtils.isEmpty(invPksJson);
    }

}
