/*
 * Package-private helper the parameter classes use to normalise id collections to Long.
 */
package kd.fi.ap.business.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 单据与发票的 id：来自 JSON 选项时可能是 Integer 或 String，一律转为 Long。
 */
final class Ids {

    private Ids() {
    }

    static List<Long> toLongs(Collection<?> ids) {
        List<Long> longs = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                // Numbers use longValue, so 3.9 becomes 3; anything else is parsed from its
                // trimmed text, and a null element or text such as "abc" throws.
                longs.add(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim()));
            }
        }
        return longs;
    }
}
