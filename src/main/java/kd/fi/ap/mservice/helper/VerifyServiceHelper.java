/*
 * Supplies the bill type codes that payable verification leaves out, as a fixed-size one-element
 * list.
 */
package kd.fi.ap.mservice.helper;

import java.util.Arrays;
import java.util.Collection;

/**
 * 应付核销的公共处理。
 */
public class VerifyServiceHelper {

    /**
     * 不做核销处理的单据类型：其他应付（不参与与入库的核销）。
     */
    public static Collection<String> getExcludeBillTypeNum() {
        return Arrays.asList("ApFin_other_BT_S");
    }
}
