/*
 * On audit of payable bills, copies each bill's tax-deduction flag onto its linked invoices, then
 * notifies the coordination invoice service about coordinated adjustment bills.
 * endOperationTransaction runs updateInvoiceTexDeduction first and coordinateApArticulate second,
 * both on the same entities. The tax step reloads the bills that have invoice rows and loads their
 * invoices. It changes the invoices and invoice rows whose flag differs, saves both, and hands
 * serial-numbered invoices to updateTaxDeduction for a registered follow-up service. It then
 * refreshes invoice status. FinInvAmtValidator is registered for the operation, and
 * onPreparePropertys adds the fields these steps read.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.CoordinationInvoiceService;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.FinInvAmtValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 审核时同步关联发票的是否抵扣，并处理协同调整单据
 */
public class FinApBillAudit4InvOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(FinApBillAudit4InvOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 校验关联发票金额
		e.addValidator(new FinInvAmtValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		logger.info("FinApBillAudit4InvOp endOperationTransaction begin .");

		DynamicObject[] dataEntities = e.getDataEntities();
		logger.info("FinApBillAudit4InvOp updateInvoiceTexDeduction begin .");
		updateInvoiceTexDeduction(dataEntities);
		logger.info("FinApBillAudit4InvOp updateInvoiceTexDeduction end .");

		logger.info("FinApBillAudit4InvOp coordinateApArticulate begin .");
		coordinateApArticulate(dataEntities);
		logger.info("FinApBillAudit4InvOp coordinateApArticulate end .");

		logger.info("FinApBillAudit4InvOp endOperationTransaction end .");
	}

	/**
	 * Collects the source bill ids of coordinated adjustment bills that have a non-zero price-tax
	 * total and are still wholly uninvoiced, and passes them to articulate. Example: a total of
	 * 100 with 100 uninvoiced is included; 40 uninvoiced, or a total of 0, is not. The collected
	 * values are sourcebillid, not the audited bills' own ids.
	 */
	private void coordinateApArticulate(DynamicObject[] dataEntities) {
		List<Long> finApBillIds = new ArrayList<>(8);
		for (DynamicObject dataEntity : dataEntities) {
			BigDecimal priceTaxTotal = dataEntity.getBigDecimal("pricetaxtotal");
			BigDecimal unInvoicedAmt = dataEntity.getBigDecimal("uninvoicedamt");
			if (BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(dataEntity.getString("billsrctype"))
					&& priceTaxTotal.compareTo(BigDecimal.ZERO) != 0 && unInvoicedAmt.compareTo(priceTaxTotal) == 0) {
				// 是协同调整单据 && 价税合计不为0 && 未开票金额 == 价税合计
				finApBillIds.add(dataEntity.getLong("sourcebillid"));
			}
		}

		logger.info("FinApBillAudit4InvOp coordinateApArticulate finApBillIds size :" + finApBillIds.size());

		// Skips the service lookup when no bill qualifies.
		if (finApBillIds.isEmpty()) {
			return;
		}

		CoordinationInvoiceService coordinationInvoiceService = (CoordinationInvoiceService) ArApServiceAPIFactory
				.getService(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue());
		coordinationInvoiceService.articulate(finApBillIds);

	}

	/**
	 * 将应付单的是否抵扣同步到关联发票
	 *
	 * @param entities 应付单据
	 */
	private void updateInvoiceTexDeduction(DynamicObject[] entities) {
		// 取出存在关联发票的单据id
		List<Long> finApBillIds = Arrays.stream(entities).filter(bill -> !bill.getDynamicObjectCollection("inventry").isEmpty()).map(bill -> bill.getLong("id")).collect(Collectors.toList());
		// If no bill has invoice rows, the method stops here, without reloading, saving or
		// refreshing invoice status.
		if (finApBillIds.isEmpty()) {
			return;
		}

		// 加载应付单
		DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
				"istaxdeduction,inventry.invid,inventry.i_istaxdeduction,inventry.i_serialno,billtypeid",
				new QFilter[]{new QFilter("id", "in", finApBillIds)});


		// 取出关联发票
		List<Long> invoiceIds = new ArrayList<>(64);
		// Invoice ids are read from the operation's entities, and bills without invoice rows add
		// none.
		for (DynamicObject finApBill : entities) {
			DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
			for (DynamicObject invRow : invEntry) {
				invoiceIds.add(invRow.getLong("invid"));
			}
		}

		// 加载关联发票
		DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice",
				"id,istaxdeduction,serialno,invoiceno,invoicecode",
				new QFilter[]{new QFilter("id", "in", invoiceIds)});
		// 将关联发票转换成map，便于查找
		Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoiceBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));


		// 需要更新的发票
		List<DynamicObject> needUpdateInvoices = new ArrayList<>(64);
		// 忽略更新是否抵扣的单据类型
		String billTypes = StdConfig.get("ignore.billTypes");
		// Works on the reloaded bills, so the invoice rows changed below belong to the objects
		// later saved with SaveServiceHelper.update.
		for (DynamicObject finApBill : finApBills) {
			String billTypeNum = finApBill.getString("billtypeid.number");
			// billTypes is a single configured string and the test is substring containment, so
			// any bill type number that appears anywhere in it is skipped. With no configuration,
			// nothing is skipped.
			boolean isIgnore = billTypes != null && billTypes.contains(billTypeNum);
			boolean isTaxDeduction = finApBill.getBoolean("istaxdeduction");
			DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
			for (DynamicObject invRow : invEntry) {
				// 获取关联发票，更新关联发票上的是否抵扣
				DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
				// The comparison uses the shared invoice object in the map, so an invoice already
				// changed by an earlier row no longer differs and is not added again.
				if (isTaxDeduction != invoice.getBoolean("istaxdeduction") && !isIgnore) {
					invoice.set("istaxdeduction", isTaxDeduction);
					needUpdateInvoices.add(invoice);
					// 同时更新发票分录的是否抵扣
					invRow.set("i_istaxdeduction", isTaxDeduction);
				}
			}
		}

		// Nothing is saved or registered when every flag already matched. Invoice status is still
		// refreshed afterward.
		if (!needUpdateInvoices.isEmpty()) {
			// Saves the changed invoices first, then the reloaded bills carrying the updated row
			// flags, then registers the follow-up for the serial-numbered invoices among them.
			SaveServiceHelper.update(needUpdateInvoices.toArray(new DynamicObject[0]));
			// 更新应付单的发票分录
			SaveServiceHelper.update(finApBills);
			// 同步更新抵扣勾选
			updateTaxDeduction(needUpdateInvoices.toArray(new DynamicObject[0]));
			this.getOperationResult().setMessage("invoice_is_null");

		}
		// 更新发票状态
		InvoiceHelper.updateInvoiceStatus(invoiceIds.toArray(new Long[0]));
	}

	/**
	 * 同步更新有序列号发票的抵扣勾选
	 *
	 * @param invoices 发票
	 */
	private void updateTaxDeduction(DynamicObject[] invoices) {
		if (ObjectUtils.isEmpty(invoices)) {
			return;
		}
		List<Object> invoiceIds = new ArrayList<>(64);
		List<Object> invNoAndCodes = new ArrayList<>(64);
		// Only invoices with a non-empty serial number are sent. Each adds its primary key and an
		// invoiceno_invoicecode key at the same position in the two lists.
		for (DynamicObject invoice : invoices) {
			if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
				invoiceIds.add(invoice.getPkValue());
				invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
			}
		}
		logger.info("FinApBillAudit4InvOp updateTaxDeduction invoiceIds : " + invoiceIds);
		// If no changed invoice has a serial number, nothing is registered.
		if (ObjectUtils.isEmpty(invoiceIds)) {
			return;
		}
		CommonParam param = new CommonParam();
		param.put("invoiceIds", invoiceIds);
		// A fresh global id is generated on each call as the unique key of this registration.
		param.put("uniquekey", DB.genGlobalLongId());
		param.put("invNoAndCodes", invNoAndCodes);
		param.put("operate", "finapaudit");
		// Registers ApUpdateTaxDeductionECService under ap_updatetaxdeduction for fi and ap, with
		// the parameters above and the invoice ids as business info.
		ECServiceHelper.beginAndRegisterWithBusInfo("ap_updatetaxdeduction", null, "fi", "ap",
				"ApUpdateTaxDeductionECService", param, "", invoiceIds);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Of these fields, inventry.invid feeds the invoice lookup, and billsrctype, uninvoicedamt
		// and sourcebillid are read by coordinateApArticulate.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("inventry.i_srctype");
		fieldKeys.add("inventry.invid");
		fieldKeys.add("inventry.i_usedamt");
		fieldKeys.add("inventry.i_pricetaxtotal");
		fieldKeys.add("inventry.i_canuseamt");
		fieldKeys.add("inventry.i_tax");
		fieldKeys.add("inventry.i_amount");
		fieldKeys.add("org");
		fieldKeys.add("iswrittenoff");
		fieldKeys.add("tax");
		fieldKeys.add("amount");
		fieldKeys.add("billsrctype");
		fieldKeys.add("uninvoicedamt");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("billstatus");
	}
}
