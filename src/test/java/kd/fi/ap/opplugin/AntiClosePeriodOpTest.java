/*
 * Runs anticlose on ap_closeperiod against the anticlose.json fixture, then reads the store to see
 * which orgs moved their current period back and which later records were deleted. Each test loads
 * the fixture first and may layer extra records on it before the run.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class AntiClosePeriodOpTest {

    /**
     * Collects the primary keys of every stored record of an entity in the order the store returns
     * them; the list comparisons below depend on that order.
     */
    private static List<Object> ids(String entity) {
        return Store.find(entity, null).stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    /** Org 1 goes back from 2024-04 to 2024-02: records after 2024-01-31 and the 2024-03 adjustment go. */
    @Test
    void reverseCloseMovesCurrentPeriodBackAndDeletesWhatLiesAfterTheTarget() {
        OperationTestSupport.load("anticlose.json");
        OperationResult result = OperationTestSupport.run("anticlose", "ap_closeperiod", 601L, 602L);

        assertEquals(Collections.singletonList((Object) 501L), result.getSuccessPkIds());
        // Org 2's target equals its current period, so it fails with this message and its period
        // stays 3.
        assertEquals(Collections.singletonList("Org 2反结账期间为当前期间，无需反结账。\n"), OperationTestSupport.messages(result, 502L));
        assertEquals(2L, Store.get("ap_init", 501L).getLong("curperiod.id"));
        assertEquals(3L, Store.get("ap_init", 502L).getLong("curperiod.id"));
        // Only these two of the fixture's four close records survive.
        assertEquals(Arrays.asList((Object) 701L, 704L), ids("ap_closerecord"));
        assertEquals(Collections.singletonList((Object) 801L), ids("ap_balance"));
        assertEquals(Collections.singletonList((Object) 901L), ids("ap_adjexch"));
    }

    @Test
    void controlDateOnThePeriodBeginBlocks() {
        OperationTestSupport.load("anticlose.json");
        // Org 1's control date 2024-02-01 is the first day of target period 2024-02, and that
        // alone refuses the reverse close, so the period stays 4 and all four close records
        // remain.
        Store.load("{\"dmw_controldate\": [{\"id\": 951, \"appid\": \"ap\", \"org\": {\"id\": 1}, \"controldate\": \"2024-02-01\"}]}");
        OperationResult result = OperationTestSupport.run("anticlose", "ap_closeperiod", 601L);

        assertEquals(Collections.singletonList("prohibit close period from eas date control"), OperationTestSupport.messages(result, 501L));
        assertEquals(4L, Store.get("ap_init", 501L).getLong("curperiod.id"));
        assertEquals(4, ids("ap_closerecord").size());
    }

    /** Every period from the current one down to just above the target is checked; nothing is deleted. */
    @Test
    void adjustmentWithVoucherInBetweenBlocks() {
        OperationTestSupport.load("anticlose.json");
        // With adjustment 902 loaded as vouchered, the check reaches 2024-03 and refuses, so 902,
        // which the first test deletes, stays.
        Store.load("{\"ap_adjexch\": [{\"id\": 902, \"isvoucher\": true}]}");
        OperationResult result = OperationTestSupport.run("anticlose", "ap_closeperiod", 601L);

        assertEquals(Collections.singletonList("组织：Org 1，期间：2024-03。调汇记录ADJ-03已生成凭证，不能取消调汇。\n"),
            OperationTestSupport.messages(result, 501L));
        assertEquals(Arrays.asList((Object) 901L, 902L), ids("ap_adjexch"));
        assertEquals(2, ids("ap_balance").size());
    }
}
