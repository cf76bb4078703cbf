/*
 * Runs AntiCloseAccountValidator directly, outside an operation, on two ap_init records from
 * anticloseaccount.json. The target date must be set before bind. bind hands over the data
 * entities, the entity name, the operation key and the options. validate then fills messages(),
 * which the test reads back entity by entity.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Store;
import kd.fi.ap.opplugin.OperationTestSupport;

class AntiCloseAccountValidatorTest {

    /** Org 1 may go back to 2024-03-10; org 2 has not finished init and starts later. */
    @Test
    void targetDateMustLieBetweenStartAndCurrentDateOfAFinishedInit() {
        OperationTestSupport.load("anticloseaccount.json");
        AntiCloseAccountValidator validator = new AntiCloseAccountValidator();
        // The target date is local midnight of that day in the system default zone, converted to a
        // Date.
        validator.setAntiCloseDate(Date.from(LocalDate.of(2024, 3, 10).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        validator.bind(new ExtendedDataEntity[] {new ExtendedDataEntity(Store.get("ap_init", 90L)),
            new ExtendedDataEntity(Store.get("ap_init", 91L))}, "ap_init", "anticloseaccount", OperateOption.create());
        validator.validate();

        List<String> messages = new ArrayList<>();
        for (AbstractValidator.Message message : validator.messages()) {
            // Every message must belong to record 91, so record 90 passes. Both failures of record
            // 91 are reported, in this order: unfinished init first, then a date before the day
            // preceding the start date.
            assertEquals(91L, message.dataEntity.getBillPkId());
            messages.add(message.text);
        }
        assertEquals(Arrays.asList("组织“Org 2”未结束初始化，无法进行反关账操作。",
            "组织Org 2：反关账到的日期不能小于组织启用日期的前一天，请重新维护。"), messages);
    }
}
