// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.botp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * A filter made of structured rows (FilterCondition) and/or free expression text such as
 * "billstatus = 'C' and amount > 0". Row compare types: = == != <> > >= < <= like, not like, in,
 * not in, is null, is not null.
 */
public class CRCondition implements Serializable {
    private String expression;
    private String exprDesc;
    private FilterCondition filterCondition;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The stored description, or the filter text when none was stored. */
    public String getExprDesc() {
        return exprDesc == null || exprDesc.trim().isEmpty() ? buildFullFormula(null) : exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** Rows and expression joined by "and", as text for QFilter.of; "" when both are empty. */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder rows = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition == null || filterCondition.getFilterRow() == null
                ? new ArrayList<>() : filterCondition.getFilterRow();
        for (int i = 0; i < filterRows.size(); i++) {
            SimpleFilterRow row = filterRows.get(i);
            if (i > 0) {
                String logic = filterRows.get(i - 1).getLogic();
                rows.append(' ').append(logic == null || logic.trim().isEmpty() ? "and" : logic.trim().toLowerCase(Locale.ROOT)).append(' ');
            }
            rows.append(row.getLeftBracket() == null ? "" : row.getLeftBracket().trim());
            rows.append(rowText(row));
            rows.append(row.getRightBracket() == null ? "" : row.getRightBracket().trim());
        }
        boolean hasExpr = expression != null && !expression.trim().isEmpty();
        if (rows.length() == 0) {
            return hasExpr ? expression.trim() : "";
        }
        return hasExpr ? "(" + rows + ") and (" + expression.trim() + ")" : rows.toString();
    }

    private static String rowText(SimpleFilterRow row) {
        String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        List<FilterValue> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
        String field = row.getFieldName();
        switch (op) {
            case "is null":
            case "is not null":
                return field + " " + op;
            case "in":
            case "not in":
                StringBuilder sb = new StringBuilder(field).append(' ').append(op).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i > 0 ? ", " : "").append(literal(values.get(i).getValue()));
                }
                return sb.append(')').toString();
            case "==":
                op = "=";
                break;
            case "<>":
                op = "!=";
                break;
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                break;
            default:
                throw new IllegalArgumentException("unknown compare type " + row.getCompareType());
        }
        return field + " " + op + " " + literal(values.isEmpty() ? null : values.get(0).getValue());
    }

    private static String literal(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + String.valueOf(value == null ? "" : value).replace("'", "''") + "'";
    }
}
