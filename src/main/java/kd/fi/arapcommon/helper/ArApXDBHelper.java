/*
 * Builds one filter that matches verify records by bill id, either in the header or in the entry.
 */
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

/**
 * 核销记录（ap_verifyrecord / ar_verifyrecord）分片查询条件。
 */
public class ArApXDBHelper {

    /**
     * 按单据 id 定位核销记录的条件：isMain 时单据在表头（billid），否则在分录（entry.e_billid）。
     */
    public static QFilter getVerifyRecordXDBFilter(String billEntity, Object[] billIds, boolean isMain) {
        return new QFilter(isMain ? "billid" : "entry.e_billid", "in", billIds);
    }
}
