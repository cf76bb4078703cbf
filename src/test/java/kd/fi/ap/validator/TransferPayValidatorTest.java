/*
 * Saves two transfer-pay bills from transferpay.json one at a time. 1301 stays within its source
 * payable's balance and saves, while 1302's rows together exceed it and 1302 is rejected with the
 * over-balance text.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

class TransferPayValidatorTest {

    /** The rows of one payable are summed against the sum of its unlocked amounts (113). */
    @Test
    void transferTotalPerPayableMustNotExceedItsBalance() {
        OperationTestSupport.load("transferpay.json");
        assertEquals(Collections.singletonList((Object) 1301L),
            OperationTestSupport.run("save", "ap_transferpay", 1301L).getSuccessPkIds());

        OperationResult result = OperationTestSupport.run("save", "ap_transferpay", 1302L);
        // An empty success list shows the rejected bill was not saved.
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("转付应付金额合计超过了源单应付余额，请修改。"),
            OperationTestSupport.messages(result, 1302L));
    }
}
