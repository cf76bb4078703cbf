/*
 * Cleans up invoice data linked to financial AP bills when those bills are deleted. Before the
 * transaction it skips written-off bills and scans the invoice rows of the rest. A row with a
 * serial number is queued for a cloud-side delete. A row whose source type is not BYINVOICE has
 * its invoice id grouped under its bill id. The cloud deletes run first, through deleteAction. The
 * grouped ids then go to an invoice-row delete service along with the operation key and app
 * number. After the transaction, replace-invoice records are removed for every deleted bill,
 * written-off ones included.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteAction;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 财务应付单删除处理明细关联的发票数据
 */
public class FinApBill4InvDeleteOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(FinApBill4InvDeleteOp.class);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		logger.info("FinApBill4InvDeleteOp beginOperationTransaction begin");
		// Maps bill id to the invoice ids whose rows the delete service must remove.
		Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(16);
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Map<String, Object>> invoiceParams = new ArrayList<>(8);
		for (DynamicObject entity : dataEntities) {
			// Written-off bills add nothing here, but they are still passed to
			// endOperationTransaction's cleanup.
			if (entity.getBoolean("iswrittenoff")) {
				continue;
			}
			Set<Long> invoiceIds = new HashSet<>(8);
			DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("inventry");
			if (!invEntry.isEmpty()) {
				for (DynamicObject invRow : invEntry) {
					// 整单云的数据需要调接口删除
					if (!ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
						Map<String, Object> invoiceParam = new HashMap<>(4);
						// The whole org object is stored; deleteAction casts it back to
						// DynamicObject for DeleteAction.
						invoiceParam.put("org", entity.get("org"));
						invoiceParam.put("invid", invRow.get("invid"));
						invoiceParam.put("i_billno", invRow.get("i_billno"));
						invoiceParams.add(invoiceParam);
					}
					if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
						invoiceIds.add(invRow.getLong("invid"));
					}
				}
				if (!invoiceIds.isEmpty()) {
					bill4InvoiceMap.put(entity.getLong("id"), invoiceIds);
				}
			}
		}
		// Returns only when both lists are empty. If only cloud params exist, the service below
		// still runs, with an empty map.
		if (bill4InvoiceMap.isEmpty() && invoiceParams.isEmpty()) {
			return;
		}
		logger.info("FinApBill4InvDeleteOp beginOperationTransaction deleteAction begin");
		// The cloud delete runs before the row delete service. A KDBizException from it stops the
		// operation before any rows are removed.
		deleteAction(invoiceParams);
		logger.info("FinApBill4InvDeleteOp beginOperationTransaction deleteAction end");
		logger.info("FinApBill4InvDeleteOp beginOperationTransaction IInvoiceEntryDeleteService begin");
		InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
		// The operation key comes from the operation metadata and the app id from the option
		// variable "appnumber".
		deleteParam.setBill4InvoiceMap(bill4InvoiceMap)
				.setOperateKey(String.valueOf(operateMeta.get("key")))
				.setAppId(this.getOption().getVariables().get("appnumber"));
		IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory
				.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
		deleteService.deleteInvoiceRow(deleteParam);
		logger.info("FinApBill4InvDeleteOp beginOperationTransaction IInvoiceEntryDeleteService end");
		logger.info("FinApBill4InvDeleteOp beginOperationTransaction end");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		logger.info("FinApBill4InvDeleteOp endOperationTransaction begin");
		Set<Long> orgIds = new HashSet<>(8);
		List<Long> billIds = new ArrayList<>(32);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// Reads "org.id", which is available because onPreparePropertys loads "org".
			orgIds.add(dataEntity.getLong("org.id"));
			billIds.add(dataEntity.getLong("id"));
		}
		ReplaceInvoiceHelper.deleteReplaceRecord("ap_finapbill", orgIds, billIds);
		logger.info("FinApBill4InvDeleteOp endOperationTransaction end");
	}

	/**
	 * 删除整单发票通过云服务
	 *
	 * @param invoiceParams 请求参数
	 */
	private void deleteAction(List<Map<String, Object>> invoiceParams){
		if (ObjectUtils.isEmpty(invoiceParams)){
			return;
		}
		// The ids are de-duplicated only for the existence query; the loop below still handles
		// each param, duplicates included.
		Set<Long> invoiceIds = invoiceParams.stream().map(param -> (Long)param.get("invid")).collect(Collectors.toSet());
		DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id", new QFilter[]{new QFilter("id", "in", invoiceIds)});
		Set<Long> existInvoiceIds = new HashSet<>(16);
		for (DynamicObject invoice : invoices) {
			existInvoiceIds.add(invoice.getLong("id"));
		}
		// The config value is read once per call, and only the exact string "true" selects the
		// FpzsService route.
		boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
		for (Map<String, Object> invoiceParam : invoiceParams) {
			Long invId = (Long)invoiceParam.get("invid");
			DynamicObject org = (DynamicObject)invoiceParam.get("org");
			String iBillNo = (String)invoiceParam.get("i_billno");
			// Invoices still present in "ap_invoice" are skipped, so only deleted ones are removed
			// in the cloud. Example: with params for ids 1 and 2 and only 1 still in the table,
			// only 2 is sent.
			if (existInvoiceIds.contains(invId)){
				continue;
			}
			if (isXH) {
				Map<String, Object> param = new HashMap<>(2);
				param.put("billId", invId);
				param.put("entityId", "ap_invoice");
				JSONObject rawResponse = invokeBizService(param);
				logger.info("response : "+rawResponse);
				Map<String, Object> response = JSON.parseObject(rawResponse.toJSONString(), Map.class);
				Object errCode = response.get("errcode");
				// Only errcode "0000" counts as success. Any other code throws with the response
				// description, so the remaining params are not processed.
				if ("0000".equals(errCode)) {
					logger.info("delete is success!");
				} else {
					Object desc = response.get("description");
					logger.info("delete is error! " + desc + "(" + errCode + ")");
					throw new KDBizException(String.valueOf(desc));
				}
				continue;
			}
			// Otherwise a DeleteAction is built from the org, invoice id and invoice bill number,
			// and its string result is parsed as an ActionResponse.
			DeleteAction deleteAction = new DeleteAction(org, invId, iBillNo);
			String execute = deleteAction.execute();
			ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
			if (actionResponse ==null || !actionResponse.success()){
				String tipString = ResManager.loadKDString("%s执行失败", "FinApBill4InvDeleteOp_1", "fi-ap-opplugin",
						new Object[] { ResManager.loadKDString("：", "FinApBill4InvDeleteOp_2", "fi-ap-opplugin",new Object[0])});
				// With a null response the message is deleteAction.desc() followed by the
				// localized "failed" text; otherwise it is the description from the response.
				tipString = actionResponse == null ? deleteAction.desc().concat(tipString) : actionResponse.getDescription();
				throw new KDBizException(tipString);
			}
		}
	}

	/**
	 * 调用imc删除云端数据
	 *
	 * @param param 参数
	 * @return JSONObject
	 */
	private JSONObject invokeBizService(Map<String, Object> param) {
		logger.info("删除整单发票云，请求参数：{}", JSON.toJSONString(param));
		// The service returns a JSONObject, which deleteAction converts to a Map to read errcode
		// and description.
		return (JSONObject) DispatchServiceHelper.invokeBizService("imc","rim", "FpzsService", "delete", new Object[] { param });
	}


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("iswrittenoff");
		lst.add("org");
		lst.add("inventry.invid");
		lst.add("inventry.i_serialno");
		lst.add("inventry.i_srctype");
		lst.add("inventry.i_billno");
		lst.add("inventry.i_invoiceno");
		lst.add("inventry.i_invoicecode");
	}

}
