/*
 * Mutable parameter for assigning and releasing invoices; each setter returns this so calls can be
 * chained. The two id lists are normalised through Ids, while the other collections are stored
 * exactly as passed in.
 */
package kd.fi.ap.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发票指定与释放的参数。
 */
public class AssignInvoiceParam {
    /**
     * Starts as an empty list and setBillIds rebuilds it through Ids, so getBillIds never returns
     * null, even after a null argument.
     */
    private List<Long> billIds = Ids.toLongs(null);
    private List<Long> invoiceIds = Ids.toLongs(null);
    private boolean autoAssign;
    private String appId;
    private String operateKey;
    /**
     * Defaults to true, so relations are created unless a caller turns it off.
     */
    private boolean createBOTP = true;
    private List<InvoiceArticulateBillParam> invoiceBillParams = new ArrayList<>();
    private List<InvoiceArticulateBillParam> asstBillParams = new ArrayList<>();
    private Map<Long, Map<Long, String>> billAssignInvSrcTypeMap = new HashMap<>();

    public List<Long> getBillIds() {
        return billIds;
    }

    public AssignInvoiceParam setBillIds(List<Long> billIds) {
        // Keeps a new list of Long, converting Integer or String ids; later changes to the
        // caller's list are not seen here.
        this.billIds = Ids.toLongs(billIds);
        return this;
    }

    public List<Long> getInvoiceIds() {
        return invoiceIds;
    }

    public AssignInvoiceParam setInvoiceIds(List<Long> invoiceIds) {
        this.invoiceIds = Ids.toLongs(invoiceIds);
        return this;
    }

    public boolean isAutoAssign() {
        return autoAssign;
    }

    public AssignInvoiceParam setAutoAssign(boolean autoAssign) {
        this.autoAssign = autoAssign;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public AssignInvoiceParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public AssignInvoiceParam setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        return this;
    }

    public boolean isCreateBOTP() {
        return createBOTP;
    }

    public AssignInvoiceParam setCreateBOTP(boolean createBOTP) {
        this.createBOTP = createBOTP;
        return this;
    }

    public List<InvoiceArticulateBillParam> getInvoiceBillParams() {
        return invoiceBillParams;
    }

    public AssignInvoiceParam setInvoiceBillParams(List<InvoiceArticulateBillParam> invoiceBillParams) {
        // Stored as given, so a null argument makes the getter return null and the list stays
        // shared with the caller.
        this.invoiceBillParams = invoiceBillParams;
        return this;
    }

    public List<InvoiceArticulateBillParam> getAsstBillParams() {
        return asstBillParams;
    }

    public AssignInvoiceParam setAsstBillParams(List<InvoiceArticulateBillParam> asstBillParams) {
        this.asstBillParams = asstBillParams;
        return this;
    }

    public Map<Long, Map<Long, String>> getBillAssignInvSrcTypeMap() {
        return billAssignInvSrcTypeMap;
    }

    public AssignInvoiceParam setBillAssignInvSrcTypeMap(Map<Long, Map<Long, String>> billAssignInvSrcTypeMap) {
        this.billAssignInvSrcTypeMap = billAssignInvSrcTypeMap;
        return this;
    }
}
