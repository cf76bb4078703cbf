/*
 * Validates changes to the receipt information of payment application bills ("ap_payapply"). The
 * validator first gathers every downstream "cas_paybill" and "ap_payapplychange" bill of the
 * selected bills, with their statuses, in batched queries. It then checks each bill in three
 * stages. The bill must have status C or E and at least one entry whose locked and paid amounts
 * are both zero. No downstream payment bill may be in status A, B, C, E or J. Every downstream
 * change bill must be in status C or E. A bill that fails any stage gets the same localized error
 * message.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 付款申请单收款信息变更校验
 */
public class ApplyRecInfoChangeOp extends AbstractOperationServicePlugIn {


	/**
	 * Adds the entry amounts and the bill status to the loaded fields, because the validator reads
	 * them from the data entities rather than querying them again.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		//实付金额
		lst.add("e_paidamt");
		//预占用金额
		lst.add("lockedamt");
		lst.add("billstatus");


	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				// A set, so a bill that appears twice is looked up only once downstream.
				Set<Long> applyIds = new HashSet<Long>(dataEntities.length);
				for (ExtendedDataEntity dataEntity :
						dataEntities) {
					DynamicObject applyPayBill = dataEntity.getDataEntity();
					applyIds.add(applyPayBill.getLong("id"));
				}
				// Each map goes from a source apply bill id to the ids of its direct downstream
				// bills of one type; either map may be null, which is checked before use.
				Map<Long, Set<Long>> applyTarMap = BOTPHelper.findDirtTargetBillIds
						("ap_payapply", applyIds.toArray(new Long[0]), "cas_paybill", "cas_paybill");
				Map<Long, Set<Long>> applyChangeMap = BOTPHelper.findDirtTargetBillIds
						("ap_payapply", applyIds.toArray(new Long[0]), "ap_payapplychange", "ap_payapplychange");
				// Downstream payment bill ids of all apply bills are merged, so their statuses
				// come from one query instead of one per bill.
				Set<Long> allTarBillIds = new HashSet<Long>(10);
				if (applyTarMap != null) {
					Iterator<Map.Entry<Long, Set<Long>>> entryIt = applyTarMap.entrySet().iterator();
					while (entryIt.hasNext()) {
						Map.Entry<Long, Set<Long>> entrybill = entryIt.next();
						allTarBillIds.addAll(entrybill.getValue());
					}
				}
				DynamicObjectCollection casColls = QueryServiceHelper.query("cas_paybill", "id,sourcebilltype,sourcebillid,billstatus",
						new QFilter[]{new QFilter("id", "in", allTarBillIds)});
				Map<Long, String> casStatusMap = new HashMap<Long, String>(8);
				for (DynamicObject casBill : casColls) {
					String billStatus = casBill.getString("billstatus");
					Long casId = casBill.getLong("id");
					casStatusMap.put(casId, billStatus);
				}

				//applychange
				Set<Long> changeTarBillIds = new HashSet<Long>(10);
				if (applyChangeMap != null) {
					Iterator<Map.Entry<Long, Set<Long>>> changeIt = applyChangeMap.entrySet().iterator();
					while (changeIt.hasNext()) {
						Map.Entry<Long, Set<Long>> changeBill = changeIt.next();
						changeTarBillIds.addAll(changeBill.getValue());
					}
				}
				DynamicObjectCollection applyChangeBills = QueryServiceHelper.query("ap_payapplychange", "id,billstatus",
						new QFilter[]{new QFilter("id", "in", changeTarBillIds)});
				// Collectors.toMap throws IllegalStateException if the same id comes back twice,
				// so this relies on the query returning one row per change bill.
				Map<Long, String> applyStuMap = applyChangeBills.stream().collect(Collectors.toMap(
						dynObj -> dynObj.getLong("id"),
						dynObj -> dynObj.getString("billstatus")
				));
				String errorMessage = null;
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject applyPayBill = dataEntity.getDataEntity();
					// Starts as not allowed; only the entry loop below can set it to true, and the
					// later stages can only turn it back to false.
					boolean isChange = false;
					String billStatus = applyPayBill.getString("billstatus");
					Long applyId = applyPayBill.getLong("id");
					DynamicObjectCollection entryColls = (DynamicObjectCollection) applyPayBill.get("entry");
					for (DynamicObject entry : entryColls) {
						BigDecimal lockAmt = entry.getBigDecimal("lockedamt");
						BigDecimal payAmt = entry.getBigDecimal("e_paidamt");
						// compareTo is used instead of equals so that the scale of the amount does
						// not matter: new BigDecimal("0.00").equals(BigDecimal.ZERO) is false, but
						// compareTo returns 0.
						if (lockAmt.compareTo(BigDecimal.ZERO) == 0 && payAmt.compareTo(BigDecimal.ZERO) == 0) {
							// The status test sits inside the loop, so a bill whose status is not
							// C or E never passes, whatever its entries hold. The loop stops at
							// the first entry that qualifies.
							if ("C".equals(billStatus) || "E".equals(billStatus)) {
								isChange = true;
								break;
							}
						}
					}
					//cas
					if (applyTarMap != null && applyTarMap.size() > 0 && isChange) {
						Set<Long> tarCasIdSet = applyTarMap.get(applyId);
						if (tarCasIdSet != null) {
							Iterator<Long> tarIt = tarCasIdSet.iterator();
							while (tarIt.hasNext()) {
								Long casId = tarIt.next();
								String status = casStatusMap.get(casId);
								//下游付款单处于这些状态时不允许变更
								if ("A".equals(status) || "B".equals(status)
										|| "C".equals(status) || "E".equals(status)
										|| "J".equals(status)) {
									isChange = false;
									break;
								}
							}
						}
					}
					//applyChange
					if (applyChangeMap != null && applyChangeMap.size() > 0 && isChange) {
						Set<Long> tarChangeIdSet = applyChangeMap.get(applyId);
						if (tarChangeIdSet != null) {
							Iterator<Long> tarIt = tarChangeIdSet.iterator();
							while (tarIt.hasNext()) {
								Long changeId = tarIt.next();
								String status = applyStuMap.get(changeId);
								if (!("C".equals(status) || "E".equals(status))) {
									isChange = false;
									break;
								}
							}
						}
					}

					// Errors are added per entity, so in a batch only the failing bills are
					// rejected and the others pass.
					if (!isChange) {
						errorMessage = String.format(ResManager.loadKDString("付款申请单已审核且下游不存在未审核的收款信息变更单时，相同收款供应商、往来账户与往来银行的已付金额合计与关联付款金额合计均为0的数据才允许进行收款信息变更。"
								, "ApplyRecInfoChangeOp_0",
								"fi-ap-opplugin",
								new Object[]{}));
						this.addErrorMessage(dataEntity, errorMessage);
					}
				}


			}
		});
	}


}
