/*
 * Runs the delete operation for business AP bills. Besides the base validators it adds a payment
 * security audit validator. Inside the operation transaction it makes two passes over the deleted
 * bills. The first pass collects the source bills of revaluation bills and loads them in one call.
 * The second pass clears "hadrevaluation" on those source bills, saves them in one batch, and
 * sends the ids of revaluation bills flagged "isadjust" to a cost-adjustment delete service in a
 * separate transaction.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.validator.BusPaymentSecurityAuditValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 
 * @Description 往来单据删除op插件
 * 
 */
public class BusApBillDeleteOp extends ArapBaseOp {

	/**
	 * 需要把选择的值加到新的集合
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		List<String> lst = e.getFieldKeys();
		
		lst.add("isrevaluation");// 是否重估单，是-删除重估业务状态
		lst.add("hadrevaluation");// 是否已重估
        lst.add("revaluasrcbusbillid"); // 重估前单据id，是-删除重估业务状态
        
		lst.add("isadjust");// 是否调整成本，是-同步删除暂估成本调整单
		
		lst.add("billno");// 单据编号
		lst.add("biztype");// 业务类型
		lst.add("payproperty.isbasedonamt");// 付款性质-是否按金额暂估
		lst.add("org");// 组织
		lst.add("asstact");// 往来户
		lst.add("currency");// 币种
		
		lst.add("entry.e_corebilltype");// 核心单据类型
		lst.add("entry.corebillid");// 核心单据id
		lst.add("entry.corebillentryid");// 核心单据分录id
		lst.add("entry.e_corebillentryseq");// 核心单据分录行号
		
		lst.add("entry.e_pricetaxtotal");// 价税合计
		lst.add("entry.e_baseunitqty");// 基本数量
		lst.add("entry.seq");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Calling super keeps the validators registered by ArapBaseOp alongside the one added
		// here.
		super.onAddValidators(e);
		// 业务付款单删除校验
		e.addValidator(new BusPaymentSecurityAuditValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// 暂估成本调整单
		Set<Long> needInvokeCalBillIds = new HashSet<>(2);
		// 重估前单据
		Map<Long, DynamicObject> srcBusBillMap = new HashMap<>(8);
		// 待更新的单据
		List<DynamicObject> needSaveBills = new ArrayList<>(8);
		Set<Long> revaluaSrcbusBillIds = new HashSet<>(8);
		// First pass: only the ids are collected, so that every source bill comes from a single
		// load. The set also means two revaluation bills with the same source load it once.
		for (DynamicObject bill : dataEntities) {
			// 是否重估单，是-删除重估业务状态
			boolean isRevaluaTion = bill.getBoolean("isrevaluation");
			if (isRevaluaTion) {
				Long revaluaSrcbusBillId = bill.getLong("revaluasrcbusbillid");
				revaluaSrcbusBillIds.add(revaluaSrcbusBillId);
			}
		}
		
		if (!revaluaSrcbusBillIds.isEmpty()) {
			// load is used instead of query because the objects returned are changed and saved
			// back. Only id and hadrevaluation are fetched.
			DynamicObject[] srcBusBills = BusinessDataServiceHelper.load("ap_busbill",
					"id,hadrevaluation", new QFilter[] { new QFilter("id", "in", revaluaSrcbusBillIds) });
			for (DynamicObject srcBusBill : srcBusBills) {
				srcBusBillMap.put(srcBusBill.getLong("id"), srcBusBill);
			}
		}
		
		for (DynamicObject bill : dataEntities) {
			// 是否重估单，是-删除重估业务状态
			boolean isRevaluaTion = bill.getBoolean("isrevaluation");
			// 是否调整成本，是-同步删除暂估成本调整单
			boolean isAdjust = bill.getBoolean("isadjust");
			
			// 是重估单，删除重估业务状态（包括删除暂估成本调整单、是否调整）
			if (isRevaluaTion) {
				if (isAdjust) {
					// The ids collected are those of the deleted revaluation bills themselves, not
					// of their sources. A bill with isadjust but no isrevaluation is not
					// collected.
					needInvokeCalBillIds.add(bill.getLong("id"));
				}

				Long revaluaSrcbusBillId = bill.getLong("revaluasrcbusbillid");
				DynamicObject srcBusBill = srcBusBillMap.get(revaluaSrcbusBillId);
				// A source id that was not found in the load is skipped without error.
				if (srcBusBill != null) {
					srcBusBill.set("hadrevaluation", Boolean.FALSE);
					needSaveBills.add(srcBusBill);
				}
			}
		}

		//统一处理更新
		if (!needSaveBills.isEmpty()) {
			// All source bills are updated in one batch inside the delete's own transaction.
			SaveServiceHelper.update(needSaveBills.toArray(new DynamicObject[0]));
		}
		
		// 在独立事务中删除暂估成本调整单
		if (needInvokeCalBillIds.size() > 0) {
			// TX.requiresNew opens a transaction apart from the delete's. If the remote call
			// fails, that transaction is marked for rollback and the exception is rethrown. It
			// then leaves beginOperationTransaction and fails the delete operation.
			try (TXHandle tx = TX.requiresNew("invokeCal")) {
				try {
					DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostAdjustDeleteService",
							"deleteCostAdjust",
							new Object[] { needInvokeCalBillIds });
				} catch (Exception ex) {
					tx.markRollback();
					throw ex;
				}
			}
		}
	}
	
	
}
