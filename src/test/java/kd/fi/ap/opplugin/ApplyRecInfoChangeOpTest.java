/*
 * Runs recinfochange on three ap_payapply bills from recinfochange.json; the downstream pay bills
 * and change bills reached through links must be finished for a bill to pass.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class ApplyRecInfoChangeOpTest {

    /**
     * Both rejected bills get this same text, whichever condition stops them.
     */
    private static final String BLOCKED = "付款申请单已审核且下游不存在未审核的收款信息变更单时，相同收款供应商、往来账户与往来银行的已付金额合计与关联付款金额合计均为0的数据才允许进行收款信息变更。";

    /** 2001: paid-out downstream pay bill, audited change bill; 2002: pay bill still submitted; 2003: change bill saved. */
    @Test
    void downstreamPayBillsAndChangeBillsFoundThroughLinksMustBeDone() {
        OperationTestSupport.load("recinfochange.json");
        OperationResult result = OperationTestSupport.run("recinfochange", "ap_payapply", 2001L, 2002L, 2003L);

        assertEquals(Collections.singletonList((Object) 2001L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList(BLOCKED), OperationTestSupport.messages(result, 2002L));
        assertEquals(Collections.singletonList(BLOCKED), OperationTestSupport.messages(result, 2003L));
    }
}
