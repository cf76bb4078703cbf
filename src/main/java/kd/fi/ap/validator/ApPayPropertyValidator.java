/*
 * Checks that each bill's payment property amount-basis flag agrees with the control criterion of
 * the line type on its upstream purchase acceptance bills. Bills are split into those whose source
 * bill type is the acceptance bill itself and those with another non-empty source type, whose
 * acceptance ancestors are found through BOTP links. Bills with no source type, and bills of
 * organisations with parameter ap_025 on, are not checked. All acceptance ids are loaded in one
 * query and reduced to the first entry's control criterion, and each mismatch is reported with
 * addMessage.
 */
package kd.fi.ap.validator;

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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 款项性质校验器
 */
public class ApPayPropertyValidator extends AbstractExecControlValidator {

	/**
	 * 校验单据“款项性质”的“是否金额基准”与上游采购验收单行类型中的控制基准是否一致。
	 */
	@Override
	public void validate() {
		// Caches the ap_025 value per organisation id so the parameter is read once per
		// organisation.
		Map<Long, Boolean> orgMap = new HashMap<>(64);
		BillModel billModel = BillModelFactory.getModel(entityKey);

		List<ExtendedDataEntity> directPmAccept = new ArrayList<>(64);
		List<ExtendedDataEntity> indirectPmAccept = new ArrayList<>(64);
		// 区分来源于采购验收单的明细
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			// 组织参数ap_025启用时不进行校验
			long orgId = entity.getLong(billModel.HEAD_ORG + ".id");
			Boolean enable = orgMap.get(orgId);
			if (enable == null) {
				enable = SystemParameterHelper.getAPBooleanParam(orgId, "ap_025");
				orgMap.put(orgId, enable);
			}
			if (Boolean.TRUE.equals(enable)) {
				continue;
			}
			// 区分直接来源于采购验收单与其他来源的单据
			if ("pm_puracceptbill".equals(entity.getString(billModel.HEAD_SOURCEBILLTYPE))) {
				directPmAccept.add(dataEntity);
			} else if (!ObjectUtils.isEmpty(entity.getString(billModel.HEAD_SOURCEBILLTYPE))) {
				indirectPmAccept.add(dataEntity);
			}
		}
		Set<Long> pmAcceptBillIds = new HashSet<>(64);
		// 提取直接来源的采购验收单id
		if (!directPmAccept.isEmpty()) {
			// Direct bills take the acceptance id straight from their source bill id field.
			pmAcceptBillIds = directPmAccept.stream()
					.map(dataEntity -> dataEntity.getDataEntity().getLong(billModel.HEAD_SOURCEBILLID))
					.collect(Collectors.toSet());
		}
		// 当前单据id：上游采购验收单id集合
		Map<Long, List<Long>> botpRelationMap = new HashMap<>(64);
		if (!indirectPmAccept.isEmpty()) {
			Set<Long> billIdSet = new HashSet<>(8);
			Set<Long> billEntryIdSet = new HashSet<>(8);
			// 收集单据id集合和明细id集合
			for (ExtendedDataEntity dataEntity : indirectPmAccept) {
				DynamicObject entity = dataEntity.getDataEntity();
				billIdSet.add(entity.getLong("id"));
				DynamicObjectCollection entryColl = entity.getDynamicObjectCollection(billModel.ENTRY);
				for (DynamicObject entry : entryColl) {
					billEntryIdSet.add(entry.getLong("id"));
				}
			}
			// Maps each indirect bill's id to the ids of acceptance bills linked upstream of its
			// entries; these ids are then merged into pmAcceptBillIds.
			botpRelationMap = BOTPHelper.loadNearUpBillIds(entityKey, billModel.ENTRY, billIdSet.toArray(new Long[] {}),
					billEntryIdSet.toArray(new Long[] {}), "pm_puracceptbill");
			if (!ObjectUtils.isEmpty(botpRelationMap)) {
				// 将上游采购验收单id放入集合中
				for (Map.Entry<Long, List<Long>> botpEntry : botpRelationMap.entrySet()) {
					pmAcceptBillIds.addAll(botpEntry.getValue());
				}
			}

		}

		// With no acceptance ids at all, neither direct nor indirect bills are checked.
		if (pmAcceptBillIds.isEmpty()) {
			return;
		}
		DynamicObject[] pmAcceptBills = BusinessDataServiceHelper.load("pm_puracceptbill",
				"id,billentry.id,billentry.linetype",
				new QFilter[] { new QFilter("id", "in", pmAcceptBillIds) });
		if (ObjectUtils.isEmpty(pmAcceptBills)) {
			return;
		}
		Map<Long, String> pmAcceptLineTypeMap = new HashMap<>(8);
		// 收集采购验收单id和首行行类型的控制基准
		for (DynamicObject pmAcceptBill : pmAcceptBills) {
			DynamicObjectCollection billEntry = pmAcceptBill.getDynamicObjectCollection("billentry");
			// Only the first entry's line type is used; an acceptance bill without entries is left
			// out of the map, so a lookup of its id yields null.
			if (billEntry.size() > 0) {
				pmAcceptLineTypeMap.put(pmAcceptBill.getLong("id"),
						billEntry.get(0).getString("linetype.controlcriterion"));
			}
		}

		// 直接来源于采购验收单的单据，校验控制基准一致性
		for (ExtendedDataEntity dataEntity : directPmAccept) {
			DynamicObject entity = dataEntity.getDataEntity();

			boolean isBaseAmt = entity.getBoolean(billModel.HEAD_PAYPROPERTY + ".isbasedonamt");
			// 控制基准"1"对应金额基准，"0"对应非金额基准，一致时跳过
			String lineType = pmAcceptLineTypeMap.get(entity.getLong(billModel.HEAD_SOURCEBILLID));
			// Example: an amount-based flag of true passes with criterion "1" and fails with "0";
			// a null criterion fails both branches and produces a message.
			if ((isBaseAmt && "1".equals(lineType)) || (!isBaseAmt && "0".equals(lineType))) {
				continue;
			}
			String message = String
					.format(ResManager.loadKDString(
							"单据编号%s：与上游单据行类型中的控制基准不一致，请修改成一致后再提交。本单据的控制基准由“款项性质”的“是否金额基准”标识决定。",
							"ApPayPropertyValidator_0", "fi-ap-opplugin"), entity.getString(billModel.HEAD_BILLNO));
			addMessage(dataEntity, message);
		}

		// 间接关联采购验收单的单据，校验控制基准一致性
		for (ExtendedDataEntity dataEntity : indirectPmAccept) {

			DynamicObject entity = dataEntity.getDataEntity();

			boolean isBaseAmt = entity.getBoolean(billModel.HEAD_PAYPROPERTY + ".isbasedonamt");
			// Indirect bills with no linked acceptance bill are skipped rather than reported.
			List<Long> pmAcceptIds = botpRelationMap.get(entity.getLong("id"));
			if (ObjectUtils.isEmpty(pmAcceptIds)) {
				continue;
			}
			// The break stops after the first mismatch, so each bill gets at most one message even
			// when several upstream bills disagree.
			for (Long pmAcceptId : pmAcceptIds) {
				String lineType = pmAcceptLineTypeMap.get(pmAcceptId);
				if ((isBaseAmt && "1".equals(lineType)) || (!isBaseAmt && "0".equals(lineType))) {
					continue;
				}
				String message = String
						.format(ResManager.loadKDString(
								"单据编号%s：与上游单据行类型中的控制基准不一致，请修改成一致后再提交。本单据的控制基准由“款项性质”的“是否金额基准”标识决定。",
								"ApPayPropertyValidator_0", "fi-ap-opplugin"), entity.getString(billModel.HEAD_BILLNO));
				addMessage(dataEntity, message);
				// 有一条与上游单据行类型中的控制基准不一致，即可跳过
				break;
			}
		}

	}

	@Override
	public Set<String> preparePropertys() {
		Set<String> selector = new HashSet<>(64);
		selector.add("billno");
		selector.add("payproperty");
		selector.add("sourcebillid");
		selector.add("sourcebilltype");

		return selector;
	}

}
