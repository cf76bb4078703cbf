/*
 * Executes settlement schemes over a fixture of payable bills. It checks the settlement records
 * written, the unsettled amounts left and each bill's settle status. The helper records flattens
 * every ap_settlerecord into "main no:assistant no amount,...", so one string shows both the
 * pairing and the order of settlement. Later tests load a new rule for scheme 1101 on top of the
 * fixture, changing the time order, the counterparty matching or the assistant bill entity.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

class RPASettleSchemeExecuteOpTest {

    /**
     * Reads the header unsettleamount; callers use compareTo or signum, so scale does not matter.
     */
    private static BigDecimal unsettled(String entity, long id) {
        return Store.get(entity, id).getBigDecimal("unsettleamount");
    }

    private static List<String> records() {
        // The assertions compare this list in order, so they depend on the order find returns.
        // toPlainString keeps the stored scale, so an expected "-50" needs an amount stored
        // without trailing zeros.
        return Store.find("ap_settlerecord", null).stream().map(r -> r.getString("mainbillno") + ":" + r.getDynamicObjectCollection("entry")
            .stream().map(row -> row.getString("billno") + " " + row.getBigDecimal("settleamt").toPlainString()).collect(Collectors.joining(",")))
            .collect(Collectors.toList());
    }

    /** Earliest first: FA-2 (50) then FA-1 (100) against FA-3 (-120) of the same supplier; FA-4 is another supplier's. */
    @Test
    void executeSettlesMainAgainstAssistantBillsOfTheSameCounterpartyInDateOrder() {
        OperationTestSupport.load("rpasettle.json");
        // Scheme 1102 is refused because its org has not finished initialisation, and 1101 still
        // runs.
        OperationResult result = OperationTestSupport.run("execute", "ap_rpasettlescheme", 1101L, 1102L);

        assertEquals(Collections.singletonList((Object) 1101L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("组织“Org 2”未结束初始化，不能执行结算方案。"), OperationTestSupport.messages(result, 1102L));
        // FA-3 starts at -120. FA-2 settles first and uses -50 of it, leaving -70. FA-1 then takes
        // that -70 out of its 100, leaving 30 on FA-1 and 0 on FA-3, while FA-4 keeps its -30.
        assertEquals(Arrays.asList("FA-2:FA-3 -50", "FA-1:FA-3 -70"), records());
        assertEquals(0, unsettled("ap_finapbill", 2001L).compareTo(new BigDecimal(30)));
        assertEquals(0, unsettled("ap_finapbill", 2003L).signum());
        assertEquals(0, unsettled("ap_finapbill", 2004L).compareTo(new BigDecimal(-30)));
        DynamicObject fa1 = Store.get("ap_finapbill", 2001L);
        assertEquals("partsettle", fa1.getString("settlestatus"));
        // The 30 left on FA-1 shows on its second detail row.
        assertEquals("30", fa1.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("unsettleamt").toPlainString());
        // FA-2 is fully settled once its 50 is used up.
        assertEquals("allsettle", Store.get("ap_finapbill", 2002L).getString("settlestatus"));
    }

    @Test
    void latestFirstOrderSettlesTheLaterMainBillFirst() {
        OperationTestSupport.load("rpasettle.json");
        // With timeorder desc, FA-1 goes first and takes -100 of FA-3's -120. FA-2 then takes the
        // remaining -20, so 30 of FA-2's 50 stays unsettled.
        Store.load("{\"ap_rpasettlescheme\": [{\"id\": 1101, \"ruleentry\": [{\"id\": 11, \"mainbill\": \"ap_finapbill\","
            + " \"asstbill\": \"ap_finapbill\", \"asstactmatch\": true, \"maindatesrc\": \"bizdate\", \"timeorder\": \"desc\"}]}]}");
        OperationTestSupport.run("execute", "ap_rpasettlescheme", 1101L);

        assertEquals(Arrays.asList("FA-1:FA-3 -100", "FA-2:FA-3 -20"), records());
        assertEquals(0, unsettled("ap_finapbill", 2002L).compareTo(new BigDecimal(30)));
    }

    /** A rule without counterparty matching settles FA-4 of another supplier too. */
    @Test
    void aRuleWithoutCounterpartyMatchSettlesOtherCounterparties() {
        OperationTestSupport.load("rpasettle.json");
        // With asstactmatch false, FA-4 of the other supplier joins in. FA-2 settles its 50 as -30
        // from FA-4 and -20 from FA-3. FA-1 then takes FA-3's remaining -100, so FA-4 ends at 0.
        Store.load("{\"ap_rpasettlescheme\": [{\"id\": 1101, \"ruleentry\": [{\"id\": 11, \"mainbill\": \"ap_finapbill\","
            + " \"asstbill\": \"ap_finapbill\", \"asstactmatch\": false, \"maindatesrc\": \"bizdate\", \"asstdatesrc\": \"bizdate\"}]}]}");
        OperationTestSupport.run("execute", "ap_rpasettlescheme", 1101L);

        assertEquals(Arrays.asList("FA-2:FA-4 -30,FA-3 -20", "FA-1:FA-3 -100"), records());
        assertEquals(0, unsettled("ap_finapbill", 2004L).signum());
    }

    /** Payables against payments of another entity: both sides are the positive bills. */
    @Test
    void payablesAgainstPaymentsTakePositiveBillsOnBothSides() {
        OperationTestSupport.load("rpasettle.json");
        // Payment PB-1 of 80 for org 1 and counterparty 5 is the assistant bill. FA-2 takes 50 and
        // FA-1 takes the last 30, so PB-1 reaches 0, while FA-3 is left at -120.
        Store.load("{\"ap_rpasettlescheme\": [{\"id\": 1101, \"ruleentry\": [{\"id\": 11, \"mainbill\": \"ap_finapbill\","
            + " \"asstbill\": \"cas_paybill\", \"maindatesrc\": \"bizdate\"}]}],"
            + " \"cas_paybill\": [{\"id\": 2501, \"billno\": \"PB-1\", \"org\": {\"id\": 1}, \"asstact\": {\"id\": 5},"
            + " \"billstatus\": \"C\", \"unsettleamount\": 80}]}");
        OperationTestSupport.run("execute", "ap_rpasettlescheme", 1101L);

        assertEquals(Arrays.asList("FA-2:PB-1 50", "FA-1:PB-1 30"), records());
        assertEquals(0, unsettled("cas_paybill", 2501L).signum());
        assertEquals(0, unsettled("ap_finapbill", 2003L).compareTo(new BigDecimal(-120)));
    }
}
