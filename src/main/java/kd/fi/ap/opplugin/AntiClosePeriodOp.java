/*
 * Rolls the payables current period back (anti-close) for each submitted organization to a chosen
 * earlier period. For each entity it loads the organization's ap_init record and runs three
 * checks: an external control date, the allowed period range, and whether AdjExchService accepts
 * cancelling the periods being reopened. An entity that passes has its init queued with the target
 * as current period, and its close records and balances removed; a failing one adds a fatal error.
 * Queued inits are saved, then adjustments are cancelled period by period from the old current
 * period down to the target, and only passed inits remain as the operation's data.
 */
package kd.fi.ap.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.service.BalanceService;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(AntiClosePeriodOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<DynamicObject> inits = new ArrayList<>();
        AdjExchService adjExchService = new AdjExchService("ap");
        Map<Long, DynamicObject> orgAndCurPeriod = new HashMap<>(e.getDataEntities().length);
        // Org ids are collected up front so that control dates for the whole batch come from one
        // remote call instead of one per entity.
        List<Long> orgIds = Arrays.stream(e.getDataEntities()).map(item -> item.getLong("org.id")).collect(Collectors.toList());
        // The "data" entry is read as a map from org id to a date string; an organization missing
        // from it or mapped to an empty string skips the control-date check.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imsc", "dmw", "EASMigrateService",
                "GetControlDateByOrg", new Object[]{"ap",orgIds});
        logger.info("AntiClosePeriodOp.result:"+result);
        Map<Long, String> orgIdAndControlDateMap = (Map<Long, String>) result.get("data");
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        logger.info("AntiClosePeriodOp.orgIdAndControlDateMap:"+orgIdAndControlDateMap);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            //获取组织和期间
            long orgPk = dataEntity.getDynamicObject("org").getLong("id");
            Long periodPk = dataEntity.getLong("curperiod");
            // The target period's begin date feeds both the control-date check and the close date
            // computed below.
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodPk, "bd_period");
            Date beginDate = period.getDate("begindate");

            //获取初始化信息
            InitHelper helper = new InitHelper(orgPk, "ap_init");
            // The init is loaded fresh rather than from cache because it is modified and saved
            // later in this method.
            DynamicObject init = BusinessDataServiceHelper.loadSingle(helper.getInitId(), "ap_init");
            // Keep the period that was current before this operation, because curperiod is
            // overwritten below and the cancel loop must start from the old value.
            orgAndCurPeriod.put(orgPk, init.getDynamicObject("curperiod"));

            //校验
            StringBuilder error = new StringBuilder();
            //期间开始日期需要晚于控制日期
            if (controlDateCheck(beginDate,orgPk,orgIdAndControlDateMap,simpleDateFormat, error)
                    && anitCheck(init, period.getInt("number"), error) & adjExchCheck(adjExchService, init, period, error)) {
                // Reached only when controlDateCheck passes and then both anitCheck and
                // adjExchCheck pass; the single & makes both of those run, so error collects
                // messages from each, while a failed control date skips them. They read the old
                // curperiod, so this overwrite must come after them.
                init.set("curperiod", period);
                inits.add(init);
                // 删除关账记录
                Date closeDate = DateUtils.getNextDay(beginDate, -1);
                CloseRecordService closeRecordService = new CloseRecordService("ap");
                closeRecordService.deleteCloseRecordByAntiClose(orgPk, closeDate);
                // 删除余额表
                BalanceService balanceService = new BalanceService("ap");
                balanceService.deleteBalanceByClose(orgPk, closeDate);
            } else {
                // 不能反结账错误信息
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                // The error is keyed by the init's pk and marks the whole operation unsuccessful,
                // yet other organizations in the batch are still processed and saved.
                errorInfo.setPkValue(init.getPkValue());
                errorInfo.setMessage(error.toString());
                errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
                operationResult.addErrorInfo(errorInfo);
                operationResult.setSuccess(false);
            }
        }
        if (!inits.isEmpty()) {
            // Saving happens before cancelling adjustments, so each init's curperiod below is
            // already the target period.
            SaveServiceHelper.save(inits.toArray(new DynamicObject[0]));
            for (DynamicObject init : inits) {
                DynamicObject org = init.getDynamicObject("org");
                DynamicObject period = init.getDynamicObject("curperiod");
                // 在这个地方取一个最大期间（也就是反结账前的当前期间）
                DynamicObject deletePeriod = orgAndCurPeriod.get(org.getPkValue());
                // Example: old current period number 5, target 3 cancels period 5, then 4, and
                // stops once the previous period's number is 3, matching the range adjExchCheck
                // validated; it also stops if no previous period exists.
                int targetPeriodNumber = period.getInt("number");
                int deletePeriodNumber = deletePeriod.getInt("number");
                // 从原当前期间逐期向前取消调汇，直到目标期间
                while (deletePeriodNumber > targetPeriodNumber) {
                    adjExchService.cancelAdj(org, deletePeriod,Boolean.FALSE);
                    deletePeriod = PeriodHelper.getPrevPeriod(deletePeriod.getLong("id"));
                    if (!EmptyUtils.isNotEmpty(deletePeriod)) {
                        break;
                    }
                    deletePeriodNumber = deletePeriod.getInt("number");
                }
            }
        }
        // Later stages of the operation see only the inits that passed and were saved, not the
        // entities originally submitted.
        e.setDataEntities(inits.toArray(new DynamicObject[0]));

    }


    /**
     * 分系统控制日期检查
     */
    private boolean controlDateCheck(Date beginDate, long orgPk, Map<Long, String> orgIdAndControlDateMap,SimpleDateFormat simpleDateFormat, StringBuilder error) {
        // Absent or empty entries mean the organization has no control date and the check passes.
        String controlDateString = orgIdAndControlDateMap.get(orgPk);
        if(controlDateString!=null&&!"".equals(controlDateString)){
            Date controlDate = null;
            try {
                // The date string is read as midnight of that day; a string that does not parse
                // throws and aborts the whole operation rather than failing one organization.
                controlDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(controlDateString+" 00:00:00");
            } catch (ParseException ex) {
                throw new KDException(ex, BosErrorCode.systemError);
            }
            // A period beginning exactly at that midnight, or earlier, is rejected; only one
            // beginning later passes.
            if (beginDate.compareTo(controlDate) <= 0) {
                error.append("prohibit close period from eas date control");
                return false;
            }
            return true;
        }
        return true;
    }


    /**
     * Passes only when start number <= selectNumber < current number, and each failed rule appends
     * its own line. Example: start 1, current 5: target 3 passes, 5 fails as already current, 6
     * fails as later than current, 0 fails as before start.
     */
    private boolean anitCheck(DynamicObject init, int selectNumber, StringBuilder error) {
        boolean anitclose = true;
        long curnumber = init.getDynamicObject("curperiod").getLong("number");
        long startnumber = init.getDynamicObject("startperiod").getLong("number");
        String orgName = init.getDynamicObject("org").getLocaleString("name").getLocaleValue();
        if (selectNumber > curnumber) {
            String periodName = BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("curperiod").getPkValue(), "bd_period")
                    .getLocaleString("name").getLocaleValue();
            error.append(String.format(ResManager.loadKDString("%1$s当前期间为%2$s反结账失败。\n", "AntiClosePeriodOp_0", "fi-ap-opplugin", new Object[0]), orgName, periodName));
            anitclose = false;
        }
        if (selectNumber < startnumber) {
            String periodName = BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("startperiod").getPkValue(), "bd_period")
                    .getLocaleString("name").getLocaleValue();
            error.append(String.format(ResManager.loadKDString("%1$s启用期间为%2$s反结账失败。\n", "AntiClosePeriodOp_1", "fi-ap-opplugin", new Object[0]), orgName, periodName));
            anitclose = false;
        }
        if (selectNumber == curnumber) {
            error.append(orgName);
            error.append(ResManager.loadKDString("反结账期间为当前期间，无需反结账。\n", "AntiClosePeriodOp_3", "fi-ap-opplugin", new Object[0]));
            anitclose = false;
        }
        return anitclose;
    }

    private boolean adjExchCheck(AdjExchService adjExchService, DynamicObject init, DynamicObject targetPeriod, StringBuilder error) {
        DynamicObject org = init.getDynamicObject("org");
        DynamicObject period = init.getDynamicObject("curperiod");
        List<String> errorMessages = new ArrayList<>(8);
        boolean passCheck = true;

        // Without a current period there is no starting point for the backward walk, so the check
        // fails at once.
        if (EmptyUtils.isEmpty(period)) {
            passCheck = false;
            error.append(ResManager.loadKDString("组织“%s”获取当前期间失败。", "AntiClosePeriodOp_6", "fi-ap-opplugin",
                    new Object[]{org.getString("name")}));

        } else {//当前反关账期间到待反关账期间 循环校验
            int targetPeriodNumber = targetPeriod.getInt("number");
            int currentPeriodNumber = period.getInt("number");
            // Walks from the current period backwards, validating each period above the target;
            // the target itself is not validated, since it stays open. Example: current 5, target
            // 3 validates 5 and 4.
            while (currentPeriodNumber > targetPeriodNumber) {
                // The list is reused per period, so clearing keeps messages from one period out of
                // the next period's block.
                errorMessages.clear();
                errorMessages.addAll(adjExchService.cancelAdjValidate(org, period));

                if (EmptyUtils.isNotEmpty(errorMessages)) {
                    passCheck = false;
                    // Each failing period gets a header with organization and period name,
                    // followed by its messages and a newline, so messages from several periods
                    // stay apart.
                    error.append(String.format(ResManager.loadKDString("组织：%1$s，期间：%2$s。", "AntiClosePeriodOp_5",
                            "fi-ap-opplugin", new Object[]{}), org.getString("name"), period.getString("name")));
                    for (String errorMessage : errorMessages) {
                        error.append(errorMessage);
                    }
                    error.append('\n');
                }
                // A missing previous period ends the walk early; periods already validated keep
                // their result.
                period = PeriodHelper.getPrevPeriod(period.getLong("id"));
                if (EmptyUtils.isNotEmpty(period)) {
                    currentPeriodNumber = period.getInt("number");
                } else {
                    break;
                }
            }
        }
        return passCheck;
    }
}
