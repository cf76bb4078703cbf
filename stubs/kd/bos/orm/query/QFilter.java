/*
 * Stand-in for the host platform: a query filter. A field is a dotted path into references and
 * entries; a bare reference compares by its id. and(...) changes the filter in place.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    /** The value of a field of an entry in which the bill has no row: no condition holds for it (host side). */
    public static final Object NO_ROW = new Object();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the values that the resolver gives for the fields pass this filter (host side). */
    public boolean test(Function<String, Object> resolver) {
        Object left = resolver.apply(property);
        boolean pass;
        switch (left == NO_ROW ? "" : cp) {
            case "":
                pass = false;
                break;
            case "=":
                pass = same(left, value);
                break;
            case "!=":
            case "<>":
                pass = !same(left, value);
                break;
            case "in":
                pass = in(left, value);
                break;
            case "not in":
                pass = !in(left, value);
                break;
            case ">":
                pass = compare(left, value) > 0;
                break;
            case ">=":
                pass = compare(left, value) >= 0;
                break;
            case "<":
                pass = compare(left, value) < 0;
                break;
            case "<=":
                pass = compare(left, value) <= 0;
                break;
            default:
                // Operators that the platform's QFilter accepts but this stub does not list, such
                // as like, throw here instead of filtering.
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
        for (QFilter filter : ands) {
            pass = pass && filter.test(resolver);
        }
        return pass;
    }

    /** Every field this filter names (host side). */
    public void fields(Collection<String> out) {
        out.add(property);
        for (QFilter filter : ands) {
            filter.fields(out);
        }
    }

    private static boolean in(Object left, Object values) {
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                if (same(left, v)) {
                    return true;
                }
            }
            return false;
        }
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (same(left, Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(left, values);
    }

    private static Object norm(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object left, Object right) {
        return compare(left, right) == 0;
    }

    /** Compares two values; null stands for the default of the other value's kind. */
    private static int compare(Object left, Object right) {
        left = norm(left);
        right = norm(right);
        if (left == null && right == null) {
            return 0;
        }
        Object sample = left != null ? left : right;
        if (sample instanceof Number || (left instanceof String && right instanceof Number)) {
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            return a == null || b == null ? String.valueOf(left).compareTo(String.valueOf(right)) : a.compareTo(b);
        }
        if (left instanceof Date || right instanceof Date) {
            Date a = DynamicObject.toDate(left);
            Date b = DynamicObject.toDate(right);
            return a == null || b == null ? (a == b ? 0 : (a == null ? -1 : 1)) : a.compareTo(b);
        }
        if (sample instanceof Boolean) {
            return Boolean.compare(bool(left), bool(right));
        }
        return (left == null ? "" : left.toString()).compareTo(right == null ? "" : right.toString());
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
