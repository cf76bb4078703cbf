/*
 * Validates payable bills as they are imported. Bills of the IMPORT source type get row checks on
 * measure unit range, configuration code and material flags tied to business type numbers, and
 * then dataCheck runs with an initialization helper cached per organization. Bills of the GLIMPT
 * source type are only checked for the "ApFin_borr_BT_S" bill type. dataCheck stops at the first
 * failing rule by throwing a KDBizException, catches it itself and returns its message, while the
 * row checks add a message for every failing row.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class FinApBillImportValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] datas = this.dataEntities;
		// Holds one InitHelper per organization, stored only when its init id is non-empty, so an
		// organization without one gets a new helper for each of its bills.
		Map<Long, InitHelper> initMap = new HashMap<Long,InitHelper>();
		// The same map is passed to checkMeasureUnitRange for every imported bill and is then read
		// by material id in the row loop.
		Map<Long, Set<Long>> measureUnitIds = new HashMap<Long,Set<Long>>();
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			long orgPk = bill.getLong("org.id");
			String billSrctype = bill.getString("billsrctype");
			DynamicObject bizType = bill.getDynamicObject("biztype");
			if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
				// Must run before the loop, which looks up each material's usable unit ids in the
				// map this call is given.
				FormServiceHelper.checkMeasureUnitRange(entries,"material", measureUnitIds);
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject row = entries.get(i);
					// 计价单位范围校验
					DynamicObject material = row.getDynamicObject("material");
					DynamicObject measureUnit = row.getDynamicObject("measureunit");
					// Unit range is checked only when the row has both a material and a measure
					// unit; row numbers in messages are i + 1, so they start at 1.
					if (material != null && measureUnit != null) {
						Long materialId = material.getLong("id");
						Set<Long> usableUnitIds = measureUnitIds.get(materialId);
						if (!usableUnitIds.contains(measureUnit.getLong("id"))) {
							this.addMessage(data, String.format(
									ResManager.loadKDString("第%s行分录，计价单位不在物料可用的计量单位范围内。", "FinApBillImportValidator_6", "fi-ap-opplugin", new Object[0]),
									i + 1));
						}
					}
					// 配置号校验
					if(material!= null) {
						String configproperty = material.getString("configproperties");
						DynamicObject configuredcode = row.getDynamicObject("configuredcode");
						// When the material's config property is "2", the row needs a
						// configuration code whose material number equals the material's own
						// number; otherwise any configuration code on the row is cleared rather
						// than reported.
						if ("2".equals(configproperty)) { // 按物料上的配置属性
							if (EmptyUtils.isNotEmpty(configuredcode)) {
								if (!material.getString("number").equals(configuredcode.getString("material.number"))) {
									this.addMessage(data, String.format(
											ResManager.loadKDString("【明细】第%s行，导入的【配置号】与物料不匹配。", "FinApBillImportValidator_8", "fi-ap-opplugin", new Object[0]), i + 1));
								}
							} else {	
								this.addMessage(data, String.format(
										ResManager.loadKDString("【明细】第%s行【配置号】不能为空。", "FinApBillImportValidator_9", "fi-ap-opplugin", new Object[0]), i + 1));
							}
						} else {
							if (EmptyUtils.isNotEmpty(configuredcode)) {
								row.set("configuredcode", null);
							}
						}
						
						// 物料类型校验
						if (EmptyUtils.isNotEmpty(bizType)) {
							// Business type numbers 604 or 6041 require the material's
							// enableproduct flag, and 115 or 1151 require enableoutsource; a bill
							// without a business type skips both checks.
							if (("604".equals(bizType.getString("number"))
									|| "6041".equals(bizType.getString("number")))) {
								if (!material.getBoolean("enableproduct")) {
									String msg = String.format(ResManager.loadKDString("第%s行分录，业务类型为工序委外或工序委外退货时，导入的物料必须为【可生产】物料。",
											"FinApBillImportValidator_10", "fi-ap-opplugin", new Object[0]), i + 1);
									this.addMessage(data, msg);
								}
							}
							if (("115".equals(bizType.getString("number"))
									|| "1151".equals(bizType.getString("number")))) {
								if (!material.getBoolean("enableoutsource")) {
									String msg = String.format(ResManager.loadKDString("第%s行分录，业务类型为委外采购或委外采购退货时，导入的物料必须为【可委外】物料。",
											"FinApBillImportValidator_11", "fi-ap-opplugin", new Object[0]), i + 1);
									this.addMessage(data, msg);
								}
							}
						}
					}
				}

				InitHelper init = null;
				if (!initMap.containsKey(orgPk)) {
					init = new InitHelper(orgPk, "ap_init");
					if (!ObjectUtils.isEmpty(init.getInitId())) {
						initMap.put(orgPk, init);
					}
				} else {
					init = initMap.get(orgPk);
				}
				// dataCheck returns null when every rule passes, so an error is added only for a
				// non-empty message.
				String message = this.dataCheck(bill, init);
				if (!StringUtils.isEmpty(message)) {
					this.addErrorMessage(data, message);
				}
			} else if (BillSrcTypeEnum.GLIMPT.getValue().equals(billSrctype)) {
				DynamicObject billtype = bill.getDynamicObject("billtypeid");
				// Imported bills of the GLIMPT source type only have their bill type checked here.
				if ("ApFin_borr_BT_S".equals(billtype.getString("number"))) {
					this.addErrorMessage(data, ResManager.loadKDString("借贷项调整，不能导入期初单据。", "FinApBillImportValidator_0", "fi-ap-opplugin", new Object[0]));
				}
			}
		}
		
	}

	/**
	 * Applies the rules in order: opening-period rules, then detail discount ranges, then payment
	 * plan dates and totals. The first failure is thrown and caught below, so at most one message
	 * comes back per bill.
	 */
	private String dataCheck(DynamicObject bill, InitHelper init) {

		String message = null;
		try {
			// Used only to print the initialization start date in the date error message.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date bizDate = bill.getDate("bizdate");
			// For opening-period bills, the bill date must be strictly before the start date, so a
			// bill date equal to the start date fails because compareTo returns 0, which meets the
			// >= 0 test.
			if (bill.getBoolean("isperiod")) {
				DynamicObject billtype = bill.getDynamicObject("billtypeid");
				if ("ApFin_borr_BT_S".equals(billtype.getString("number"))) {
					throw new KDBizException(
							ResManager.loadKDString("借贷项调整，不能导入期初单据。", "FinApBillImportValidator_0", "fi-ap-opplugin", new Object[0]));
				}
				if (init.isFinishInit()) {
					throw new KDBizException(
							ResManager.loadKDString("已结束初始化不允许导入期初单据。", "FinApBillImportValidator_1", "fi-ap-opplugin", new Object[0]));
				}
				if (bizDate.compareTo(init.getStartDate()) >= 0) {
					throw new KDBizException(
							ResManager.loadKDString("单据日期应小于初始化启用日期（%s）。", "FinApBillImportValidator_2", "fi-ap-opplugin",
									new Object[] { df.format(init.getStartDate()) }));
				}
			}
			boolean isIncludeTax = bill.getBoolean("isincludetax");
			DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("detailentry");
			// Discount checks by mode: PERCENT needs a rate from 0 to 100 inclusive, so 100 passes
			// and 100.01 fails. PERUNIT treats the rate as a per-unit amount bounded by 0 and the
			// tax-inclusive or plain unit price, chosen by isincludetax; with a price of 50, a
			// discount of 50 passes and 51 fails.
			for (int i = 0; i < detailEntries.size(); ++i) {
				DynamicObject detailEntry = detailEntries.get(i);
				int seq = i + 1;
				String detailDiscountMode = detailEntry.getString("discountmode");
				if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERCENT")) {
					BigDecimal detailDiscountRate = detailEntry.getBigDecimal("discountrate");
					if (detailDiscountRate.compareTo(BigDecimal.ZERO) < 0
							|| detailDiscountRate.compareTo(new BigDecimal("100")) > 0) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("“明细”第%s行，“折扣方式“为”折扣率”时，折扣率范围为[0,100]。",
										"FinArBillImportValidator_5", "fi-ar-opplugin"),
								seq));
					}
				} else if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERUNIT")) {
					BigDecimal detailDiscountRate = detailEntry.getBigDecimal("discountrate");
					if (isIncludeTax) {
						BigDecimal detailTaxUnitPrice = detailEntry.getBigDecimal("pricetax");
						if (detailDiscountRate.compareTo(detailTaxUnitPrice) > 0
								|| detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
							throw new KDBizException(String.format(
									ResManager.loadKDString("“明细”第%s行，录入含税单价=是时，单位折扣额需≤含税单价且≥0。",
											"FinApBillImportValidator_12", "fi-ap-opplugin"),
									seq));
						}
					} else {
						BigDecimal detailUnitPrice = detailEntry.getBigDecimal("price");
						if (detailDiscountRate.compareTo(detailUnitPrice) > 0
								|| detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
							throw new KDBizException(String.format(
									ResManager.loadKDString("“明细”第%s行，录入含税单价=否时，单位折扣额需≤单价且≥0。",
											"FinApBillImportValidator_13", "fi-ap-opplugin"),
									seq));
						}
					}
				}
			}
			// Each plan due date may not be later than the bill's due date when both are set, and
			// the plan amounts must add up to the bill's total. For example, with a total of 1000,
			// plans of 400 + 600 pass and 400 + 500 fail; with no plan rows the sum is 0, which
			// passes only for a zero total.
			Date dueDate = bill.getDate("duedate");
			BigDecimal planPricetax = BigDecimal.ZERO;
			DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
			for (int i = 0; i < planEntries.size(); ++i) {
				DynamicObject planEntry = planEntries.get(i);
				int seq = i + 1;
				Date planDuedate = planEntry.getDate("planduedate");
				if (!ObjectUtils.isEmpty(planDuedate) && !ObjectUtils.isEmpty(dueDate)
						&& DateUtils.compareTo(planDuedate, dueDate) > 0) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("“付款计划”第%s行，“付款计划”到期日不能大于到期日。", "FinApBillImportValidator_4",
									"fi-ap-opplugin", new Object[0]),
							seq));
				}
				planPricetax = planPricetax.add(planEntry.getBigDecimal("planpricetax"));
			}
			if (planPricetax.compareTo(bill.getBigDecimal("pricetaxtotal")) != 0) {
				throw new KDBizException(
						ResManager.loadKDString("“付款计划”的“应付金额”合计与整单的“应付金额”不一致。", "FinApBillImportValidator_5", "fi-ap-opplugin", new Object[0]));
			}
		} catch (KDBizException e) {
			// Turns the first rule that failed into the returned message; rules after the throw
			// are not evaluated.
			message = e.getMessage();
		}
		return message;
	}
}
