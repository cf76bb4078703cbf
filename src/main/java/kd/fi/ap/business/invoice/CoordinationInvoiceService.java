/*
 * Links supplier-coordination invoices already sitting on payable bills to those bills. It loads
 * the bills with their invoice rows and picks each row whose source is supplier coordination and
 * whose used amount is zero. It builds invoice check params keyed by the owning bill id, plus one
 * bill param per bill holding its uninvoiced amount. It runs the articulation check on both sides,
 * then asks AssignInvoiceService on the FINAP side to auto-assign those invoices.
 */
package kd.fi.ap.business.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.assign.AssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.validator.InvoiceArticulateCheckService;

/**
 * 供应商协同发票与财务应付单的勾稽：检查双方金额字段后，把应付单上尚未占用的协同发票按金额自动指定。
 */
public class CoordinationInvoiceService {

    public void articulate(List<Long> billIds) {
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,uninvoicedamt,inventry",
            new QFilter[] {new QFilter("id", "in", billIds)});
        List<InvoiceArticulateBillParam> invoiceParams = new ArrayList<>();
        List<InvoiceArticulateBillParam> finApParams = new ArrayList<>();
        List<Long> invoiceIds = new ArrayList<>();
        for (DynamicObject bill : finApBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("inventry")) {
                if (InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(row.getString("i_srctype"))
                    && row.getBigDecimal("i_usedamt").signum() == 0) {
                    invoiceIds.add(row.getLong("invid"));
                    // The pairing key for each invoice is its bill's id, and its articulable
                    // amount is the row's price-tax total.
                    invoiceParams.add(new InvoiceArticulateBillParam().setBillId(row.getLong("invid"))
                        .setAccurateArticulateId(bill.getLong("id")).setCanArticulateAmt(row.getBigDecimal("i_pricetaxtotal")));
                }
            }
            // A bill param is added for every loaded bill, including bills with no qualifying
            // rows.
            finApParams.add(new InvoiceArticulateBillParam().setBillId(bill.getLong("id"))
                .setAccurateArticulateId(bill.getLong("id")).setCanArticulateAmt(bill.getBigDecimal("uninvoicedamt")));
        }
        // When no row qualifies, nothing is checked or assigned.
        if (invoiceIds.isEmpty()) {
            return;
        }
        new InvoiceArticulateCheckService().execute(invoiceParams, finApParams);
        // With autoAssign true, AssignInvoiceService only fills existing rows with zero used
        // amount whose invoice ids it loaded.
        new AssignInvoiceService(AssignInvoiceService.FINAP).assign(new AssignInvoiceParam().setBillIds(billIds)
            .setInvoiceIds(invoiceIds).setAutoAssign(true));
    }
}
