/*
 * Checks, when payment applications are audited, whether what has been requested or paid against
 * each referenced source document (purchase order, purchase contract, subcontract PO or simple
 * outsourcing order) stays within tolerance. validate first calls queryCoreBill, which fetches the
 * source-document amounts from business services and fills the key map, the contract map, the set
 * of orders tied to a single contract, and the minDate field. processConmPrePay and
 * loadNeedCtrlFinBillInfos then add up existing payment application amounts into those same info
 * objects. The tolerance methods turn the totals into sets of over-tolerance keys, and doValidate
 * reads those sets to add a message per entry row. Both query methods use minDate as an apply-date
 * lower bound, so queryCoreBill must run before them.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.ConmBillInfo;
import kd.fi.arapcommon.vo.CoreBillInfo;

/**
 * <p>
 * 付款申请单审核时，按核准单据（采购订单、采购合同、委外采购订单、简单委外订单）汇总付款申请单明细金额
 * （关闭态取已付金额，未关闭态取核准金额），与核准单据的预付金额、价税合计及采购合同价税合计比较，
 * 超出容差范围且核准单据不允许超付时给出提示。
 */
public class ApplyBillCoreBillAndConmAmtAuditValidator extends AbstractExecControlValidator {

	/**
	 * 付款申请单申请日期的查询下限，取核准单据及关联采购合同的最早创建时间
	 */
	private Date minDate = null;

    /**
     * Returns the header and entry fields that should be loaded onto the data entities before
     * validate runs. doValidate and queryCoreBill read these fields.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> lst = new HashSet<>(16);
        lst.add("settlecurrency");
        lst.add("paycurrency");
        lst.add("entry.e_asstacttype");
        lst.add("entry.e_asstact");
        lst.add("entry.e_corebillid");
        lst.add("entry.e_corebilltype");
        lst.add("billno");
        lst.add("entry.e_paymenttype");
        lst.add("entry.seq");
        lst.add("entry.e_corebillno");
        return lst;
    }

    /**
     * The order of the steps matters. queryCoreBill creates the info objects and sets minDate. The
     * two loading steps mutate those objects in place. The tolerance passes read the totals the
     * loading steps produced, so moving a tolerance call earlier would compare zero sums.
     */
    @Override
    public void validate() {
		//采购合同，key:采购合同id,value:采购合同信息
		Map<Long, ConmBillInfo> conmBillInfoMap = new HashMap<>(16);
		//采购订单
		Set<Long> purOrderIds = new HashSet<>(16);
        //key：核准单据id_结算组织_核准供应商_结算币别
        Map<String, CoreBillInfo> coreBillInfo = queryCoreBill(conmBillInfoMap, purOrderIds);
        // An empty map means that either no entry row references a core bill, or the services
        // returned nothing for the ids sent. There is then nothing to compare, and the later
        // queries are skipped.
        if(coreBillInfo.size() == 0){
            return;
        }
		// Inverts each contract's order list into order id → contract id. If one order appears
		// under more than one contract, the contract put last wins.
		Map<Long, Long> orderIdToConmIds = new HashMap<>(16);
        for (Map.Entry<Long, ConmBillInfo> conmEntry : conmBillInfoMap.entrySet()) {
            Long conmBillId = conmEntry.getKey();
            Set<Long> orderIds = conmEntry.getValue().getOrderBillIds();
            for (Long orderId : orderIds) {
                orderIdToConmIds.put(orderId, conmBillId);
            }
        }

		//汇总采购合同关联的付款申请单金额
		processConmPrePay(conmBillInfoMap);
		//根据核准供应商，查询核准供应商对应的主数据ID，容差配置中含有主数据
		Map<Long, Long> supplierMasterIds = getSupplierMasterId(coreBillInfo);
		Map<Long, Integer> precisions = getPrecision(coreBillInfo);

		//设置核准单据关联的付款申请单之和
		loadNeedCtrlFinBillInfos(coreBillInfo, conmBillInfoMap, purOrderIds, orderIdToConmIds);
        //根据核准单据之和与核准单据的金额进行容差匹配，查询超容差的核准单据
		Set<String> prePayOverToleranceIds = processTolerance(coreBillInfo, supplierMasterIds, precisions,true);
		Set<String> sumAmtOverToleranceIds = processTolerance(coreBillInfo, supplierMasterIds, precisions,false);
		//查询超容差的采购合同
		Set<Long> conmSumAmtToleranceIds =  processConmToleance(conmBillInfoMap, precisions,supplierMasterIds);

		doValidate(coreBillInfo, prePayOverToleranceIds, sumAmtOverToleranceIds, conmBillInfoMap,orderIdToConmIds,conmSumAmtToleranceIds);
    }

    /**
     * Walks each bill's entry rows and rebuilds the key from the header settlement org and
     * currency plus the row supplier. For a bill whose core bill disallows overpay, the prepayment
     * message takes precedence over the total-amount message. Either message ends that row with
     * continue, so the contract check runs only when neither fired.
     */
    private void doValidate(Map<String, CoreBillInfo> coreBillInfos, Set<String> prePayOverToleranceIds,
							Set<String> sumAmtOverToleranceIds, Map<Long, ConmBillInfo> conmBillInfoMap,
							Map<Long, Long> orderIdToConmIds, Set<Long> conmSumAmtToleranceIds) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String billNo = applyBill.getString("billno");
            Long orgId = applyBill.getLong("settleorg.id");
            Long currencyId = applyBill.getLong("settlecurrency.id");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // Each core bill id is recorded only after a matching info is found. A later row with
            // the same core bill but a different supplier (a different key) can therefore still be
            // checked, while a repeat of an already matched core bill is skipped and messaged
            // once.
            Set<Long> coreBillIds = new HashSet<>(16);
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                // Zero means the row carries no core bill reference.
                if (coreBillId == 0){
                    continue;
                }
                int seq = row.getInt("seq");
                String coreBillNo = row.getString("e_corebillno");
                if (coreBillIds.contains(coreBillId)){
                    continue;
                }
                Long asstactId = row.getLong("e_asstact.id");
                // Example: core bill 1001, settlement org 10, supplier 20, currency 1 gives
                // "1001_10_20_1", the same shape used in queryCoreBill and
                // loadNeedCtrlFinBillInfos.
                String key = coreBillId + "_"+orgId+ "_"+asstactId+ "_"+currencyId;
                CoreBillInfo coreBillInfo = coreBillInfos.get(key);
                //未查询到核准单据信息时跳过
                if (coreBillInfo == null){
                    continue;
                }
                // The diff-currency flag was set in loadNeedCtrlFinBillInfos when a matched
                // application's pay currency differed from its settlement currency. Here it only
                // switches the label used in the message.
                boolean isDiffCurrency = coreBillInfo.isDiffCurrency();
                String applyAmtField = isDiffCurrency ? ResManager.loadKDString("核准金额折结算币","ApplyBillCoreBillAndConmAmtAuditValidator_11","fi-ap-opplugin") :
                        ResManager.loadKDString("核准金额","ApplyBillCoreBillAndConmAmtAuditValidator_10","fi-ap-opplugin");

                // coreBillName stays null for any other type. queryCoreBill only builds infos for
                // these four types.
                String coreBillType =  row.getString("e_corebilltype");
                String coreBillName = null;
                if ("pm_purorderbill".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购订单","ApplyBillCoreBillAndConmAmtAuditValidator_0","fi-ap-opplugin");
                } else if ("conm_purcontract".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("采购合同","ApplyBillCoreBillAndConmAmtAuditValidator_1","fi-ap-opplugin");
                } else if ("sctm_scpo".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("委外采购订单","ApplyBillCoreBillAndConmAmtAuditValidator_2","fi-ap-opplugin");
                } else if ("pm_om_purorderbill".equals(coreBillType)){
                    coreBillName = ResManager.loadKDString("简单委外订单","ApplyBillCoreBillAndConmAmtAuditValidator_3","fi-ap-opplugin");
                }
                boolean isAllowOverPay = coreBillInfo.isAllowOverPay();
				coreBillIds.add(coreBillId);
				// Core bills that allow overpay never get the two core-bill messages. Their rows
				// still fall through to the contract check below.
				if (!isAllowOverPay){
                    if (prePayOverToleranceIds.contains(key)){
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行,按%3$s查询的预付款申请单累计未关闭态%4$s与关闭态已付金额之和与%3$s%5$s预付金额差异超过容差范围，请修改单据或修改容差方案后重试。", "ApplyBillCoreBillAndConmAmtAuditValidator_4","fi-ap-opplugin"),
								billNo, seq, coreBillName, applyAmtField, coreBillNo);
                        addMessage(dataEntity, msg);
                        continue;
                    } else if (sumAmtOverToleranceIds.contains(key)){
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行,按%3$s查询的付款申请单累计未关闭态%4$s与关闭态已付金额之和与%3$s%5$s明细行相同结算组织价税合计汇总值差异超过容差范围，请修改单据或修改容差方案后重试。", "ApplyBillCoreBillAndConmAmtAuditValidator_5","fi-ap-opplugin"),
								billNo, seq, coreBillName, applyAmtField, coreBillNo);
						addMessage(dataEntity, msg);
						continue;
                    }
				}
				//校验采购合同超容差
				Long conmBillId;
				// Purchase orders reach their contract through orderIdToConmIds. For every other
				// type the core bill id itself is looked up in conmBillInfoMap, which is keyed by
				// contract id, so in practice only contract rows find an entry.
				if ("pm_purorderbill".equals(coreBillType)){
					conmBillId = orderIdToConmIds.get(coreBillId);
				} else {
					conmBillId = coreBillId;
				}
				if (conmBillId == null){
					continue;
				}
				ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
				if (conmBillInfo == null){
					continue;
				}
				// The contract's own allow-overpay setting decides here, independently of the core
				// bill's setting checked above.
				boolean conmIsAllowOverPay = conmBillInfo.isAllowOverPay();
				if (conmIsAllowOverPay){
					continue;
				}
				if (!conmSumAmtToleranceIds.contains(conmBillId)){
					continue;
				}
				String conmMsg = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行,按采购合同查询的付款申请单累计未关闭态%3$s与关闭态已付金额之和，与采购合同价税合计差异超过容差范围，请修改单据或修改容差方案后重试。", "ApplyBillCoreBillAndConmAmtAuditValidator_8","fi-ap-opplugin"),
						billNo, seq, applyAmtField);
				addMessage(dataEntity, conmMsg);
            }
        }
    }

	/**
	 * Builds one tolerance request per contract whose summed amount differs from its total, keyed
	 * by the contract id as a Long. The result maps a reason to a list of failing pks. Pks under
	 * "failtomatch" count only when the sum's magnitude exceeds the total: a sum of 120 against
	 * 100 is flagged, 80 against 100 is not. Pks under any other reason are taken as they are.
	 */
	private Set<Long> processConmToleance(Map<Long, ConmBillInfo> conmBillInfoMap, Map<Long, Integer> precisions, Map<Long, Long> supplierMasterIds) {
		Set<Long> overToleranceId = new HashSet<>(16);
		List<Map<String, Object>> conmParams = new ArrayList<>(16);
		ToleranceMatchService service = new ToleranceMatchService();
		for (Map.Entry<Long, ConmBillInfo> conmEntry : conmBillInfoMap.entrySet()) {
			ConmBillInfo conmBillInfo = conmEntry.getValue();
			Map<String, Object> param = new HashMap<>(16);
			BigDecimal controlValue = conmBillInfo.getConmBillSumAmt();
			BigDecimal contrastValue = conmBillInfo.getConmBillAmt();
			// compareTo ignores scale, so 100.00 against 100 counts as equal and the contract is
			// skipped.
			if(controlValue.compareTo(contrastValue) == 0) {
				continue;
			}
			param.put("pk", conmEntry.getKey());
			param.put("bos_org", conmBillInfo.getOrgId());
			// The tolerance scheme is matched on the supplier master id, not the supplier id
			// itself.
			param.put("bd_supplier", supplierMasterIds.get(conmBillInfo.getSupplierId()));
			param.put("controlvalue", controlValue);
			param.put("contrastvalue", contrastValue);
			param.put("bd_currency", conmBillInfo.getCurrencyId());
			param.put("precision",precisions.get(conmBillInfo.getCurrencyId()));
			conmParams.add(param);
		}
		Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract", "aprseleamount", "totalallamount", conmParams);
		for (Map.Entry<String, Object> result : results.entrySet()) {
			String reason = result.getKey();
			// The list is cast to Long here because the pks sent were contract ids, unlike the
			// String keys used in processTolerance.
			List<Long> failToMatchPks  = (List<Long>)result.getValue();
			if ("failtomatch".equals(reason)){
				for (Long conmBillId : failToMatchPks) {
					ConmBillInfo info = conmBillInfoMap.get(conmBillId);
					if (info == null){
						continue;
					}
					BigDecimal controlValue = info.getConmBillSumAmt();
					BigDecimal contrastValue = info.getConmBillAmt();
					if (controlValue.abs().compareTo(contrastValue.abs()) > 0){
						overToleranceId.add(conmBillId);
					}
				}
			} else {
				overToleranceId.addAll(failToMatchPks);
			}
		}
		return overToleranceId;
	}

	/**
	 * Groups the requests by core bill type because each tolerance service call names a single
	 * source entity. With isPrePay true, the control value is the prepayment row sum and the
	 * contrast is the prepayment amount, matched on "payamount". Otherwise the control value is
	 * the row sum of all types and the contrast is the core bill total, matched on
	 * "totalallamount". In both cases the pk is the String key.
	 */
	private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo, Map<Long, Long> supplierMasterIds,
										 Map<Long, Integer> precisions, boolean isPrePay) {
		Set<String> overToleranceId = new HashSet<>(16);
		List<Map<String, Object>> purOrderParams = new ArrayList<>(16);
		List<Map<String, Object>> conmParams = new ArrayList<>(16);
		List<Map<String, Object>> scpoParams = new ArrayList<>(16);
		List<Map<String, Object>> pmomParams = new ArrayList<>(16);
		ToleranceMatchService service = new ToleranceMatchService();
		if (isPrePay){
			for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfo.entrySet()) {
				CoreBillInfo info = infoEntry.getValue();
				// A core bill with no prepayment amount has nothing to compare in this pass.
				if (info.getPreparePayAmt().compareTo(BigDecimal.ZERO) == 0){
					continue;
				}
				// An exact match needs no tolerance lookup and can never be over.
				if (info.getSumPrePayAmt().compareTo(info.getPreparePayAmt()) == 0){
					continue;
				}
				String coreBillType = info.getCoreBillType();
				Map<String, Object> param = new HashMap<>(16);
				param.put("pk", infoEntry.getKey());
				param.put("bos_org", info.getOrgId());

				param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
				param.put("controlvalue", info.getSumPrePayAmt());
				param.put("contrastvalue", info.getPreparePayAmt());
				param.put("bd_currency", info.getCurrencyId());
				param.put("precision",precisions.get(info.getCurrencyId()));

				// Infos of any other type are dropped silently and never reach the service.
				if ("pm_purorderbill".equals(coreBillType)){
					purOrderParams.add(param);
				} else if ("conm_purcontract".equals(coreBillType)){
					conmParams.add(param);
				} else if ("sctm_scpo".equals(coreBillType)){
					scpoParams.add(param);
				} else if ("pm_om_purorderbill".equals(coreBillType)){
					pmomParams.add(param);
				}
			}
			if (purOrderParams.size() > 0){
				// Maps each pk back to its request so loadOverTolerancePk can read the control and
				// contrast values for pks under "failtomatch".
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : purOrderParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "pm_purorderbill",
						"e_approvedseleamt", "payamount", purOrderParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
			if (conmParams.size() > 0){
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : conmParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract",
						"e_approvedseleamt", "payamount", conmParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
			if (scpoParams.size() > 0){
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : scpoParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "sctm_scpo",
						"e_approvedseleamt", "payamount", scpoParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
			if (pmomParams.size() > 0){
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : pmomParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "pm_om_purorderbill",
						"e_approvedseleamt", "payamount", pmomParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
		} else {
			for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfo.entrySet()) {
				CoreBillInfo info = infoEntry.getValue();
				//累计付款申请单总额
				//核准总金额
				if (info.getSumAmt().compareTo(info.getCoreBillAmt()) == 0){
					continue;
				}
				String coreBillType = info.getCoreBillType();
				Map<String, Object> param = new HashMap<>(16);
				param.put("pk", infoEntry.getKey());
				param.put("bos_org", info.getOrgId());
				param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
				param.put("controlvalue", info.getSumAmt());
				param.put("contrastvalue", info.getCoreBillAmt());
				param.put("bd_currency", info.getCurrencyId());
				param.put("precision",precisions.get(info.getCurrencyId()));

				if ("pm_purorderbill".equals(coreBillType)){
					purOrderParams.add(param);
				} else if ("conm_purcontract".equals(coreBillType)){
					conmParams.add(param);
				} else if ("sctm_scpo".equals(coreBillType)){
					scpoParams.add(param);
				} else if ("pm_om_purorderbill".equals(coreBillType)){
					pmomParams.add(param);
				}
			}

			if (purOrderParams.size() > 0){
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : purOrderParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "pm_purorderbill",
						"e_approvedseleamt", "totalallamount", purOrderParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
			if (conmParams.size() > 0){
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : conmParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract",
						"e_approvedseleamt", "totalallamount", conmParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
			if (scpoParams.size() > 0){
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : scpoParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "sctm_scpo",
						"e_approvedseleamt", "totalallamount", scpoParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
			if (pmomParams.size() > 0){
				Map<String, Map<String,Object>> pk2Param = new HashMap<>(16);
				for (Map<String, Object> param : pmomParams) {
					pk2Param.put((String)param.get("pk"),param);
				}
				Map<String, Object> results = service.getAllResult("ap_payapply", "pm_om_purorderbill",
						"e_approvedseleamt", "totalallamount", pmomParams);
				loadOverTolerancePk(pk2Param, results, overToleranceId);
			}
		}
		return overToleranceId;
	}

	/**
	 * Applies the same direction rule as processConmToleance, but for String keys. A "failtomatch"
	 * pk is kept only when |control| > |contrast|, for example control -5 against contrast 3 gives
	 * 5 > 3 and is kept. A pk without a stored request is ignored.
	 */
	private void loadOverTolerancePk(Map<String, Map<String,Object>> pk2Param, Map<String, Object> results,
									 Set<String> overToleranceId) {
		for (Map.Entry<String, Object> result : results.entrySet()) {
			String reason = result.getKey();
			List<String> failToMatchPks = (List<String>) result.getValue();
			if ("failtomatch".equals(reason)) {
				for (String pk : failToMatchPks) {
					Map<String, Object> param = pk2Param.get(pk);
					if (param == null){
						continue;
					}
					BigDecimal controlvalue = (BigDecimal) param.get("controlvalue");
					BigDecimal contrastvalue = (BigDecimal) param.get("contrastvalue");
					if (controlvalue.abs().compareTo(contrastvalue.abs()) > 0) {
						overToleranceId.add(pk);
					}
				}
			} else {
				// Pks under any reason other than "failtomatch" are added with no direction check.
				overToleranceId.addAll(failToMatchPks);
			}
		}
	}

	/**
	 * 获取核准单据的付款申请单明细。
	 * @param coreBillInfoMap 核准单据信息
	 * @param conmBillInfoMap
	 * @param purOrderIds 仅关联一个采购合同的采购订单
	 * @param orderIdToConmIds
	 */
    private void loadNeedCtrlFinBillInfos(Map<String, CoreBillInfo> coreBillInfoMap,
										  Map<Long, ConmBillInfo> conmBillInfoMap, Set<Long> purOrderIds, Map<Long, Long> orderIdToConmIds) {
		// Queries one record per entry row of the payment applications (status other than A) that
		// reference any core bill here, plus the orders in purOrderIds. Each row's amount is added
		// to the matching core bill key, to the prepayment sum when its biztype is "202", and to
		// the linked contract's sum when org, supplier and currency match the contract.
		Set<Long> coreBillIds = new HashSet<>(16);
		// The single-contract orders may not be referenced by the bills being audited. Including
		// them lets their applications count toward the shared contract's sum.
		coreBillIds.addAll(purOrderIds);
        for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = infoEntry.getValue();
			coreBillIds.add(info.getCoreBillId());
        }
        QFilter filter = new QFilter("entry.e_corebillid", "in",coreBillIds);
        filter.and(new QFilter("billstatus", "!=","A"));
		if (minDate != null){
			// The field itself is overwritten with the DateUtils result, so later reads see the
			// converted value.
			minDate = DateUtils.getDataFormat(minDate, true);
			filter.and(new QFilter("applydate", ">=",minDate));
		}
		DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply",
				"id,billstatus,sourcebilltype,settleorg,paycurrency,settlecurrency,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,"+
						"entry.e_approvedseleamt,entry.e_paidamt,entry.e_corebillentryid,entry.id,entry.e_closestatus",
				new QFilter[]{filter});
		for (DynamicObject bill : payBills) {
			Long coreBillId = bill.getLong("entry.e_corebillid");
			Long orgId = bill.getLong("settleorg");
			Long asstactId = bill.getLong("entry.e_asstact");
			Long curBillCurrencyId = bill.getLong("settlecurrency");
			Long payCurrencyId = bill.getLong("paycurrency");
			String closeStatus =  bill.getString("entry.e_closestatus");
			//为关闭态取已付，否则取申请金额
			BigDecimal approvedAmt = "B".equals(closeStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedseleamt");
			String payType = bill.getString("entry.e_paymenttype.biztype");
			// Rows whose core bill is the contract itself were summed in processConmPrePay.
			//统计采购合同付款申请明细行（核准单据=采购订单）累计
			Long conmBillId = orderIdToConmIds.get(coreBillId);
			if (conmBillId != null){
				ConmBillInfo conmBillInfoByCore = conmBillInfoMap.get(conmBillId);
				//结算组织、核准供应商、结算币别与采购合同一致
				if (orgId.equals(conmBillInfoByCore.getOrgId())
						&& asstactId.equals(conmBillInfoByCore.getSupplierId())
						&& curBillCurrencyId.equals(conmBillInfoByCore.getCurrencyId())){
					// This is the only place order-based rows reach the contract sum that
					// processConmTolerance compares with the contract total.
					conmBillInfoByCore.setConmBillSumAmt(conmBillInfoByCore.getConmBillSumAmt().add(approvedAmt));
				}
			}
			// Rows whose org, supplier or currency combination has no info were not requested by
			// the bills being audited. They may already have fed the contract sum above, but are
			// skipped for the core-bill sums.
			String key = coreBillId + "_"+orgId+ "_"+asstactId+ "_"+curBillCurrencyId;
			CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
			if (coreBillInfo == null){
				continue;
			}
			// Once set, the flag stays true for that key, even if other matched rows share one
			// currency.
			if (!payCurrencyId.equals(curBillCurrencyId)){
				coreBillInfo.setDiffCurrency(true);
			}
			//付款申请单明细核准金额之和
			coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
			if ("202".equals(payType)){
				//核准单据付款申请预付款金额
				coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
			}
		}
	}

	/**
	 * 汇总采购合同关联的付款申请单金额，单据状态为D时取已付金额，否则取核准金额
	 * @param conmBillInfoMap
	 */
	private void processConmPrePay(Map<Long, ConmBillInfo> conmBillInfoMap) {
		if (conmBillInfoMap.size() == 0){
			return;
		}
		// keySet is a live view of the map, passed straight into the filter.
		Set<Long> conmBillIds = conmBillInfoMap.keySet();
		QFilter filter = new QFilter("entry.e_corebillid", "in", conmBillIds);
		filter.and(new QFilter("billstatus", "!=","A"));
		if (minDate != null){
			minDate = DateUtils.getDataFormat(minDate, true);
			filter.and(new QFilter("applydate", ">=",minDate));
		}
		DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply",
				"entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,billstatus", new QFilter[]{filter});
		for (DynamicObject bill : applyBills) {
			Long conmBillId = bill.getLong("entry.e_corebillid");
			ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
			if ("D".equals(bill.getString("billstatus"))){
				conmBillInfo.setConmBillSumAmt(
						conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_paidamt")));
			} else {
				conmBillInfo.setConmBillSumAmt(
						conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_approvedseleamt")));
			}
		}
	}

	/**
	 * Sorts the core bill ids from every entry row into one map per type. Each map's value set is
	 * sent to the business service empty. Each service's result list is then fed to
	 * setCoreBillInfoMap in the fixed order orders, contracts, subcontract POs, simple outsourcing
	 * orders. Contracts added while handling orders are therefore already in the map when contract
	 * results arrive.
	 */
	private Map<String, CoreBillInfo> queryCoreBill(Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
		//key 核准单据id + "_" +结算组织_核准供应商_结算币别
		Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
		//采购订单
		Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
		//采购合同
		Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
		//委外采购订单
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
		//委外采购订单(简）
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
             DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                if (coreBillId == 0){
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                if ("pm_purorderbill".equals(coreBillType)) {
                    // A repeated id overwrites its entry with a fresh empty set, so each id is
                    // requested once.
                    coreOrderBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreConBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreOmBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("pm_om_purorderbill".equals(coreBillType)){
                	corePmOmBillInfo.put(coreBillId, new HashSet<>(2));
				}
            }
        }
        if (coreOrderBillInfo.size() > 0){
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService(
					"scmc", "pm", "PurOrderService",
					"queryOverPayParamAndAmount",  new Object[]{coreOrderBillInfo});
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill", conmBillAmtMap, purOrderIds);
		}
		if (coreConBillInfo.size() > 0){
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService(
					"scmc", "conm", "PurConmService",
					"queryOverPayParamAndAmount",  new Object[]{coreConBillInfo});
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract", conmBillAmtMap, purOrderIds);
		}
		if (coreOmBillInfo.size() > 0){
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService(
					"scmc", "sctm", "ScPoService",
					"queryOverPayParamAndAmount",  new Object[]{coreOmBillInfo});
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo", conmBillAmtMap, purOrderIds);
		}
		if (corePmOmBillInfo.size() > 0){
		List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService(
				"scmc", "pm", "OmPurOrderbillService",
				"getOmPurOrderbillInfo",  new Object[]{corePmOmBillInfo});
		setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill", conmBillAmtMap, purOrderIds);
            // When simple outsourcing orders are present, minDate is cleared after their results
            // are processed. Both later queries then run without an apply-date bound.
            minDate = null;
        }
		return coreBillInfoMap;
    }

	/**
	 * 设置核准单据信息，采购合同信息
	 * @param coreBillInfoMap key:核准单据id_结算组织_核准供应商_结算币别
	 * @param params 核准单据信息
	 * @param coreBillType 核准单据类型
	 * @param conmBillAmtMap 采购合同信息
	 * @param purOrderIds 仅关联一个采购合同的采购订单
	 */
	private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params,
									String coreBillType,
									Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
		Set<Long> allConmBillIds = new HashSet<>(16);
		for (Map<String,Object> map : params) {
			boolean isAllowOverPay = (boolean)map.get("isallowoverpay");
			Long id = (Long) map.get("billid");
			Long asstactId = (Long) map.get("invoicesupplier");
			Long currencyId = (Long) map.get("settlecurrency");
			BigDecimal preparePayAmt = (BigDecimal) map.get("sumprepayamount");
			// A missing prepayment amount becomes zero, which the prepayment pass treats as
			// nothing to check.
			if (preparePayAmt == null){
				preparePayAmt = BigDecimal.ZERO;
			}
			Date coreCreateTime = (Date) map.get("createtime");
			// minDate keeps the earliest creation time across all core bills and, below, their
			// linked contracts.
			if (coreCreateTime != null) {
				if (minDate == null) {
					minDate = coreCreateTime;
				} else {
					minDate = minDate.before(coreCreateTime) ? minDate : coreCreateTime;
				}
			}
			List<Map<String,Object>> entrys = (List<Map<String,Object>>) map.get("entryinfo");
			Set<Long> conmBillIds = new HashSet<>(16);
			boolean conmIsAllowOverPay = false;
			BigDecimal conmBillAmt = BigDecimal.ZERO;
			// After the entry loop, orgId holds the last entry's settlement org. The ConmBillInfo
			// created from an order uses that value.
			Long orgId = 0L;
			for (Map<String,Object> entry : entrys) {
				orgId =(Long) entry.get("settleorg");
				String key = id + "_"+orgId+ "_"+asstactId+ "_"+currencyId;
				CoreBillInfo info = coreBillInfoMap.get(key);

				if ("pm_purorderbill".equals(coreBillType)){
					Long conmBillId = (Long) entry.get("conbillid");
					Long conmCurrencyId = (Long) entry.get("consettlecurrency");
					// Contract links in a different settlement currency from the order are
					// ignored, so they neither set minDate nor count as linked contracts.
					if (conmBillId != null && conmCurrencyId.equals(currencyId)){
						Date conmDate = (Date) entry.get("concreatetime");
						if (conmDate != null) {
							if (minDate == null) {
								minDate = conmDate;
							} else {
								minDate = minDate.before(conmDate) ? minDate : conmDate;
							}
						}
						boolean conhasprepay = (boolean) entry.get("conhasprepay");
						if (conhasprepay) {
							allConmBillIds.add(conmBillId);
							conmBillIds.add(conmBillId);
							// When several entries qualify, the last one sets the contract's
							// allow-overpay flag and amount.
							conmIsAllowOverPay = (boolean) entry.get("conisallowoverpay");
							conmBillAmt = (BigDecimal) entry.get("consumamountandtax");
						}
					}
				}
				if (info == null) {
					info = new CoreBillInfo();
					info.setCoreBillId(id);
					info.setAllowOverPay(isAllowOverPay);
					info.setOrgId(orgId);
					info.setCoreBillType(coreBillType);
					info.setSupplierId(asstactId);
					//核准单据明细核准金额之和
					info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
					info.setCurrencyId(currencyId);
					info.setPreparePayAmt(preparePayAmt);
					coreBillInfoMap.put(key, info);
				} else {
					info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal) entry.get("amountandtax")));
				}
				if ("conm_purcontract".equals(coreBillType)){
					ConmBillInfo conmBillInfo = conmBillAmtMap.get(id);
					// A contract with zero prepayment still received its CoreBillInfo above. Only
					// its ConmBillInfo is skipped, so it gets core-bill checks but no contract
					// check.
					if (preparePayAmt.compareTo(BigDecimal.ZERO) == 0){
						continue;
					}
					allConmBillIds.add(id);
					if (conmBillInfo == null){
						conmBillInfo = new ConmBillInfo();
						conmBillInfo.setConmBillId(id);
						conmBillInfo.setAllowOverPay(isAllowOverPay);
						conmBillInfo.setOrgId(orgId);
						conmBillInfo.setSupplierId(asstactId);
						conmBillInfo.setCurrencyId(currencyId);
						conmBillInfo.setConmBillAmt((BigDecimal) entry.get("amountandtax"));
						conmBillAmtMap.put(id, conmBillInfo);
					} else {
						conmBillInfo.setConmBillAmt(conmBillInfo.getConmBillAmt().add((BigDecimal) entry.get("amountandtax")));
					}
				}
			}
			//采购订单只关联一个有预付的采购合同时，记录合同与订单的关系
			if (conmBillIds.size() == 1){
				// conmBillAmt and conmIsAllowOverPay here come from the last qualifying entry of
				// this order.
				Long conmBillId = conmBillIds.iterator().next();
				ConmBillInfo conmBillInfo = conmBillAmtMap.get(conmBillId);
				if (conmBillInfo == null){
					conmBillInfo = new ConmBillInfo();
					conmBillInfo.setConmBillId(conmBillIds.iterator().next());
					conmBillInfo.setAllowOverPay(conmIsAllowOverPay);
					conmBillInfo.setConmBillAmt(conmBillAmt);
					conmBillInfo.setCurrencyId(currencyId);
					conmBillInfo.setSupplierId(asstactId);
					conmBillInfo.setOrgId(orgId);
					conmBillInfo.getOrderBillIds().add(id);
					conmBillAmtMap.put(conmBillId, conmBillInfo);
				} else {
					conmBillInfo.getOrderBillIds().add(id);
				}
			}
		}
		// Rebuilds the links from the purchase order side. Example: if order 7 references
		// contracts A and B, then A and B both leave the contract map, and order 7 does not go
		// into purOrderIds.
		if (allConmBillIds.size() > 0){
			//采购合同所对应的采购订单
			Map<Long, Set<Long>> conmIdToOrderIdsMap = new HashMap<>(16);
			Map<Long, Set<Long>> orderIdToConmIdsMap = new HashMap<>(16);
			Set<Long> orderIds = new HashSet<>(16);
			DynamicObjectCollection purOrderEntrys = QueryServiceHelper.query("pm_purorderbill",
					"id,billentry.conbillid", new QFilter[]{new QFilter("billentry.conbillid", "in", allConmBillIds)});
			for (DynamicObject orderEntry : purOrderEntrys) {
				orderIds.add(orderEntry.getLong("id"));
				Long conmBillId = orderEntry.getLong("billentry.conbillid");
				Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
				if (conmToOrderIds == null){
					conmToOrderIds = new HashSet<>(16);
					conmToOrderIds.add(orderEntry.getLong("id"));
					conmIdToOrderIdsMap.put(conmBillId, conmToOrderIds);
				} else {
					conmToOrderIds.add(orderEntry.getLong("id"));
				}
			}
			for (Map.Entry<Long, ConmBillInfo> conmEntry : conmBillAmtMap.entrySet()) {
				Long conmBillId = conmEntry.getKey();
				Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
				if (conmToOrderIds == null){
					continue;
				}
				conmEntry.getValue().getOrderBillIds().addAll(conmToOrderIds);
			}

			// The second query reads every contract reference of those orders, including contracts
			// outside allConmBillIds. An order also tied to an unrelated contract therefore counts
			// as multi-contract.
			DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill", "id,billentry.conbillid",
					new QFilter[]{new QFilter("id", "in", orderIds)});
			for (DynamicObject order : purOrderBills) {
				//采购订单明细行可以关联多个采购合同。
				Long orderId = order.getLong("id");
				Long conmBillId = order.getLong("billentry.conbillid");
				Set<Long> upConmIds = orderIdToConmIdsMap.get(orderId);
				if (upConmIds == null){
					upConmIds = new HashSet<>(16);
					upConmIds.add(conmBillId);
					orderIdToConmIdsMap.put(orderId, upConmIds);
				} else {
					upConmIds.add(conmBillId);
				}
			}
			Set<Long> hadMultiConmsOrderId = new HashSet<>(16);
			for (Map.Entry<Long, Set<Long>> orderEntry : orderIdToConmIdsMap.entrySet()) {
				if (orderEntry.getValue().size() > 1){
					hadMultiConmsOrderId.add(orderEntry.getKey());
				} else {
					// Orders tied to exactly one contract are added here. loadNeedCtrlFinBillInfos
					// then also queries them.
					purOrderIds.add(orderEntry.getKey());
				}
			}
			Set<Long> hadmulitConmIds = new HashSet<>(16);
			for (Map.Entry<Long, Set<Long>> conmEntry : conmIdToOrderIdsMap.entrySet()) {
				for (Long orderId : hadMultiConmsOrderId) {
					if (conmEntry.getValue().contains(orderId)){
						hadmulitConmIds.add(conmEntry.getKey());
					}
				}
			}
			for (Long conmId : hadmulitConmIds) {
				conmBillAmtMap.remove(conmId);
			}
			// Removes contracts that ended up with no linked orders. This includes a contract
			// referenced directly whose orders were not found by the query above.
			Iterator<Map.Entry<Long, ConmBillInfo>> iterator = conmBillAmtMap.entrySet().iterator();
			while (iterator.hasNext()){
				Map.Entry<Long, ConmBillInfo> next = iterator.next();
				ConmBillInfo conmBillInfo = next.getValue();
				if (conmBillInfo.getOrderBillIds().size() == 0){
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Looks up the amount precision of each settlement currency on the core bill infos, for the
	 * "precision" request field. A currency id not returned by the query maps to nothing, so its
	 * request gets null.
	 */
	private Map<Long, Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {
		Set<Long> currencyIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfo.entrySet()) {
			currencyIds.add(infoEntry.getValue().getCurrencyId());
		}
		Map<Long, Integer> precisions = new HashMap<>(16);
		DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision",
				new QFilter[]{new QFilter("id", "in", currencyIds)});
		for (DynamicObject currency : currencys) {
			precisions.put(currency.getLong("id"), currency.getInt("amtprecision"));
		}
		return precisions;
	}

	/**
	 * Maps each supplier id found on the core bill infos to its master id. A supplier not returned
	 * by the query gives a null "bd_supplier" in the request.
	 */
	private Map<Long, Long> getSupplierMasterId(Map<String, CoreBillInfo> coreBillInfo) {
		Set<Long> supplierIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfo.entrySet()) {
			supplierIds.add(infoEntry.getValue().getSupplierId());
		}
		Map<Long, Long> supplierMasterIds = new HashMap<>(16);
		DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier",
				"id,masterid", new QFilter[]{new QFilter("id", "in", supplierIds)});
		for (DynamicObject supplier : suppliers) {
			supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
		}
		return supplierMasterIds;
	}
}
