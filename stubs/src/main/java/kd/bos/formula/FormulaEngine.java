// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Identifier;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UnaryExpr;

/**
 * Excel-like formulas over BigDecimal. Operators, loosest first: OR (||), AND (&&), NOT (!),
 * = == <> != < <= > >=, + -, * /, unary -. Literals: numbers, 'text' or "text",
 * true, false, null. Variables are names or dotted paths (entry.amount, $var); name(args) calls a
 * built-in function (see BUILT_INS) or a user function passed to execExcelFormula.
 */
public class FormulaEngine {
    private static final Set<String> BUILT_INS = new HashSet<>(Arrays.asList("IF", "AND", "OR", "NOT", "ABS",
            "ROUND", "MAX", "MIN", "SUM", "ISNULL"));

    public static boolean isBuiltInFunction(String name) {
        return BUILT_INS.contains(name.toUpperCase(Locale.ROOT));
    }

    public static Expr parseFormula(String formula) {
        return new Parser(formula).parseAll();
    }

    /** The variable names of the formula, each once, in order of first use. */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        parseFormula(formula).accept(e -> {
            if (e instanceof Identifier) {
                names.add(((Identifier) e).getName());
            }
        });
        return names.toArray(new String[0]);
    }

    /** Evaluates expr; values binds every variable, userFunctions (may be null) maps upper-case names to functions. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> values,
            Map<String, Function<Object[], Object>> userFunctions) {
        return new Evaluator(values, userFunctions).eval(expr);
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            String t = s == null ? "" : s.trim();
            this.s = t.startsWith("=") && !t.startsWith("==") ? t.substring(1) : t;
        }

        Expr parseAll() {
            Expr e = or();
            skipWs();
            if (pos < s.length()) {
                throw error("unexpected '" + s.charAt(pos) + "'");
            }
            return e;
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " at position " + pos + " in formula: " + s);
        }

        private void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /** Consumes one of the symbols, or a keyword (case-insensitive, whole word); returns it or null. */
        private String accept(String... options) {
            skipWs();
            for (String o : options) {
                if (!s.regionMatches(true, pos, o, 0, o.length())) {
                    continue;
                }
                int end = pos + o.length();
                if (Character.isLetter(o.charAt(0)) && end < s.length() && isIdentPart(s.charAt(end))) {
                    continue;
                }
                if (o.equals("!") && end < s.length() && s.charAt(end) == '=') {
                    continue;
                }
                pos = end;
                return o.toUpperCase(Locale.ROOT);
            }
            return null;
        }

        private Expr or() {
            Expr e = and();
            while (accept("OR", "||") != null) {
                e = new BinaryExpr("OR", e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (accept("AND", "&&") != null) {
                e = new BinaryExpr("AND", e, not());
            }
            return e;
        }

        private Expr not() {
            int save = pos;
            if (accept("NOT", "!") != null) {
                skipWs();
                if (pos < s.length() && s.charAt(pos) == '(' && s.regionMatches(true, save, "NOT", 0, 3)) {
                    pos = save; // NOT(...) is the function
                } else {
                    return new UnaryExpr("NOT", not());
                }
            }
            return compare();
        }

        private Expr compare() {
            Expr e = add();
            String op;
            while ((op = accept("==", "!=", "<>", "<=", ">=", "=", "<", ">")) != null) {
                op = op.equals("==") ? "=" : op.equals("!=") ? "<>" : op;
                e = new BinaryExpr(op, e, add());
            }
            return e;
        }

        private Expr add() {
            Expr e = mul();
            String op;
            while ((op = accept("+", "-")) != null) {
                e = new BinaryExpr(op, e, mul());
            }
            return e;
        }

        private Expr mul() {
            Expr e = unary();
            String op;
            while ((op = accept("*", "/")) != null) {
                e = new BinaryExpr(op, e, unary());
            }
            return e;
        }

        private Expr unary() {
            String op = accept("-", "+");
            if (op != null) {
                Expr e = unary();
                return op.equals("-") ? new UnaryExpr("-", e) : e;
            }
            return primary();
        }

        private Expr primary() {
            skipWs();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Expr e = or();
                expect(')');
                return new Paren(e);
            }
            if (c == '\'' || c == '"') {
                return new Literal(string(c));
            }
            if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return new Literal(new BigDecimal(s.substring(start, pos)));
            }
            if (!isIdentStart(c)) {
                throw error("unexpected '" + c + "'");
            }
            int start = pos;
            while (pos < s.length() && (isIdentPart(s.charAt(pos))
                    || (s.charAt(pos) == '.' && pos + 1 < s.length() && isIdentPart(s.charAt(pos + 1))))) {
                pos++;
            }
            String name = s.substring(start, pos);
            skipWs();
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                List<Expr> params = new ArrayList<>();
                skipWs();
                if (pos < s.length() && s.charAt(pos) == ')') {
                    pos++;
                } else {
                    do {
                        params.add(or());
                    } while (accept(",") != null);
                    expect(')');
                }
                return new FunCall(name, params);
            }
            switch (name.toLowerCase(Locale.ROOT)) {
                case "true":
                    return new Literal(Boolean.TRUE);
                case "false":
                    return new Literal(Boolean.FALSE);
                case "null":
                    return new Literal(null);
                default:
                    return new Identifier(name);
            }
        }

        private String string(char quote) {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= s.length()) {
                    throw error("unclosed text");
                }
                char c = s.charAt(pos++);
                if (c == quote) {
                    if (pos < s.length() && s.charAt(pos) == quote) {
                        pos++;
                    } else {
                        return sb.toString();
                    }
                }
                sb.append(c);
            }
        }

        private void expect(char c) {
            skipWs();
            if (pos >= s.length() || s.charAt(pos) != c) {
                throw error("'" + c + "' expected");
            }
            pos++;
        }

        private static boolean isIdentStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$';
        }

        private static boolean isIdentPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }
    }

    private static final class Evaluator {
        private final Map<String, Object> values;
        private final Map<String, Function<Object[], Object>> userFunctions;

        Evaluator(Map<String, Object> values, Map<String, Function<Object[], Object>> userFunctions) {
            this.values = values;
            this.userFunctions = userFunctions;
        }

        Object eval(Expr e) {
            if (e instanceof Literal) {
                return ((Literal) e).getValue();
            }
            if (e instanceof Identifier) {
                String name = ((Identifier) e).getName();
                if (values == null || !values.containsKey(name)) {
                    throw new IllegalArgumentException("variable " + name + " has no value");
                }
                Object v = values.get(name);
                return v instanceof Number ? num(v) : v;
            }
            if (e instanceof Paren) {
                return eval(((Paren) e).getExpr());
            }
            if (e instanceof UnaryExpr) {
                UnaryExpr u = (UnaryExpr) e;
                Object v = eval(u.getExpr());
                return u.getOp().equals("-") ? num(v).negate() : !truth(v);
            }
            if (e instanceof BinaryExpr) {
                return binary((BinaryExpr) e);
            }
            return call((FunCall) e);
        }

        private Object binary(BinaryExpr b) {
            String op = b.getOp();
            if (op.equals("AND")) {
                return truth(eval(b.getLeft())) && truth(eval(b.getRight()));
            }
            if (op.equals("OR")) {
                return truth(eval(b.getLeft())) || truth(eval(b.getRight()));
            }
            Object l = eval(b.getLeft());
            Object r = eval(b.getRight());
            switch (op) {
                case "+":
                    return num(l).add(num(r));
                case "-":
                    return num(l).subtract(num(r));
                case "*":
                    return num(l).multiply(num(r));
                case "/":
                    return num(l).divide(num(r), MathContext.DECIMAL128);
                case "=":
                    return compare(l, r) == 0;
                case "<>":
                    return compare(l, r) != 0;
                case "<":
                    return compare(l, r) < 0;
                case "<=":
                    return compare(l, r) <= 0;
                case ">":
                    return compare(l, r) > 0;
                default:
                    return compare(l, r) >= 0;
            }
        }

        private Object call(FunCall f) {
            String name = f.getName().toUpperCase(Locale.ROOT);
            List<Expr> ps = f.getParams();
            if (name.equals("IF")) {
                arity(f, 2, 3);
                return truth(eval(ps.get(0))) ? eval(ps.get(1)) : ps.size() > 2 ? eval(ps.get(2)) : Boolean.FALSE;
            }
            if (name.equals("AND") || name.equals("OR")) {
                boolean and = name.equals("AND");
                for (Expr p : ps) {
                    if (truth(eval(p)) != and) {
                        return !and;
                    }
                }
                return and;
            }
            Object[] args = new Object[ps.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = eval(ps.get(i));
            }
            switch (name) {
                case "NOT":
                    arity(f, 1, 1);
                    return !truth(args[0]);
                case "ABS":
                    arity(f, 1, 1);
                    return num(args[0]).abs();
                case "ROUND":
                    arity(f, 1, 2);
                    return num(args[0]).setScale(args.length > 1 ? num(args[1]).intValue() : 0, RoundingMode.HALF_UP);
                case "MAX":
                case "MIN":
                case "SUM":
                    arity(f, 1, Integer.MAX_VALUE);
                    BigDecimal acc = num(args[0]);
                    for (int i = 1; i < args.length; i++) {
                        BigDecimal v = num(args[i]);
                        acc = name.equals("SUM") ? acc.add(v) : name.equals("MAX") ? acc.max(v) : acc.min(v);
                    }
                    return acc;
                case "ISNULL":
                    arity(f, 1, 2);
                    return args.length == 1 ? args[0] == null : args[0] != null ? args[0] : args[1];
                default:
                    Function<Object[], Object> udf = userFunctions == null ? null : userFunctions.get(name);
                    if (udf == null) {
                        throw new IllegalArgumentException("unknown function " + f.getName());
                    }
                    Object v = udf.apply(args);
                    return v instanceof Number ? num(v) : v;
            }
        }

        private static void arity(FunCall f, int min, int max) {
            int n = f.getParams().size();
            if (n < min || n > max) {
                throw new IllegalArgumentException("wrong number of arguments for " + f.getName());
            }
        }

        private static BigDecimal num(Object v) {
            if (v == null) {
                return BigDecimal.ZERO;
            }
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Double || v instanceof Float) {
                return BigDecimal.valueOf(((Number) v).doubleValue());
            }
            if (v instanceof Number) {
                return new BigDecimal(v.toString());
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            String t = v.toString().trim();
            try {
                return t.isEmpty() ? BigDecimal.ZERO : new BigDecimal(t);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: " + v);
            }
        }

        private static boolean truth(Object v) {
            if (v == null) {
                return false;
            }
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            if (v instanceof String && !((String) v).trim().isEmpty() && !Character.isDigit(((String) v).trim().charAt(0))) {
                return Boolean.parseBoolean(((String) v).trim());
            }
            return num(v).signum() != 0;
        }

        private static String text(Object v) {
            return v == null ? "" : v.toString();
        }

        /** Numbers (null counts as 0 beside a number) compare by value, booleans as booleans, else same-class Comparables, else text. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static int compare(Object l, Object r) {
            if (l instanceof Boolean || r instanceof Boolean) {
                return Boolean.compare(truth(l), truth(r));
            }
            if (l instanceof Number || r instanceof Number) {
                return num(l).compareTo(num(r));
            }
            if (l != null && r != null && l.getClass() == r.getClass() && l instanceof Comparable) {
                return ((Comparable) l).compareTo(r);
            }
            return text(l).compareTo(text(r));
        }
    }
}
