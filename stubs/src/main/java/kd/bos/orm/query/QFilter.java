// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One condition "property cp value" followed by nested conditions, applied in order: a.and(b).or(c)
 * means ((a AND b) OR c). toString writes the OQL text that of() parses back; a value written bare
 * (a field or placeholder name) stays bare. A joinSQL filter carries a JOIN clause for the query.
 */
public class QFilter implements Serializable {
    private static final String JOIN_SQL = "joinsql";
    private String property;
    private String cp;
    private Object value;
    private boolean bare;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        String c = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.cp = "==".equals(c) ? "=" : "<>".equals(c) ? "!=" : c;
        this.value = value;
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("AND", f));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("OR", f));
        }
        return this;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.bare = bare;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested conditions; with deep set, those of nested filters too. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (deep) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** A filter that adds a JOIN clause; "entity." or "entity.path." in the text names the joined table. */
    public static QFilter joinSQL(String joinEntity, String sql) {
        return new QFilter(joinEntity, JOIN_SQL, sql);
    }

    public String toSerializedString() {
        return toString();
    }

    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    /** Blank text gives a condition that matches all rows. */
    public static QFilter of(String expression, Object... params) {
        if (expression == null || expression.trim().isEmpty()) {
            return new QFilter("1", "=", 1L);
        }
        return new Parser(expression, params).parse();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(head());
        boolean hasOr = false;
        for (QFilterNest n : nests) {
            if ("AND".equals(n.op) && hasOr) {
                sb.insert(0, '(').append(')');
                hasOr = false;
            }
            hasOr |= "OR".equals(n.op);
            String inner = n.filter.toString();
            sb.append(' ').append(n.op).append(' ');
            sb.append(n.filter.nests.isEmpty() ? inner : "(" + inner + ")");
        }
        return sb.toString();
    }

    private String head() {
        if (JOIN_SQL.equals(cp)) {
            return "1 = 1";
        }
        if (cp.startsWith("is ")) {
            return property + " " + cp;
        }
        String v;
        List<Object> list = values();
        if (list != null) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : list) {
                sb.append(sb.length() > 1 ? "," : "").append(text(o));
            }
            v = sb.append(')').toString();
        } else if (value == null && cp.endsWith("in")) {
            v = "()";
        } else {
            v = bare ? String.valueOf(value) : text(value);
        }
        return property + " " + cp + " " + v;
    }

    private static String text(Object o) {
        if (o == null || o instanceof Number) {
            return String.valueOf(o);
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? "'1'" : "'0'";
        }
        if (o instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o) + "'";
        }
        return "'" + o.toString().replace("'", "''") + "'";
    }

    /** Values of an in / not in list, or null for a single value. */
    private List<Object> values() {
        if (!cp.endsWith("in") || value == null || value instanceof String) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            return null;
        }
        return list;
    }

    /** Maps properties to SQL for toSql; empty() gives the literal an empty value is stored as, or null. */
    public interface Columns {
        String column(String property);

        String empty(String property);
    }

    /**
     * SQL text of this filter with its values added to params. "is null" also matches the stored
     * empty value (0 or ''). joinSQL filters give no condition here.
     */
    public String toSql(Columns column, List<Object> params) {
        StringBuilder sb = new StringBuilder(headSql(column, params));
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(") ").append(n.op).append(" (").append(n.filter.toSql(column, params)).append(')');
        }
        return sb.toString();
    }

    private String headSql(Columns column, List<Object> params) {
        if (JOIN_SQL.equals(cp)) {
            return "1 = 1";
        }
        String col = column.column(property);
        if (cp.startsWith("is ") || value == null && !cp.endsWith("in")) {
            boolean not = cp.contains("not") || cp.equals("!=");
            String empty = column.empty(property);
            return empty == null ? col + (not ? " is not null" : " is null")
                    : not ? "(" + col + " is not null and " + col + " <> " + empty + ")" : "(" + col + " is null or " + col + " = " + empty + ")";
        }
        if (cp.endsWith("in")) {
            boolean not = cp.startsWith("not");
            List<Object> list = values();
            if (list == null) {
                list = new ArrayList<>();
                if (value != null) {
                    list.add(value);
                }
            }
            if (list.isEmpty()) {
                return not ? "1 = 1" : "1 = 0";
            }
            StringBuilder sb = new StringBuilder(col).append(not ? " not in (" : " in (");
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
                params.add(list.get(i));
            }
            return sb.append(')').toString();
        }
        if (bare) {
            return col + " " + cp + " " + column.column(String.valueOf(value));
        }
        params.add(value);
        return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
    }

    /** Reads the OQL text written by toString (and similar): conditions, AND, OR, parentheses, ?. */
    private static class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (c == '\'') {
                    while (j < text.length() && (text.charAt(j) != '\'' || j + 1 < text.length() && text.charAt(j + 1) == '\'')) {
                        j += text.charAt(j) == '\'' ? 2 : 1;
                    }
                    j++;
                } else if ("<>!=".indexOf(c) >= 0) {
                    while (j < text.length() && "<>=".indexOf(text.charAt(j)) >= 0) {
                        j++;
                    }
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                    while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_.".indexOf(text.charAt(j)) >= 0)) {
                        j++;
                    }
                }
                tokens.add(text.substring(i, Math.min(j, text.length())));
                i = j;
            }
        }

        QFilter parse() {
            QFilter f = expr();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "' in filter");
            }
            return f;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private QFilter expr() {
            QFilter f = term();
            while (accept("or")) {
                f.or(term());
            }
            return f;
        }

        private QFilter term() {
            QFilter f = factor();
            while (accept("and")) {
                f.and(factor());
            }
            return f;
        }

        private QFilter factor() {
            if (accept("(")) {
                QFilter f = expr();
                accept(")");
                return f;
            }
            String prop = tokens.get(pos++);
            if (accept("is")) {
                boolean not = accept("not");
                accept("null");
                return new QFilter(prop, not ? "is not null" : "is null", null);
            }
            String cp = tokens.get(pos++).toLowerCase();
            if ("not".equals(cp)) {
                cp = "not " + tokens.get(pos++).toLowerCase();
            }
            if (cp.endsWith("in")) {
                Set<Object> set = new LinkedHashSet<>();
                accept("(");
                while (!accept(")")) {
                    if (!accept(",")) {
                        set.add(value().value);
                    }
                }
                return new QFilter(prop, cp, set);
            }
            return value().with(prop, new QFilter(null, cp, null).cp);
        }

        private QFilter value() {
            String t = tokens.get(pos++);
            QFilter v = new QFilter(null, "=", null);
            if ("?".equals(t)) {
                v.value = params[param++];
            } else if (t.startsWith("'")) {
                v.value = t.substring(1, t.length() - 1).replace("''", "'");
            } else if (t.matches("-?\\d+")) {
                v.value = Long.valueOf(t);
            } else if (t.matches("-?\\d*\\.\\d+")) {
                v.value = new BigDecimal(t);
            } else if (!"null".equalsIgnoreCase(t)) {
                v.value = t;
                v.bare = true;
            }
            return v;
        }
    }

    private QFilter with(String property, String cp) {
        this.property = property;
        this.cp = cp;
        return this;
    }
}
