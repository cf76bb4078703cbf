/*
 * Runs "transfer" on ap_finapbill records from finaptransfer.json. Per-bill rules refuse only the
 * offending bill. Batch rules are set up by merging extra records into Store after the fixture,
 * and they refuse every selected bill. Bill 5001 passes when it is run with the bills that break
 * per-bill rules.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

class FinApBillTransferValidatorTest {

    @Test
    void transferNeedsUnsettledBillsWithUnlockedAmount() {
        OperationTestSupport.load("finaptransfer.json");
        OperationResult result = OperationTestSupport.run("transfer", "ap_finapbill", 5001L, 5002L, 5003L);

        assertEquals(Collections.singletonList((Object) 5001L), result.getSuccessPkIds());
        // Bill 5002 is refused on its settlement status. Bill 5003 is refused because the unlocked
        // amount on its detail row is zero.
        assertEquals(Collections.singletonList("结算状态不等于全部结算,才可以进行转付处理。"), OperationTestSupport.messages(result, 5002L));
        assertEquals(Collections.singletonList("明细行未锁定金额不为0，才可进行转付。"), OperationTestSupport.messages(result, 5003L));
    }

    /** Batch rules fail every selected bill: a coding rule of another org only, or totals of both signs. */
    @Test
    void batchRulesFailEveryBill() {
        OperationTestSupport.load("finaptransfer.json");
        // The merged coding rule belongs to org 2 only. Only 5002's message is asserted here.
        Store.load("{\"bos_coderule\": [{\"id\": 5901, \"org\": {\"id\": 2}}]}");
        OperationResult result = OperationTestSupport.run("transfer", "ap_finapbill", 5001L, 5002L);
        assertEquals(Collections.singletonList("财务应付单没有编码规则，不允许转付。"), OperationTestSupport.messages(result, 5002L));

        // The fixture is reloaded to drop the coding rule before the sign test.
        OperationTestSupport.load("finaptransfer.json");
        // Setting 5003's total to -60 gives the selection totals of both signs. The message then
        // also lands on 5001, and no bill succeeds.
        Store.load("{\"ap_finapbill\": [{\"id\": 5003, \"pricetaxtotal\": -60}]}");
        result = OperationTestSupport.run("transfer", "ap_finapbill", 5001L, 5003L);
        assertEquals(Arrays.asList("多选单据进行按行转付时，每个单据的应付金额方向必须一致。请重新选择。"), OperationTestSupport.messages(result, 5001L));
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
    }
}
