/*
 * Holds one settlement-scheme switch, false unless set, saying whether settlement is limited to
 * BOTP-linked bills.
 */
package kd.fi.arapcommon.vo;

/**
 * 结算方案：是否只结算有转换关系（BOTP）的单据。
 */
public class SettleSchemeVO {
    private boolean onlyByBotp;

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }
}
