/*
 * Saves three settle-extension configs in one batch: only 7001 passes, 7002 is rejected for
 * lacking a match-key column, and 7003 for having more display rows than the 10 extension fields
 * of the manual settle list.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

class SettleExtSaveOrSubmitValidatorTest {

    /** 7002 is a receipt config whose own filter lacks a match key; 7003 lists 11 columns of the 10 there are. */
    @Test
    void listRowsWithinExtensionColumnsAndMatchKeyForCustomPaymentFilters() {
        OperationTestSupport.load("settleext.json");
        OperationResult result = OperationTestSupport.run("save", "ap_settleextconfig", 7001L, 7002L, 7003L);

        assertEquals(Collections.singletonList((Object) 7001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("非系统预置的过滤条件配置需要设置匹配属性标识列"), OperationTestSupport.messages(result, 7002L));
        // The limit 10 is part of the expected text, so this assertion changes with the number of
        // extension fields.
        assertEquals(Collections.singletonList("“手工结算列表显示配置”的分录行数不能超过“手工结算列表”显示扩展字段的数量：10。"),
            OperationTestSupport.messages(result, 7003L));
    }
}
