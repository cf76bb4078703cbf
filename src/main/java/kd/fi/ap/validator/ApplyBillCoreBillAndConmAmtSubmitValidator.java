/*
 * Checks payment-application bills before submit so that the amounts applied against their source
 * purchase orders, purchase contracts, outsourced orders and simple outsourced orders stay within
 * the configured tolerance, and throws one business exception that lists every breach found.
 * execute first loads the source documents through remote services into CoreBillInfo entries keyed
 * by source bill, settlement org, supplier and settlement currency. It also builds ConmBillInfo
 * entries for contracts linked one-to-one with purchase orders. It then adds the amounts of other
 * saved applications, read from the database, and of applications still in flight, read from a
 * shared application cache that a distributed lock guards and that is cleaned when the transaction
 * ends. The totals go to ToleranceMatchService, and doValidate turns the flagged keys into
 * messages, with minDate carrying the earliest source creation date to the apply-date filters.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.ConmBillInfo;
import kd.fi.arapcommon.vo.CoreBillInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the execution-control service contract; execute returns null on every path, so a
 * failed check is reported only through the KDBizException thrown from doValidate.
 */
public class ApplyBillCoreBillAndConmAmtSubmitValidator implements IExecCtrlService<Object> {
    /**
     * Earliest creation time among the loaded source bills and their linked contracts.
     * setCoreBillInfoMap sets it, and queryCoreBill resets it to null when simple outsourced
     * orders are present. When it is non-null, it bounds the applydate of the applications queried
     * later. It is an instance field and is not cleared at the start of execute, so it keeps its
     * value between calls on the same object.
     */
    private Date minDate = null;

    /**
     * The steps run in a fixed order because each one fills maps that the next reads. The current
     * bills must be written to the shared cache before the totals are loaded, so that concurrent
     * submits against the same source see each other's amounts.
     */
    @Override
    public <T> T execute(Object... param) {
        // Null or empty input means there is nothing to check. Otherwise the varargs array itself
        // is cast to DynamicObject[], so callers must pass the bills as that array type.
        if (param == null || param.length == 0) {
            return null;
        }
        DynamicObject[] bills = (DynamicObject[]) param;
        // 以合同为维度，存在一比采购订单关联多比采购合同的情况 无法处理，过滤掉。
        Map<Long, ConmBillInfo> conmBillInfoMap = new HashMap<>(16);
        // 存在多比采购合同托下来的采购订单，无法控制。只存在一比采购合同下来采购订单控制采购订单
        Set<Long> purOrderIds = new HashSet<>(16);

        // Besides the keyed source info, this call fills conmBillInfoMap with the kept contracts
        // and purOrderIds with the orders tied to a single contract, and it sets minDate.
        Map<String, CoreBillInfo> coreBillInfo = queryCoreBill(bills, conmBillInfoMap, purOrderIds);
        // Returns early when no row cites a source of a supported type that the services returned,
        // since there is then nothing to compare.
        if (coreBillInfo.size() == 0) {
            return null;
        }

        // k:orderId v:conmId, 一对一的采购订单下来的采购合同
        Map<Long, Long> orderIdToConmIds = new HashMap<>(16);
        // Inverts contract to orders into order to contract. If an order were listed under two
        // contracts, the later put would win; setCoreBillInfoMap drops contracts that share an
        // order with another contract before this runs.
        for (Map.Entry<Long, ConmBillInfo> conmEntry : conmBillInfoMap.entrySet()) {
            Long conmBillId = conmEntry.getKey();
            Set<Long> orderIds = conmEntry.getValue().getOrderBillIds();
            for (Long orderId : orderIds) {
                // 存在采购订单关联合同，但是一对多的合同保留，在比对过程中被过滤掉
                orderIdToConmIds.put(orderId, conmBillId);
            }
        }
        // 计算只存在一对一关联的合同的已申请金额
        processConmPrePay(conmBillInfoMap);

        // 容差匹配按供应商的主数据id进行
        Map<Long, Long> supplierMasterIds = getSupplierMasterId(coreBillInfo);
        // Precision per settlement currency and supplier master ids are looked up once for all
        // keys and then passed to each tolerance pass.
        Map<Long, Integer> precisions = getPrecision(coreBillInfo);
        // 读取保存单据的缓存，写入当前单据的金额，返回当前单据与缓存中单据的核心单据信息。
        List<CoreBillInfo> cacheData = readFormCacheAndWriteCurBillToCache(bills);
        // 计算审核状态，已关闭的金额也要参与 合计、计算。
        loadNeedCtrlFinBillInfos(coreBillInfo, cacheData, conmBillInfoMap, purOrderIds, orderIdToConmIds);
        // 预付款申请单 已申请金额需要和  关联的核心单据的预付金额比对  存在核心单据
        Set<String> prePayOverToleranceIds = processTolerance(coreBillInfo, supplierMasterIds, precisions, true);
        // 付款申请单  已申请金额累计需要和  关联的核心单据累计金额比对  存在核心单据 且 核心单据金额有变化
        Set<String> sumAmtOverToleranceIds = processTolerance(coreBillInfo, supplierMasterIds, precisions, false);
        // 采购合同已申请金额 超出了  容差管理
        Set<Long> conmSumAmtToleranceIds = processConmToleance(conmBillInfoMap, precisions, supplierMasterIds);
        // Must follow all three tolerance passes. It only reads the flagged sets and the maps, and
        // it throws if anything was flagged.
        doValidate(bills, coreBillInfo, prePayOverToleranceIds, sumAmtOverToleranceIds, conmBillInfoMap,
                orderIdToConmIds, conmSumAmtToleranceIds);

        // Reaching this point means no check flagged any bill.
        return null;
    }

    /**
     * Makes two passes over the bills. The first picks, per bill number, the amount label shown in
     * messages; the second collects flagged source numbers per source type and per check, then
     * builds one message for each non-empty set. Keys are rebuilt exactly as in
     * setCoreBillInfoMap, coreBillId_orgId_supplierId_currencyId, for example 1001_20_30_1, using
     * the bill header's org and currency and the row's counterparty.
     */
    private void doValidate(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfos,
                            Set<String> prePayOverToleranceIds, Set<String> sumAmtOverToleranceIds,
                            Map<Long, ConmBillInfo> conmBillInfoMap,
                            Map<Long, Long> orderIdToConmIds, Set<Long> conmSumAmtToleranceIds) {
        // A set, so identical messages produced for bills with the same number appear once.
        Set<String> messages = new HashSet<>(16);
        // Bills that share a number share one entry, and the last bill processed decides the
        // label.
        Map<String, String> billNoMap = new HashMap<>(16);
        // 按单据是否存在币别不一致的核心单据，确定提示中的金额名称
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            Long orgId = bill.getLong("settleorg.id");
            Long currencyId = bill.getLong("settlecurrency.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            boolean isDiffCurrencyBillNo = false;
            // 只要单据中有一行核心单据存在币别不一致，则显示核准金额（折结算币）。
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                // Rows without a source bill carry id 0 and are ignored in both passes.
                if (coreBillId == 0) {
                    continue;
                }
                Long asstactId = row.getLong("e_asstact.id");
                String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;
                CoreBillInfo coreBillInfo = coreBillInfos.get(key);
                // The diff-currency flag is set when any merged application for the key, cached or
                // stored, has a payment currency different from its settlement currency. One such
                // row switches the label for the whole bill.
                if (coreBillInfo != null && coreBillInfo.isDiffCurrency()) {
                    isDiffCurrencyBillNo = true;
                    break;
                }
            }
            if (isDiffCurrencyBillNo) {
                billNoMap.put(billNo, ResManager.loadKDString("核准金额折结算币", "ApplyBillCoreBillAndConmAmtSubmitValidator_19", "fi-ap-opplugin"));
            } else {
                billNoMap.put(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin"));
            }
        }

        // Second pass: each bill gets its own sets, so messages name only that bill's flagged
        // source numbers.
        for (DynamicObject applyBill : bills) {
            String billNo = applyBill.getString("billno");
            Long orgId = applyBill.getLong("settleorg.id");
            Long currencyId = applyBill.getLong("settlecurrency.id");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // k:采购订单号 已申请预付款累计金额大于采购订单已申请金额累计
            Set<String> orderPreOverPayCoreTolBillNo = new HashSet<>(16);
            // k:采购订单号 已申请付款款累计金额大于采购订单已申请金额累计
            Set<String> orderOverPayCoreBillTolNo = new HashSet<>(16);
            // k:合同号 已申请预付款累计金额大于合同已申请金额累计
            Set<String> conPreOverPayCoreTolBillNo = new HashSet<>(16);
            // k:合同号 已申请付款款累计金额大于合同已申请金额累计
            Set<String> conOverPayCoreBillTolNo = new HashSet<>(16);
            // k:委外订单号 已申请预付款累计金额大于委外订单已申请金额累计
            Set<String> scpoPreOverPayCoreTolBillNo = new HashSet<>(16);
            // k:委外订单号 已申请付款款累计金额大于委外订单已申请金额累计
            Set<String> scpoOverPayCoreBillTolNo = new HashSet<>(16);
            // k:简单委外订单号 已申请预付款累计金额大于简单委外订单已申请金额累计
            Set<String> pmomPreOverPayCoreTolBillNo = new HashSet<>(16);
            // k:简单委外订单号 已申请付款款累计金额大于委外订单已申请金额累计
            Set<String> pmomOverPayCoreBillTolNo = new HashSet<>(16);
            // k:合同号 已申请金额累计大于合同申请金额累计
            Set<String> conmOverToleranceNo = new HashSet<>(16);

            // Rows whose key has no CoreBillInfo were not returned by the source services and are
            // skipped.
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                if (coreBillId == 0) {
                    continue;
                }
                Long asstactId = row.getLong("e_asstact.id");
                String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;
                CoreBillInfo coreBillInfo = coreBillInfos.get(key);
                if (coreBillInfo == null) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                String coreBillNo = row.getString("e_corebillno");
                // Sources that allow overpayment are exempt from both source-level checks. The
                // contract-level check below uses the contract's own flag instead.
                boolean isAllowOverPay = coreBillInfo.isAllowOverPay();
                if (!isAllowOverPay) {
                    // A key can be in both flagged sets, which yields both a prepayment message
                    // and a total message for the same source number. Source types other than
                    // these four are never collected.
                    if (prePayOverToleranceIds.contains(key)) {
                        if ("pm_purorderbill".equals(coreBillType)) {
                            orderPreOverPayCoreTolBillNo.add(coreBillNo);
                        } else if ("conm_purcontract".equals(coreBillType)) {
                            conPreOverPayCoreTolBillNo.add(coreBillNo);
                        } else if ("sctm_scpo".equals(coreBillType)) {
                            scpoPreOverPayCoreTolBillNo.add(coreBillNo);
                        } else if ("pm_om_purorderbill".equals(coreBillType)) {
                            pmomPreOverPayCoreTolBillNo.add(coreBillNo);
                        }
                    }
                    if (sumAmtOverToleranceIds.contains(key)) {
                        if ("pm_purorderbill".equals(coreBillType)) {
                            orderOverPayCoreBillTolNo.add(coreBillNo);
                        } else if ("conm_purcontract".equals(coreBillType)) {
                            conOverPayCoreBillTolNo.add(coreBillNo);
                        } else if ("sctm_scpo".equals(coreBillType)) {
                            scpoOverPayCoreBillTolNo.add(coreBillNo);
                        } else if ("pm_om_purorderbill".equals(coreBillType)) {
                            pmomOverPayCoreBillTolNo.add(coreBillNo);
                        }
                    }
                }

                // 同时符合一对一的合同和采购订单在合同维度提示。
                Long conmBillId;
                // A purchase-order row is checked against the contract linked to it one-to-one,
                // found through orderIdToConmIds. Any other type uses its own id, which matches
                // only when it is a contract still kept in conmBillInfoMap.
                if ("pm_purorderbill".equals(coreBillType)) {
                    conmBillId = orderIdToConmIds.get(coreBillId);
                } else {
                    conmBillId = coreBillId;
                }
                if (conmBillId != null) {
                    ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
                    if (conmBillInfo != null) {
                        boolean conmIsAllowOverPay = conmBillInfo.isAllowOverPay();
                        if (!conmIsAllowOverPay) {
                            if (conmSumAmtToleranceIds.contains(conmBillId)) {
                                // The row's own source number is reported, so for an order row the
                                // message lists the order number even though the breach is on the
                                // contract's total.
                                conmOverToleranceNo.add(coreBillNo);
                            }
                        }
                    }
                }
            }
            // Each format receives the bill number, the amount label (falling back to the plain
            // approved-amount label), and the flagged source numbers joined with a full-width
            // comma.
            if (orderPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购订单预付金额差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_2", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(orderPreOverPayCoreTolBillNo, "，"));
                messages.add(msg);
            }
            if (orderOverPayCoreBillTolNo.size() > 0) {
                // 按采购订单查询的付款申请单累计未关闭态与关闭态已付金额之和与采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:XXX
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_3", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(orderOverPayCoreBillTolNo, "，"));
                messages.add(msg);
            }
            if (conPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购合同预付金额差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_6", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(conPreOverPayCoreTolBillNo, "，"));
                messages.add(msg);
            }
            if (conOverPayCoreBillTolNo.size() > 0) {
                // 按采购合同查询的付款申请单累计未关闭态与关闭态已付金额之和与采购合同明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:XXX
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与采购合同明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_7", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(conOverPayCoreBillTolNo, "，"));
                messages.add(msg);
            }


            if (scpoPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与委外采购订单预付金额差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_10", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(scpoPreOverPayCoreTolBillNo, "，"));
                messages.add(msg);
            }
            if (scpoOverPayCoreBillTolNo.size() > 0) {
                // 按委外采购订单查询的付款申请单累计未关闭态与关闭态已付金额之和与委外采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:XXX
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与委外采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_11", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(scpoOverPayCoreBillTolNo, "，"));
                messages.add(msg);
            }

            if (pmomPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的预付款申请单累计未关闭态%2$s与关闭态已付金额之和与简单委外订单预付金额差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_14", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(pmomPreOverPayCoreTolBillNo, "，"));
                messages.add(msg);
            }
            if (pmomOverPayCoreBillTolNo.size() > 0) {
                // 按简单委外订单查询的付款申请单累计未关闭态与关闭态已付金额之和与简单委外订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:XXX
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和与简单委外订单明细行相同结算组织价税合计汇总值差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_15", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(pmomOverPayCoreBillTolNo, "，"));
                messages.add(msg);
            }


            // This message is driven only by the contract-level set and the contract's overpay
            // flag, independent of whether the row's own source allows overpayment.
            if (conmOverToleranceNo.size() > 0) {
                // 按采购合同查询的付款申请单累计未关闭态与关闭态已付金额之和，与采购合同价税合计差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:XXX
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态%2$s与关闭态已付金额之和，与采购合同价税合计差异超过容差范围，请修改下列核心单据号对应的明细行或修改容差方案后重试:%3$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_17", "fi-ap-opplugin"),
                        billNo, billNoMap.getOrDefault(billNo, ResManager.loadKDString("核准金额", "ApplyBillCoreBillAndConmAmtSubmitValidator_18", "fi-ap-opplugin")), StringUtils.join(conmOverToleranceNo, "，"));
                messages.add(msg);
            }
        }
        // All messages from all bills go into one exception, one per line, so a single failing
        // bill fails the whole call.
        if (messages.size() > 0) {
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    /**
     * 功能描述:
     * 找出累计申请金额与合同价税合计差异超过容差范围的采购合同
     */
    private Set<Long> processConmToleance(Map<Long, ConmBillInfo> conmBillInfoMap, Map<Long, Integer> precisions, Map<Long, Long> supplierMasterIds) {
        // 找出差异超过容差范围的合同申请金额。
        Set<Long> overToleranceId = new HashSet<>(16);
        // 合同容差
        List<Map<String, Object>> conmParams = new ArrayList<>(16);
        // Compares each kept contract's accumulated applied amount (controlvalue) with its
        // tax-inclusive total (contrastvalue) in one service call for conm_purcontract. The
        // service returns lists of failing contract ids keyed by reason.
        ToleranceMatchService service = new ToleranceMatchService();
        for (Map.Entry<Long, ConmBillInfo> conmEntry : conmBillInfoMap.entrySet()) {
            ConmBillInfo conmBillInfo = conmEntry.getValue();
            Map<String, Object> param = new HashMap<>(16);
            BigDecimal controlValue = conmBillInfo.getConmBillSumAmt();
            // 价税合计
            BigDecimal contrastValue = conmBillInfo.getConmBillAmt();
            // Contracts whose applied total exactly equals their total are not sent to the
            // service, so they are never flagged.
            if (controlValue.compareTo(contrastValue) == 0) {
                continue;
            }
            param.put("pk", conmEntry.getKey());
            param.put("bos_org", conmBillInfo.getOrgId());
            // Tolerance is matched on the supplier master id. If the supplier or currency is
            // missing from the lookups, the corresponding param is null.
            param.put("bd_supplier", supplierMasterIds.get(conmBillInfo.getSupplierId()));
            param.put("controlvalue", controlValue);
            param.put("contrastvalue", contrastValue);
            param.put("bd_currency", conmBillInfo.getCurrencyId());
            param.put("precision", precisions.get(conmBillInfo.getCurrencyId()));
            conmParams.add(param);
        }
        Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract", "aprseleamount", "totalallamount", conmParams);
        for (Map.Entry<String, Object> result : results.entrySet()) {
            String reason = result.getKey();
            // The list is cast to Long ids, matching the Long contract id put as pk above.
            List<Long> failToMatchPks = (List<Long>) result.getValue();
            // For reason failtomatch, only contracts whose applied amount exceeds the total in
            // absolute value are flagged. For example, 1200 applied against 1000 is flagged, while
            // 800 against 1000 is not. Ids listed under any other reason are all flagged.
            if ("failtomatch".equals(reason)) {
                for (Long conmBillId : failToMatchPks) {
                    ConmBillInfo info = conmBillInfoMap.get(conmBillId);
                    if (info == null) {
                        continue;
                    }
                    BigDecimal controlValue = info.getConmBillSumAmt();
                    BigDecimal contrastValue = info.getConmBillAmt();
                    if (controlValue.abs().compareTo(contrastValue.abs()) > 0) {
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
     * Runs the source-level check in one of two modes. With isPrePay true, it compares the
     * accumulated prepayment applications (sumPrePayAmt) with the source's prepayment amount.
     * Otherwise, it compares the accumulated total applied (sumAmt) with the source total
     * (coreBillAmt). Params are grouped by source type, and each non-empty group goes to the
     * service with its own target entity and with payamount or totalallamount as the compared
     * field. Returns the flagged composite keys.
     */
    private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo, Map<Long, Long> supplierMasterIds, Map<Long, Integer> precisions, boolean isPrePay) {
        // 找出差异超过容差范围的核心单据号。
        Set<String> overToleranceId = new HashSet<>(16);
        // 采购订单容差
        List<Map<String, Object>> purOrderParams = new ArrayList<>(16);
        // 合同容差
        List<Map<String, Object>> conmParams = new ArrayList<>(16);
        // 委外订单容差
        List<Map<String, Object>> scpoParams = new ArrayList<>(16);
        // 简单委外采购订单容差
        List<Map<String, Object>> pmomParams = new ArrayList<>(16);
        ToleranceMatchService service = new ToleranceMatchService();
        if (isPrePay) {
            for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfo.entrySet()) {
                CoreBillInfo info = infoEntry.getValue();
                // A source with a zero prepayment amount is never checked in prepayment mode, even
                // if prepayment applications exist against it. A source whose prepayment sum
                // exactly equals its prepayment amount is skipped too.
                if (info.getPreparePayAmt().compareTo(BigDecimal.ZERO) == 0 || info.getSumPrePayAmt().compareTo(info.getPreparePayAmt()) == 0) {
                    continue;
                }
                String coreBillType = info.getCoreBillType();
                Map<String, Object> param = new HashMap<>(16);
                // pk is the composite key string, so results map straight back to CoreBillInfo
                // entries and to the rows in doValidate.
                param.put("pk", infoEntry.getKey());
                param.put("bos_org", info.getOrgId());
                param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
                param.put("controlvalue", info.getSumPrePayAmt());
                param.put("contrastvalue", info.getPreparePayAmt());
                param.put("bd_currency", info.getCurrencyId());
                param.put("precision", precisions.get(info.getCurrencyId()));

                // Params for types other than these four are built but belong to no group, so they
                // are never sent.
                if ("pm_purorderbill".equals(coreBillType)) {
                    purOrderParams.add(param);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    conmParams.add(param);
                } else if ("sctm_scpo".equals(coreBillType)) {
                    scpoParams.add(param);
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    pmomParams.add(param);
                }
            }
            if (purOrderParams.size() > 0) {
                // pk2Param lets loadOverTolerancePk recover both compared amounts for ids returned
                // under failtomatch.
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : purOrderParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                Map<String, Object> results = service.getAllResult("ap_payapply", "pm_purorderbill", "e_approvedseleamt", "payamount", purOrderParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
            if (conmParams.size() > 0) {
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : conmParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract", "e_approvedseleamt", "payamount", conmParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
            if (scpoParams.size() > 0) {
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : scpoParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                Map<String, Object> results = service.getAllResult("ap_payapply", "sctm_scpo", "e_approvedseleamt", "payamount", scpoParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
            if (pmomParams.size() > 0) {
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : pmomParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                Map<String, Object> results = service.getAllResult("ap_payapply", "pm_om_purorderbill", "e_approvedseleamt", "payamount", pmomParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
        } else {
            for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfo.entrySet()) {
                CoreBillInfo info = infoEntry.getValue();
                // In total mode, only exact equality between the applied sum and the source total
                // is skipped; a source with a zero total is still sent.
                if (info.getSumAmt().compareTo(info.getCoreBillAmt()) == 0) {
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
                param.put("precision", precisions.get(info.getCurrencyId()));
                if ("pm_purorderbill".equals(coreBillType)) {
                    purOrderParams.add(param);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    conmParams.add(param);
                } else if ("sctm_scpo".equals(coreBillType)) {
                    scpoParams.add(param);
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    pmomParams.add(param);
                }
            }
            if (purOrderParams.size() > 0) {
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : purOrderParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                // Same four groups as the prepayment mode, but compared against the source's
                // totalallamount field instead of payamount.
                Map<String, Object> results = service.getAllResult("ap_payapply", "pm_purorderbill", "e_approvedseleamt", "totalallamount", purOrderParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
            if (conmParams.size() > 0) {
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : conmParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                Map<String, Object> results = service.getAllResult("ap_payapply", "conm_purcontract", "e_approvedseleamt", "totalallamount", conmParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
            if (scpoParams.size() > 0) {
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : scpoParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                Map<String, Object> results = service.getAllResult("ap_payapply", "sctm_scpo", "e_approvedseleamt", "totalallamount", scpoParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
            if (pmomParams.size() > 0) {
                Map<String, Map<String, Object>> pk2Param = new HashMap<>(16);
                for (Map<String, Object> param : pmomParams) {
                    pk2Param.put((String) param.get("pk"), param);
                }
                Map<String, Object> results = service.getAllResult("ap_payapply", "pm_om_purorderbill", "e_approvedseleamt", "totalallamount", pmomParams);
                loadOverTolerancePk(pk2Param, results, overToleranceId);
            }
        }
        return overToleranceId;
    }

    /**
     * For reason failtomatch, a key counts only when the applied amount exceeds the source amount
     * in absolute value, so falling short is tolerated. For example, control -1200 against
     * contrast 1000 is flagged because 1200 > 1000. Under any other reason every listed key is
     * flagged, and only the failtomatch branch ignores keys missing from pk2Param.
     */
    private void loadOverTolerancePk(Map<String, Map<String, Object>> pk2Param, Map<String, Object> results, Set<String> overToleranceId) {
        for (Map.Entry<String, Object> result : results.entrySet()) {
            String reason = result.getKey();
            List<String> failToMatchPks = (List<String>) result.getValue();
            if ("failtomatch".equals(reason)) {
                for (String pk : failToMatchPks) {
                    Map<String, Object> param = pk2Param.get(pk);
                    if (param == null) {
                        continue;
                    }
                    BigDecimal controlvalue = (BigDecimal) param.get("controlvalue");
                    BigDecimal contrastvalue = (BigDecimal) param.get("contrastvalue");
                    // 按绝对值对比
                    if (controlvalue.abs().compareTo(contrastvalue.abs()) > 0) {
                        overToleranceId.add(pk);
                    }
                }
            } else {
                overToleranceId.addAll(failToMatchPks);
            }
        }

    }

    // 计算该合同下非暂存状态的已申请金额，已关闭(D)的取已付金额。
    private void processConmPrePay(Map<Long, ConmBillInfo> conmBillInfoMap) {
        // Without kept contracts there is nothing to total.
        if (conmBillInfoMap.size() == 0) {
            return;
        }
        // Seeds each contract's applied total from stored applications that cite the contract
        // directly and are not in status A. Applications in status D add their paid amount and the
        // others add their approved amount. The query yields one row per matching entry, and each
        // row adds its own amount.
        Set<Long> conmBillIds = conmBillInfoMap.keySet();
        QFilter filter = new QFilter("entry.e_corebillid", "in", conmBillIds);
        filter.and(new QFilter("billstatus", "!=", "A"));
        // When set, minDate is overwritten with its DateUtils.getDataFormat form and limits the
        // query to applications dated on or after it. loadNeedCtrlFinBillInfos applies the same
        // bound later.
        if (minDate != null) {
            minDate = DateUtils.getDataFormat(minDate, true);
            filter.and(new QFilter("applydate", ">=", minDate));
        }
        DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply",
                "entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,billstatus",
                new QFilter[]{filter});
        for (DynamicObject bill : applyBills) {
            Long conmBillId = bill.getLong("entry.e_corebillid");
            ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
            if ("D".equals(bill.getString("billstatus"))) {
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_paidamt")));
            } else {
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_approvedseleamt")));
            }
        }
    }

    /**
     * 功能描述:
     * 存在合同下来的订单，只有当前单据存在与合同一致的核心单据。单据关联的合同下发了采购订单，需要计算合同下发采购订单的已申请金额
     */
    private void loadNeedCtrlFinBillInfos(Map<String, CoreBillInfo> coreBillInfoMap, List<CoreBillInfo> cacheData,
                                          Map<Long, ConmBillInfo> conmBillInfoMap, Set<Long> purOrderIds,
                                          Map<Long, Long> orderIdToConmIds) {
        // The query set covers every source in the map plus the orders tied to a single contract.
        // Stored applications against sibling orders of a one-to-one contract are therefore summed
        // into that contract, even though this submit does not cite those orders.
        Set<Long> coreBillIds = new HashSet<>(16);
        for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = infoEntry.getValue();
            coreBillIds.add(info.getCoreBillId());
        }
        coreBillIds.addAll(purOrderIds);

        // billIds collects every bill in the cache, including the bills being submitted. The
        // database pass below skips those bills, so none is counted twice.
        Set<Long> billIds = new HashSet<>(16);
        // 缓存中的单据按缓存金额合并，其余单据从DB读取。
        for (CoreBillInfo cacheInfo : cacheData) {
            billIds.add(cacheInfo.getBillId());
            Long coreBillId = cacheInfo.getCoreBillId();
            Long orgId = cacheInfo.getOrgId();
            Long asstactId = cacheInfo.getSupplierId();
            Long cacheCurrencyId = cacheInfo.getCurrencyId();
            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + cacheCurrencyId;
            // Cached rows for sources that this submit does not cite are ignored.
            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            if (coreBillInfo == null) {
                continue;
            }
            // When the cached row cites a kept contract and that contract's prepayment amount is
            // non-zero, the row's prepayment part is added to the contract total.
            ConmBillInfo conmBillInfoByConm = conmBillInfoMap.get(coreBillId);
            if (conmBillInfoByConm != null) {
                if (coreBillInfo.getPreparePayAmt().compareTo(BigDecimal.ZERO) != 0) {
                    conmBillInfoByConm.setConmBillSumAmt(conmBillInfoByConm.getConmBillSumAmt().add(cacheInfo.getPreparePayAmt()));
                }
            }
            // When the row cites an order linked one-to-one to a contract, its whole approved
            // amount is added to that contract. A missing mapping gives a null id, and the HashMap
            // lookup then returns null, so the step is skipped.
            Long conBillId = orderIdToConmIds.get(coreBillId);
            ConmBillInfo conmBillInfo = conmBillInfoMap.get(conBillId);
            if (conmBillInfo != null) {
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(cacheInfo.getCoreBillAmt()));
            }
            // Every matching cached row adds its prepayment part and its approved amount to the
            // source's sums and passes on its diff-currency flag.
            coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(cacheInfo.getPreparePayAmt()));
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
            if (cacheInfo.isDiffCurrency()) {
                coreBillInfo.setDiffCurrency(true);
            }
        }

        // Uses the same status and date filters as processConmPrePay, but over all collected
        // sources. It returns one row per application entry.
        QFilter filter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        filter.and(new QFilter("billstatus", "!=", "A"));
        if (minDate != null) {
            minDate = DateUtils.getDataFormat(minDate, true);
            filter.and(new QFilter("applydate", ">=", minDate));
        }
        DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply",
                "id,billstatus,paycurrency,settlecurrency,settleorg,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,entry.id,entry.e_closestatus",
                new QFilter[]{filter});
        for (DynamicObject bill : payBills) {
            Long billId = bill.getLong("id");
            // Entries of cached bills were already merged from the cached values, which hold the
            // amounts of the bills as submitted rather than as stored.
            if (billIds.contains(billId)) {
                continue;
            }
            Long coreBillId = bill.getLong("entry.e_corebillid");
            Long orgId = bill.getLong("settleorg");
            Long asstactId = bill.getLong("entry.e_asstact");
            Long currencyId = bill.getLong("settlecurrency");
            Long payCurrencyId = bill.getLong("paycurrency");
            String closeStatus = bill.getString("entry.e_closestatus");
            // An entry with close status B adds its paid amount; otherwise it adds its approved
            // amount.
            BigDecimal approvedAmt = "B".equals(closeStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedseleamt");
            String payType = bill.getString("entry.e_paymenttype.biztype");
            // A contract receives the amount only when the application's settlement org,
            // counterparty and settlement currency all equal the contract's. For example, an
            // application in currency 2 against an order under a currency-1 contract adds nothing
            // to that contract.
            Long conmBillId = orderIdToConmIds.get(coreBillId);
            if (conmBillId != null) {
                ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
                if (orgId.equals(conmBillInfo.getOrgId()) && asstactId.equals(conmBillInfo.getSupplierId())
                        && currencyId.equals(conmBillInfo.getCurrencyId())) {
                    conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(approvedAmt));
                }
            }
            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;
            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            // Entries whose key differs, for example another org or currency, or an order outside
            // this submit, only fed the contract total above.
            if (coreBillInfo == null) {
                continue;
            }
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
            if (!payCurrencyId.equals(currencyId)) {
                coreBillInfo.setDiffCurrency(true);
            }
            // 预付款
            if ("202".equals(payType)) {
                // Only biztype 202 rows enter sumPrePayAmt, while every matching row enters
                // sumAmt.
                coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
            }
        }
    }


    /**
     * Publishes this batch's supplier rows to the shared cache and returns them together with the
     * rows that other in-flight submits placed there. Two submits against the same source
     * therefore see each other's amounts before either is saved. The returned list holds the
     * current rows first, then the cached rows.
     */
    private List<CoreBillInfo> readFormCacheAndWriteCurBillToCache(DynamicObject[] bills) {
        List<CoreBillInfo> existsCache = new ArrayList<>(16);
        String cacheKey = "applycache";
        // The lock name is built from the cache key plus the current account id taken from
        // RequestContext.
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
        // The paysecurity cache region holds one JSON list of CoreBillInfo under the key
        // applycache.
        IAppCache iAppCache = AppCache.get("paysecurity");
        Set<Long> billIds = new HashSet<>(16);
        List<CoreBillInfo> currentBills = new ArrayList<>(16);
        for (DynamicObject applyBill : bills) {
            Long billId = applyBill.getLong("id");
            billIds.add(billId);
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // setCoreBillInfo only adds rows that cite a source and have a supplier
                // counterparty.
                setCoreBillInfo(currentBills, applyBill, row);
            }
        }
        // 按账套加锁控制缓存并发读写
        try (DLock lock = DLock.create(lockKey)) {
            // Reading, merging and writing happen under one lock so that two concurrent
            // read-modify-write sequences cannot interleave and drop each other's rows.
            lock.lock();
            try {
                String value = iAppCache.get(cacheKey, String.class);
                if (value != null) {
                    existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                }
                if (existsCache != null) {
                    currentBills.addAll(existsCache);
                }
                // The stored value becomes the merged list, meaning this batch plus everything
                // already cached.
                iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentBills));
            } finally {
                lock.unlock();
            }
        }
        // The listener runs when the transaction ends, whether committed or rolled back, since the
        // rollbacked flag is ignored. It removes this batch's rows so that finished submits stop
        // adding to other submits' totals.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                removeCache(iAppCache, billIds, cacheKey, lockKey);
            }
        });
        return currentBills;
    }

    /**
     * Builds one CoreBillInfo per source-linked row whose counterparty type is bd_supplier, using
     * the header's settlement org and currency. The row's approved amount is its total and, for
     * biztype 202, also its prepayment part. Rows with another counterparty type never enter the
     * cache, so they add to no total through it.
     */
    private void setCoreBillInfo(List<CoreBillInfo> currentBills, DynamicObject applyBill, DynamicObject entry) {
        Long billId = applyBill.getLong("id");
        Long orgId = applyBill.getLong("settleorg.id");
        Long currencyId = applyBill.getLong("settlecurrency.id");
        Long payCurrencyId = applyBill.getLong("paycurrency.id");
        Long coreBillId = entry.getLong("e_corebillid");
        if (coreBillId == 0) {
            return;
        }
        String payType = entry.getString("e_paymenttype.biztype");
        String asstactType = entry.getString("e_asstacttype");
        if ("bd_supplier".equals(asstactType)) {
            Long asstactId = entry.getLong("e_asstact.id");
            CoreBillInfo info = new CoreBillInfo();
            info.setCoreBillId(coreBillId);
            info.setBillId(billId);
            info.setCurrencyId(currencyId);
            info.setOrgId(orgId);
            info.setSupplierId(asstactId);
            info.setCoreBillAmt(entry.getBigDecimal("e_approvedseleamt"));
            // 预付款
            if ("202".equals(payType)) {
                info.setPreparePayAmt(entry.getBigDecimal("e_approvedseleamt"));
            }
            // Marks the row when the payment currency differs from the settlement currency;
            // doValidate uses this mark to choose the converted-amount label.
            if (!payCurrencyId.equals(currencyId)) {
                info.setDiffCurrency(true);
            }
            currentBills.add(info);
        }
    }

    /**
     * Under the same lock, reloads the cached list, drops every row whose billId belongs to this
     * batch, and writes the rest back. If nothing is cached, nothing is written.
     */
    private void removeCache(IAppCache iAppCache, Set<Long> billIds, String cacheKey, String lockKey) {
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = iAppCache.get(cacheKey, String.class);
                if (value != null) {
                    List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    Iterator<CoreBillInfo> iterator = cache.iterator();
                    while (iterator.hasNext()) {
                        CoreBillInfo next = iterator.next();
                        Long billId = next.getBillId();
                        if (billIds.contains(billId)) {
                            iterator.remove();
                        }
                    }
                    iAppCache.put(cacheKey, SerializationUtils.toJsonString(cache));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Sorts the distinct source ids of all rows into four maps by source type, each id mapped to
     * an empty set, and sends each non-empty map to the matching remote service. Each result list
     * is read by setCoreBillInfoMap, which needs the keys billid, isallowoverpay, invoicesupplier,
     * settlecurrency, sumprepayamount, createtime and entryinfo.
     */
    private Map<String, CoreBillInfo> queryCoreBill(DynamicObject[] bills, Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        // 缓存采购订单核心单据信息
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        // 缓存合同核心单据信息
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        // 缓存委外采购核心单据信息
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        // 缓存简单委外订单核心单据信息
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                if (coreBillId == 0) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                if ("pm_purorderbill".equals(coreBillType)) {
                    // Repeated ids across rows or bills collapse into one map entry, so each
                    // source is queried once.
                    coreOrderBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreConBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreOmBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    corePmOmBillInfo.put(coreBillId, new HashSet<>(2));
                }
            }
        }
        if (coreOrderBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("scmc", "pm", "PurOrderService",
                            "queryOverPayParamAndAmount",
                            new Object[]{coreOrderBillInfo});
            // conmBillAmtMap and purOrderIds are shared across all four calls, so each call adds
            // to what the earlier calls left.
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill", conmBillAmtMap, purOrderIds);
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("scmc", "conm", "PurConmService",
                            "queryOverPayParamAndAmount",
                            new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract", conmBillAmtMap, purOrderIds);
        }

        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("scmc", "sctm", "ScPoService",
                            "queryOverPayParamAndAmount",
                            new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo", conmBillAmtMap, purOrderIds);
        }
        if (corePmOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("scmc", "pm", "OmPurOrderbillService",
                            "getOmPurOrderbillInfo",
                            new Object[]{corePmOmBillInfo});
            // The simple outsourced call runs last, so clearing minDate afterwards turns off the
            // apply-date filter for the whole batch, whatever other types it contains.
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill", conmBillAmtMap, purOrderIds);
            // 存在简单委外订单时不按申请日期过滤
            minDate = null;
        }

        return coreBillInfoMap;
    }

    /**
     * For each returned source, creates or extends one CoreBillInfo per settlement org found in
     * its entries and lowers minDate to its creation time. It also gathers the contracts behind
     * purchase-order entries and registers contract sources with a prepayment amount as
     * ConmBillInfo. It then finds every order of those contracts, keeps contracts whose orders
     * each point to a single contract, puts such orders in purOrderIds, and drops contracts that
     * have no orders left.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params,
                                    String coreBillType, Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
        // 存在合同下采购订单的情况。合同申请金额进行合并。
        Set<Long> allConmBillIds = new HashSet<>(16);
        for (Map<String, Object> map : params) {
            // The service values are cast and unboxed directly, so each map must carry these keys
            // with these types.
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long asstactId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");
            BigDecimal preparePayAmt = (BigDecimal) map.get("sumprepayamount");
            // A missing prepayment amount is treated as zero, which also keeps the source out of
            // prepayment checks.
            if (preparePayAmt == null) {
                preparePayAmt = BigDecimal.ZERO;
            }
            Date coreCreateTime = (Date) map.get("createtime");
            // minDate becomes the earliest non-null creation time seen across all sources and
            // contracts in this batch.
            if (coreCreateTime != null) {
                if (minDate == null) {
                    minDate = coreCreateTime;
                } else {
                    minDate = minDate.before(coreCreateTime) ? minDate : coreCreateTime;
                }
            }

            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            // 合同维度 只有一对一单张采购合同。
            Set<Long> conmBillIds = new HashSet<>(16);
            boolean conmIsAllowOverPay = false;
            BigDecimal conmBillAmt = BigDecimal.ZERO;
            Long orgId = 0L;
            // Each entry may name its own settlement org, so one source can yield several keys,
            // one per org, and entries sharing an org are summed. After the loop, orgId holds the
            // last entry's org, which is used below for a newly created contract.
            for (Map<String, Object> entry : entrys) {
                orgId = (Long) entry.get("settleorg");
                String key = id + "_" + orgId + "_" + asstactId + "_" + currencyId;
                CoreBillInfo info = coreBillInfoMap.get(key);
                if ("pm_purorderbill".equals(coreBillType)) {
                    Long conmBillId = (Long) entry.get("conbillid");
                    Long conmCurrencyId = (Long) entry.get("consettlecurrency");
                    // Only contracts settled in the same currency as the order are considered, and
                    // their creation times also lower minDate.
                    if (conmBillId != null && conmCurrencyId.equals(currencyId)) {
                        Date conmDate = (Date) entry.get("concreatetime");
                        if (conmDate != null) {
                            if (minDate == null) {
                                minDate = conmDate;
                            } else {
                                minDate = minDate.before(conmDate) ? minDate : conmDate;
                            }
                        }
                        boolean conhasprepay = (Boolean) entry.get("conhasprepay");
                        // Only contracts with a prepayment are tracked. Their overpay flag and
                        // total come from the last such entry.
                        if (conhasprepay) {
                            allConmBillIds.add(conmBillId);
                            conmBillIds.add(conmBillId);
                            conmIsAllowOverPay = (Boolean) entry.get("conisallowoverpay");
                            conmBillAmt = (BigDecimal) entry.get("consumamountandtax");
                        }
                    }
                }

                // The first entry for a key creates the info with this entry's amount; later
                // entries with the same key add their amount.
                if (info == null) {
                    info = new CoreBillInfo();
                    info.setCoreBillId(id);
                    info.setAllowOverPay(isAllowOverPay);
                    info.setOrgId(orgId);
                    info.setCoreBillType(coreBillType);
                    info.setSupplierId(asstactId);
                    info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                    info.setCurrencyId(currencyId);
                    info.setPreparePayAmt(preparePayAmt);
                    coreBillInfoMap.put(key, info);
                } else {
                    info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal) entry.get("amountandtax")));
                }
                // A contract source joins conmBillAmtMap only when its prepayment amount is
                // non-zero. Its total is the sum of amountandtax over all entries whatever their
                // org, while its org comes from the first entry.
                if ("conm_purcontract".equals(coreBillType)) {
                    ConmBillInfo conmBillInfo = conmBillAmtMap.get(id);
                    if (preparePayAmt.compareTo(BigDecimal.ZERO) != 0) {
                        allConmBillIds.add(id);
                        if (conmBillInfo == null) {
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
            }
            // An order whose prepayment entries all point to one contract is attached to that
            // contract. For example, entries citing contract 77 twice give a set of size 1, while
            // entries citing 77 and 78 give size 2 and attach nothing.
            if (conmBillIds.size() == 1) {
                Long conmBillId = conmBillIds.iterator().next();
                ConmBillInfo conmBillInfo = conmBillAmtMap.get(conmBillId);
                if (conmBillInfo == null) {
                    conmBillInfo = new ConmBillInfo();
                    conmBillInfo.setConmBillId(conmBillId);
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
        // Runs only when this call saw at least one contract. The cleanup below also affects
        // contracts added by earlier calls in queryCoreBill.
        if (allConmBillIds.size() > 0) {
            Map<Long, Set<Long>> conmIdToOrderIdsMap = new HashMap<>(16);
            Map<Long, Set<Long>> orderIdToConmIdsMap = new HashMap<>(16);
            Set<Long> orderIds = new HashSet<>(16);
            // Finds every purchase order with an entry citing one of these contracts, including
            // orders this submit does not cite, and records contract to orders.
            DynamicObjectCollection purOrderEntrys = QueryServiceHelper.query("pm_purorderbill",
                    "id,billentry.conbillid",
                    new QFilter[]{new QFilter("billentry.conbillid", "in", allConmBillIds)});
            for (DynamicObject orderEntry : purOrderEntrys) {
                orderIds.add(orderEntry.getLong("id"));
                Long conmBillId = orderEntry.getLong("billentry.conbillid");
                Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    conmToOrderIds = new HashSet<>(16);
                    conmToOrderIds.add(orderEntry.getLong("id"));
                    conmIdToOrderIdsMap.put(conmBillId, conmToOrderIds);
                } else {
                    conmToOrderIds.add(orderEntry.getLong("id"));
                }
            }
            for (Map.Entry<Long, ConmBillInfo> conmEntry : conmBillAmtMap.entrySet()) {
                Long conmBillId = conmEntry.getKey();
                // 保存当前单据时，当前合同下来的采购订可能还未保存。
                Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    continue;
                }
                conmEntry.getValue().getOrderBillIds().addAll(conmToOrderIds);
            }

            // Reloads all entries of those orders so that contracts cited on other lines are seen
            // too. An order citing 77 on one line and 78 on another ends with {77, 78}.
            DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill",
                    "id,billentry.conbillid",
                    new QFilter[]{new QFilter("id", "in", orderIds)});
            for (DynamicObject order : purOrderBills) {
                Long orderId = order.getLong("id");
                Long conmBillId = order.getLong("billentry.conbillid");
                Set<Long> upConmIds = orderIdToConmIdsMap.get(orderId);
                if (upConmIds == null) {
                    upConmIds = new HashSet<>(16);
                    upConmIds.add(conmBillId);
                    orderIdToConmIdsMap.put(orderId, upConmIds);
                } else {
                    upConmIds.add(conmBillId);
                }
            }
            // 存在两比合同托下来一比采购订单的情况，排除不进行控制。
            Set<Long> hadMultiConmsOrderId = new HashSet<>(16);
            // Orders with exactly one contract go to purOrderIds, so that applications against
            // them are later summed into that contract.
            for (Map.Entry<Long, Set<Long>> orderEntry : orderIdToConmIdsMap.entrySet()) {
                if (orderEntry.getValue().size() > 1) {
                    hadMultiConmsOrderId.add(orderEntry.getKey());
                } else {
                    // 只关联一张采购合同的采购订单放到单据上下文
                    purOrderIds.add(orderEntry.getKey());
                }
            }
            Set<Long> hadmulitConmIds = new HashSet<>(16);
            // Every contract in this call's lookup whose orders include a multi-contract order is
            // removed. For example, order 501 citing 77 and 78 removes whichever of them was
            // looked up here.
            for (Map.Entry<Long, Set<Long>> conmEntry : conmIdToOrderIdsMap.entrySet()) {
                for (Long orderId : hadMultiConmsOrderId) {
                    if (conmEntry.getValue().contains(orderId)) {
                        hadmulitConmIds.add(conmEntry.getKey());
                    }
                }
            }
            for (Long conmId : hadmulitConmIds) {
                conmBillAmtMap.remove(conmId);
            }
            // Contracts left with no orders are dropped, so contract-level control applies only to
            // contracts with at least one linked order.
            Iterator<Map.Entry<Long, ConmBillInfo>> iterator = conmBillAmtMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, ConmBillInfo> next = iterator.next();
                ConmBillInfo conmBillInfo = next.getValue();
                if (conmBillInfo.getOrderBillIds().size() == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Maps each settlement currency id among the keys to its amount precision from bd_currency in
     * one query. A currency that is not found is absent, and its precision param becomes null.
     */
    private Map<Long, Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {
        Set<Long> currencyIds = new HashSet<>(16);
        for (Map.Entry<String, CoreBillInfo> infoEntry : coreBillInfo.entrySet()) {
            currencyIds.add(infoEntry.getValue().getCurrencyId());
        }
        Map<Long, Integer> precisions = new HashMap<>(16);
        DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency",
                "id,amtprecision", new QFilter[]{new QFilter("id", "in", currencyIds)});
        for (DynamicObject currency : currencys) {
            precisions.put(currency.getLong("id"), currency.getInt("amtprecision"));
        }
        return precisions;
    }

    /**
     * Maps each supplier id among the keys to its master id from bd_supplier in one query.
     * Suppliers that are not found are absent, and their bd_supplier param becomes null.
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
