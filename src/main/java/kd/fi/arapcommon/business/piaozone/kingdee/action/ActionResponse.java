/*
 * Holds the error code and description of an invoice cloud reply. The code has only a setter and
 * is read only through success().
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

/**
 * 发票云接口的应答：errcode 为 "0000" 表示成功。
 */
public class ActionResponse {
    private String errcode;
    private String description;

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean success() {
        return "0000".equals(errcode);
    }
}
