/*
 * Assigns the selected invoices to payable bills whose ids the caller passes in the "finpks"
 * option variable. The validator runs first. After the transaction the invoice ids and bill ids
 * are bundled with the app number and operation key and passed to the assignment service's assign
 * method. The long field list makes the invoice header and entry amounts available on the loaded
 * entities.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.validator.AssignFinApValidator;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

public class InvoiceAssignOp extends ArapBaseOp {
    private static final Log logger = LogFactory.getLog(InvoiceAssignOp.class);

    /**
     * The base class validators run first, then the finance-payable assignment validator.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssignFinApValidator());
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        logger.info("InvoiceAssignOp endOperationTransaction begin");
        // The same option variables are read here and, below, through getOption().
        Map<String, String> variableMap = this.operateOption.getVariables();
        // The caller supplies the payable bill ids as a JSON array in the "finpks" variable. The
        // raw List does not convert its elements.
        List<Long> finApBillIds = JSONObject.parseObject(variableMap.get("finpks"), List.class);
        // Ids of the invoices being assigned, in the order the entities arrive.
        List<Long> invPks = Arrays.stream(e.getDataEntities()).map((bill) -> bill.getLong("id")).collect(Collectors.toList());
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        String appId = this.getOption().getVariables().get("appnumber");
        String operateKey = String.valueOf(this.operateMeta.get("key"));
        // Both id lists go to the service unpaired. How invoices are spread over the payable bills
        // is left to the service.
        assignInvoiceParam.setBillIds(finApBillIds).setInvoiceIds(invPks).setAppId(appId).setOperateKey(operateKey);
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEASSIGNFINAP.getValue());
        assignInvoiceService.assign(assignInvoiceParam);
        logger.info("InvoiceAssignOp endOperationTransaction end");
    }

    /**
     * Loads the invoice header fields plus the entry's related, unrelated and total amounts and
     * tax rate. Without them the entities handed on would lack these values.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("isreffin");
        lst.add("entry.e_unrelatedamt");
        lst.add("entry.e_relatedamt");
        lst.add("entry.e_pricetaxtotal");
        lst.add("entry.taxrate");
        lst.add("unrelatedamt");
        lst.add("issuedate");
        lst.add("receivedate");
        lst.add("invoicetype");
        lst.add("invoicetypef7");
        lst.add("istaxdeduction");
        lst.add("synstatus");
        lst.add("changesynstatustime");
        lst.add("serialno");
        lst.add("invoicecode");
        lst.add("invoiceno");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("billno");
        lst.add("asstactname");
        lst.add("buyername");
        lst.add("currency");
        lst.add("remark");
        lst.add("billstatus");
        lst.add("ismatched");
        lst.add("invoicestatus");
        lst.add("org");
        lst.add("asstacttype");
        lst.add("receivablessupp");
        lst.add("businesssource");
        lst.add("isprepayinv");
    }
}
