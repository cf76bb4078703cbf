/*
 * Blocks unaudit of temporary payable bills (ap_busbill) by testing each bill's flags against an
 * ordered list of rules and adding at most one error per bill. Before the loop, getRevalBillMap
 * runs once for the whole batch. It collects the write-off bills that have no srcfinbillid and are
 * neither revaluation nor verify-business bills. It finds their nearest upstream ap_busbill
 * through BOTPHelper and keeps only the upstream bills already flagged hadrevaluation. The last
 * rule reads that map, which is keyed by write-off bill id, to name the revalued upstream bill.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 暂估应付单反审核
 * 
 */
public class ApRevalBusBillUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 冲回单的上游暂估应付单已重估时，不允许反审核
		Map<Long, String> revalBillMap = getRevalBillMap();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isAdjust = bill.getBoolean("isadjust");
			Long srcFinBillId = bill.getLong("srcfinbillid");
			boolean isReval = bill.getBoolean("isrevaluation");
			boolean isVerify = bill.getBoolean("isverifybusiness");
			boolean hadReval = bill.getBoolean("hadrevaluation");
			String billNo = bill.getString("billno");
			// The rules are tested in this order, and each one ends with continue, so a bill that
			// matches an early rule never reaches the later ones.
			if (hadReval) {
				String message = ResManager.loadKDString("单据编号%s：已重估的暂估应付单不允许反审核。", "ApRevalBusBillUnAuditValidator_0",
						"fi-ap-opplugin", new Object[] { billNo });
				addErrorMessage(dataEntity, message);
				continue;
			}

			if (isReval && !isAdjust) {
				String message = ResManager.loadKDString("单据编号%s：重估暂估应付单不允许反审核，若需修改请重新重估。",
						"ApRevalBusBillUnAuditValidator_1", "fi-ap-opplugin", new Object[] { billNo });
				addErrorMessage(dataEntity, message);
				continue;
			}

			// An adjustment bill with a nonzero srcfinbillid is always rejected unless it is a
			// verify-business bill.
			if (isAdjust && srcFinBillId != 0L && !isVerify) {
				String message = ResManager.loadKDString("单据编号%s：单到冲回的单据不允许手工反审核。", "ApRevalBusBillUnAuditValidator_2",
						"fi-ap-opplugin", new Object[] { billNo });
				addErrorMessage(dataEntity, message);
				continue;
			}

			// Adjustment bills with srcfinbillid 0 split on isrevaluation: revaluation write-offs
			// are always rejected, and the others only when the map finds a revalued upstream
			// bill.
			if (isAdjust && srcFinBillId == 0L && isReval && !isVerify) {
				String message = ResManager.loadKDString("单据编号%s：重估业务的冲回单不允许手工反审核。", "ApRevalBusBillUnAuditValidator_3",
						"fi-ap-opplugin", new Object[] { billNo });
				addErrorMessage(dataEntity, message);
				continue;
			}

			if (isAdjust && srcFinBillId == 0L && !isReval && !isVerify) {
				// The bill id is the key because getRevalBillMap stores write-off bill ids as
				// keys.
				String upBillNo = revalBillMap.get(bill.getLong("id"));
				if (upBillNo != null) {
					String message = String.format(ResManager.loadResFormat("单据编号%1$s：上游暂估单%2$s已重估，不允许反审核。",
							"ApRevalBusBillUnAuditValidator_4", "fi-ap-opplugin", new Object[] {}), billNo, upBillNo);
					addErrorMessage(dataEntity, message);
					continue;
				}
			}
		}
	}

	/**
	 * 获取冲回单最近的上游暂估应付单中已重估的单据编号，用于校验
	 */
	private Map<Long, String> getRevalBillMap() {
		Map<Long, String> srcRevalMap = new HashMap<>(2);
		List<Long> busBillIds = new ArrayList<>(2);
		Set<Long> busBillEntryIds = new HashSet<>(2);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject busBill = dataEntity.getDataEntity();
			boolean isAdjust = busBill.getBoolean("isadjust");
			Long srcFinBillId = busBill.getLong("srcfinbillid");
			boolean isReval = busBill.getBoolean("isrevaluation");
			boolean isVerify = busBill.getBoolean("isverifybusiness");
			// These are the same conditions as the last rule in validate, so the map holds only
			// bills that rule will look up.
			if (!isAdjust || srcFinBillId != 0L || isReval || isVerify) {
				continue;
			}
			busBillIds.add(busBill.getLong("id"));
			DynamicObjectCollection entryColl = busBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entryColl) {
				busBillEntryIds.add(entry.getLong("id"));
			}
		}
		// 集合<冲回单ID，上游暂估应付单ID>
		Map<Long, List<Long>> upBusBillIds = BOTPHelper.loadNearUpBillIds("ap_busbill", "entry", busBillIds.toArray(new Long[0]), busBillEntryIds.toArray(new Long[0]), "ap_busbill");
		// With no upstream links, the empty map is returned without querying, and the last rule
		// then never fires.
		if (upBusBillIds.size() == 0) {
			return srcRevalMap;
		}
		Set<Long> allUpBillId = new HashSet<>(upBusBillIds.size());
		Map<Long, List<Long>> upBusBillIdMap = new HashMap<>(2);
		for (Entry<Long, List<Long>> writeOffEntry : upBusBillIds.entrySet()) {
			for (Long billId : writeOffEntry.getValue()) {
				// Reverse map from upstream bill id to its write-off bill ids, so the query result
				// below can be traced back to every bill being checked.
				upBusBillIdMap.computeIfAbsent(billId, k -> new ArrayList<>(2)).add(writeOffEntry.getKey());
				allUpBillId.add(billId);
			}
		}
		// Only upstream bills with hadrevaluation true come back. For example, if write-offs 10
		// and 11 both trace to upstream bill 5 and bill 5 is revalued, both 10 and 11 map to bill
		// 5's number.
		DynamicObjectCollection revalBusBills = QueryServiceHelper.query("ap_busbill", "id,billno",
				new QFilter[] { new QFilter("id", "in", allUpBillId), new QFilter("hadrevaluation", "=", Boolean.TRUE) });
		for (DynamicObject bill : revalBusBills) {
			// 上游单据ID
			Long billId = bill.getLong("id");
			// 冲回单ID
			for (Long woffBillid : upBusBillIdMap.getOrDefault(billId, new ArrayList<>(0))) {
				// If a write-off has several revalued upstream bills, put overwrites, so the last
				// row read decides the number shown.
				srcRevalMap.put(woffBillid, bill.getString("billno"));
			}
		}
		return srcRevalMap;
	}

}
