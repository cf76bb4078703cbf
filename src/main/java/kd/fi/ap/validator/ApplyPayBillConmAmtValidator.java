/*
 * Checks payment apply bills whose rows point at a purchase contract, through a purchase order or
 * directly with payment biztype 202, against that contract's price-tax total and a tolerance
 * scheme. validate first collects contract numbers from the rows. It then loads each contract's
 * settle org, invoice supplier, currency, total and overpay flag into a CoreBillInfo keyed by
 * contract number, and adds the approved amounts of current rows and other saved apply bills whose
 * org_supplier_currency key matches. Contracts that forbid overpay and whose sum differs from the
 * total go to ToleranceMatchService, and each current bill citing an out-of-tolerance contract
 * gets a message listing them.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.CoreBillInfo;

public class ApplyPayBillConmAmtValidator extends AbstractExecControlValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("e_conbillnumber");
        fields.add("e_corebilltype");
        fields.add("e_corebillid");
        fields.add("billno");
        fields.add("settlecurrency");
        fields.add("paycurrency");
        fields.add("settleorg");
        fields.add("e_asstact");
        fields.add("e_approvedamt");
        fields.add("entry.seq");
        fields.add("entry.e_paymenttype");
        return fields;
    }

    @Override
    public void validate() {
        // Contract numbers of all qualifying rows, duplicates kept; used only as an in filter for
        // the contract and history queries.
        List<String> conmBillNos = new ArrayList<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> supplierIds = new HashSet<>(16);

        // Contract number to the set of org_supplier_currency keys that contract allows; a row or
        // history bill adds to the contract's sum only when its own key is in this set.
        Map<String, Set<String>> conmBillNoToOrgAndSupplierMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String conBillNumber = row.getString("e_conbillnumber");
                String payType = row.getString("e_paymenttype.biztype");
                // A row counts if its core bill is a purchase order with a nonzero id, or a
                // purchase contract with payment biztype 202; both need a contract number. The
                // same test is repeated in the two row loops below.
                if (("pm_purorderbill".equals(coreBillType) && coreBillId != 0L && !StringUtils.isEmpty(conBillNumber)) || ("conm_purcontract".equals(coreBillType) && "202".equals(payType) && !StringUtils.isEmpty(conBillNumber))) {
                    conmBillNos.add(conBillNumber);
                }
            }
        }

        if (conmBillNos.size() == 0) {
            return;
        }


        Map<String, CoreBillInfo> conmBillInfos = new HashMap<>(16);
        DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "billno,settlecurrency,totalallamount,invoicesupplier,billentry.entrysettleorg,isallowoverpay", new QFilter[]{new QFilter("billno", "in", conmBillNos)});

        // The same contract number can arrive on several rows with different entry settle orgs;
        // the first builds the CoreBillInfo and later ones only add keys. Rows with no settle org
        // are dropped, so a contract with none gets no CoreBillInfo and its rows are ignored in
        // every later pass.
        for (DynamicObject conmBill : conmBills) {
            String billNo = conmBill.getString("billno");
            Long orgId = conmBill.getLong("billentry.entrysettleorg");
            if (orgId == 0L) {
                continue;
            }
            orgIds.add(orgId);
            Long supplierId = conmBill.getLong("invoicesupplier");
            supplierIds.add(supplierId);
            Long currencyId = conmBill.getLong("settlecurrency");
            CoreBillInfo info = conmBillInfos.get(billNo);
            if (info == null) {
                info = new CoreBillInfo();
                info.setOrgId(orgId);
                info.setConmBillNo(billNo);
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setConmBillAmt(conmBill.getBigDecimal("totalallamount"));
                info.setAllowOverPay(conmBill.getBoolean("isallowoverpay"));
                conmBillInfos.put(billNo, info);
            }
            Set<String> orgAndSupplierKeys = conmBillNoToOrgAndSupplierMap.get(billNo);
            if (orgAndSupplierKeys == null) {
                orgAndSupplierKeys = new HashSet<>(16);
                // Key format is org_supplier_currency, for example "101_55_1". It must be built
                // the same way as the row and history keys below or no amounts match.
                orgAndSupplierKeys.add(orgId + "_" + supplierId + "_" + currencyId);
                conmBillNoToOrgAndSupplierMap.put(billNo, orgAndSupplierKeys);
            } else {
                orgAndSupplierKeys.add(orgId + "_" + supplierId + "_" + currencyId);
            }
        }


        // Supplier id to master id; the tolerance request carries the master id rather than the
        // contract's supplier id.
        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "in", supplierIds)});
        for (DynamicObject supplier : suppliers) {
            supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }

        // Ids of the bills under check, gathered so the history query below does not count them a
        // second time.
        Set<Long> currentIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            currentIds.add(bill.getLong("id"));
            Long orgId = bill.getLong("settleorg.id");
            Long currencyId = bill.getLong("settlecurrency.id");
            Long payCurrencyId = bill.getLong("paycurrency.id");
            int precision = bill.getInt("settlecurrency.amtprecision");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String conBillNumber = row.getString("e_conbillnumber");
                String payType = row.getString("e_paymenttype.biztype");
                Long asstactId = row.getLong("e_asstact.id");
                if (("pm_purorderbill".equals(coreBillType) && coreBillId != 0L && !StringUtils.isEmpty(conBillNumber)) || ("conm_purcontract".equals(coreBillType) && "202".equals(payType) && !StringUtils.isEmpty(conBillNumber))) {
                    // Key from the bill header's settle org and settle currency with the row's
                    // counterparty, for example "101_55_1"; a row whose key the contract does not
                    // list adds nothing.
                    String key = orgId + "_" + asstactId + "_" + currencyId;
                    Set<String> orgAndSupplierKeys = conmBillNoToOrgAndSupplierMap.get(conBillNumber);
                    if (orgAndSupplierKeys == null || !orgAndSupplierKeys.contains(key)) {
                        continue;
                    }
                    CoreBillInfo info = conmBillInfos.get(conBillNumber);
                    if (info == null) {
                        continue;
                    }
                    // Precision comes from the current bill's settle currency; with several bills
                    // on one contract the last matching one wins.
                    info.setAmtPrecision(precision);
                    info.setConmSumAmt(info.getConmSumAmt().add(row.getBigDecimal("e_approvedamt")));
                    // A pay currency that differs from the settle currency marks the contract,
                    // which only changes the amount label in the final message.
                    if (!currencyId.equals(payCurrencyId)) {
                        info.setDiffCurrency(true);
                    }
                }
            }
        }

        // 计算历史系统内单据累计付款金额
        DynamicObjectCollection historyApplyBills = QueryServiceHelper.query("ap_payapply", "id,settleorg,settlecurrency,paycurrency,entry.e_asstact,billstatus,entry.e_approvedamt,entry.e_paidamt,entry.e_conbillnumber,entry.e_closestatus", new QFilter[]{new QFilter("entry.e_conbillnumber", "in", conmBillNos), new QFilter("billstatus", "!=", "A"), new QFilter("settleorg", "in", orgIds)});

        for (DynamicObject bill : historyApplyBills) {
            if (currentIds.contains(bill.getLong("id"))) {
                continue;
            }
            String conmBillNo = bill.getString("entry.e_conbillnumber");
            String key = bill.getLong("settleorg") + "_" + bill.getLong("entry.e_asstact") + "_" + bill.getLong("settlecurrency");
            Set<String> orgAndSupplierIdKeys = conmBillNoToOrgAndSupplierMap.get(conmBillNo);
            if (orgAndSupplierIdKeys != null && orgAndSupplierIdKeys.contains(key)) {
                // 已关闭的行取已付金额，否则取核准金额
                String closeStatus = bill.getString("entry.e_closestatus");
                // Example: a contract of 1000 with current rows approving 700, an open history row
                // approving 200 and a closed row that paid 150 of an approved 300 sums to 1050.
                BigDecimal currentAmt = "B".equals(closeStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedamt");

                CoreBillInfo info = conmBillInfos.get(conmBillNo);
                if (info == null) {
                    continue;
                }
                info.setConmSumAmt(info.getConmSumAmt().add(currentAmt));
                Long settleCurrencyId = bill.getLong("settlecurrency");
                Long payCurrencyId = bill.getLong("paycurrency");
                if (!settleCurrencyId.equals(payCurrencyId)) {
                    info.setDiffCurrency(true);
                }
            }
        }

        List<Map<String, Object>> toleranceParams = new ArrayList<>(16);
        for (Map.Entry<String, CoreBillInfo> infoEntry : conmBillInfos.entrySet()) {
            CoreBillInfo info = infoEntry.getValue();
            // Contracts that allow overpay are never sent for tolerance matching, and a sum
            // exactly equal to the contract total is accepted without a call.
            boolean isAllowOverPay = info.isAllowOverPay();
            if (!isAllowOverPay) {
                Map<String, Object> param = new HashMap<>(16);
                BigDecimal conmBillAmt = info.getConmBillAmt();
                BigDecimal conmSumAmt = info.getConmSumAmt();
                if (conmBillAmt.compareTo(conmSumAmt) == 0) {
                    continue;
                }

                // The contract number is the pk, and the pks returned below are looked up as
                // contract numbers; controlvalue is the accumulated sum and contrastvalue the
                // contract total.
                param.put("pk", info.getConmBillNo());
                param.put("bos_org", info.getOrgId());
                param.put("controlvalue", conmSumAmt);
                param.put("contrastvalue", conmBillAmt);
                param.put("precision", info.getAmtPrecision());
                param.put("bd_currency", info.getCurrencyId());
                Long supplierMasterId = supplierMasterIds.get(info.getSupplierId());
                param.put("bd_supplier", supplierMasterId);
                param.put("bd_customer", null);
                toleranceParams.add(param);
            }
        }

        Map<String, Object> overToleranceNos = new HashMap<>(16);
        if (toleranceParams.size() > 0) {
            ToleranceMatchService service = new ToleranceMatchService();
            Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract", "e_approvedseleamt", "totalallamount", toleranceParams);
            // Results map a reason to a list of contract numbers. Under failtomatch only contracts
            // whose absolute sum is above the absolute total are flagged, so 1050 against 1000 is
            // flagged while 900 is not; under any other reason every listed number is flagged.
            for (Map.Entry<String, Object> result : results.entrySet()) {
                String reason = result.getKey();
                List<String> failToMatchPks = (List) result.getValue();
                if ("failtomatch".equals(reason)) {
                    for (String pk : failToMatchPks) {
                        CoreBillInfo info = conmBillInfos.get(pk);
                        if (info == null) {
                            continue;
                        }
                        BigDecimal conmBillAmt = info.getConmBillAmt();
                        BigDecimal conmSumAmt = info.getConmSumAmt();
                        if (conmSumAmt.abs().compareTo(conmBillAmt.abs()) > 0) {
                            overToleranceNos.put(info.getConmBillNo(), info);
                        }
                    }
                } else {
                    for (String pk : failToMatchPks) {
                        overToleranceNos.put(pk, pk);
                    }
                }
            }
        }

        // Per bill, gathers the contracts cited by its rows that were flagged and forbid overpay,
        // and whether any cited contract mixes currencies.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            Set<String> overToleranceConmNos = new HashSet<>(16);
            boolean isDiffCurency = false;

            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String payType = row.getString("e_paymenttype.biztype");
                String conBillNumber = row.getString("e_conbillnumber");
                if (("pm_purorderbill".equals(coreBillType) && coreBillId != 0L && !StringUtils.isEmpty(conBillNumber)) || "conm_purcontract".equals(coreBillType) && "202".equals(payType)) {
                    CoreBillInfo info = conmBillInfos.get(conBillNumber);
                    if (info == null) {
                        continue;
                    }

                    if (info.isDiffCurrency()) {
                        isDiffCurency = true;
                    }

                    // Only presence in overToleranceNos matters; its values are either the
                    // CoreBillInfo or the contract number itself.
                    if (!info.isAllowOverPay() && overToleranceNos.get(conBillNumber) != null) {
                        overToleranceConmNos.add(conBillNumber);
                    }
                }
            }

            // The label names the approved amount converted to settle currency when any cited
            // contract has a currency mismatch, and the plain approved amount otherwise.
            String approveAmtField = isDiffCurency ? ResManager.loadKDString("核准金额折结算币", "ApplyPayBillConmAmtValidator_0", "fi-ap-opplugin", new Object[0]) : ResManager.loadKDString("核准金额", "ApplyPayBillConmAmtValidator_1", "fi-ap-opplugin", new Object[0]);
            if (overToleranceConmNos.size() > 0) {
                // One message per bill lists its flagged contract numbers joined with a full-width
                // comma; it is added to that bill rather than thrown, so the remaining bills are
                // still checked.
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，超过采购合同价税合计容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试：%3$s。", "ApplyPayBillConmAmtValidator_2", "fi-ap-opplugin", new Object[0]), billNo, approveAmtField, org.apache.commons.lang.StringUtils.join(overToleranceConmNos, "，")));
            }
        }

    }
}
