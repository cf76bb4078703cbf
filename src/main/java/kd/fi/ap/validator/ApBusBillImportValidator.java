/*
 * Validates imported payable business bills and fills in some fields while doing so. Settlement
 * types are resolved once per run: disabled ones are loaded into a map for lookup, and the enabled
 * default fills any bill that has none. Only bills whose source type is import get entry checks on
 * measurement unit, configured code and material flags. These are followed by date checks against
 * the organisation's initialisation state, obtained through an InitHelper cached per organisation.
 * Entry problems go through addMessage, while the outcome of dataCheck is reported through
 * addErrorMessage.
 */
package kd.fi.ap.validator;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 业务单据-导入校验器
 */
public class ApBusBillImportValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.dataEntities;
		// Cache of InitHelper per organisation id, shared by all bills in the run.
		Map<Long, InitHelper> initMap = new HashMap<>();

		// Shared across all bills and passed to checkMeasureUnitRange; the entry loop then reads
		// each material's usable unit ids from it.
		Map<Long, Set<Long>> measureUnitIds = new HashMap<>();
		final QFilter filter = new QFilter("enable", "=", Boolean.FALSE);
		// Holds only disabled settlement types, so containsKey below means the bill's chosen type
		// is disabled.
		Map<Object, DynamicObject> settlementTypeMap = BusinessDataServiceHelper.loadFromCache("bd_settlementtype", "id,number,enable", filter.toArray());
		DynamicObject defaultSettlement = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id", new QFilter[]{
				new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)
		});
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			long orgPk = (Long) bill.getDynamicObject("org").getPkValue();
			String billSrctype = bill.getString("billsrctype");
			DynamicObject bizType = bill.getDynamicObject("biztype");
			if (ObjectUtils.isEmpty(bill.getDynamicObject("settlementtype"))) {
				// When no enabled default exists, the field is set to null explicitly.
				if (ObjectUtils.isEmpty(defaultSettlement)) {
					bill.set("settlementtype", null);
				} else {
					bill.set("settlementtype", defaultSettlement);
				}
			} else {
				DynamicObject settlementType = bill.getDynamicObject("settlementtype");
				Long id = settlementType.getLong("id");
				if (settlementTypeMap.containsKey(id)) {
					this.addMessage(data, String.format(ResManager.loadKDString("单据“结算方式”状态为禁用。",
							"ApBusBillImportValidator_10", "fi-ap-opplugin")));
				}
			}
			if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {

				DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
				FormServiceHelper.checkMeasureUnitRange(entries, "e_material", measureUnitIds);

				for (int i = 0; i < entries.size(); i++) {
					DynamicObject row = entries.get(i);
					DynamicObject material = row.getDynamicObject("e_material");
					DynamicObject measureUnit = row.getDynamicObject("e_measureunit");
					// Rows missing either the material or the unit skip the unit range check.
					if (material != null && measureUnit != null) {
						Long materialId = material.getLong("id");
						Set<Long> usableUnitIds = measureUnitIds.get(materialId);
						if (!usableUnitIds.contains(measureUnit.getLong("id"))) {
							this.addMessage(data, String.format(
									ResManager.loadKDString("第%s行分录，计价单位不在物料可用的计量单位范围内。",
											"ApBusBillImportValidator_4", "fi-ap-opplugin"),
									(i + 1)));
						}
					}

					if (material != null) {
						String configproperty = material.getString("configproperties");
						DynamicObject configuredcode = row.getDynamicObject("configuredcode");
						// Configuration property "2" demands a configured code whose material
						// number equals the row's material number; any other value clears a filled
						// configured code from the row.
						if ("2".equals(configproperty)) {
							if (EmptyUtils.isNotEmpty(configuredcode)) {
								if (!material.getString("number").equals(configuredcode.getString("material.number"))) {
									this.addMessage(data, String.format(
											ResManager.loadKDString("【明细】第%s行，导入的【配置号】与物料不匹配。",
													"ApBusBillImportValidator_6", "fi-ap-opplugin"),
											(i + 1)));
								}
							} else {
								this.addMessage(data, String.format(ResManager.loadKDString("【明细】第%s行【配置号】不能为空。",
										"ApBusBillImportValidator_7", "fi-ap-opplugin"), (i + 1)));
							}
						} else {
							// 非配置属性的物料，清空已填的配置号
							if (EmptyUtils.isNotEmpty(configuredcode)) {
								row.set("configuredcode", null);
							}
						}
						if (EmptyUtils.isNotEmpty(bizType)) {
							// Business type numbers 604 and 6041 require a material flagged
							// enableproduct, and 115 and 1151 require enableoutsource; other types
							// need neither.
							if ("604".equals(bizType.getString("number")) || "6041".equals(bizType.getString("number"))) {
								if (!material.getBoolean("enableproduct")) {
									this.addMessage(data, String.format(
											ResManager.loadKDString(
													"第%s行分录，业务类型为工序委外或工序委外退货时，导入的物料必须为【可生产】物料。",
													"ApBusBillImportValidator_8", "fi-ap-opplugin"),
											(i + 1)));
								}
							}

							if ("115".equals(bizType.getString("number")) || "1151".equals(bizType.getString("number"))) {
								if (!material.getBoolean("enableoutsource")) {
									this.addMessage(data, String.format(
											ResManager.loadKDString(
													"第%s行分录，业务类型为委外采购或委外采购退货时，导入的物料必须为【可委外】物料。",
													"ApBusBillImportValidator_9", "fi-ap-opplugin"),
											(i + 1)));
								}
							}
						}

					}
				}

				InitHelper init = null;
				// An InitHelper is cached only when it has an init id, so an organisation without
				// one gets a new helper for each of its bills.
				if (!initMap.containsKey(orgPk)) {
					init = new InitHelper(orgPk, "ap_init");
					if (!ObjectUtils.isEmpty(init.getInitId())) {
						initMap.put(orgPk, init);
					}
				} else {
					init = initMap.get(orgPk);
				}

				String message = this.dataCheck(bill, init);
				if (!StringUtils.isEmpty(message)) {
					this.addErrorMessage(data, message);

				}
			}
		}
	}

	/**
	 * 单据内容校验
	 * 
	 * @param bill 单据
	 * @param init 组织初始化信息
	 * @return 校验不通过时的提示信息，通过时为null
	 */
	private String dataCheck(DynamicObject bill, InitHelper init) {
		// Each rule throws KDBizException and the catch turns its message into the return value,
		// so the first failing rule ends the check.
		String message = null;
		try {
			Date bizDate = bill.getDate("bizdate");
			// Opening-balance bills (isperiod) are rejected once initialisation is finished, and
			// their bizdate must fall before the start date; for example, with a start date of day
			// 1, a bizdate of the previous day passes but day 1 itself is rejected.
			if (bill.getBoolean("isperiod")) { // 期初单据
				if (init.isFinishInit()) { // 已结束初始化
					throw new KDBizException(ResManager.loadKDString("已结束初始化不允许导入期初单据。",
							"ApBusBillImportValidator_1", "fi-ap-opplugin"));
				}
				if (DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) { // 业务日期大于等于启用日期
					throw new KDBizException(ResManager.loadKDString("业务日期不能大于等于启用日期（%s）。",
							"ApBusBillImportValidator_2", "fi-ap-opplugin", init.getStartDate()));
				}
			} else {
				// Ordinary bills must not be dated before the start date; an empty start date
				// skips this rule.
				Date startDate = init.getStartDate();
				if (!ObjectUtils.isEmpty(startDate) && DateUtils.compareTo(bizDate, startDate) < 0) {
					throw new KDBizException(ResManager.loadKDString("业务日期不能小于当前日期（%s）。",
							"ApBusBillImportValidator_3", "fi-ap-opplugin", startDate));
				}
			}
		} catch (KDBizException e) {
			message = e.getMessage();
		}
		return message;
	}

}
