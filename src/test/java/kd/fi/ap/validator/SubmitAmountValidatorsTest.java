package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.opplugin.OperationTestSupport;

/**
 * The declarative amount rules on submit: BusApBillSubmitAmountValidator (ap_busbill) and
 * FinApInvoiceSubmitAmountValidator (ap_invoice). Header sums with the correct flag are set from the rows.
 */
class SubmitAmountValidatorsTest {

    private static final String BB2_INVOICED = "第1行：“确认应付金额(含税)”应等于0，请检查。";
    private static final String BB2_INVOICED_LOCAL = "第1行：“确认应付金额(含税本位币)”应等于0，请检查。";
    private static final String BB2_PLAN_SUM = "表头的“应付金额”与计划行的“应付金额”总和不相等，请检查。";
    private static final String BB2_AMOUNT_AND_TAX = "表头的“金额”与“税额”相加不等于“应付金额”，请检查。";

    @Test
    void busBillSubmitSetsHeaderSumsFromRowsAndRejectsBrokenRules() {
        OperationTestSupport.load("amountrules.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_busbill", 2001L, 2002L);

        assertEquals(Collections.singletonList((Object) 2001L), result.getSuccessPkIds());
        assertEquals(Arrays.asList(BB2_INVOICED, BB2_INVOICED_LOCAL, BB2_PLAN_SUM, BB2_AMOUNT_AND_TAX),
            OperationTestSupport.messages(result, 2002L));
        DynamicObject bill = Store.get("ap_busbill", 2001L);
        assertEquals("B", bill.getString("billstatus"));
        for (String field : new String[] {"amount", "pricetaxtotal", "uninvoicedamt", "pricetaxtotalbase", "unwofflocamt"}) {
            assertEquals("100", bill.getBigDecimal(field).toPlainString(), field);
        }
    }

    /** The original-currency rules of saved bills only apply to a bill that is already in the database. */
    @Test
    void savedBillRulesSkipABillNotYetInTheDatabase() {
        OperationTestSupport.load("amountrules.json");
        DynamicObject bill = Store.get("ap_busbill", 2002L);
        Store.delete("ap_busbill", 2002L);
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_busbill", new DynamicObject[] {bill},
            OperateOption.create());

        assertEquals(Arrays.asList(BB2_INVOICED_LOCAL, BB2_PLAN_SUM, BB2_AMOUNT_AND_TAX), OperationTestSupport.messages(result, 2002L));
    }

    /** BB-1 loaded with only the entry fields the validator names as required. */
    @Test
    void busBillSubmitPassesWithOnlyTheRequiredFieldsLoaded() {
        OperationTestSupport.load("amountrules.json");
        DynamicObject bill = Store.get("ap_busbill", 2001L);
        List<String> fields = BusApBillSubmitAmountValidator.getRequiredFields();
        bill.getDynamicObjectCollection("entry").get(0).keys().removeIf(key -> key.startsWith("e_") && !fields.contains(key));
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_busbill", new DynamicObject[] {bill},
            OperateOption.create());

        assertEquals(Collections.singletonList((Object) 2001L), result.getSuccessPkIds());
    }

    /** INV-1's header amount and total are set from the row; INV-2's row is related and lacks its local total, so its header local total is summed to 0. */
    @Test
    void invoiceSubmitSetsHeaderSumsAndRejectsRelatedRowsAndMissingLocalAmounts() {
        OperationTestSupport.load("amountrules.json");
        OperationResult result = OperationTestSupport.run("submit", "ap_invoice", 200L, 201L);

        assertEquals(Collections.singletonList((Object) 200L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("第1行：“关联金额”应等于0，请检查。", "第1行：价税合计(本位币)不应等于0，请检查。",
            "价税合计(本位币)不应等于0，请检查。"), OperationTestSupport.messages(result, 201L));
        DynamicObject invoice = Store.get("ap_invoice", 200L);
        assertEquals("B", invoice.getString("billstatus"));
        assertEquals("100", invoice.getBigDecimal("amount").toPlainString());
        assertEquals("113", invoice.getBigDecimal("pricetaxtotal").toPlainString());
    }
}
