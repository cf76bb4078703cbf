/*
 * Checks whether an accounts payable bill falls into a closed period: it reads the bill's date
 * field and org, and looks for a close record of that org whose close date is on or after the bill
 * date.
 */
package kd.fi.ap.validator.validatorService;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应付单据的公共校验。
 */
public class ApValidatorService {

    /**
     * 单据日期是否落在组织已关账的日期内（ap_closerecord 中该组织有不早于该日期的关账日期）：
     * 未关账时为 ""，否则为错误信息。
     */
    public String closeAccountValidate(ExtendedDataEntity data, String entity, String dateField) {
        DynamicObject bill = data.getDataEntity();
        Date date = bill.getDate(dateField);
        // A bill without a date passes, and nothing is queried.
        if (date == null) {
            return "";
        }
        QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
        filter.and(new QFilter("closedate", ">=", date));
        if (QueryServiceHelper.query("ap_closerecord", "id", filter.toArray()).isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("单据日期所在期间已关账，不能操作。", "ApValidatorService_0", "fi-ap-opplugin");
    }
}
