/*
 * Parameter for InvoiceEntryDeleteService.deleteInvoiceRow; setters chain by returning this. By
 * default the service saves the bills, removes the rows and deletes relations.
 */
package kd.fi.ap.business.pojo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 删除发票分录的参数：单据 → 要删除的发票。
 */
public class InvEntryDeleteParam {
    /**
     * Insertion-ordered, so bills and their invoice ids keep the order the caller supplied.
     */
    private Map<Long, Set<Long>> bill4InvoiceMap = new LinkedHashMap<>();
    private boolean billClose;
    private String operateKey;
    private String appId;
    /**
     * true makes the service save bills and recompute invoice status at once; false defers the
     * recompute until the transaction commits.
     */
    private boolean save = true;
    private boolean deleteInvRow = true;
    private boolean onlyReleaseAmt;
    /**
     * false by default, so relations are deleted.
     */
    private boolean notDeleteBOTP;

    public Map<Long, Set<Long>> getBill4InvoiceMap() {
        return bill4InvoiceMap;
    }

    public InvEntryDeleteParam setBill4InvoiceMap(Map<Long, Set<Long>> bill4InvoiceMap) {
        // Copies into a new map rather than keeping the caller's, converting each id set through
        // Ids; ids such as 5 and "5" collapse into one Long entry. A null map throws.
        this.bill4InvoiceMap = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : bill4InvoiceMap.entrySet()) {
            this.bill4InvoiceMap.put(entry.getKey(), new LinkedHashSet<>(Ids.toLongs(entry.getValue())));
        }
        return this;
    }

    public InvEntryDeleteParam setBillClose(boolean billClose) {
        this.billClose = billClose;
        return this;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public InvEntryDeleteParam setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public InvEntryDeleteParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public boolean isSave() {
        return save;
    }

    public InvEntryDeleteParam setSave(boolean save) {
        this.save = save;
        return this;
    }

    public boolean isDeleteInvRow() {
        return deleteInvRow;
    }

    public InvEntryDeleteParam setDeleteInvRow(boolean deleteInvRow) {
        this.deleteInvRow = deleteInvRow;
        return this;
    }

    public InvEntryDeleteParam setOnlyReleaseAmt(boolean onlyReleaseAmt) {
        this.onlyReleaseAmt = onlyReleaseAmt;
        return this;
    }

    public boolean isNotDeleteBOTP() {
        return notDeleteBOTP;
    }

    public InvEntryDeleteParam setNotDeleteBOTP(boolean notDeleteBOTP) {
        this.notDeleteBOTP = notDeleteBOTP;
        return this;
    }
}
