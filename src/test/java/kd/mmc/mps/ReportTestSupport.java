/*
 * Helpers for the report tests. input reads an example file, and filter, entity and addRow edit
 * that JSON in place. run converts and queries it through ReportExample.load. rows drains a
 * DataSet into maps, and find, line and num turn rows into text for the assertions. Because load
 * converts the whole input on each call, edits made before a run all take effect, and one input
 * can be run repeatedly.
 */
package kd.mmc.mps;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.mmc.mps.example.ReportExample;

/**
 * Runs a report as the report form does, on the example's input with the changes a test makes.
 */
final class ReportTestSupport {

    /** The example's input for the report: example/summary.json or example/detail.json. */
    static JsonObject input(String report) throws IOException {
        // The path is resolved against the working directory.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("example/" + report + ".json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static JsonObject filter(JsonObject input) {
        // Returns the member itself, so additions and removals change the input; an input without
        // "filter" gives null.
        return input.getAsJsonObject("filter");
    }

    static JsonArray entity(JsonObject input, String name) {
        return input.getAsJsonObject("entities").getAsJsonArray(name);
    }

    static void addRow(JsonObject input, String name, String json) {
        // The entity must already exist in the input, or this fails on null. The tests pass
        // unquoted keys and single-quoted strings, which Gson's JsonParser accepts.
        entity(input, name).add(JsonParser.parseString(json));
    }

    static List<Map<String, Object>> run(JsonObject input) throws Throwable {
        AbstractReportListDataPlugin report = ReportExample.load(input);
        // Queried with a null second argument, as ReportExample.main does.
        return rows(report.query(report.getQueryParam(), null));
    }

    /**
     * Drains the set: afterwards it has no rows left to read.
     */
    static List<Map<String, Object>> rows(DataSet dataSet) {
        String[] fields = dataSet.getRowMeta().getFieldNames();
        List<Map<String, Object>> rows = new ArrayList<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> values = new HashMap<>(32);
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            rows.add(values);
        }
        return rows;
    }

    /** The only row that holds each of the field and value pairs, values compared as text. */
    static Map<String, Object> find(List<Map<String, Object>> rows, Object... fieldValues) {
        // Fails on zero or on two matches, so every lookup pins exactly one row.
        Map<String, Object> found = null;
        for (Map<String, Object> row : rows) {
            boolean matches = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                // Comparing as text lets the integer 201 match a stored Long 201. A missing field
                // compares as "null". An odd number of arguments runs past the array.
                matches = matches && String.valueOf(fieldValues[i + 1]).equals(String.valueOf(row.get(fieldValues[i])));
            }
            if (matches && found != null) {
                throw new AssertionError("Two rows with " + Arrays.toString(fieldValues) + ": " + rows);
            }
            found = matches ? row : found;
        }
        if (found == null) {
            throw new AssertionError("No row with " + Arrays.toString(fieldValues) + ": " + rows);
        }
        return found;
    }

    /** The row's values of the fields joined by spaces, numbers without trailing zeros. */
    static String line(Map<String, Object> row, String... fields) {
        StringJoiner line = new StringJoiner(" ");
        for (String field : fields) {
            Object value = row.get(field);
            // BigDecimal values go through num, so 90.00 appears as 90; all other values use
            // String.valueOf.
            line.add(value instanceof BigDecimal ? num(value) : String.valueOf(value));
        }
        return line.toString();
    }

    /** A number as plain text without trailing zeros, or "null". */
    static String num(Object value) {
        // 10.50 gives "10.5", and 30.0000 gives "30" instead of 3E+1.
        return value == null ? "null" : ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

}
