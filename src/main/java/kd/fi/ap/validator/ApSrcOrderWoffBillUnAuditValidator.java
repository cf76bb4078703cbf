/*
 * Reuses the parent's write-off quantity check for bills sourced from purchase orders, contracts
 * and subcontract orders by overriding its three hooks. For contracts the limit is the base
 * quantity, for the other types it is the upper receive quantity, and source bills that allow
 * overpayment are filtered out.
 */
package kd.fi.ap.validator;

import kd.bos.orm.query.QFilter;

/**
 * 采购订单行内冲回单反审核校验
 * 
 */
public class ApSrcOrderWoffBillUnAuditValidator extends ApWoffBillUnauditValidator {
	@Override
	protected Object getPurType() {
		// 应付单来源单据
		return new String[] { "pm_purorderbill", "conm_purcontract", "sctm_scpo", "pm_om_purorderbill"};
	}

	@Override
	protected String getSrcSelector(String purType) {
		// 采购合同
		if ("conm_purcontract".equals(purType)) {
			return "billno,billentry.id,billentry.baseqty qty";
		}
		return "billno,billentry.id,billentry.receivebaseqtyup qty";
	}

	@Override
	protected QFilter getPurFilter() {
		// 不允许超额付款的单据
		return new QFilter("isallowoverpay", "=", Boolean.FALSE);
	}
}
