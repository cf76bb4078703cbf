/*
 * Calls FinApConBillValidator.validate directly on arrays of ap_finapbill records from
 * finapconbill.json. It returns when every bill whose order row traces back to a contract records
 * the contract id. Otherwise it throws KDBizException naming the bill.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

class FinApConBillValidatorTest {

    /** Both rows come from order 501, which was pushed from contract 601; only AP-2 records the contract. */
    @Test
    void orderRowWithAnUpstreamContractMustCarryTheContractId() {
        OperationTestSupport.load("finapconbill.json");
        DynamicObject withoutContract = Store.get("ap_finapbill", 1401L);
        DynamicObject withContract = Store.get("ap_finapbill", 1402L);
        FinApConBillValidator validator = new FinApConBillValidator();

        // The bill with the contract passes alone. Putting the bill without it first makes the
        // whole call throw with AP-1's number, so one bad bill fails the array.
        validator.validate(new DynamicObject[] {withContract});
        KDBizException e = assertThrows(KDBizException.class,
            () -> validator.validate(new DynamicObject[] {withoutContract, withContract}));
        assertEquals("单据编号AP-1：上游存在采购合同时，当前单据须记录合同ID信息，请前往“开发服务云>单据转换开发>转换规则>字段映射”检查明细行“合同ID”字段映射的配置。",
            e.getMessage());
    }
}
