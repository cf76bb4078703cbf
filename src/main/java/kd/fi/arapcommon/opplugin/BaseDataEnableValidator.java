/*
 * Validates each bill in the operation by gathering referenced base data ids per base data entity
 * and querying each entity once for number, name, enable and status. It then adds one error per
 * bill that lists every disabled or unaudited item by name or number. The partner type field's
 * value is used directly as the entity to query for the partner.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 基础资料数据状态校验：单据引用的基础资料已禁用（enable 为 "0"）或未审核（status 不为 "C"）时不允许操作。
 * 付款申请单校验表头的付款币别、结算币别与明细的往来户（按往来类型）；其他单据校验表头的币别与往来户。
 */
public class BaseDataEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String entity = bill.getDataEntityType().getName();
            // 基础资料实体 → 引用的 id
            Map<String, Set<Long>> refs = new HashMap<>(4);
            if ("ap_payapply".equals(entity)) {
                // A set, so equal pay and settle currencies are queried once.
                refs.put("bd_currency", new HashSet<>(Arrays.asList(bill.getLong("paycurrency.id"), bill.getLong("settlecurrency.id"))));
                for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    String asstactType = row.getString("e_asstacttype");
                    if (StringUtils.isNotEmpty(asstactType)) {
                        // Rows without a partner type are skipped, and rows sharing a type are
                        // gathered into one query.
                        refs.computeIfAbsent(asstactType, k -> new HashSet<>(4)).add(row.getLong("e_asstact.id"));
                    }
                }
            } else {
                refs.put("bd_currency", new HashSet<>(Arrays.asList(bill.getLong("currency.id"))));
                if (StringUtils.isNotEmpty(bill.getString("asstacttype"))) {
                    refs.put(bill.getString("asstacttype"), new HashSet<>(Arrays.asList(bill.getLong("asstact.id"))));
                }
            }
            List<String> names = new ArrayList<>(4);
            for (Map.Entry<String, Set<Long>> ref : refs.entrySet()) {
                for (DynamicObject data : QueryServiceHelper.query(ref.getKey(), "number,name,enable,status",
                    new QFilter[] {new QFilter("id", "in", ref.getValue())})) {
                    boolean disabled = "0".equals(data.getString("enable"));
                    // A blank status does not count as unaudited, so data with no status value can
                    // fail only on enable.
                    boolean unaudited = StringUtils.isNotEmpty(data.getString("status")) && !"C".equals(data.getString("status"));
                    if (disabled || unaudited) {
                        // Falls back to the number when the name is empty.
                        names.add(StringUtils.isEmpty(data.getString("name")) ? data.getString("number") : data.getString("name"));
                    }
                }
            }
            if (!names.isEmpty()) {
                // All failures of a bill share one message, joined with 、, so two failing items
                // show as A、B.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("引用的基础资料“%s”已禁用或未审核，请修改。",
                    "BaseDataEnableValidator_0", "fi-arapcommon"), String.join("、", names)));
            }
        }
    }
}
