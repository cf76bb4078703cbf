/*
 * execute resolves one operator user, then runs settle for every rule within every organisation
 * row of the scheme. settle loads the two candidate lists, walks each main bill over the sorted
 * assistant bills first-fit, lowers both sides by each matched amount and builds one settlement
 * record per main bill that matched. Bills and records are saved per rule, so a later rule reloads
 * the amounts an earlier rule left. isManual decides both the operator and the record's
 * settletype.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.util.StringUtils;

/**
 * RPA 结算方案的执行：对方案的每个结算组织与每条结算规则，按规则的时间顺序把主方单据与辅方单据逐张结算
 * （规则的 asstactmatch 勾选时只结算同一往来户 asstact 的单据），生成结算记录（ap_settlerecord）并减少两方的未结算金额。
 * <p>
 * 规则行：mainbill、asstbill 为主方与辅方单据实体，只取已审核的单据；两方为同一实体时主方取未结算金额
 * （unsettleamount）为正、辅方为负的单据，互相冲抵，否则两方都取为正的单据。matchfieldinfo 为两方须相同的
 * 字段（逗号分隔）；mainfilter_tag、asstfilter_tag 为 JSON 对象 {字段: 值} 的等值过滤；maindatesrc、
 * asstdatesrc 为排序的日期字段，timeorder 为 "desc" 时由晚到早，否则由早到晚。
 */
public class ApRPASchemeSettleService {
    /**
     * true: the current request user operates and records say manual; false: the scheme's executor
     * or creator operates and records say auto.
     */
    private final boolean isManual;

    public ApRPASchemeSettleService(boolean isManual) {
        this.isManual = isManual;
    }

    public void execute(DynamicObject scheme) {
        long userId = isManual ? RequestContext.get().getCurrUserId() : operator(scheme);
        // Rules run in entry order inside each organisation, so an earlier rule gets first claim
        // on amounts.
        for (DynamicObject orgRow : scheme.getDynamicObjectCollection("orgentry")) {
            long orgId = orgRow.getLong("org.id");
            for (DynamicObject rule : scheme.getDynamicObjectCollection("ruleentry")) {
                settle(scheme, orgId, rule, userId);
            }
        }
    }

    /**
     * 机器结算的操作人：方案的执行人，没有时为创建人。
     */
    private static long operator(DynamicObject scheme) {
        long executor = scheme.getLong("executor.id");
        return executor != 0L ? executor : scheme.getLong("creator.id");
    }

    private void settle(DynamicObject scheme, long orgId, DynamicObject rule, long userId) {
        String mainEntity = rule.getString("mainbill");
        String asstEntity = rule.getString("asstbill");
        // For one entity the assistant list takes negative unsettled amounts, so positive and
        // negative bills of the same kind offset each other.
        boolean sameEntity = mainEntity.equals(asstEntity);
        boolean desc = "desc".equals(rule.getString("timeorder"));
        List<DynamicObject> mains = candidates(mainEntity, orgId, rule.getString("mainfilter_tag"), ">", rule.getString("maindatesrc"), desc);
        List<DynamicObject> assts = candidates(asstEntity, orgId, rule.getString("asstfilter_tag"), sameEntity ? "<" : ">",
            rule.getString("asstdatesrc"), desc);
        String matchFieldInfo = rule.getString("matchfieldinfo");
        // An empty matchfieldinfo means no field has to agree.
        String[] matchFields = StringUtils.isEmpty(matchFieldInfo) ? new String[0] : matchFieldInfo.split(",");
        boolean asstactMatch = rule.getBoolean("asstactmatch");
        // Insertion-ordered set, so a bill matched several times is saved once.
        Set<DynamicObject> changed = new LinkedHashSet<>();
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject main : mains) {
            DynamicObject record = null;
            for (DynamicObject asst : assts) {
                // Checked before each assistant so a fully settled main bill stops scanning; this
                // relies on lower reducing main's unsettleamount.
                if (main.getBigDecimal("unsettleamount").signum() == 0) {
                    break;
                }
                // Settles the smaller absolute amount. e.g. main 100 against assistants at -30 and
                // -90: first 30, then, once main is down to 70, 70, giving rows -30 and -70 and
                // mainsettleamt 100. An assistant already at zero gives 0 and is skipped.
                BigDecimal amount = main.getBigDecimal("unsettleamount").abs().min(asst.getBigDecimal("unsettleamount").abs());
                if (amount.signum() == 0 || !matches(main, asst, matchFields, asstactMatch)) {
                    continue;
                }
                AbstractSettleTemplate.lower(main, amount);
                AbstractSettleTemplate.lower(asst, amount);
                changed.add(main);
                changed.add(asst);
                // Created lazily, so a main bill with no match produces no record.
                if (record == null) {
                    record = newRecord(orgId, rule, userId, scheme, mainEntity, main);
                    records.add(record);
                }
                DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("billentity", asstEntity);
                row.set("billid", asst.getLong("id"));
                row.set("billno", asst.getString("billno"));
                // Rows are negative when both sides are the same entity, while mainsettleamt
                // always adds the positive amount.
                row.set("settleamt", sameEntity ? amount.negate() : amount);
                rows.add(row);
                record.set("mainsettleamt", record.getBigDecimal("mainsettleamt").add(amount));
            }
        }
        // Nothing is saved if no pair matched; otherwise bills are saved before their records.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 组织中可结算的已审核单据，未结算金额符号为 sign（"&gt;" 为正，"&lt;" 为负），按日期字段排序，同日按 id。
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> candidates(String entity, long orgId, String filterTag, String sign, String dateField, boolean desc) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("unsettleamount", sign, BigDecimal.ZERO));
        if (StringUtils.isNotEmpty(filterTag)) {
            // Each key and value of the JSON object becomes one equality filter; e.g. {"currency":
            // 1} adds currency = 1.
            for (Map.Entry<String, Object> condition : ((Map<String, Object>) SerializationUtils.fromJsonString(filterTag, Map.class)).entrySet()) {
                filters.add(new QFilter(condition.getKey(), "=", condition.getValue()));
            }
        }
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity,
            "id,billno,org,asstact,billstatus,unsettleamount,settleamount,settlestatus", filters.toArray(new QFilter[0]))));
        // Bills without a date come first in ascending order, and reversing for desc puts them
        // last. The id tiebreak is added after reversing, so ties always fall in ascending id
        // order.
        Comparator<DynamicObject> order = Comparator.comparing((DynamicObject bill) -> bill.getDate(dateField),
            Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
        if (desc) {
            order = order.reversed();
        }
        bills.sort(order.thenComparingLong(bill -> bill.getLong("id")));
        return bills;
    }

    private static boolean matches(DynamicObject main, DynamicObject asst, String[] matchFields, boolean asstactMatch) {
        if (asstactMatch && main.getLong("asstact.id") != asst.getLong("asstact.id")) {
            return false;
        }
        for (String field : matchFields) {
            // Field names are trimmed, so "a, b" works; values compare as strings.
            if (!main.getString(field.trim()).equals(asst.getString(field.trim()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an unsaved record header for one main bill, with a zero mainsettleamt that settle
     * accumulates and the current time as settledate.
     */
    private DynamicObject newRecord(long orgId, DynamicObject rule, long userId, DynamicObject scheme, String mainEntity, DynamicObject main) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_settlerecord"));
        record.set("org", orgId);
        record.set("settlerelation", rule.getString("settlerelation"));
        record.set("settletype", isManual ? "manual" : "auto");
        record.set("settledate", new Date());
        record.set("scheme", scheme.getLong("id"));
        record.set("creator", userId);
        record.set("remark", rule.getString("description"));
        record.set("mainbillentity", mainEntity);
        record.set("mainbillid", main.getLong("id"));
        record.set("mainbillno", main.getString("billno"));
        record.set("mainsettleamt", BigDecimal.ZERO);
        record.set("isvoucher", Boolean.FALSE);
        return record;
    }
}
