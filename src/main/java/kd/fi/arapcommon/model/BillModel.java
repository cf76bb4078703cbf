/*
 * Holds the field names AP code uses to read a bill. The org field and the detail entry vary per
 * bill, while the other header field names are the same for every bill.
 */
package kd.fi.arapcommon.model;

/**
 * 单据的字段名模型：应付各单据的表头字段与明细分录的标识。
 */
public class BillModel {
    public final String HEAD_ORG;
    public final String HEAD_BILLNO = "billno";
    public final String HEAD_SOURCEBILLTYPE = "sourcebilltype";
    public final String HEAD_SOURCEBILLID = "sourcebillid";
    public final String HEAD_PAYPROPERTY = "payproperty";
    public final String ENTRY;

    public BillModel(String headOrg, String entry) {
        this.HEAD_ORG = headOrg;
        this.ENTRY = entry;
    }
}
