/*
 * Validates payment applications that have isprepayinvoice set and adds a message to each bill
 * that breaks a rule. validate first loads the local ap_invoice records that the invoice rows
 * point to. For collected invoices not held locally, it fetches invoice data through
 * CallCloudHelper, grouped by settlement org. Both maps then feed later checks. A per-bill pass
 * checks row business types, the invoice list, the source bill type, a single counterparty, amount
 * signs, invoice occupation and matching; a second pass compares seller names where the org config
 * asks for it. Bills that pass the structural checks go to doToleranceValidator, which compares
 * the approved amount with the invoice total, either through the enabled tolerance scheme or by
 * exact equality.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * description: 到票预付校验器
 *
 */
public class PayApplyInvoiceValidator extends AbstractValidator {
    /**
     * Used only to log the tolerance parameters and the service result.
     */
    private static final Log logger = LogFactory.getLog(PayApplyInvoiceValidator.class);

    /**
     * Messages accumulate, so one bill can get several. The tolerance step runs last because it
     * needs the two invoice maps and the bill list built in the first pass.
     */
    @Override
    public void validate() {
        // 筛选到票预付单据，标识校验范围
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Unflagged bills are dropped here, so every later loop, including the invoice lookups,
        // sees only flagged bills.
        dataEntities = Arrays.stream(dataEntities).filter(entity -> entity.getDataEntity().getBoolean("isprepayinvoice")).toArray(ExtendedDataEntity[]::new);
        // With no flagged bill the method returns before any database or cloud query.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }

        // Keyed by local invoice id; it must be built first because the cloud lookup uses it to
        // skip serial numbers already held locally.
        Map<Long, DynamicObject> inDbInvoiceMap = getInDbInvoiceMap(dataEntities);
        // Keyed by serial number; each row is resolved from the local record first and from this
        // map only as a fallback.
        Map<String, InvoiceVO> InvoiceVOMap = getCloudInvoiceMap(dataEntities, inDbInvoiceMap);

        // 需要做容差匹配的单据
        List<ExtendedDataEntity> needToleranceBills = new ArrayList<>(16);
        
        // Applying org ids from all bills, so the invoice config is read in one batch after the
        // loop.
        Set<Long> orgIds = new HashSet<>(8);
        
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            orgIds.add(applyBill.getLong("applyorg.id"));
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            // 存在一行明细为非预付款的业务类型
            boolean isExistNoPrePay = false;
            // A single counterparty means exactly one type and one master id across all rows; an
            // empty entry gives size 0 and also fails that check.
            Set<String> asstactTypes = new HashSet<>(4);
            Set<Long> asstactIds = new HashSet<>(4);
            BigDecimal e_approvedseleamt = BigDecimal.ZERO;
            for (DynamicObject applyRow : entry) {
                // Only rows whose payment type business type is "202" are summed; any other row
                // sets the flag behind the first message.
                if ("202".equals(applyRow.getString("e_paymenttype.biztype"))) {
                    e_approvedseleamt = e_approvedseleamt.add(applyRow.getBigDecimal("e_approvedseleamt"));
                } else {
                    isExistNoPrePay = true;
                }
                asstactTypes.add(applyRow.getString("e_asstacttype"));
                asstactIds.add(applyRow.getLong("e_asstact.masterid"));
            }
            // 校验单据类型是否是预付
            if (isExistNoPrePay) {
                addMessage(dataEntity, ResManager.loadKDString("“到票预付”打开时，付款类型的业务类型必须都为预付款，请修改。", "PayApplyInvoiceValidator_0", "fi-ap-opplugin"));
            }
            // 校验发票明细是否为空
            if (invEntry.isEmpty()) {
                addMessage(dataEntity, ResManager.loadKDString("“到票预付”打开时，发票明细不可为空，请采集或指定发票后重试。", "PayApplyInvoiceValidator_1", "fi-ap-opplugin"));
            }

            String sourceBillType = applyBill.getString("sourcebilltype");
            // 来源单据类型为应收单或应付单类型的不允许到票预付
            if ("ar_finarbill".equals(sourceBillType) || "ap_finapbill".equals(sourceBillType)) {
                String sourceBillName = "ap_finapbill".equals(sourceBillType) ? ResManager.loadKDString("财务应付单", "PayApplyInvoiceValidator_13", "fi-ap-opplugin") : ResManager.loadKDString("财务应收单", "PayApplyInvoiceValidator_14", "fi-ap-opplugin");
                addMessage(dataEntity, String.format(ResManager.loadKDString("通过%1$s下推的付款申请单，不允许打开“到票预付”，请关闭后重试。", "PayApplyInvoiceValidator_2", "fi-ap-opplugin"), sourceBillName));
            }
            // 校验明细往来户是否一致
            if (asstactTypes.size() != 1 || asstactIds.size() != 1) {
                // The supplier caption is used only for bill type ap_payapply_BT_S; every other
                // type gets the generic counterparty caption.
                String asstacCaption = "ap_payapply_BT_S".equals(applyBill.getString("billtype.number")) ? ResManager.loadKDString("收款供应商", "PayApplyInvoiceValidator_11", "fi-ap-opplugin") : ResManager.loadKDString("往来户", "PayApplyInvoiceValidator_12", "fi-ap-opplugin");
                addMessage(dataEntity, String.format(ResManager.loadKDString("“到票预付”打开时，明细行的往来类型与%1$s必须一致，请修改。", "PayApplyInvoiceValidator_3", "fi-ap-opplugin"), asstacCaption));
            }

            // The bill-level approved amount; its sign is compared with each invoice total below.
            BigDecimal aprseleAmount = applyBill.getBigDecimal("aprseleamount");

            // Each of the three sets is capped at three entries, so a message names a few
            // offending invoices rather than all of them; a repeated number does not grow a set.
            Set<String> amtDirectionStrs = new HashSet<>(4);
            Set<String> otherOccupyInvBillNos = new HashSet<>(4);
            Set<String> hasMatchInvBillNos = new HashSet<>(4);
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = inDbInvoiceMap.get(invRow.getLong("invid"));
                InvoiceVO invoiceVO = InvoiceVOMap.get(invRow.getString("i_serialno"));
                // A row whose invoice is in neither map is skipped and takes part in no invoice
                // check here.
                if (invoice == null && invoiceVO == null) {
                    continue;
                }
                // Local fields take precedence; the cloud record supplies number, code and total
                // only when the invoice is not held locally.
                String invoiceNo = invoice == null ? invoiceVO.getInvoiceNo() : invoice.getString("invoiceno");
                String invoiceCode = invoice == null ? invoiceVO.getInvoiceCode() : invoice.getString("invoicecode");
                BigDecimal priceTaxTotal = invoice == null ? invoiceVO.getTotalAmount() : invoice.getBigDecimal("pricetaxtotal");
                // A negative product means opposite signs: an approved amount of 100 and an
                // invoice total of -50 give -5000. A zero on either side gives zero and passes. An
                // invoice with a sign mismatch skips the occupation and matching checks.
                if (priceTaxTotal.multiply(aprseleAmount).compareTo(BigDecimal.ZERO) < 0) {
                    String message = null;
                    // An invoice with neither number nor code is named by its local bill number; a
                    // cloud invoice with neither gets null from spiltCodeAndNoStr and is not
                    // listed.
                    if (ObjectUtils.isEmpty(invoiceNo) && ObjectUtils.isEmpty(invoiceCode) && invoice != null) {
                        message = String.format(ResManager.loadKDString("收票单%1$s", "PayApplyInvoiceValidator_16", "fi-ap-opplugin"), invoice.getString("billno"));
                    } else {
                        message = spiltCodeAndNoStr(invoiceNo, invoiceCode);
                    }
                    if (message != null && amtDirectionStrs.size() < 3) {
                        amtDirectionStrs.add(message);
                    }
                    continue;
                }
                // A local invoice whose unrelated amount differs from its price-tax total, for
                // example a total of 1000 with 600 unrelated, is reported as linked and skips the
                // matching check.
                if (invoice != null && priceTaxTotal.compareTo(invoice.getBigDecimal("unrelatedamt")) != 0) {
                    if (otherOccupyInvBillNos.size() < 3) {
                        otherOccupyInvBillNos.add(invoice.getString("billno"));
                    }
                    continue;
                }
                // Only local invoices can be reported as matched, because only they carry the
                // ismatched field.
                if (invoice != null && invoice.getBoolean("ismatched")) {
                    if (hasMatchInvBillNos.size() < 3) {
                        hasMatchInvBillNos.add(invoice.getString("billno"));
                    }
                }
            }

            // 校验申请金额与发票金额方向是否一至
            if (!amtDirectionStrs.isEmpty()) {
                // Names are joined with a full-width semicolon. A full set of three selects
                // message key _4, and one or two names select _5.
                String message = String.join("；", amtDirectionStrs);
                if (amtDirectionStrs.size() == 3) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("付款申请单核准金额与%1$s等价税合计的金额方向不一致，请修改。", "PayApplyInvoiceValidator_4", "fi-ap-opplugin"), message));
                } else {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("付款申请单核准金额与%1$s价税合计的金额方向不一致，请修改。", "PayApplyInvoiceValidator_5", "fi-ap-opplugin"), message));
                }
            }

            // 已被其他业务占用的发票不能到票预付
            if (!otherOccupyInvBillNos.isEmpty()) {
                // Bill numbers are joined with the enumeration comma; HashSet defines no order, so
                // the listed order can vary.
                addMessage(dataEntity, String.format(ResManager.loadKDString("收票单%1$s已与财务应付单关联，不能作为预付款发票，请取消与应付的关联后重试。", "PayApplyInvoiceValidator_6", "fi-ap-opplugin"), String.join("、", otherOccupyInvBillNos)));
            }   
            
            // 发票已进行匹配的不能直接被预付
            if (!hasMatchInvBillNos.isEmpty()) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("收票单%1$s已进行发票匹配，不能作为预付款发票，请取消匹配后重试。","PayApplyInvoiceValidator_15", "fi-ap-opplugin"), String.join("、", hasMatchInvBillNos)));
            }

            // 正常走到票预付校验
            if (!isExistNoPrePay && !invEntry.isEmpty() && !entry.isEmpty()) {
                // Bills with other failures, such as sign or occupation errors, still get the
                // amount check. Only a non-prepayment row, an empty invoice list or an empty
                // entry keeps a bill out.
                needToleranceBills.add(dataEntity);
            }
        }
        // 校验往来户与发票销方名称是否一致
        Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
        
        // This second pass covers every flagged bill, including those that already have messages,
        // and checks only orgs whose config has identicalpartyinvcom equal to "0".
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            Long orgId = applyBill.getLong("applyorg.id");
            // Orgs without a config row skip the seller-name check.
            DynamicObject config = configByOrg.get(orgId);
            if(config != null && "0".equals(config.getString("identicalpartyinvcom"))){
                DynamicObjectCollection invEntrys = applyBill.getDynamicObjectCollection("inventry");
                DynamicObjectCollection entrys = applyBill.getDynamicObjectCollection("entry");
                for(DynamicObject invEntry: invEntrys){
                    String invAsstName = invEntry.getString("i_asstactname");
                    // The seller name comes from the invoice row, or from the local invoice record
                    // when the row has none and the invoice is held locally.
                    if(StringUtils.isEmpty(invAsstName)){
                        DynamicObject invoice = inDbInvoiceMap.get(invEntry.getLong("invid"));
                        invAsstName = invoice == null ? invAsstName : invoice.getString("asstactname");
                    }
                    // Each invoice row is compared with the counterparty name of every entry row.
                    // The first mismatch adds one message for that invoice row and ends the inner
                    // loop, so a bill gets at most one message per invoice row. Objects.equals
                    // treats two null names as equal.
                    for(DynamicObject entry: entrys){
                        String asstactName = entry.getString("e_asstact.name");
                        if(!Objects.equals(asstactName, invAsstName)){
                            addMessage(dataEntity, ResManager.loadKDString("付款申请单往来户与发票明细第%1$s行销方名称不一致，不允许提交。","PayApplyInvoiceValidator_17", "fi-ap-opplugin",invEntry.getString("seq")));
                            break;
                        }
                    }
                }
            }
        }
        
        // Reuses the same invoice maps, so the tolerance step makes no further invoice queries.
        doToleranceValidator(needToleranceBills, inDbInvoiceMap, InvoiceVOMap);
    }

    /**
     * Builds one parameter map per bill. canMatchDim picks the bills covered by the tolerance
     * scheme, and ToleranceMatchService reports which bills are over tolerance. Covered bills are
     * judged by that report; all others must match exactly. Both totals are computed twice in the
     * same way: once for the parameters and once for the final comparison.
     */
    private void doToleranceValidator(List<ExtendedDataEntity> needToleranceBills, Map<Long, DynamicObject> inDbInvoiceMap,
                                      Map<String, InvoiceVO> InvoiceVOMap) {
        // An empty list returns before any tolerance configuration is loaded.
        if (needToleranceBills.isEmpty()) {
            return;
        }
        List<Map<String, Object>> params = new ArrayList<>(32);
        for (ExtendedDataEntity dataEntity : needToleranceBills) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // Rows found in neither map add nothing, and rows with status "2" are left out of the
            // total, whether local or cloud.
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = inDbInvoiceMap.get(invRow.getLong("invid"));
                InvoiceVO invoiceVO = InvoiceVOMap.get(invRow.getString("i_serialno"));
                // The cloud record is read only when no local record exists for the row's invid.
                if (invoice != null) {
                    if (!"2".equals(invoice.getString("invoicestatus"))) {
                        invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("pricetaxtotal"));
                    }
                } else if(invoiceVO != null && !"2".equals(invoiceVO.getInvoiceStatus())){
                    invoiceTotalAmount = invoiceTotalAmount.add(invoiceVO.getTotalAmount());
                }
            }

            // Bills reach here only when every row has business type "202", so this sum covers all
            // entry rows.
            BigDecimal e_approvedseleamt = BigDecimal.ZERO;
            for (DynamicObject applyRow : entry) {
                if ("202".equals(applyRow.getString("e_paymenttype.biztype"))) {
                    e_approvedseleamt = e_approvedseleamt.add(applyRow.getBigDecimal("e_approvedseleamt"));
                }
            }
            // The first row's counterparty stands for the bill; entry cannot be empty here,
            // because the first pass admits only bills that have rows.
            String eAsstactType = entry.get(0).getString("e_asstacttype");
            Long asstactMasterId = entry.get(0).getLong("e_asstact.masterid");
            // The keys are the dimension names that match looks up in a scheme row, and pk carries
            // the bill id used to report results.
            Map<String, Object> toleranceParamMap = new HashMap<>(8);
            // 申请金额
            toleranceParamMap.put("controlvalue", e_approvedseleamt);
            // 发票金额
            toleranceParamMap.put("contrastvalue", invoiceTotalAmount);
            // 申请金额精度
            toleranceParamMap.put("precision", applyBill.getInt("settlecurrency.amtprecision"));
            // 主键
            toleranceParamMap.put("pk", applyBill.getLong("id"));
            // 组织
            toleranceParamMap.put("bos_org", applyBill.getLong("settleorg.id"));
            // 供应商
            if ("bd_supplier".equals(eAsstactType)) {
                // Only the dimension for the counterparty's type carries its master id, and the
                // others stay 0: a customer with id 55 gives bd_customer 55 and bd_supplier 0.
                toleranceParamMap.put("bd_supplier", asstactMasterId);
                toleranceParamMap.put("bd_customer", 0L);
                toleranceParamMap.put("bd_material", 0L);
            } else if ("bd_customer".equals(eAsstactType)) { // 客户
                toleranceParamMap.put("bd_supplier", 0L);
                toleranceParamMap.put("bd_customer", asstactMasterId);
                toleranceParamMap.put("bd_material", 0L);
            } else {
                // Any other counterparty type sets all three dimensions to 0.
                toleranceParamMap.put("bd_supplier", 0L);
                toleranceParamMap.put("bd_customer", 0L);
                toleranceParamMap.put("bd_material", 0L);
            }
            // 币别
            toleranceParamMap.put("bd_currency", applyBill.getLong("settlecurrency.id"));
            // 物料分组
            toleranceParamMap.put("bd_materialgroup", 0L);

            params.add(toleranceParamMap);
        }
        if (params.isEmpty()) {
            return;
        }
        /**
         * 命中容差方案比较维度的单据按容差匹配结果校验；
         * 未命中的单据要求申请金额与发票金额完全一致
         */
        Set<String> canMatchDim = this.canMatchDim(params);

        logger.info("PayApplyInvoiceValidator validate params is :" + params);
        ToleranceMatchService toleranceMatchService = new ToleranceMatchService();
        // The service receives the same entity and field names that canMatchDim uses to find the
        // tolerance type, together with all parameter maps; the pk of each returned map marks a
        // bill as over tolerance.
        List<Map<String, Object>> resultByToleranceType = toleranceMatchService.getResultByToleranceType("ap_payapply",
                "ap_invoice", "e_approvedseleamt", "pricetaxtotal", params);
        logger.info("PayApplyInvoiceValidator validate resultByToleranceType is :" + resultByToleranceType);
        // Stays empty when the service returns nothing, and then no covered bill gets the
        // over-tolerance message.
        Set<Object> overBillIds = new HashSet<>(8);
        if (!ObjectUtils.isEmpty(resultByToleranceType)) {
            overBillIds = resultByToleranceType.stream().map(m -> m.get("pk")).collect(Collectors.toSet());
        }

        // The totals are rebuilt exactly as in the parameter loop, so the exact comparison uses
        // the same figures that were sent to the service.
        for (ExtendedDataEntity dataEntity : needToleranceBills) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = inDbInvoiceMap.get(invRow.getLong("invid"));
                InvoiceVO invoiceVO = InvoiceVOMap.get(invRow.getString("i_serialno"));
                if (invoice != null) {
                    if (!"2".equals(invoice.getString("invoicestatus"))) {
                        invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("pricetaxtotal"));
                    }
                } else if(invoiceVO != null && !"2".equals(invoiceVO.getInvoiceStatus())){
                    invoiceTotalAmount = invoiceTotalAmount.add(invoiceVO.getTotalAmount());
                }
            }

            BigDecimal e_approvedseleamt = BigDecimal.ZERO;
            for (DynamicObject applyRow : entry) {
                if ("202".equals(applyRow.getString("e_paymenttype.biztype"))) {
                    e_approvedseleamt = e_approvedseleamt.add(applyRow.getBigDecimal("e_approvedseleamt"));
                }
            }

            long billId = applyBill.getLong("id");
            // canMatchDim returns ids as strings, so the id is converted before the lookup.
            if (canMatchDim.contains(String.valueOf(billId))) {
                // For a covered bill, only the service result decides; exact equality is not
                // checked.
                if (overBillIds.contains(billId)) {
                    addMessage(dataEntity, ResManager.loadKDString("预付金额与预付发票的差异超过容差范围，请检查。", "PayApplyInvoiceValidator_8", "fi-ap-opplugin"));
                }
            } else {
                // compareTo ignores scale, so 100.00 and 100 pass, while 100 and 99.99 fail.
                if (e_approvedseleamt.compareTo(invoiceTotalAmount) != 0) {
                    addMessage(dataEntity, ResManager.loadKDString("预付金额与预付发票的差异超过容差范围，请检查。", "PayApplyInvoiceValidator_7", "fi-ap-opplugin"));
                }
            }
        }
    }

    /**
     * Builds the invoice label for sign messages from the number text, the code text, or both
     * joined by the enumeration comma. It returns null when both are empty, and the caller then
     * lists nothing for that invoice.
     */
    private String spiltCodeAndNoStr(String invoiceNo, String invoiceCode) {
        StringBuilder message = new StringBuilder();
        if(!ObjectUtils.isEmpty(invoiceNo)){
            message.append(String.format(ResManager.loadKDString("发票号码%1$s", "PayApplyInvoiceValidator_9", "fi-ap-opplugin"), invoiceNo));
        }
        if(!ObjectUtils.isEmpty(invoiceCode)){
            if(message.length() != 0){
                message.append("、");
            }
            message.append(String.format(ResManager.loadKDString("发票代码%1$s", "PayApplyInvoiceValidator_10", "fi-ap-opplugin"), invoiceCode));
        }
        return message.length() == 0 ? null : message.toString();
    }

    /**
     * Gathers invid from every invoice row of all bills and loads those invoices in one query,
     * keyed by id. Ids not found in ap_invoice are absent from the map, and callers treat them as
     * not held locally.
     */
    private Map<Long, DynamicObject> getInDbInvoiceMap(ExtendedDataEntity[] dataEntities) {
        // 收集所有的本地发票id
        Set<Long> invoiceIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("invid"));
            }
        }
        // These fields are the only local invoice data later checks read: amounts, serial number,
        // number, code, bill number, matched flag, status and seller name.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,pricetaxtotal" +
                        ",unrelatedamt,serialno,invoiceno,invoicecode,billno,ismatched,invoicestatus,asstactname",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        Map<Long, DynamicObject> inDbInvoiceMap = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            inDbInvoiceMap.put(invoice.getLong("id"), invoice);
        }
        return inDbInvoiceMap;
    }

    /**
     * Queries only rows whose source type is invoice collection and whose serial number is on none
     * of the loaded local invoices; the result is keyed by serial number.
     */
    private Map<String, InvoiceVO> getCloudInvoiceMap(ExtendedDataEntity[] dataEntities, Map<Long, DynamicObject> inDbInvoiceMap) {
        Set<String> hasInDbSerials = new HashSet<>(8);
        for (Map.Entry<Long, DynamicObject> invoiceEntry : inDbInvoiceMap.entrySet()) {
            DynamicObject invoice = invoiceEntry.getValue();
            String serialNo = invoice.getString("serialno");

            // A local invoice without a serial number cannot exclude any row from the cloud
            // lookup.
            if (ObjectUtils.isEmpty(serialNo)) {
                continue;
            }

            hasInDbSerials.add(serialNo);
        }

        Map<Long, Set<String>> orgForSerialNosMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            // Serial numbers are grouped by the bill's settlement org, because the query takes one
            // list per org.
            long orgId = applyBill.getLong("settleorg.id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                String serialNo = invRow.getString("i_serialno");
                if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                    // 本地未找到的采集发票按组织归集流水号
                    if (!hasInDbSerials.contains(serialNo)) {
                        // getOrDefault followed by put creates the set on first use: two bills of
                        // org 10 with serials A and B end up as 10 -> {A, B}.
                        Set<String> serialNos = orgForSerialNosMap.getOrDefault(orgId, new HashSet<>(8));
                        serialNos.add(serialNo);
                        orgForSerialNosMap.put(orgId, serialNos);
                    }
                }
            }
        }

        Map<String, InvoiceVO> InvoiceVOMap = new HashMap<>(8);
        // No query is made when no collected row is missing locally.
        if (!orgForSerialNosMap.isEmpty()) {
            Map<Long, String> orgForSerialMap = new HashMap<>(64);
            for (Map.Entry<Long, Set<String>> orgEntry : orgForSerialNosMap.entrySet()) {
                // Each org's serial numbers are joined with commas, so {A, B} becomes "A,B".
                orgForSerialMap.put(orgEntry.getKey(), String.join(",", orgEntry.getValue()));
            }
            // 到云端查询
            List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
            for (InvoiceVO invoiceVO : invoiceVOS) {
                // When two returned invoices share a serial number, the later one replaces the
                // earlier one.
                InvoiceVOMap.put(invoiceVO.getSerialNo(), invoiceVO);
            }
        }

        return InvoiceVOMap;
    }

    /**
     * Returns the ids, as strings, of bills whose dimension values fit the enabled scheme row for
     * this tolerance type. The set is empty when no enabled tolerance type or scheme exists or no
     * scheme row uses the type, and then every bill falls back to exact comparison.
     */
    private Set<String> canMatchDim(List<Map<String, Object>> params) {
        Set<String> result = new HashSet<>(16);
        if (params.size() == 0) {
            return result;
        }
        // The tolerance type is found by the same entity and field names that doToleranceValidator
        // passes to the service.
        DynamicObject toleranceType = BusinessDataServiceHelper.loadSingle("ap_tolerancetype", "id",
                new QFilter[]{new QFilter("controller", "=", "ap_payapply"),
                        new QFilter("contraster", "=", "ap_invoice"),
                        new QFilter("controlitem", "=", "e_approvedseleamt"),
                        new QFilter("contrastitem", "=", "pricetaxtotal"),
                        new QFilter("enable", "=", Boolean.TRUE)});
        if (toleranceType == null) {
            return result;
        }
        Long toleranceTypeId = toleranceType.getLong("id");
        // 容差方案
        DynamicObject toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_tolerancescheme",
                new QFilter[]{new QFilter("controller", "=", "ap_payapply"),
                        new QFilter("contraster", "=", "ap_invoice"),
                        new QFilter("enable", "=", Boolean.TRUE)});
        // The scheme is read through the cache loader, and a missing scheme leaves the result
        // empty.
        if (toleranceScheme == null) {
            return result;
        }
        DynamicObjectCollection entry = toleranceScheme.getDynamicObjectCollection("entry");
        // Only the first scheme row with the matching type id is evaluated; later rows with that
        // type are ignored.
        for (DynamicObject row : entry) {
            Long rowToleranceTypeId = row.getDynamicObject("e_tolerancetypeid").getLong("id");

            if (toleranceTypeId.equals(rowToleranceTypeId)) {
                match(row, params, result);
                break;
            }

        }
        return result;
    }

    /**
     * Groups bills by the values of the row's comparison dimensions. A group's ids are added to
     * result when any sub-entry tolerance accepts the group's first bill.
     */
    private void match(DynamicObject row, List<Map<String, Object>> params, Set<String> result) {
        String toleranceDim = row.getString("e_tolerancedim");
        String dimensionMap = row.getString("e_dimensionmap");
        String[] toleranceDims = new String[0];
        DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentry");
        // Empty dimension text means no restriction, so every bill counts as covered.
        if (toleranceDim == null || "".equals(toleranceDim)) {
            for (Map<String, Object> param : params) {
                result.add(String.valueOf(param.get("pk")));
            }
        } else {
            // 比较维度
            toleranceDims = toleranceDim.substring(1).split(",");
            // 按比较维度的值拼接成字符串键，对参数分组
            Map<String, List<Map<String, Object>>> paramGroupByDim = new HashMap<>(16);
            for (Map<String, Object> param : params) {
                StringBuilder matchKey = null;
                for (String dim : toleranceDims) {
                    // A bill lacking any dimension key gets no group key and joins no group, so it
                    // is never covered and falls back to exact comparison.
                    if (!param.containsKey(dim)) {
                        matchKey = null;
                        break;
                    } else {
                        Object dimValues = param.get(dim);
                        /**
                         * 比较维度-物料分组的时候存着的值是list集合，直接用字符串拼接会带上 "[" 和 "]"，
                         * 所以非空判断后判断是否为list，如果是就把各元素拼接，否则就直接用参数匹配
                         */
                        if (dimValues != null && !"".equals(dimValues)) {
                            if (dimValues instanceof List) {
                                List<Long> dimList = (List<Long>) dimValues;
                                List<String> dimStrList = dimList.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());
                                if (matchKey == null) {
                                    matchKey = new StringBuilder(String.join("_", dimStrList));
                                } else {
                                    matchKey.append('_').append(String.valueOf(dimValues));
                                }
                            } else {
                                // Scalar values are joined with underscores in dimension order, so
                                // org 7 and currency 1 give the key "7_1".
                                if (matchKey == null) {
                                    matchKey = new StringBuilder(String.valueOf(param.get(dim)));
                                } else {
                                    matchKey.append('_').append(String.valueOf(param.get(dim)));
                                }
                            }
                        } else {
                            // Null or empty values contribute the text null, so bills missing the
                            // same dimension still group together: org 7 with an empty currency
                            // gives "7_null".
                            if (matchKey == null) {
                                matchKey = new StringBuilder("null");
                            } else {
                                matchKey.append('_').append("null");
                            }
                        }
                    }
                }
                if (matchKey != null) {
                    // Bills with equal keys share one list, so the tolerance check runs once per
                    // distinct combination.
                    List<Map<String, Object>> paramList = paramGroupByDim.get(matchKey.toString());
                    if (paramList == null) {
                        paramList = new ArrayList<>(16);
                        paramList.add(param);
                        paramGroupByDim.put(matchKey.toString(), paramList);
                    } else {
                        paramList.add(param);
                    }
                }
            }

            List<Map<String, Object>> tolerances = new ArrayList<>(16);
            // In the parsed JSON map, each key is a sub-entry field name and each value is a
            // dimension name ending in _pk.
            Map<String, String> toleranceDimMap = (Map<String, String>) SerializationUtils.fromJsonString(dimensionMap, Map.class);
            // Each sub-entry row becomes one tolerance that maps a dimension name to the ids
            // parsed from that row's comma-separated field.
            for (DynamicObject entry : subEntry) {
                Map<String, Object> rowTolerance = new HashMap<>(16);
                for (Map.Entry<String, String> fieldEntry : toleranceDimMap.entrySet()) {
                    // 只解析_pk结尾的比较维度
                    if (!fieldEntry.getValue().endsWith("_pk")) {
                        continue;
                    }
                    // 比较维度标识，放入tolerances，后面用
                    String dimensionKey = fieldEntry.getValue().substring(0, fieldEntry.getValue().length() - 3);
                    //数据值
                    String dimensionValues = entry.getString(fieldEntry.getKey());
                    // Empty pieces are skipped, so an empty field gives an empty id map, which the
                    // comparison treats as no restriction; "3,5" gives ids 3 and 5.
                    List<String> dimensionPkList = Stream.of(dimensionValues.split(",")).collect(Collectors.toList());
                    Map<Long, Object> dimensionPks = new HashMap<>(8);
                    for (String pk : dimensionPkList) {
                        if (!"".equals(pk)) {
                            dimensionPks.put(Long.valueOf(pk), pk);
                        }
                    }
                    rowTolerance.put(dimensionKey, dimensionPks);
                }
                tolerances.add(rowTolerance);
            }
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : paramGroupByDim.entrySet()) {
                List<Map<String, Object>> groupParams = groupEntry.getValue();
                // 获取第一个容差比较维度比较，因为已判断过相同维度，那么在该分组上比较任意一个就可以，都是一样的维度
                Map<String, Object> firstParam = groupParams.get(0);
                // Tolerances are tried in sub-entry order, and the first one under which every
                // dimension passes adds the whole group and stops the search.
                for (Map<String, Object> rowTolerance : tolerances) {
                    boolean isMatch = true;
                    forDim:
                    for (String dim : toleranceDims) {
                        // 判断相同的维度
                        Object dimValues = firstParam.get(dim);
                        Map<Long, Long> dimPks = (Map<Long, Long>) rowTolerance.get(dim);
                        if (dimValues == null || "".equals(dimValues)) {// 没选匹配值
                            // A bill with no value fails only when the tolerance lists ids for
                            // that dimension.
                            if (dimPks != null && dimPks.size() != 0) {
                                //没选，但容差方案配置了某个维度的值
                                isMatch = false;
                                break forDim;
                            }
                        } else {//选了匹配值
                            /**
                             * 物料分组的时候存着的值是list集合，需要转化再比较
                             */
                            if (dimValues instanceof List) {
                                List<Long> values = (List<Long>) dimValues;
                                // For a list value, one shared id is enough, and an empty id map
                                // accepts the list.
                                boolean isContainsOne = false;
                                if (dimPks.size() != 0) {
                                    for (Long dataId : values) {
                                        if (dimPks.get(dataId) != null) {
                                            isContainsOne = true;
                                            break;
                                        }
                                    }
                                    if (!isContainsOne) {
                                        //只要所有物料都在容差方案中没找到，就是不匹配
                                        isMatch = false;
                                    }
                                }
                            } else if (dimPks != null && dimPks.size() != 0) {
                                // A scalar value must be among the listed ids: tolerance ids {3,
                                // 5} accept supplier 5 and reject supplier 4.
                                if (dimPks.get((Long) firstParam.get(dim)) == null) {
                                    isMatch = false;
                                    break forDim;
                                }
                            }
                        }
                    }
                    // 满足任意一个条件就说明都满足了
                    if (isMatch) {
                        // 所有字段都匹配了
                        for (Map<String, Object> param : groupParams) {
                            // Ids are stored as strings, which is how doToleranceValidator looks
                            // them up.
                            result.add(String.valueOf(param.get("pk")));
                        }
                        break;
                    }
                }
            }
        }
    }

}
