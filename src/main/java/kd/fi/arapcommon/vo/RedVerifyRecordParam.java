/*
 * Parameter bag for red-verifying a write-off bill against its source bill; the caller sets the
 * fields and passes the object on, and it holds no logic.
 */
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;

/**
 * 冲销单红字核销的参数：冲销单、源单、组织、日期与备注。
 */
public class RedVerifyRecordParam {
    private String remark;
    private Long billId;
    private List<Long> orgIds;
    private Long sourcebillId;
    private Date bookDate;
    private Date bizDate;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getBillId() {
        return billId;
    }

    /**
     * Takes a primitive long, so this setter can never store null, and the Long getter returns
     * null only while it has not been called; setSourcebillId works the same way.
     */
    public void setBillId(long billId) {
        this.billId = billId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Keeps the list reference it is given, so later changes to that list show through the getter.
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getSourcebillId() {
        return sourcebillId;
    }

    public void setSourcebillId(long sourcebillId) {
        this.sourcebillId = sourcebillId;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
