/*
 * Checks self write-off adjustment bills on unaudit and save, and warns when the summed base
 * quantity of temporary payable lines tied to a source bill line would exceed that line's
 * quantity. validate collects the source entry ids of the bills in scope and resolves them through
 * ap_busbill to purchase or inbound source lines. For each source type it then loads the limit
 * quantity and every downstream ap_busbill line through BOTPNewHelper. Next it sums the
 * non-revaluation downstream quantities and compares each sum with its limit. Subclasses change
 * the source types, the quantity column and an extra source filter through the three protected
 * hooks.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPNewHelper;

/**
 * 冲回单反审核（及冲回单保存）校验
 * 汇总来源单据行关联的暂估应付单基本数量，超过来源单据数量时进行提示
 * 
 */
public class ApWoffBillUnauditValidator extends AbstractExecControlValidator {

	/**
	 * Declares the bill fields that validate reads from the data entities so they are loaded
	 * before it runs.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = new HashSet<>(16);
		fields.add("isadjust");
		fields.add("writeoffbusiness");
		fields.add("isverifybusiness");
		fields.add("isselfwoff");
		fields.add("payproperty");
		fields.add("org");
		fields.add("billno");
		fields.add("entry.e_srcentryid");
		return fields;
	}

	@Override
	public void validate() {
		String operateKey = getOperateKey();
		Set<Long> orgIds = new HashSet<>(16);
		// 反审核冲回单的源分录ID
		Set<Long> srcBusEntryIds = new HashSet<>(16);
		// 保存的冲回单的源分录ID
		Set<Long> indirectBusEntryIds = new HashSet<>(16);
		// 本次操作的冲回单
		Map<Long, String> currentBills = new HashMap<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isAdjust = bill.getBoolean("isadjust");
			boolean writeoffbusiness = bill.getBoolean("writeoffbusiness");
			boolean isVerifyBusiness = bill.getBoolean("isverifybusiness");
			boolean isselfwoff = bill.getBoolean("isselfwoff");
			boolean isBasedOnAmt = bill.getBoolean("payproperty.isbasedonamt");
			// This scope filter is repeated in the final loop, so only the same bills are
			// collected and checked.
			if (!isAdjust || isVerifyBusiness || !isselfwoff || isBasedOnAmt) {
				continue;
			}
			orgIds.add(bill.getLong("org.id"));
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
			// On unaudit, each entry's source entry is itself a temporary payable line, so it can
			// be used directly as an ap_busbill entry id.
			if ("unaudit".equals(operateKey) && !writeoffbusiness) {
				currentBills.put(bill.getLong("id"), bill.getString("billno"));
				for (DynamicObject entry : entrys) {
					Long srcEntryId = entry.getLong("e_srcentryid");
					if (srcEntryId != 0L) {
						srcBusEntryIds.add(srcEntryId);
					}
				}
			}
			// On save, each entry's source entry is an ap_busbill line whose own source entry is
			// followed one more step in the query below.
			if ("save".equals(operateKey) && writeoffbusiness) {
				currentBills.put(bill.getLong("id"), bill.getString("billno"));
				for (DynamicObject entry : entrys) {
					// 取原单分录ID
					Long srcEntryId = entry.getLong("e_srcentryid");
					if (srcEntryId != 0L) {
						indirectBusEntryIds.add(srcEntryId);
					}
				}
			}
		}

		// When no bill is in scope for the current operation, the method returns before any query
		// runs.
		if (srcBusEntryIds.size() == 0 && indirectBusEntryIds.size() == 0) {
			return;
		}
		if (indirectBusEntryIds.size() > 0) {
			// 保存时再取源暂估应付单分录的源分录ID
			DataSet indirectBusBills = QueryServiceHelper.queryDataSet("woffunaudit", "ap_busbill", "id,entry.e_srcentryid",
					new QFilter[] { new QFilter("org.id", "in", orgIds), new QFilter("entry.id", "in", indirectBusEntryIds) }, null);
			for (Row row : indirectBusBills) {
				Long srcBusEntryId = row.getLong("entry.e_srcentryid");
				if (srcBusEntryId != 0L) {
					srcBusEntryIds.add(srcBusEntryId);
				}
			}
		}

		// 按应付单来源单据，查出对应的采购单/入库单
		QFilter filter = new QFilter("org.id", "in", orgIds);
		filter.and(new QFilter("entry.id", "in", srcBusEntryIds));
		// 对应的来源单据类型
		filter.and(new QFilter("sourcebilltype", "in", getPurType()));
		DataSet srcBusBills = QueryServiceHelper.queryDataSet("woffunaudit", "ap_busbill",
				"id,entry.e_srcbillid,entry.e_srcentryid,sourcebilltype", new QFilter[] { filter }, null);
		// <来源采购类型，应付单行对应的采购订单上行entryId>
		Map<String, Set<Long>> purType2EntryIds = new HashMap<>(16);
		// <采购订单行entryId，来源采购类型>
		Map<Long, String> purEntryId2Billtypes = new HashMap<>(16);
		// 采购订单Id
		Set<Long> purBillIds = new HashSet<>(16);
		for (Row row : srcBusBills) {
			Long purEntryId = row.getLong("entry.e_srcentryid");
			if (purEntryId == 0L) {
				continue;
			}
			Long purBillId = row.getLong("entry.e_srcbillid");
			purBillIds.add(purBillId);
			String sourceBillType = row.getString("sourcebilltype");
			// A source line that appears in several rows keeps the last type read;
			// purType2EntryIds groups the line ids by type so that each type is queried once.
			purEntryId2Billtypes.put(purEntryId, sourceBillType);
			Set<Long> purEntryIds = purType2EntryIds.get(sourceBillType);
			if (purEntryIds == null) {
				purEntryIds = new HashSet<>(16);
				purEntryIds.add(purEntryId);
				purType2EntryIds.put(sourceBillType, purEntryIds);
			} else {
				purEntryIds.add(purEntryId);
			}
		}
		// 查出采购订单行对应的数量，放进map
		Map<Long, BigDecimal> purEntryQtys = new HashMap<>(16);
		// 用于汇总反冲的基本数量
		Map<Long, BigDecimal> purEntryId2sumQtys = new HashMap<>(16);
		Map<Long, Long> busEntryId2PurEntryIds = new HashMap<>(16);
		Set<Long> allBusEntryIds = new HashSet<>(16);
		// 按类型分批查
		for (Entry<String, Set<Long>> purEntry : purType2EntryIds.entrySet()) {
			String purType = purEntry.getKey();
			Set<Long> purEntryIds = purEntry.getValue();
			// purBillIds holds bill ids of every type; the entry filter narrows them to this
			// type's lines.
			QFilter purFilter = new QFilter("id", "in", purBillIds);
			purFilter.and(new QFilter("billentry.id", "in", purEntryIds));
			// A subclass filter can drop lines here, leaving no quantity in purEntryQtys, and the
			// comparison later skips such lines.
			if (getPurFilter() != null) {
				purFilter.and(getPurFilter());
			}
			// 取出本行id和qty
			DataSet purBills = QueryServiceHelper.queryDataSet("woffunaudit", purType, getSrcSelector(purType),
					new QFilter[] { purFilter }, null);
			for (Row row : purBills) {
				Long entryId = row.getLong("billentry.id");
				// The "qty" column exists only because getSrcSelector aliases the quantity field
				// to that name.
				purEntryQtys.put(entryId, row.getBigDecimal("qty"));
			}
			// 来源单据行的全部下游单据行
			Map<Long, Map<String, List<Long>>> allDownBillEntryIds = BOTPNewHelper.loadAllTargetRowIds(purType, "billentry",
					purBillIds.toArray(new Long[0]), purEntryIds.toArray(new Long[0]));
			// 记录暂估应付单行对应的来源单据行
			for (Entry<Long, Map<String, List<Long>>> downEntry : allDownBillEntryIds.entrySet()) {
				Long purEntryId = downEntry.getKey();
				Map<String, List<Long>> targetBillIds = downEntry.getValue();
				List<Long> busEntryIds = targetBillIds.get("ap_busbill");
				if (busEntryIds == null || busEntryIds.size() == 0) {
					continue;
				}
				for (Long entryId : busEntryIds) {
					allBusEntryIds.add(entryId);
					// Each downstream ap_busbill line maps to one source line; if it traces to
					// several, the last one wins.
					busEntryId2PurEntryIds.put(entryId, purEntryId);
				}
			}
		}
		// 除了重估的单据
		DataSet allBusBills = QueryServiceHelper.queryDataSet("woffunaudit", "ap_busbill", "id,entry.id,entry.e_baseunitqty",
				new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("entry.id", "in", allBusEntryIds), new QFilter("isrevaluation", "=", Boolean.FALSE) }, null);
		for (Row row : allBusBills) {
			Long billId = row.getLong("id");
			// 反审核时排除本次反审核的单据
			if ("unaudit".equals(operateKey) && currentBills.get(billId) != null) {
				continue;
			}
			Long entryId = row.getLong("entry.id");
			Long purEntryId = busEntryId2PurEntryIds.get(entryId);
			if (purEntryId == null) {
				continue;
			}
			BigDecimal busQty = row.getBigDecimal("entry.e_baseunitqty");
			BigDecimal sumQty = purEntryId2sumQtys.getOrDefault(purEntryId, BigDecimal.ZERO);
			// For example, with a source line of 100 and downstream lines of 100 and -100,
			// unauditing the -100 write-off leaves a sum of 100, which is not over the limit; an
			// extra downstream line of 30 would make the sum 130 and trigger the message.
			purEntryId2sumQtys.put(purEntryId, sumQty.add(busQty));
		}
		// 保存时加上本次保存单据的基本数量
		if ("save".equals(operateKey)) {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject bill = dataEntity.getDataEntity();
				if (currentBills.get(bill.getLong("id")) != null) {
					DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
					for (DynamicObject entry : entrys) {
						// 取原单分录entryId
						Long srcEntryId = entry.getLong("e_srcentryid");
						if (srcEntryId == 0L) {
							continue;
						}
						// 取得当前关联的应付单行对应的采购订单行
						Long purBillEntryId = busEntryId2PurEntryIds.get(srcEntryId);
						if (purBillEntryId == null) {
							continue;
						}
						// A saved entry is added only where a sum already exists, so a source line
						// that has no other downstream rows is never flagged on save.
						BigDecimal purSumQty = purEntryId2sumQtys.get(purBillEntryId);
						if (purSumQty != null) {
							// 加上当前保存的基本数量
							purEntryId2sumQtys.put(purBillEntryId, purSumQty.add(entry.getBigDecimal("e_baseunitqty")));
						}
					}
				}
			}
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isAdjust = bill.getBoolean("isadjust");
			boolean writeoffbusiness = bill.getBoolean("writeoffbusiness");
			boolean isVerifyBusiness = bill.getBoolean("isverifybusiness");
			boolean isselfwoff = bill.getBoolean("isselfwoff");
			boolean isBasedOnAmt = bill.getBoolean("payproperty.isbasedonamt");
			if (!isAdjust || isVerifyBusiness || !isselfwoff || isBasedOnAmt) {
				continue;
			}
			// Each bill is checked only under the operation that collected its entries above.
			if ("unaudit".equals(operateKey) && writeoffbusiness) {
				continue;
			}
			if ("save".equals(operateKey) && !writeoffbusiness) {
				continue;
			}
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
			String billNo = bill.getString("billno");
			for (DynamicObject entry : entrys) {
				Long entryId = entry.getLong("id");
				Long srcEntryId = entry.getLong("e_srcentryid");
				if ("save".equals(operateKey)) {
					// On save, lookups use the original temporary payable line rather than the new
					// write-off line, which has no entry in busEntryId2PurEntryIds.
					entryId = srcEntryId;
				}
				// 应付单对应的采购订单行
				Long purBillEntryId = busEntryId2PurEntryIds.get(entryId);
				if (purBillEntryId == null) {
					continue;
				}
				BigDecimal purQty = purEntryQtys.get(purBillEntryId);
				BigDecimal purSumQty = purEntryId2sumQtys.get(purBillEntryId);
				// 数量符号相反或汇总数量超过来源单据数量时提示
				if (purQty == null || purSumQty == null || (purQty.multiply(purSumQty).compareTo(BigDecimal.ZERO) >= 0 && purQty.abs().compareTo(purSumQty.abs()) >= 0)) {
					continue;
				} else {
					// The source type only selects the message wording. Order types, including any
					// type not listed, name the limit as the upper receive quantity, which matches
					// the subclass selector.
					String purType = purEntryId2Billtypes.getOrDefault(purBillEntryId, "im_purinbill");
					String qtyField = ResManager.loadKDString("基本数量", "ApWoffBillUnauditValidator_8", "fi-ap-opplugin", new Object[] {});
					String purBillName;
					if ("im_purinbill".equals(purType)) {
						purBillName = ResManager.loadKDString("采购入库单", "ApWoffBillUnauditValidator_0", "fi-ap-opplugin", new Object[] {});
					} else if ("im_purreceivebill".equals(purType)) {
						purBillName = ResManager.loadKDString("采购收货单", "ApWoffBillUnauditValidator_1", "fi-ap-opplugin", new Object[] {});
					} else if ("im_ospurinbill".equals(purType)) {
						purBillName = ResManager.loadKDString("委外采购入库单", "ApWoffBillUnauditValidator_2", "fi-ap-opplugin", new Object[] {});
					} else if ("im_mdc_omcmplinbill".equals(purType)) {
						purBillName = ResManager.loadKDString("委外完工入库单", "ApWoffBillUnauditValidator_3", "fi-ap-opplugin", new Object[] {});
					} else if ("pm_purorderbill".equals(purType)) {
						qtyField = ResManager.loadKDString("收货上限数量", "ApWoffBillUnauditValidator_9", "fi-ap-opplugin", new Object[] {});
						purBillName = ResManager.loadKDString("采购订单", "ApWoffBillUnauditValidator_4", "fi-ap-opplugin", new Object[] {});
					} else if ("conm_purcontract".equals(purType)) {
						purBillName = ResManager.loadKDString("采购合同", "ApWoffBillUnauditValidator_5", "fi-ap-opplugin", new Object[] {});
					} else if ("sctm_scpo".equals(purType)) {
						qtyField = ResManager.loadKDString("收货上限数量", "ApWoffBillUnauditValidator_9", "fi-ap-opplugin", new Object[] {});
						purBillName = ResManager.loadKDString("委外采购订单", "ApWoffBillUnauditValidator_6", "fi-ap-opplugin", new Object[] {});
					} else {
						qtyField = ResManager.loadKDString("收货上限数量", "ApWoffBillUnauditValidator_9", "fi-ap-opplugin", new Object[] {});
						purBillName = ResManager.loadKDString("简单委外订单", "ApWoffBillUnauditValidator_7", "fi-ap-opplugin", new Object[] {});
					}
					String message = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的暂估应付单基本数量之和超过%2$s%3$s，请反审核其他非冲回单的暂估应付单后重试。",
							"ApWoffBillUnauditValidator_10", "fi-ap-opplugin", new Object[] {}), billNo, purBillName, qtyField);
					addMessage(dataEntity, message);
					// After the first failing entry, the loop stops, so each bill gets at most one
					// message.
					break;
				}
			}
		}
	}

	/**
	 * A null return means no extra filter is added to the source bill query.
	 */
	protected QFilter getPurFilter() {
		return null;
	}

	/**
	 * The selector must return billentry.id and a quantity aliased as qty, because validate reads
	 * those two column names.
	 */
	protected String getSrcSelector(String purType) {
		return "billno,billentry.id,billentry.baseqty qty";
	}

	/**
	 * The default source types are inbound and receipt bills, whose limit is read from baseqty.
	 */
	protected Object getPurType() {
		// 应付单来源单据
		return new String[] { "im_purinbill", "im_purreceivebill", "im_ospurinbill", "im_mdc_omcmplinbill" };
	}

}
