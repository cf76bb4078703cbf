/*
 * Checks each close-accounts record before accounts are reopened back to the target date held in
 * antiCloseDate, so setAntiCloseDate must be called before validate runs. Each record gets up to
 * four checks: initialisation finished, the target date against a date derived from the start
 * date, the target date before the current date, and the day after the target against the current
 * period's begin date. When either of the two middle checks fails, the remaining checks for that
 * record are skipped.
 */
package kd.fi.ap.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 反关账校验
 */
public class AntiCloseAccountValidator extends AbstractValidator {

	private Date antiCloseDate;

	@Override
	public void validate() {

		ExtendedDataEntity[] datas = this.getDataEntities();
		for (ExtendedDataEntity data : datas) {
			DynamicObject closeAccountsInfo = data.getDataEntity();
			DynamicObject org = closeAccountsInfo.getDynamicObject("org");

			boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
			// An unfinished initialisation only adds an error; the date checks below still run for
			// the record.
			if (!isFinishInit) {
				String message = String.format(ResManager.loadKDString("组织“%s”未结束初始化，无法进行反关账操作。",
						"AntiCloseAccountValidator_0", "fi-ap-opplugin"), org.getString("name"));
				this.addErrorMessage(data, message);
			}
			Date startDate = closeAccountsInfo.getDate("startdate");
			if (antiCloseDate.compareTo(DateUtils.getLastDay(startDate, 1)) < 0) {
				String message = String.format(
						ResManager.loadKDString("组织%s：反关账到的日期不能小于组织启用日期的前一天，请重新维护。",
								"AntiCloseAccountValidator_1", "fi-ap-opplugin"),
						org.getString("name"));
				this.addErrorMessage(data, message);
				continue;
			}
			Date currentDate = closeAccountsInfo.getDate("currentdate");
			// A target equal to currentdate also fails, so the target must be strictly earlier.
			if (antiCloseDate.compareTo(currentDate) >= 0) {
				String message = String.format(ResManager.loadKDString("组织%s：反关账到的日期应该小于当前日期，请重新维护。",
						"AntiCloseAccountValidator_2", "fi-ap-opplugin"), org.getString("name"));
				this.addErrorMessage(data, message);
				continue;
			}
			InitHelper helper = new InitHelper((Long) org.getPkValue(), "ap_init");
			DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(helper.getCurperiodId(),
					"bd_period");
			// Example: if the current period begins on day 10, a target of day 9 passes because
			// its next day equals the begin date, while day 8 fails.
			if (DateUtils.getNextDay(antiCloseDate, 1).compareTo(currPeriod.getDate("begindate")) < 0) {
				String message = String.format(
						ResManager.loadKDString("组织%s：已结账,反关账到的日期应该大于当前期间的开始日期。",
								"AntiCloseAccountValidator_3", "fi-ap-opplugin"),
						org.getString("name"));
				this.addErrorMessage(data, message);
			}
		}
	}

	public Date getAntiCloseDate() {
		return antiCloseDate;
	}

	public void setAntiCloseDate(Date antiCloseDate) {
		this.antiCloseDate = antiCloseDate;
	}

}
