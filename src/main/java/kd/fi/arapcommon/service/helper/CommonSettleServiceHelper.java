package kd.fi.arapcommon.service.helper;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 结算服务的公共设置。
 */
public class CommonSettleServiceHelper {

    /**
     * 反审核前结算记录是否必须先红冲：配置项 isRedAllSettleRecord 为 "true" 时。
     */
    public static boolean isRedAllSettleRecord() {
        return Boolean.parseBoolean(StdConfig.get("isRedAllSettleRecord"));
    }
}
