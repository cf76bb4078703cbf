/*
 * Runs one query per parameter map and sums unsettleamount in Java; results keep the input order.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商余额：结算组织、供应商（主数据）与币别下，已审核财务应付单（ap_finapbill）的未结算金额之和。
 */
public class SupplierBalanceQueryService {

    /**
     * 每个参数（org 结算组织、asstact 供应商主数据 id、currency 币别）一行结果：参数的各键与余额 balanceamt。
     */
    public List<Map<String, Object>> queryBalance(List<Map<String, Object>> params) {
        List<Map<String, Object>> balances = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            // Bills are matched on asstact.masterid rather than the bill's own asstact id, and
            // only for bd_supplier counterparties.
            QFilter filter = new QFilter("org", "=", param.get("org"));
            filter.and("asstacttype", "=", "bd_supplier");
            filter.and("asstact.masterid", "=", param.get("asstact"));
            filter.and("currency", "=", param.get("currency"));
            filter.and("billstatus", "=", "C");
            // With no matching bill the balance stays zero and the row is still returned.
            BigDecimal balance = BigDecimal.ZERO;
            for (DynamicObject bill : QueryServiceHelper.query("ap_finapbill", "unsettleamount", filter.toArray())) {
                balance = balance.add(bill.getBigDecimal("unsettleamount"));
            }
            // Copies the parameter, so the caller's map is not modified; an input key balanceamt
            // is overwritten.
            Map<String, Object> row = new HashMap<>(param);
            row.put("balanceamt", balance);
            balances.add(row);
        }
        return balances;
    }
}
