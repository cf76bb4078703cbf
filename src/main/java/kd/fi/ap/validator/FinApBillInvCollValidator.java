package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.pojo.InvoiceArticulateBillDTO;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 发票集结验证
 *
 */
public class FinApBillInvCollValidator extends AbstractValidator {

    /**
     * Runs only for submit. Invoice ids and org ids are gathered from every bill first, so one
     * query loads all invoices and one call loads all org configs. Each bill's invoice rows are
     * then checked for counterparty match, occupied invoices, seller-name match under the org
     * config and sign agreement with the payable total. Finally the allocation is simulated
     * through preArticulate to flag assigned invoices that would receive no amount.
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Any other operation key skips every check below.
        if (!"submit".equals(operateKey)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A set, so ids repeated across bills or rows are queried once.
        Set<Long> invoiceIds = new HashSet<>(8);
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(8);
        Set<Long> orgIds = new HashSet<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            orgIds.add(bill.getLong("org.id"));
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            if (!invEntry.isEmpty()) {
                for (DynamicObject invRow : invEntry) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }

        // The query is skipped when no bill has invoice rows; invoiceMap then stays empty and
        // every row falls back to its own i_pricetaxtotal.
        if (!ObjectUtils.isEmpty(invoiceIds)) {
            // Only the fields the checks read are loaded; ids with no matching record are absent
            // from the map, which later code handles as invoice == null.
            DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,unrelatedamt,receivablessupp,pricetaxtotal,invoicestatus", new QFilter[]{new QFilter("id", "in", invoiceIds)});
            for (DynamicObject invoice : invoices) {
                invoiceMap.put(invoice.getLong("id"), invoice);
            }
        }

        // Config is keyed by org id; an org with no entry gets null and skips the seller-name
        // check.
        Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
            List<DynamicObject> invEntryList = new ArrayList<>(8);
            for (DynamicObject invRow : invEntries) {
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                // Invoices with status "2" are left out of every check on this bill, so a bill
                // whose rows all have that status gets no checks at all.
                if (invoice != null && "2".equals(invoice.getString("invoicestatus"))) {
                    continue;
                }
                invEntryList.add(invRow);
            }

            if (!invEntryList.isEmpty()) {
                BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");
                BigDecimal sumInvPriceTaxTotal = BigDecimal.ZERO;
                DynamicObject asstact = bill.getDynamicObject("asstact");
                Long orgId = bill.getLong("org.id");
                for (DynamicObject invEntry : invEntryList) {
                    DynamicObject invoice = invoiceMap.get(invEntry.getLong("invid"));
                    if (invoice != null && "2".equals(invoice.getString("invoicestatus"))) {
                        continue;
                    }
                    // With no loaded invoice, the row's own price-tax total stands in for the
                    // unrelated amount, matching what preArticulate does.
                    BigDecimal unRelatedAmt = invoice == null ? invEntry.getBigDecimal("i_pricetaxtotal") : invoice.getBigDecimal("unrelatedamt");
                    sumInvPriceTaxTotal = sumInvPriceTaxTotal.add(unRelatedAmt);

                    // 收票信息中销售方名称与表体中的“销方名称”是否一致
                    String invAssName = invEntry.getString("i_asstactname");
                    // The counterparty and occupancy checks apply only to rows whose source type
                    // equals ASSIGNINVOICE.
                    if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invEntry.getString("i_srctype"))) {
                        // 应付单往来户与收票单往来户是否一致
                        if (invoice != null && asstact != null) {
                            long asstactId = asstact.getLong("id");
                            if (asstactId != invoice.getLong("receivablessupp")) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("往来户与收票单%s往来户不一致，请改成一致后提交。", "FinApBillInvCollValidator_0", "fi-ap-opplugin", invEntry.getString("i_billno")));
                            }
                        }
                        // A zero unrelated amount means nothing is left on the invoice, so it is
                        // reported as already occupied.
                        if (invoice != null && BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unrelatedamt")) == 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("收票单%s已被占用，请勿重复占用。请删除对应发票明细行后重新提交。", "FinApBillInvCollValidator_2", "fi-ap-opplugin", invEntry.getString("i_billno")));
                        }
                    }

                    DynamicObject config = configByOrg.get(orgId);
                    // The seller-name check runs only when the org config's identicalpartyinvcom
                    // is "0"; it reports the row by its seq value.
                    if (config != null && "0".equals(config.getString("identicalpartyinvcom"))
                            && !invAssName.equals(bill.getString("asstact.name"))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("应付单往来户与发票明细第%s行销方名称不一致，不允许提交。", "FinApBillInvCollValidator_4", "fi-ap-opplugin", invEntry.getString("seq")));
                    }
                }

                // The product is negative only when payable total and invoice sum have opposite
                // signs, e.g. 100 × -30 = -3000; a zero on either side passes. A failing bill
                // skips the allocation simulation.
                if (BigDecimal.ZERO.compareTo(priceTaxTotal.multiply(sumInvPriceTaxTotal)) > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("应付金额与未关联金额合计方向不一致，操作失败。", "FinApBillInvCollValidator_3", "fi-ap-opplugin"));
                    continue;
                }

                Set<Long> needDeleteInvIds = this.preArticulate(bill, invoiceMap);
                if (!needDeleteInvIds.isEmpty()) {
                    // Only rows that survived the status filter are matched, and each matching row
                    // adds its own message.
                    for (DynamicObject invEntry : invEntryList) {
                        if (needDeleteInvIds.contains(invEntry.getLong("invid"))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("应付已无额度占用收票单%s，请删除对应发票明细行后重新提交。", "FinApBillInvCollValidator_1", "fi-ap-opplugin", invEntry.getString("i_billno")));
                        }
                    }
                }
            }
        }
    }

    /**
     * 提交前预占用逻辑
     *
     * @param bill 应付单
     * @param invoiceMap 收票单id与收票单
     * @return 已无额度占用的收票单id
     */
    private Set<Long> preArticulate(DynamicObject bill, Map<Long, DynamicObject> invoiceMap) {
        // Builds one DTO for the bill's payable total and one per invoice row not in status "2",
        // then reduces their amounts in place through articulate in stages. The same DTO objects
        // sit in every list, so each stage sees the amounts left by the stages before it. Returns
        // ids of assigned invoices whose amount ended unchanged.
        Set<Long> needDeleteInvIds = new HashSet<>(8);
        DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
        InvoiceArticulateBillDTO finApArticulateVO = new InvoiceArticulateBillDTO();
        // The bill side's capacity starts at the payable price-tax total.
        finApArticulateVO.setCanArticulateAmt(bill.getBigDecimal("pricetaxtotal"));

        List<InvoiceArticulateBillDTO> invoiceBillVOs = new ArrayList<>(8);
        for (DynamicObject invRow : invEntries) {
            long invId = invRow.getLong("invid");
            DynamicObject invoice = invoiceMap.get(invId);
            if (invoice != null && "2".equals(invoice.getString("invoicestatus"))) {
                continue;
            }
            // Same fallback as in validate: the row's price-tax total when no invoice was loaded.
            BigDecimal unRelatedAmt = invoice == null ? invRow.getBigDecimal("i_pricetaxtotal") : invoice.getBigDecimal("unrelatedamt");
            InvoiceArticulateBillDTO invoiceBillVO = new InvoiceArticulateBillDTO();
            invoiceBillVO.setBillOriginType(invRow.getString("i_srctype")).setBillId(invId).setCanArticulateAmt(unRelatedAmt).setBillNo(invRow.getString("i_billno"));
            invoiceBillVOs.add(invoiceBillVO);
        }

        // 先按照billNo顺序排序
        invoiceBillVOs.sort(new Comparator<InvoiceArticulateBillDTO>() {
            @Override
            public int compare(InvoiceArticulateBillDTO o1, InvoiceArticulateBillDTO o2) {
                // Sorting by bill number fixes the order in which articulate consumes rows, so the
                // same rows always allocate the same way.
                return o1.getBillNo().compareTo(o2.getBillNo());
            }
        });

        // 按来源单据类型分组，同类型之间相互分摊
        Map<String, List<InvoiceArticulateBillDTO>> assignInvoiceISrcTypeMap = new HashMap<>(8);
        for (InvoiceArticulateBillDTO invoiceBillVO : invoiceBillVOs) {
            String iSrcType = invoiceBillVO.getBillOriginType();
            // Rows are appended in sorted order, so each per-type list stays sorted by bill
            // number.
            List<InvoiceArticulateBillDTO> sameISrcTypeInvoices = assignInvoiceISrcTypeMap.getOrDefault(iSrcType, new ArrayList<>(32));
            sameISrcTypeInvoices.add(invoiceBillVO);
            assignInvoiceISrcTypeMap.put(iSrcType, sameISrcTypeInvoices);
        }
        // Within each source type, positive amounts are offset against negative ones; zero amounts
        // join neither list.
        for (Map.Entry<String, List<InvoiceArticulateBillDTO>> srcTypeEntry : assignInvoiceISrcTypeMap.entrySet()) {
            List<InvoiceArticulateBillDTO> sameSrcTypeInvoiceVOs = srcTypeEntry.getValue();
            List<InvoiceArticulateBillDTO> mainBillArticulateVOs = new ArrayList<>(32);
            List<InvoiceArticulateBillDTO> asstBillArticulateVOs = new ArrayList<>(32);
            for (InvoiceArticulateBillDTO sameSrcTypeInvoiceVO : sameSrcTypeInvoiceVOs) {
                if (sameSrcTypeInvoiceVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) > 0) {
                    mainBillArticulateVOs.add(sameSrcTypeInvoiceVO);
                } else if (sameSrcTypeInvoiceVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) < 0) {
                    asstBillArticulateVOs.add(sameSrcTypeInvoiceVO);
                }
            }
            // Example: a group with +100 and -30 ends as +70 and 0.
            articulate(mainBillArticulateVOs, asstBillArticulateVOs, 1893666802358029312L);
        }

        List<InvoiceArticulateBillDTO> collectMainBillVOs = new ArrayList<>(32);// 来源单据类型为收票集结 正数可关联金额
        List<InvoiceArticulateBillDTO> othersAsstBillVOs = new ArrayList<>(32);// 其他来源单据类型 负数可关联金额
        List<InvoiceArticulateBillDTO> othersMainBillVOs = new ArrayList<>(32);// 其他来源单据类型 正数可关联金额
        List<InvoiceArticulateBillDTO> collectAsstBillVOs = new ArrayList<>(32);// 来源单据类型为收票集结 负数可关联金额
        List<InvoiceArticulateBillDTO> articulateFinApAsstBillVOs = new ArrayList<>(32);// 与应付可关联金额相同正负号的单据
        // Rows reduced to zero by the per-type pass are skipped; the rest are split by whether the
        // source type is INVOICECOLLECT and by sign, for the two cross-type stages.
        for (InvoiceArticulateBillDTO invoiceBillVO : invoiceBillVOs) {
            if (invoiceBillVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invoiceBillVO.getBillOriginType())) {
                if (invoiceBillVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) > 0) {
                    collectMainBillVOs.add(invoiceBillVO);
                } else {
                    collectAsstBillVOs.add(invoiceBillVO);
                }
            } else if (invoiceBillVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) > 0) {
                othersMainBillVOs.add(invoiceBillVO);
            } else {
                othersAsstBillVOs.add(invoiceBillVO);
            }
            // These rows are gathered before the cross-type stages run, so by the final same-sign
            // stage some may already be zero; articulate skips zero rows. A zero payable total has
            // signum 0 and matches nothing here, because zero rows were skipped above.
            if (finApArticulateVO.getCanArticulateAmt().signum() == invoiceBillVO.getCanArticulateAmt().signum()) {
                articulateFinApAsstBillVOs.add(invoiceBillVO);
            }
        }

        // 收票集结正数可关联金额 与 其他负数可关联金额 相互扣减
        articulate(collectMainBillVOs, othersAsstBillVOs, 1893666802358029312L);
        // 其他正数可关联金额 与 收票集结负数可关联金额 相互扣减
        articulate(othersMainBillVOs, collectAsstBillVOs, 1893666802358029312L);
        // 应付的可关联金额 与 同正负号的剩余可关联金额 同号扣减
        articulate(Collections.singletonList(finApArticulateVO), articulateFinApAsstBillVOs, 1893667005572058112L);

        // An assigned invoice whose remaining amount still equals its unrelated amount received
        // nothing and is flagged, and so is any invoice whose unrelated amount is zero.
        for (InvoiceArticulateBillDTO invoiceBillVO : invoiceBillVOs) {
            // The comparison uses the originally loaded unrelatedamt, since the DTO amount has
            // been overwritten; rows without a loaded invoice are never flagged.
            if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invoiceBillVO.getBillOriginType())) {
                DynamicObject invoice = invoiceMap.get(invoiceBillVO.getBillId());
                if (invoice != null && invoiceBillVO.getCanArticulateAmt().compareTo(invoice.getBigDecimal("unrelatedamt")) == 0) {
                    needDeleteInvIds.add(invoiceBillVO.getBillId());
                }
            }
        }

        // Empty when every assigned invoice received some amount.
        return needDeleteInvIds;
    }

    /**
     * Walks the main list in order with a single cursor over the second list and moves the cursor
     * on whenever the current entry reaches zero. Reduced amounts are written back into the DTOs.
     * If either list is empty, nothing changes.
     */
    private void articulate(List<InvoiceArticulateBillDTO> mainBillArticulateVOs, List<InvoiceArticulateBillDTO> asstBillArticulateVOs, long writeOffType) {
        if (mainBillArticulateVOs.isEmpty() || asstBillArticulateVOs.isEmpty()) {
            return;
        }
        Iterator<InvoiceArticulateBillDTO> asstIterator = asstBillArticulateVOs.iterator();

        // The cursor is shared across all main rows, so a second-list entry partly used by one
        // main row is finished by the next.
        InvoiceArticulateBillDTO nowAsstArticulateVO = asstIterator.next();

        for (InvoiceArticulateBillDTO mainBillArticulateVO : mainBillArticulateVOs) {
            BigDecimal mainArticulateAmt = mainBillArticulateVO.getCanArticulateAmt();
            while (nowAsstArticulateVO != null) {
                BigDecimal asstArticulateAmt = nowAsstArticulateVO.getCanArticulateAmt();
                // Zero entries are stepped over without pairing.
                if (nowAsstArticulateVO.getCanArticulateAmt().compareTo(BigDecimal.ZERO) == 0) {
                    nowAsstArticulateVO = asstIterator.hasNext() ? asstIterator.next() : null;
                    continue;
                }

                BigDecimal articulateAmt = BigDecimal.ZERO;
                // Opposite-sign mode: for main 100 and second -30, |100| >= |-30| gives
                // articulateAmt 30, leaving main 70 and second 0. For main 20 and second -50,
                // articulateAmt is 20, leaving main 0 and second -30.
                if (1893666802358029312L == writeOffType) {
                    // 相互扣减
                    if (mainArticulateAmt.abs().compareTo(asstArticulateAmt.abs()) >= 0) {
                        articulateAmt = asstArticulateAmt.negate();
                    } else {
                        articulateAmt = mainArticulateAmt;
                    }
                    mainArticulateAmt = mainArticulateAmt.subtract(articulateAmt);
                    asstArticulateAmt = asstArticulateAmt.add(articulateAmt);
                } else if (1893667005572058112L == writeOffType) {
                    // 同号扣减
                    if (mainArticulateAmt.abs().compareTo(asstArticulateAmt.abs()) >= 0) {
                        // Same-sign mode: for payable 100 and invoices 60 then 70, the first step
                        // takes 60 (main 40, invoice 0); the second takes 40, since |40| < |70|,
                        // leaving main 0 and invoice 30.
                        articulateAmt = asstArticulateAmt;
                    } else {
                        articulateAmt = mainArticulateAmt;
                    }
                    mainArticulateAmt = mainArticulateAmt.subtract(articulateAmt);
                    asstArticulateAmt = asstArticulateAmt.subtract(articulateAmt);
                }

                // The second-list amount is stored before the cursor moves, so partial use
                // persists.
                nowAsstArticulateVO.setCanArticulateAmt(asstArticulateAmt);
                if (asstArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
                    nowAsstArticulateVO = asstIterator.hasNext() ? asstIterator.next() : null;
                }
                // When the main row is used up, the loop moves to the next main row and keeps the
                // cursor on the partly used entry.
                if (mainArticulateAmt.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
            // Stores what remains of this main row.
            mainBillArticulateVO.setCanArticulateAmt(mainArticulateAmt);
            // Once the second list is used up, the remaining main rows keep their amounts
            // unchanged.
            if (nowAsstArticulateVO == null) {
                return;
            }
        }
    }
}
