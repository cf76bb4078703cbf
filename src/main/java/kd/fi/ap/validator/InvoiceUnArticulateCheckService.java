/*
 * Execution-control service that checks amount fields when articulation records are undone. It
 * expects a single argument, an array of match records. For each entry row it sorts billid and
 * assbillid into payable-bill ids or invoice ids according to their bill type numbers. It then
 * runs the payable-bill check followed by the invoice check, rethrowing any AmountCheckExecption
 * as KDBizException with the same message.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.check.helper.InvoiceBillCheckHelper;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;
import kd.fi.arapcommon.exception.AmountCheckExecption;

public class InvoiceUnArticulateCheckService implements IExecCtrlService<Object> {
    @Override
    public <T> T execute(Object... param) {
        // With any other argument count, no check runs and null is returned.
        if (ObjectUtils.isEmpty(param) || param.length != 1) {
            return null;
        }
        DynamicObject[] matchRecords = (DynamicObject[]) param[0];
        Set<Long> finApBillIds = new HashSet<>(32);
        Set<Long> invoiceIds = new HashSet<>(32);
        for (DynamicObject matchRecord : matchRecords) {
            DynamicObjectCollection entry = matchRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String mainBillType = row.getString("billtype.number");
                long mainBillId = row.getLong("billid");
                String asstBillType = row.getString("assbilltype.number");
                long asstBillId = row.getLong("assbillid");

                // Any bill type other than "ap_finapbill" counts as an invoice; e.g. a row with
                // billtype "ap_finapbill", billid 5 and another assbilltype with assbillid 9 adds
                // 5 to the payable set and 9 to the invoice set.
                if ("ap_finapbill".equals(mainBillType)) {
                    finApBillIds.add(mainBillId);
                }else{
                    invoiceIds.add(mainBillId);
                }
                //关联类型
                if ("ap_finapbill".equals(asstBillType)) {
                    finApBillIds.add(asstBillId);
                }else{
                    invoiceIds.add(asstBillId);
                }
            }
        }
        // The payable-bill check runs first; if it throws, the invoice check does not run.
        try {
            FinApBillCheckHelper.checkInvoiceAmountField(finApBillIds);
            InvoiceBillCheckHelper.checkRelateAmountField(invoiceIds);
        }catch (AmountCheckExecption e){
            throw new KDBizException(e.getMessage());
        }
        return null;
    }


}
