/*
 * Reverses the assignment of invoices to payable bills. It adds a dedicated validator. After the
 * transaction it collects the ids of the invoices handled, adds the app number and operation key,
 * and passes them to the assignment service's antiAssign.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.validator.InvoiceAntiAssignValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

public class InvoiceAntiAssignOp extends ArapBaseOp {
    private static final Log logger = LogFactory.getLog(InvoiceAntiAssignOp.class);

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvoiceAntiAssignValidator());
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("InvoiceAntiAssignOp endOperationTransaction begin");
        // Takes the ids of every invoice entity handed to this stage of the operation. That
        // includes all bills that got through validation.
        List<Long> invPks = Arrays.stream(e.getDataEntities()).map((bill) -> bill.getLong("id")).collect(Collectors.toList());
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        // Read from the option variables. If the caller set no "appnumber", Map.get yields null
        // and null is passed on.
        String appId = this.getOption().getVariables().get("appnumber");
        // String.valueOf turns a missing key into the text "null" rather than throwing.
        String operateKey = String.valueOf(this.operateMeta.get("key"));
        assignInvoiceParam.setInvoiceIds(invPks).setAppId(appId).setOperateKey(operateKey);
        // Looks up the same service key that InvoiceAssignOp uses. Assignment and its reversal are
        // therefore served by one implementation.
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEASSIGNFINAP.getValue());
        assignInvoiceService.antiAssign(assignInvoiceParam);
        logger.info("InvoiceAntiAssignOp endOperationTransaction end");
    }

    /**
     * Adds the amount, sync status, serial number and org fields to the loaded invoices. The
     * entity list handed to the service then carries them.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("unrelatedamt");
        lst.add("pricetaxtotal");
        lst.add("entry.e_relatedamt");
        lst.add("entry.e_unrelatedamt");
        lst.add("entry.e_pricetaxtotal");
        lst.add("synstatus");
        lst.add("changesynstatustime");
        lst.add("serialno");
        lst.add("org");
    }
}
