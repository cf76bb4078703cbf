package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ap.opplugin.OperationTestSupport;

/**
 * ap_busbill unaudit of write-off bills: ApWoffBillUnauditValidator (inbound sources) and
 * ApSrcOrderWoffBillUnAuditValidator (order sources).
 */
class WoffBillUnauditValidatorsTest {

    /** Inbound IN-1 (10) has BB-1 (10) and BB-3 (5) besides write-off BB-2; IN-2 (10) only BB-4 (10). */
    @Test
    void unauditRejectsAWriteOffWhoseInboundRowWouldBeOverEstimated() {
        OperationTestSupport.load("woffunaudit.json");
        OperationResult result = OperationTestSupport.run("unaudit", "ap_busbill", 2002L, 2005L);

        assertEquals(Collections.singletonList((Object) 2005L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("单据编号BB-2：按采购入库单查询的暂估应付单基本数量之和超过采购入库单基本数量，请反审核其他非冲回单的暂估应付单后重试。"),
            OperationTestSupport.messages(result, 2002L));
    }

    /** Order PO-1 may receive 8; BB-11 (6) and BB-13 (4) stay once write-off BB-12 is unaudited. */
    @Test
    void unauditRejectsAWriteOffWhoseOrderRowWouldBeOverEstimated() {
        OperationTestSupport.load("woffunaudit.json");
        OperationResult result = OperationTestSupport.run("unaudit", "ap_busbill", 2012L);

        assertEquals(Collections.singletonList("单据编号BB-12：按采购订单查询的暂估应付单基本数量之和超过采购订单收货上限数量，请反审核其他非冲回单的暂估应付单后重试。"),
            OperationTestSupport.messages(result, 2012L));
    }
}
