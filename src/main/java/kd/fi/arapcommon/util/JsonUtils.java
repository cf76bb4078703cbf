/*
 * Parses JSON text into a requested type with fastjson. Blank input gives null, and whole-number
 * list items are widened from Integer to Long.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具。
 */
public class JsonUtils {

    /**
     * 解析 JSON；空白输入返回 null。解析为列表时，其中的整数都转为 Long。
     */
    @SuppressWarnings("unchecked")
    public static <T> T jsonToObj(String json, Class<T> type) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        T value = JSON.parseObject(json, type);
        // fastjson produces Integer for small whole numbers. Copying them into a new list as Long
        // lets callers read IDs as Long, so [1, 2] becomes [1L, 2L]. Other items keep their type.
        if (value instanceof List) {
            List<Object> longs = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                longs.add(item instanceof Integer ? Long.valueOf((Integer) item) : item);
            }
            return (T) longs;
        }
        return value;
    }
}
