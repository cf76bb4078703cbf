/* Stand-in for the host platform: JSON serialisation, on fastjson; whole numbers in a list are longs, as ids are. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = JSON.parseObject(json, type);
        if (value instanceof List) {
            ((List<Object>) value).replaceAll(item -> item instanceof Integer ? Long.valueOf((Integer) item) : item);
        }
        return value;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
