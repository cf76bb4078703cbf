/*
 * Runs after payable bills are deleted from the list. Inside the transaction it restores locked
 * amounts on source payable bills for deleted bills created by endorsement transfer. It then tells
 * the purchase service which source entries lost their bill. Transfer bills are split by creation
 * time against an upgrade time. Older ones release locks and restore plan amounts row by row, and
 * newer ones are reversed against their source bills grouped by org. After the transaction, the
 * cache of appended rows is removed for bills with more than rowCountOneBatch detail rows.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.fin.PlanEntryDisposer;
import kd.fi.ap.validator.FinApListDeleteValidator;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.validator.BillVerifyAndSettleRecordValidator;

/**
 * description: 应付单列表删除op
 *
 */
public class FinApListDeleteOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(FinApListDeleteOp.class);
	// 触发读取缓存暂存表阈值
	private static final int rowCountOneBatch = 2000;

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FinApListDeleteValidator());
		// 校验单据核销、结算记录
		e.addValidator(new BillVerifyAndSettleRecordValidator(false));
		e.addValidator(new FinPaymentSecurityAuditValidator());
	}

	/**
	 * 删除：回写源单锁定金额，对调整计划进行释放、更新采购对映票的分录信息
	 *
	 * @param e 操作事务后置事件参数
	 */
	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		logger.info("FinApListDeleteOp.endOperationTransaction start");
		// 对背书转让生成的单据，回写源单锁定金额
		logger.info("FinApListDeleteOp.endOperationTransaction writeBackSrcBillLockAmt start");
		// Only bills flagged istanspay are handled as endorsement transfer bills.
		final List<DynamicObject> transferBills = Arrays.stream(bills).filter(bill -> bill.getBoolean("istanspay"))
				.collect(Collectors.toList());
		writeBackSrcBillLockAmt(transferBills);
		logger.info("FinApListDeleteOp.endOperationTransaction writeBackSrcBillLockAmt end");
		// 更新采购侧源单的发票分录信息
		logger.info("FinApListDeleteOp.endOperationTransaction updatePurInvoiceEntry start");
		this.updatePurInvoiceEntry(bills);
		logger.info("FinApListDeleteOp.endOperationTransaction updatePurInvoiceEntry end");
		logger.info("FinApListDeleteOp.endOperationTransaction end");
	}

	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 分录行数超过阈值的单据，清除追加分录行的缓存
		this.removeCache(e.getDataEntities());
	}

	/**
	 * 单据删除调用背书转让生成的单据，回写源单的转让锁定金额和转让锁定基本币金额
	 *
	 * @param transferBills 背书转让生成的单据
	 */
	private void writeBackSrcBillLockAmt(List<DynamicObject> transferBills) {
		// With no transfer bills, no lock is taken and nothing is written back.
		if (ObjectUtils.isEmpty(transferBills)) {
			return;
		}
		// 源单
		Set<Long> srcFinApBillIds = new HashSet<>(64);
		// 获取需要更新的源单的id
		for (DynamicObject transferBill : transferBills) {
			DynamicObjectCollection detailEntry = transferBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject detailRow : detailEntry) {
				// Source bill ids are gathered from every transfer bill, old or new, so the mutex
				// below covers all source bills before either write-back path runs.
				srcFinApBillIds.add(detailRow.getLong("e_sourcebillid"));
			}
		}
		// 更新源单锁定以及已结算的金额前加锁，锁定粒度是应付单
		CommonSettleServiceHelper.settleAddMutexCtrlInTX(srcFinApBillIds, "ap_finapbill", false);
		// 获取新老结算方式的单据升级时间节点
		Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V5.0.023_DataUpgrade");
		// 如果获取时间节点为null, 保底用2023-07-10
		upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-07-10", "yyyy-MM-dd") : upgradeTime;
		// 按照新老方式进行拆分
		List<DynamicObject> oldWriteBackBills = new ArrayList<>(64);
		List<DynamicObject> newWriteBackBills = new ArrayList<>(64);
		// A bill whose createtime equals the upgrade time goes to the new path because the
		// comparison is >=; a null upgrade time has already been replaced by a fixed fallback
		// time.
		for (DynamicObject transferBill : transferBills) {
			// 如果单据创建时间>=升级时间，按照新的方式处理，否则按照老的方式处理
			if (transferBill.getDate("createtime").compareTo(upgradeTime) >= 0) {
				newWriteBackBills.add(transferBill);
			} else {
				oldWriteBackBills.add(transferBill);
			}
		}
		if (!oldWriteBackBills.isEmpty()) {
			// Old bills are handled row by row before the new path starts.
			writeBackSrcBillLockAmtOld(oldWriteBackBills);
		}
		// 新数据结算
		if (ObjectUtils.isEmpty(newWriteBackBills)) {
			return;
		}
		// 源单信息
		Set<Long> srcBillIds = new HashSet<>(64);
		// Unlike srcFinApBillIds, only the source bills of new-path transfer bills are collected
		// here.
		for (DynamicObject needDisposeBill : newWriteBackBills) {
			DynamicObjectCollection detailEntry = needDisposeBill
					.getDynamicObjectCollection("detailentry");
			for (DynamicObject detailRow : detailEntry) {
				srcBillIds.add(detailRow.getLong("e_sourcebillid"));
			}
		}
		String selectors = String.join(",",
				FinApBillHandleHelper.getLockWBSelector());
		// Loaded with the lock write-back fields that onPreparePropertys also requests.
		DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill", selectors,
				new QFilter[]{new QFilter("id", "in", srcBillIds)});
		// If none of the source bills can be loaded, the new-path write-back is skipped.
		if (ObjectUtils.isEmpty(srcBills)) {
			return;
		}

		//根据财务组织分类
		Map<Long, List<DynamicObject>> srcBillsGroupByOrg = Arrays.stream(srcBills)
				.collect(Collectors.groupingBy(bill -> bill.getLong("org.id"),
						HashMap::new, Collectors.toList()));

		// Each org group of source bills is passed the whole list of new transfer bills, not only
		// those that point at that group.
		for (Map.Entry<Long, List<DynamicObject>> orgSrcBillsEntry : srcBillsGroupByOrg.entrySet()) {
			List<DynamicObject> sourceBills = orgSrcBillsEntry.getValue();
			// 恢复锁定金额以及已结算金额
			ApTransferWBFinBillServiceHelper.inverseWriteBack(sourceBills.toArray(new DynamicObject[0]), newWriteBackBills);
		}
	}

	/**
	 * 删除背书转让单据，回写源单的转让锁定金额和转让锁定基本币金额（老方式）
	 */
	private void writeBackSrcBillLockAmtOld(List<DynamicObject> oldReleaseUpBills) {
		// One disposer serves every row; its selectors decide which fields each source bill is
		// loaded with.
		EntryDisposer planEntryDisposer = new PlanEntryDisposer();
		for (DynamicObject bill : oldReleaseUpBills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject entry : entrys) {
				// The row's price-tax total is both released from the source entry's lock and
				// deducted through the plan disposer.
				BigDecimal amount = entry.getBigDecimal("e_pricetaxtotal");
				// 释放锁定金额
				FinApBillHandleHelper.disposeLockedAmt(entry.getLong("e_sourcebillentryid"), amount,
						Boolean.FALSE);
				// 调整计划锁定金额的恢复
				Long srcId = entry.getLong("e_sourcebillid");
				Collection<String> disposeSelectors = planEntryDisposer.getSelectors();
				// The source bill is loaded and saved once per detail row, so two rows of the same
				// source bill cause two loads and two saves.
				DynamicObject finBill = BusinessDataServiceHelper.loadSingle(srcId, "ap_finapbill",
						String.join(",", disposeSelectors));
				// 核减需要分配的单据
				planEntryDisposer.deleteDispose(finBill, amount);
				// 保存源单据
				SaveServiceHelper.save(new DynamicObject[]{finBill});
			}
		}
	}

	/**
	 * 更新采购侧源单的发票分录信息
	 *
	 * @param bills 删除单据
	 */
	private void updatePurInvoiceEntry(DynamicObject[] bills) {
		// Stays false if the purchase service call throws, in which case no map is filled and no
		// update is sent.
		boolean isCQConfig = false;
		Map<String, Map<Long, List<Long>>> param = new HashMap<String, Map<Long, List<Long>>>(2);
		Map<Long, List<Long>> imPurreceiveMap = new HashMap<Long, List<Long>>(8);
		Map<Long, List<Long>> imPurinMap = new HashMap<Long, List<Long>>(8);
		Map<Long, List<Long>> pmPuracceptMap = new HashMap<Long, List<Long>>(8);
		Map<Long, List<Long>> omcmPlinMap = new HashMap<Long, List<Long>>(8);
		// 判断是否为常青版配置，采购服务不可用时只记录日志
		try {
			isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
					"isCQConfig", new Object[0]);
		} catch (Exception exc) {
			logger.info(exc.getMessage());
		}

		for (DynamicObject bill : bills) {
			if (isCQConfig) {
				String sourceBillType = bill.getString("sourcebilltype");
				// Only these four source bill types are passed on; bills with any other source
				// type are ignored.
				if ("im_purreceivebill".equals(sourceBillType)) {
					this.fillBillMap(imPurreceiveMap, bill);
				} else if ("im_purinbill".equals(sourceBillType)) {
					this.fillBillMap(imPurinMap, bill);
				} else if ("pm_puracceptbill".equals(sourceBillType)) {
					this.fillBillMap(pmPuracceptMap, bill);
				} else if ("im_mdc_omcmplinbill".equals(sourceBillType)) {
					this.fillBillMap(omcmPlinMap, bill);
				}
			}
		}

		// Only non-empty maps are added, keyed by source bill type, so the service receives only
		// the types that occur.
		if (imPurreceiveMap.size() > 0) {
			param.put("im_purreceivebill", imPurreceiveMap);
		}
		if (imPurinMap.size() > 0) {
			param.put("im_purinbill", imPurinMap);
		}
		if (pmPuracceptMap.size() > 0) {
			param.put("pm_puracceptbill", pmPuracceptMap);
		}
		if (omcmPlinMap.size() > 0) {
			param.put("im_mdc_omcmplinbill", omcmPlinMap);
		}

		// Failures of the purchase update are only logged, so they do not undo the deletion.
		if (param.size() > 0) {
			try {
				DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "updatePurInvoiceEntry",
						new Object[]{param});
			} catch (Exception exc) {
				logger.info(exc.getMessage());
			}
		}
	}

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		final List<String> fieldKeys = e.getFieldKeys();
		// A set is used, so fields added twice, such as iswrittenoff, are requested once.
		Set<String> props = new HashSet<String>(10);
		props.add("org");
		props.add("isadjust");// 是否调整汇率单
		props.add("istanspay");
		props.add("sourcebillid");// 来源单据id
		props.add("sourcebilltype");
		props.add("pricetaxtotal");
		// 发票
		props.add("inventry.invid");
		// 背书转让单
		props.add("detailentry");
		props.add("e_pricetaxtotal");
		props.add("e_sourcebillid");
		props.add("e_sourcebillentryid");
		// 对映票
		props.add("imageno");
		props.add("billno");
		props.add("iswrittenoff");
		props.add("biztype");
		props.add("payproperty.isbasedonamt");
		props.add("inventry.i_srctype");
		props.add("p_sourcebillid");
		props.add("p_sourcebillentryid");
		props.add("createtime");
		props.addAll(FinApBillHandleHelper.getLockWBSelector());
		// 核心单据信息
		props.add("detailentry.corebillid");
		props.add("detailentry.corebillentryid");
		props.add("detailentry.corebilltype");
		props.add("detailentry.e_baseunitqty");

		props.add("asstact");
		props.add("currency");
		props.add("ispremium");
		props.add("iswrittenoff");
		props.add("detailentry.seq");
		fieldKeys.addAll(props);
	}

	/**
	 * 为了封装需要调用采购的删除服务的参数
	 *
	 * @param billMap 源单id与源单分录id的映射
	 * @param bill    当前单据
	 */
	private void fillBillMap(Map<Long, List<Long>> billMap, DynamicObject bill) {
		// Groups source entry ids by source bill id; for example, rows (10, 101), (10, 102) and
		// (11, 201) give {10 -> [101, 102], 11 -> [201]}, and repeated entry ids are kept.
		for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
			// 源单id
			long sourceBillId = row.getLong("e_sourcebillid");
			// 源单分录id
			long sourceBillEntryId = row.getLong("e_sourcebillentryid");
			// 判断是否已经存在
			if (billMap.get(sourceBillId) != null) {
				// 已存在则追加当前分录id
				List<Long> entryIds = billMap.get(sourceBillId);
				entryIds.add(sourceBillEntryId);
				billMap.put(sourceBillId, entryIds);
			} else {
				List<Long> entryIds = new ArrayList<Long>(8);
				entryIds.add(sourceBillEntryId);
				billMap.put(sourceBillId, entryIds);
			}
		}
	}

	private void removeCache(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			// Only bills with strictly more than rowCountOneBatch detail rows have their entry
			// cache removed; a bill with exactly that many keeps it.
			if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("detailentry").size()) {
				ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
			}
		}
	}
}
