/*
 * Part of the stand-in for the host platform's DataSet (kd.bos.algo), which can't be had here: it
 * reads the expression forms the report plug-ins pass, a column compared with a number, a quoted
 * string, null or a _param; "column in _param"; "case when A then B else C end"; and the TO_CHAR
 * and TO_DATE functions.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expression {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('[^']*'|\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z_0-9.]*|==|!=|<=|>=|[<>=(),])\\s*");

    private final List<String> tokens = new ArrayList<>(16);
    private final RowMeta rowMeta;
    private final Map<String, Object> params;
    private final Function<Object[], Object> root;
    private int position;

    Expression(String text, RowMeta rowMeta, Map<String, Object> params) {
        this.rowMeta = rowMeta;
        this.params = params;
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (end != text.length()) {
            throw new IllegalArgumentException("Cannot read expression: " + text);
        }
        root = parse();
        if (position != tokens.size()) {
            throw new IllegalArgumentException("Cannot read expression: " + text);
        }
    }

    Object evaluate(Object[] row) {
        return root.apply(row);
    }

    /** Orders two values: nulls first, numbers by value whatever their Java type, dates by time. */
    static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        return left.toString().compareTo(right.toString());
    }

    private Function<Object[], Object> parse() {
        if (accept("case")) {
            expect("when");
            Function<Object[], Object> condition = parse();
            expect("then");
            Function<Object[], Object> then = parse();
            expect("else");
            Function<Object[], Object> otherwise = parse();
            expect("end");
            return row -> Boolean.TRUE.equals(condition.apply(row)) ? then.apply(row) : otherwise.apply(row);
        }
        Function<Object[], Object> left = operand();
        if (accept("in")) {
            Function<Object[], Object> right = operand();
            return row -> {
                Object value = left.apply(row);
                return value != null && ((Collection<?>) right.apply(row)).stream()
                        .anyMatch(item -> item != null && compare(value, item) == 0);
            };
        }
        String operator = position < tokens.size() ? tokens.get(position) : "";
        if (!operator.matches("==|!=|<=|>=|[<>=]")) {
            return left;
        }
        position++;
        Function<Object[], Object> right = operand();
        return row -> test(operator, left.apply(row), right.apply(row));
    }

    private Function<Object[], Object> operand() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Expression ends too soon");
        }
        String token = tokens.get(position++);
        if ("null".equalsIgnoreCase(token)) {
            return row -> null;
        }
        if (token.startsWith("'")) {
            String text = token.substring(1, token.length() - 1);
            return row -> text;
        }
        if (Character.isDigit(token.charAt(0))) {
            BigDecimal number = new BigDecimal(token);
            return row -> number;
        }
        if (accept("(")) {
            List<Function<Object[], Object>> arguments = new ArrayList<>(2);
            do {
                arguments.add(parse());
            } while (accept(","));
            expect(")");
            return function(token.toUpperCase(), arguments);
        }
        if (params.containsKey(token)) {
            Object value = params.get(token);
            return row -> value;
        }
        int index = rowMeta.getFieldIndex(token);
        return row -> row[index];
    }

    private Function<Object[], Object> function(String name, List<Function<Object[], Object>> arguments) {
        if (!"TO_CHAR".equals(name) && !"TO_DATE".equals(name) || arguments.size() != 2) {
            throw new IllegalArgumentException("Unknown function " + name);
        }
        return row -> {
            Object value = arguments.get(0).apply(row);
            SimpleDateFormat format = new SimpleDateFormat((String) arguments.get(1).apply(row));
            if (value == null) {
                return null;
            }
            if ("TO_CHAR".equals(name)) {
                return format.format((Date) value);
            }
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        };
    }

    private static boolean test(String operator, Object left, Object right) {
        if (left == null || right == null) {
            boolean bothNull = left == right;
            return "!=".equals(operator) ? !bothNull : bothNull && operator.startsWith("=");
        }
        int order = compare(left, right);
        switch (operator) {
            case "!=":
                return order != 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            default:
                return order == 0;
        }
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected " + token);
        }
    }
}
