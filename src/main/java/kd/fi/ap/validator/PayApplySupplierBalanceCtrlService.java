/*
 * Checks payment-application bills against supplier balances and returns one warning per
 * settlement organisation, supplier master and currency where the amount still unpaid would exceed
 * the balance. Supplier rows whose payment business type is not "202" are collected, each supplier
 * id is mapped to its master id, and approved amounts are summed per "org_master_currency" key.
 * The unpaid remainder of other open payment applications for the same keys is then added,
 * balances for the keys are queried, and each key is compared. Null comes back when the bills hold
 * no qualifying supplier rows.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.SupplierBalanceQueryService;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

public class PayApplySupplierBalanceCtrlService implements IExecCtrlService<Object> {
    @Override
    public <T> T execute(Object... param) {
        if (param == null || param.length == 0) {
            return null;
        }
        // The varargs array itself is cast, so callers must pass a DynamicObject array directly;
        // an array built by the compiler from separate arguments would be an Object array and fail
        // the cast.
        DynamicObject[] bills = (DynamicObject[]) param;

        return (T) doValidator(bills);
    }

    private List<String> doValidator(DynamicObject[] bills) {
        List<String> result = new ArrayList<>(16);
        List<Map<String, Object>> params = new ArrayList<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> asstactIds = new HashSet<>(16);
        Map<Long, String> orgNameMap = new HashMap<>(16);
        Map<String, String> supplierName = new HashMap<>(16);
        Map<String, BigDecimal> supplierUnPaidAmtMap = new HashMap<>(16);
        Set<Long> billIds = new HashSet<>(16);
        Map<Long, Long> supplierId2MasterIds = new HashMap<>(16);

        // This first pass only gathers supplier ids so that their master ids can be fetched in one
        // query before any amounts are keyed.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String payType = row.getString("e_paymenttype.biztype");
                if ("202".equals(payType)) {
                    continue;
                }
                String asstactType = row.getString("e_asstacttype");
                if (!"bd_supplier".equals(asstactType)) {
                    continue;
                }
                Long asstactId = row.getLong("e_asstact.id");
                asstactIds.add(asstactId);
            }
        }

        // No qualifying supplier row means there is nothing to check, signalled by null rather
        // than an empty list.
        if (asstactIds.size() == 0) {
            return null;
        }

        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
                new QFilter[]{new QFilter("id", "in", asstactIds)});
        for (DynamicObject supplier : suppliers) {
            supplierId2MasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }
        // Ids of the bills being checked are kept so that the history query below does not count
        // them a second time.
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
            Long orgId = bill.getLong("settleorg.id");
            Long currencyId = bill.getLong("settlecurrency.id");
            orgIds.add(orgId);
            orgNameMap.put(orgId, bill.getString("settleorg.name"));
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String payType = row.getString("e_paymenttype.biztype");
                if ("202".equals(payType)) {
                    continue;
                }
                String asstactType = row.getString("e_asstacttype");
                if ("bd_supplier".equals(asstactType)) {
                    Long asstactId = row.getLong("e_asstact.id");
                    // A supplier id missing from the query result is used as its own master id, so
                    // the key still forms.
                    Long masterId = supplierId2MasterIds.getOrDefault(asstactId, asstactId);
                    // Names are keyed without currency, so one supplier under one organisation
                    // shows a single name, the last row seen.
                    String asstStr = orgId + "_" + masterId;
                    supplierName.put(asstStr, row.getString("e_asstact.name"));
                    // Example key: organisation 100, master 200 and currency 1 give "100_200_1",
                    // and rows from several bills with that key add into one total.
                    String key = orgId + "_" + masterId + "_" + currencyId;
                    BigDecimal approvedAmt = row.getBigDecimal("e_approvedamt");
                    BigDecimal sumUnPaidAmt = supplierUnPaidAmtMap.get(key);
                    // The first row for a key also adds one balance query parameter, so each key
                    // is queried once however many rows share it.
                    if (sumUnPaidAmt == null) {
                        supplierUnPaidAmtMap.put(key, approvedAmt);
                        Map<String, Object> param = new HashMap<>(16);
                        param.put("org", orgId);
                        param.put("asstact", masterId);
                        param.put("currency", currencyId);
                        params.add(param);
                    } else {
                        supplierUnPaidAmtMap.put(key, sumUnPaidAmt.add(approvedAmt));
                    }
                }
            }
        }

        if (supplierUnPaidAmtMap.size() == 0) {
            return null;
        }

        // 累加其他未付完的付款申请单的未付金额
        this.getSupplierUnPaidAmt(orgIds, asstactIds, supplierId2MasterIds, supplierUnPaidAmtMap, billIds);

        SupplierBalanceQueryService service = new SupplierBalanceQueryService();
        List<Map<String, Object>> supplierBalance = service.queryBalance(params);

        for (Map<String, Object> map : supplierBalance) {
            // The key is rebuilt from the returned map so that only balances matching a collected
            // key are compared.
            String key = map.get("org") + "_" + map.get("asstact") + "_" + map.get("currency");
            BigDecimal unPaidAmt = supplierUnPaidAmtMap.get(key);
            if (unPaidAmt != null) {
                String asstStr = map.get("org") + "_" + map.get("asstact");
                String asstName = supplierName.get(asstStr);
                if (asstName == null) {
                    continue;
                }
                // Example: 1500 unpaid against a balance of 1000 gives 500, which is positive and
                // reported; an exact match gives zero and is not reported.
                BigDecimal dif = unPaidAmt.subtract((BigDecimal) map.get("balanceamt"));
                if (dif.compareTo(BigDecimal.ZERO) > 0) {
                    String message = String.format(ResManager.loadKDString("组织：%1$s，供应商：%2$s，将超额 %3$s",
                                    "PayApplySupplierBalanceSubmitValidator_0", "fi-ap-opplugin"),
                            orgNameMap.get(map.get("org")), asstName, dif);
                    result.add(message);
                }
            }
        }

        return result;
    }

    private void getSupplierUnPaidAmt(Set<Long> orgIds, Set<Long> asstactIds,
                                      Map<Long, Long> supplierId2MasterIds,
                                      Map<String, BigDecimal> supplierUnPaidAmtMap, Set<Long> billIds) {
        // History rows are matched on entry master ids, so master ids must be in the filter set
        // alongside the original supplier ids.
        for (Map.Entry<Long, Long> supplierEntry : supplierId2MasterIds.entrySet()) {
            asstactIds.add(supplierEntry.getValue());
        }

        QFilter orgFilter = new QFilter("settleorg", "in", orgIds);
        // Only applications not yet fully paid, in the listed bill states and with open entries,
        // contribute an unpaid remainder.
        QFilter payStatusFilter = new QFilter("paystatus", "in", new String[]{"Unpaid", "Inpayment"});
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"B", "C", "E"});
        QFilter asstactFilter = new QFilter("entry.e_asstact.masterid", "in", asstactIds);
        QFilter closeStatus = new QFilter("entry.e_closestatus", "=", "A");

        DynamicObjectCollection historyBills = QueryServiceHelper.query(
                "ap_payapply", "id,settleorg,settlecurrency,entry.e_asstact.masterid,entry.e_approvedamt,entry.e_paidamt,entry.e_paymenttype.biztype",
                new QFilter[]{orgFilter, payStatusFilter, statusFilter, asstactFilter, closeStatus});

        // The query selects entry fields, so each row is one entry and a bill with several entries
        // yields several rows sharing its id.
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            String payType = bill.getString("entry.e_paymenttype.biztype");
            if (billIds.contains(billId) || "202".equals(payType)) {
                continue;
            }
            Long asstactId = bill.getLong("entry.e_asstact.masterid");
            String key = bill.getLong("settleorg") + "_" + asstactId + "_" + bill.getLong("settlecurrency");
            BigDecimal sumUnPaidAmt = supplierUnPaidAmtMap.get(key);
            // History rows whose key matches none of the current bills' keys are ignored, since
            // there is no balance to compare them with.
            if (sumUnPaidAmt == null) {
                continue;
            }
            // Each entry contributes approved minus paid, for example 800 approved and 300 paid
            // adds 500.
            BigDecimal curBillUnPaidAmt = bill.getBigDecimal("entry.e_approvedamt").subtract(bill.getBigDecimal("entry.e_paidamt"));
            supplierUnPaidAmtMap.put(key, sumUnPaidAmt.add(curBillUnPaidAmt));
        }
    }
}
