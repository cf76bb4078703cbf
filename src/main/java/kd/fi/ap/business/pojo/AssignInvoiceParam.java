package kd.fi.ap.business.pojo;

import java.util.List;

/**
 * 发票指定与释放的参数。
 */
public class AssignInvoiceParam {
    private List<Long> billIds = Ids.toLongs(null);
    private List<Long> invoiceIds = Ids.toLongs(null);
    private boolean autoAssign;
    private String appId;
    private String operateKey;
    private boolean createBOTP = true;

    public List<Long> getBillIds() {
        return billIds;
    }

    public AssignInvoiceParam setBillIds(List<Long> billIds) {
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
}
