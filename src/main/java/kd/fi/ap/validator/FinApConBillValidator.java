/*
 * Rejects a save or similar batch when a detail row traced to a purchase order has no contract id,
 * even though that order has an upstream purchase contract. The check runs only while an
 * execution-control switch record is enabled. A first pass collects the order header and entry ids
 * of rows missing a contract. One link lookup then finds which orders have upstream contracts. A
 * second pass writes at most one message per bill, and all messages are thrown together.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

import org.apache.commons.lang.StringUtils;

/**
 * FinApConBillValidator 校验上游存在采购合同的应付单明细是否记录了合同ID
 *
 */
public class FinApConBillValidator {

    public void validate(DynamicObject[] bills) {
        // When no matching control record exists, the check is off.
        boolean validatorOpen = this.validataOpen(); //研发开关是否开启
        if (!validatorOpen) {
            return;
        }
        Set<Long> coreBillIds = new HashSet<Long>(16);
        Set<Long> coreBillEntryIds = new HashSet<Long>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("corebilltype");
                if (!"pm_purorderbill".equals(coreBillType)) {
                    continue;
                }

                long coreBillId = row.getLong("corebillid");
                long coreBillEntryId = row.getLong("corebillentryid");
                // Rows with a zero order or order-entry id cannot be traced and are ignored.
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    continue;
                }
                long conBillId = row.getLong("e_conbillid");
                // Only rows that still lack a contract id need their order's upstream looked up.
                if (conBillId == 0) { //判断合同是否为空
                    coreBillIds.add(coreBillId); // 收集采购订单数据
                    coreBillEntryIds.add(coreBillEntryId); // 收集采购订单数据
                }
            }
        }//end 取出上游采购订单
        if (coreBillIds.size() == 0 || coreBillEntryIds.size() == 0) {
            return;
        }
        // Returns a map from purchase order id to contract ids. Orders with no upstream contract
        // are absent from it.
        Map<Long, List<Long>> purBillIdToconBillIds = BOTPNewHelper.loadNearSourceBillIds("pm_purorderbill",
                "billentry",
                coreBillIds.toArray(new Long[0]),
                coreBillEntryIds.toArray(new Long[0]),
                "conm_purcontract");
        // 上游采购订单均不存在采购合同时，不用校验了
        if (purBillIdToconBillIds.size() == 0) {
            return;
        }
        List<String> messages = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                String expenseBillIds = row.getString("e_expensebillids_tag");
                // Rows carrying expense bill ids are exempt here, although the first pass still
                // collected their orders.
                boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
                if (isExpenseBill) {
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                if (!"pm_purorderbill".equals(coreBillType)) {
                    continue;
                }
                long coreBillId = row.getLong("corebillid");
                long conBillId = row.getLong("e_conbillid");
                // Matches by order header id only, so a row is flagged if its order has any
                // upstream contract.
                if (conBillId == 0 && purBillIdToconBillIds.get(coreBillId) != null){ //当合同id不存在并且上游拉取有值的时候
                    String msg = String.format(ResManager.loadKDString("单据编号%1$s：上游存在采购合同时，当前单据须记录合同ID信息，请前往“开发服务云>单据转换开发>转换规则>字段映射”检查明细行“合同ID”字段映射的配置。", "FinApConBillValidator_0", "fi-ap-opplugin"), billNo);
                    messages.add(msg);
                    // Stops at the first bad row, so each bill contributes one message.
                    break;
                }
            }
        }
        if (messages.size() > 0) {
            // Throws one exception with every bill's message on its own line, so the whole batch
            // is rejected together.
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    private boolean validataOpen() {
        // The switch record is looked up by its fixed number. Its "enable" flag turns the check
        // on.
        DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable", new QFilter[]{new QFilter("number", "in", new String[]{"SZJK-PRE-0081"})});
        if (execcontrol == null) {
            return false;
        }
        return execcontrol.getBoolean("enable");
    }


}
