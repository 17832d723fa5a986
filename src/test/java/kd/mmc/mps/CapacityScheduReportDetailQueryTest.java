/*
 * Runs the detail report through ReportExample.load on example/detail.json, with each test's
 * changes applied, and checks its rows by their "number" column. A row is compared as one
 * space-joined string of the ORDER columns. That one string covers workcenter, group, status,
 * material, released load, plan load, total, capacity and overload percentage. One test calls
 * CapacityScheduReportDetailQuery.getScheduleOrder directly on hand-built data sets.
 */
package kd.mmc.mps;

import static kd.mmc.mps.ReportTestSupport.addRow;
import static kd.mmc.mps.ReportTestSupport.filter;
import static kd.mmc.mps.ReportTestSupport.find;
import static kd.mmc.mps.ReportTestSupport.input;
import static kd.mmc.mps.ReportTestSupport.line;
import static kd.mmc.mps.ReportTestSupport.rows;
import static kd.mmc.mps.ReportTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;

import org.junit.jupiter.api.Test;

class CapacityScheduReportDetailQueryTest {
    /**
     * The expected strings below list their values in exactly this column order.
     */
    private static final String[] ORDER = {"workcenter_r", "group_r", "billstatus", "materiel", "download", "planlaod",
            "allload", "ratecapacity", "morecapacity", "morecapacity_num"};

    /**
     * Keeps the report's row order, so equality with a list also checks the order.
     */
    private static List<Object> numbers(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("number")).collect(Collectors.toList());
    }

    private static String order(List<Map<String, Object>> rows, String number) {
        return line(find(rows, "number", number), ORDER);
    }

    @Test
    void detailGivesEachOrdersLoadAndItsDaysCapacity() throws Throwable {
        List<Map<String, Object>> rows = run(input("detail"));

        // Released and plan orders come interleaved per workcenter, and the workcenter-less PO-003
        // comes last.
        assertEquals(Arrays.asList("MO-001", "PO-001", "MO-002", "PO-004", "PO-002", "PO-003"), numbers(rows));
        assertEquals("2026", find(rows, "number", "MO-001").get("year"));
        // MO-001: 40 released against a capacity of 10 gives 40 / 10 = 400%. MO-002 below has 25
        // against 8, which is 312.5%, expected as 313.
        assertEquals("201 401 null 801 40 null 40 10 400.00% 400", order(rows, "MO-001"));
        assertEquals("201 401 C 801 null 50 50 10 500.00% 500", order(rows, "PO-001"));
        assertEquals("202 402 null 802 25 null 25 8 313.00% 313", order(rows, "MO-002"));
        assertEquals("202 402 C 802 null 0 0 8 0% 0", order(rows, "PO-004"));
        // no workcenter of its own: its material's group gives 202
        assertEquals("202 402 C 803 null 30 30 8 375.00% 375", order(rows, "PO-002"));
        // No workcenter gives workcenter 0, a null capacity and an overload shown as 999%.
        assertEquals("0 null C 804 null 15.5 15.5 null 999% 999", order(rows, "PO-003"));
    }

    @Test
    void groupFilterKeepsReleasedAndPlanOrdersOfTheGroup() throws Throwable {
        JsonObject input = input("detail");
        // load turns [402] into a collection holding one id-only object, so only group 402's
        // orders stay.
        filter(input).add("group", JsonParser.parseString("[402]"));

        List<Map<String, Object>> rows = run(input);

        assertEquals(Arrays.asList("MO-002", "PO-004", "PO-002"), numbers(rows));
        assertEquals("202 402 null 802 25 null 25 8 313.00% 313", order(rows, "MO-002"));
    }

    @Test
    void ordersWithoutWorkcenterShowWithTheCustomParamOrWithNoWorkcenterChosen() throws Throwable {
        JsonObject input = input("detail");
        // Without the custom parameter, PO-003 (no workcenter) drops out. Removing the workcenter
        // filter as well leaves PO-003 alone.
        input.remove("customParam");
        assertEquals(Arrays.asList("MO-001", "PO-001", "MO-002", "PO-004", "PO-002"), numbers(run(input)));

        filter(input).remove("workcenter");
        assertEquals(Arrays.asList("PO-003"), numbers(run(input)));
    }

    @Test
    void scheduleOrderTakesEntryIdElseBillIdAndLeavesTheSetUnread() {
        DataType[] types = {new LongType(), new LongType(), new LongType(), new LongType(), new LongType()};
        DataSet orders = Algo.create("test").createDataSet(Arrays.asList(new Object[]{1L, 11L, 801L, 5L, 1L},
                new Object[]{2L, 0L, 802L, 0L, 1L}, new Object[]{3L, null, 803L, null, 2L}),
                new RowMeta(new String[]{"sourcebillid", "sourceentryid", "materiel_code", "configure", "production_org"}, types));

        // The expected ids show the rule: 11 from the entry id, 2 when the entry id is 0, and 3
        // when it is null.
        List<Map<String, Object>> result = CapacityScheduReportDetailQuery.getScheduleOrder(orders);

        assertEquals(Arrays.asList(11L, 2L, 3L), result.stream().map(order -> order.get("sourcebillid")).collect(Collectors.toList()));
        assertEquals("801 5 1", line(result.get(0), "materiel_code", "configure", "production_org"));
        // Draining the set afterwards still yields all three rows, so getScheduleOrder read no
        // rows from the passed set itself.
        assertEquals(3, rows(orders).size());

        DataSet billOnly = Algo.create("test").createDataSet(Arrays.asList(new Object[][]{{4L, 804L, 0L, 1L}}),
                new RowMeta(new String[]{"sourcebillid", "materiel_code", "configure", "production_org"}, types));
        // Without a sourceentryid column the bill id stays; a null set gives an empty list.
        assertEquals(4L, CapacityScheduReportDetailQuery.getScheduleOrder(billOnly).get(0).get("sourcebillid"));
        assertTrue(CapacityScheduReportDetailQuery.getScheduleOrder(null).isEmpty());
    }

    @Test
    void releasedQuantityIsUsedUpByPlanOrdersOfTheSameDimensionsInOrder() throws Throwable {
        JsonObject input = input("detail");
        // PO-005 shares material 801 and configuration 0 with the released orders; PO-006 differs
        // by configuration 7.
        addRow(input, "sample_planorder", "{org: 1, wc: 201, qty: 30, billid: 7105, entryid: 9105, seq: 5, material: 801,"
                + " config: 0, billno: 'PO-005', needdate: '2026-03-11'}");
        addRow(input, "sample_planorder", "{org: 1, wc: 201, qty: 12, billid: 7106, entryid: 9106, seq: 6, material: 801,"
                + " config: 7, billno: 'PO-006', needdate: '2026-03-11'}");

        List<Map<String, Object>> rows = run(input);

        // 40 released in March and 10 in February on material 801 without configuration
        assertEquals("50", line(find(rows, "number", "PO-001"), "planlaod"));
        assertEquals("30", line(find(rows, "number", "PO-005"), "planlaod"));
        assertEquals("12", line(find(rows, "number", "PO-006"), "planlaod"));
        // PO-004 keeps no plan load, while the added orders keep their full 30 and 12.
        assertEquals("0", line(find(rows, "number", "PO-004"), "planlaod"));
    }

    @Test
    void restDayOfTheCalendarHasNoCapacity() throws Throwable {
        JsonObject input = input("detail");
        // MO-004 falls on March 8, a rest day in the calendar, so its capacity is null and its
        // overload is shown as 999%. MO-005 on March 1 has 10, so 5 / 10 gives 50.00%.
        addRow(input, "sample_releasedorder", "{org: 1, wc: 201, qty: 5, billid: 7004, entryid: 9004, seq: 1, material: 805,"
                + " billno: 'MO-004', start: '2026-03-08'}");
        addRow(input, "sample_releasedorder", "{org: 1, wc: 201, qty: 5, billid: 7005, entryid: 9005, seq: 1, material: 805,"
                + " billno: 'MO-005', start: '2026-03-01'}");

        List<Map<String, Object>> rows = run(input);

        assertEquals("null 999%", line(find(rows, "number", "MO-004"), "ratecapacity", "morecapacity"));
        assertEquals("10 50.00%", line(find(rows, "number", "MO-005"), "ratecapacity", "morecapacity"));
    }

    @Test
    void chosenDataSourcesAreMergedAndAnEmptyOneLeavesTheOthersRows() throws Throwable {
        JsonObject input = input("detail");
        // Choosing data sources 501 and 502 drops PO-003 and PO-004. An empty sample_demandorder
        // entity with no source filter gives the same four rows.
        filter(input).add("datasource", JsonParser.parseString("[501, 502]"));
        assertEquals(Arrays.asList("MO-001", "PO-001", "MO-002", "PO-002"), numbers(run(input)));

        filter(input).remove("datasource");
        input.getAsJsonObject("entities").add("sample_demandorder", new JsonArray());
        assertEquals(Arrays.asList("MO-001", "PO-001", "MO-002", "PO-002"), numbers(run(input)));
    }
}
