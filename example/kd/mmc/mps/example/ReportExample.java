/*
 * Reads a JSON input file, registers each of its entities' rows with QueryServiceHelper, builds a
 * FilterInfo and a ReportQueryParam from its "filter" and "customParam" objects, then runs the
 * chosen report plug-in and prints its rows tab-separated. load does all the setup and returns the
 * plug-in with its parameter already set, so main only has to call query. For the summary report,
 * main first passes the result's field keys through getColumns and prints the captions. toValue
 * maps JSON to the Java types the plug-ins read: objects become DynamicObject, arrays
 * DynamicObjectCollection, whole numbers Long, other numbers BigDecimal, and yyyy-MM-dd strings a
 * Date at local midnight.
 */
package kd.mmc.mps.example;

import java.io.FileReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.CapacityScheduReportDetailQuery;
import kd.mmc.mps.CapacityScheduReportQuery;

/**
 * Does the host report form's part for trying the two report plug-ins: reads the JSON input named
 * on the command line, fills the stand-in store with its entities, builds the filter, runs the
 * named report and prints the column captions (summary) and the rows, one line each.
 */
public class ReportExample {

    public static void main(String[] args) throws Throwable {
        JsonObject input;
        // args[0] is the input path; with no argument this fails before anything is read, and the
        // file must hold a JSON object.
        try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            input = JsonParser.parseReader(reader).getAsJsonObject();
        }
        AbstractReportListDataPlugin report = load(input);
        // The plug-in is queried with the parameter load set on it; the second argument is passed
        // as null.
        DataSet rows = report.query(report.getQueryParam(), null);
        // One field list drives both the header line and every row line, so the columns always
        // line up.
        String[] fields = rows.getRowMeta().getFieldNames();
        // Only the summary report's columns go through getColumns: one ReportColumn per result
        // field with just its key set, printed as "key: caption", or as the bare key when the
        // plug-in set no caption.
        if (report instanceof CapacityScheduReportQuery) {
            List<AbstractReportColumn> columns = new ArrayList<>(fields.length);
            for (String field : fields) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(field);
                columns.add(column);
            }
            for (AbstractReportColumn column : report.getColumns(columns)) {
                System.out.println(((ReportColumn) column).getFieldKey()
                        + (column.getCaption() == null ? "" : ": " + column.getCaption()));
            }
        }
        System.out.println(String.join("\t", fields));
        while (rows.hasNext()) {
            Row row = rows.next();
            StringJoiner line = new StringJoiner("\t");
            for (String field : fields) {
                Object value = row.get(field);
                // Dates print as yyyy-MM-dd in the default time zone, and BigDecimal prints
                // through toPlainString, so 1E+2 prints as 100. Anything else goes through
                // String.valueOf, so a null value prints "null".
                line.add(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value)
                        : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
            }
            System.out.println(line);
        }
    }

    /**
     * Fills the store with the input's entities and returns the named report with its query
     * parameter set, as the report form hands it over.
     */
    public static AbstractReportListDataPlugin load(JsonObject input) {
        // Clearing first keeps the rows of an earlier input from mixing in when load runs several
        // times in one JVM, as the tests do through ReportTestSupport.run.
        QueryServiceHelper.clear();
        // Plan rows are kept by id so that the "queryplan" filter, which the JSON gives as an id,
        // can be replaced by the whole plan object.
        Map<Long, DynamicObject> plans = new HashMap<>(8);
        for (Map.Entry<String, JsonElement> entity : input.getAsJsonObject("entities").entrySet()) {
            for (JsonElement element : entity.getValue().getAsJsonArray()) {
                // Each element of an entity array must be a JSON object; anything else fails this
                // cast.
                DynamicObject row = (DynamicObject) toValue(element);
                QueryServiceHelper.add(entity.getKey(), row);
                if ("mps_proplanschdef".equals(entity.getKey())) {
                    plans.put(row.getLong("id"), row);
                }
            }
        }
        FilterInfo filter = new FilterInfo();
        JsonObject filterItems = input.has("filter") ? input.getAsJsonObject("filter") : new JsonObject();
        for (Map.Entry<String, JsonElement> item : filterItems.entrySet()) {
            // An array value becomes a collection of id-only objects, e.g. "datasource": [501,
            // 502] gives two objects with ids 501 and 502.
            if (item.getValue().isJsonArray()) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                for (JsonElement id : item.getValue().getAsJsonArray()) {
                    objects.add(idObject(toValue(id)));
                }
                filter.set(item.getKey(), objects);
                continue;
            }
            Object value = toValue(item.getValue());
            if ("queryplan".equals(item.getKey())) {
                // If no mps_proplanschdef row with that id was loaded, or the value is not a whole
                // number, the plan set here is null.
                value = plans.get(value);
            } else if (value instanceof Long) {
                // Other whole numbers become id-only reference objects, so "workcenter": 201 sets
                // an object with id 201. Strings, booleans, decimals and dates are set as they
                // are.
                value = idObject(value);
            }
            filter.set(item.getKey(), value);
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        // Without "customParam" the query parameter keeps no custom map.
        if (input.has("customParam")) {
            Map<String, Object> customParam = new HashMap<>(8);
            for (Map.Entry<String, JsonElement> item : input.getAsJsonObject("customParam").entrySet()) {
                customParam.put(item.getKey(), toValue(item.getValue()));
            }
            queryParam.setCustomParam(customParam);
        }
        // Only "detail" selects the detail query; any other value, "summary" included, gives the
        // summary report. A missing "report" key fails here on a null element.
        AbstractReportListDataPlugin report = "detail".equals(input.get("report").getAsString())
                ? new CapacityScheduReportDetailQuery() : new CapacityScheduReportQuery();
        report.setQueryParam(queryParam);
        return report;
    }

    private static DynamicObject idObject(Object id) {
        DynamicObject object = new DynamicObject();
        object.set("id", id);
        return object;
    }

    /**
     * Converts recursively, so nested objects and arrays follow the same rules. Inside an array,
     * every element must convert to a DynamicObject.
     */
    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            DynamicObject object = new DynamicObject();
            for (Map.Entry<String, JsonElement> item : element.getAsJsonObject().entrySet()) {
                object.set(item.getKey(), toValue(item.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (JsonElement row : element.getAsJsonArray()) {
                rows.add((DynamicObject) toValue(row));
            }
            return rows;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Whole-number text becomes a Long (201 gives 201L), while 15.5 or 10.0 become
            // BigDecimal. Whole numbers beyond the long range throw NumberFormatException.
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : primitive.getAsBigDecimal();
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // '2026-03-11' becomes local midnight of that day. Text that fits the pattern but is
            // not a real date, such as 2026-13-40, throws from LocalDate.parse.
            return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return text;
    }
}
