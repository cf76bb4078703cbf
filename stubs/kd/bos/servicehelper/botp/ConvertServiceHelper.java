/*
 * Stand-in for the host platform: bill conversion (push) by a conversion rule. The rules are plain
 * metadata in src/main/resources/botp-rules.json: id, source and target entity, whether the rule is
 * the default one of its pair, the header map (target field: source field) and the entry maps (source
 * entry to target entry, each with its field map). A source field is a path on the source bill (on the
 * source row in an entry map; "head." reaches the bill from there), '-' before it negates an amount,
 * and a value in single quotes or a JSON value other than a string is a constant. The target bill and
 * its rows get their ids at once and the links are recorded as botp_link records (one per mapped row,
 * or one for the whole bill when no row is mapped) in the current transaction; the target bill itself
 * is not saved.
 */
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class ConvertServiceHelper {

    /**
     * Converts one source bill by the rule (the default rule of the entity pair when ruleId is null)
     * and returns the generated target bills, unsaved.
     */
    public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject sourceBill) {
        JSONObject rule = rule(sourceEntity, targetEntity, ruleId);
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
        target.set("id", Store.newId());
        map(rule.getJSONObject("head"), sourceBill, sourceBill, target);
        boolean rowLinked = false;
        JSONArray entries = rule.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entryMap = entries.getJSONObject(i);
            int seq = 1;
            for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(entryMap.getString("source"))) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entryMap.getString("target"));
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                rows.add(row);
                row.set("id", Store.newId());
                row.set("seq", seq++);
                map(entryMap.getJSONObject("fields"), sourceBill, sourceRow, row);
                link(sourceEntity, sourceBill, sourceRow.getLong("id"), targetEntity, target, row.getLong("id"));
                rowLinked = true;
            }
        }
        if (!rowLinked) {
            link(sourceEntity, sourceBill, 0L, targetEntity, target, 0L);
        }
        return new DynamicObject[] {target};
    }

    private static JSONObject rule(String sourceEntity, String targetEntity, String ruleId) {
        JSONObject found = null;
        for (Object item : rules()) {
            JSONObject rule = (JSONObject) item;
            if (ruleId != null ? ruleId.equals(rule.getString("id"))
                : sourceEntity.equals(rule.getString("source")) && targetEntity.equals(rule.getString("target"))
                    && (found == null || rule.getBooleanValue("default"))) {
                found = rule;
            }
        }
        if (found == null || !sourceEntity.equals(found.getString("source")) || !targetEntity.equals(found.getString("target"))) {
            throw new KDBizException("no conversion rule from " + sourceEntity + " to " + targetEntity
                + (ruleId == null ? "" : " with id " + ruleId));
        }
        return found;
    }

    private static JSONArray rules() {
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/botp-rules.json")) {
            if (in == null) {
                return new JSONArray();
            }
            try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                return JSON.parseArray(scanner.hasNext() ? scanner.next() : "[]");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void map(JSONObject fields, DynamicObject sourceBill, DynamicObject source, DynamicObject target) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (!(field.getValue() instanceof String)) {
                target.set(field.getKey(), field.getValue());
                continue;
            }
            String from = (String) field.getValue();
            if (from.startsWith("'")) {
                target.set(field.getKey(), from.substring(1, from.length() - 1));
                continue;
            }
            boolean negate = from.startsWith("-");
            String path = negate ? from.substring(1) : from;
            DynamicObject owner = path.startsWith("head.") ? sourceBill : source;
            path = path.startsWith("head.") ? path.substring("head.".length()) : path;
            Object value = negate ? owner.getBigDecimal(path).negate() : owner.get(path);
            if (value != null) {
                target.set(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
            }
        }
    }

    private static void link(String sourceEntity, DynamicObject sourceBill, long sourceEntryId, String targetEntity,
                             DynamicObject target, long targetEntryId) {
        DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_link"));
        link.set("sourceentity", sourceEntity);
        link.set("sourceid", sourceBill.getLong("id"));
        link.set("sourceentryid", sourceEntryId);
        link.set("targetentity", targetEntity);
        link.set("targetid", target.getLong("id"));
        link.set("targetentryid", targetEntryId);
        Store.save(link);
    }
}
