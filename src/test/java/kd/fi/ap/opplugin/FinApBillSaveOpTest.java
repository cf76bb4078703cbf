package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class FinApBillSaveOpTest {

    @Test
    void savePreparesANewPayable() {
        OperationTestSupport.load("finapsave.json");
        OperationResult result = OperationTestSupport.run("save", "ap_finapbill", 300L);

        assertEquals(Collections.singletonList((Object) 300L), result.getSuccessPkIds());
        DynamicObject bill = Store.get("ap_finapbill", 300L);
        assertEquals("2024-03-01", bill.getString("bookdate"));
        assertEquals(3102L, bill.getDynamicObjectCollection("planentity").get(0).getLong("id"));
        assertEquals(1, bill.getDynamicObjectCollection("preentry").size());
        assertEquals(0, new BigDecimal("10.90").compareTo(bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("curdeductibleamt")));
        assertEquals(0, new BigDecimal("109").compareTo(bill.getBigDecimal("pricetaxtotal")));
    }

    @Test
    void savingAWriteOffSettlesVerifiesAndAuditsIt() {
        OperationTestSupport.load("finapsave.json");
        OperationResult result = OperationTestSupport.run("save", "ap_finapbill", 200L);

        assertTrue(result.isSuccess());
        DynamicObject writeOff = Store.get("ap_finapbill", 200L);
        DynamicObject source = Store.get("ap_finapbill", 100L);
        assertEquals("C", writeOff.getString("billstatus"));
        assertTrue(source.getBoolean("hadwrittenoff"));
        assertEquals("allsettle", source.getString("settlestatus"));
        assertEquals("allsettle", writeOff.getString("settlestatus"));
        assertEquals(0, source.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity").signum());
        assertEquals(1, Store.find("ap_settlerecord", new QFilter[0]).size());
        assertEquals(1, Store.find("ap_journal", new QFilter[0]).size());
        assertEquals(1, Store.find("ap_verifyrecord", new QFilter[0]).size());
    }

    @Test
    void mistakesGiveTheirMessages() {
        OperationTestSupport.load("finapsave.json");
        OperationResult noNumber = OperationTestSupport.run("save", "ap_finapbill", 400L);
        OperationResult writtenOff = OperationTestSupport.run("save", "ap_finapbill", 500L);

        assertEquals(Collections.singletonList("财务应付未按要求填写“单据编号”且未找到满足条件的编码规则，请检查。"),
            OperationTestSupport.messages(noNumber, 400L));
        assertFalse(writtenOff.isSuccess());
        assertEquals("源单已经被冲销，请检查。", writtenOff.getMessage());
    }
}
