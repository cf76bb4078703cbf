package kd.fi.arapcommon.helper;

import kd.bos.host.Store;

/**
 * 应收应付的组织参数，取自平台保存的各组织应用参数。
 */
public class SystemParameterHelper {

    /**
     * 组织是否按付款（收款）计划结算：参数 ap_plansettle（应收为 ar_plansettle）。
     */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        return Boolean.parseBoolean(String.valueOf(Store.params(orgId).get(isAr ? "ar_plansettle" : "ap_plansettle")));
    }
}
