/*
 * Mutable holder of the app id and operation key for invoice collection. Both fields stay null
 * until their setters are called.
 */
package kd.fi.ap.vo;

/**
 * 发票采集的参数：调用的应用与操作。
 */
public class InvoiceCollectParam {
    private String appId;
    private String operateKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
