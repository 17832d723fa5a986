/*
 * Runs the summary report through ReportExample.load on example/summary.json, with each test's
 * changes applied. Rows are found by workcenter_r, and by cycle_s where there are several buckets.
 * The LOAD columns are compared as one space-joined string. The tests cover month, week, quarter
 * and day buckets, yearly totals, the cycle captions from getColumns, schedule data moving plan
 * orders, an empty data source, and orders outside the org or dates. calculateWeek is also called
 * directly.
 */
package kd.mmc.mps;

import static kd.mmc.mps.ReportTestSupport.addRow;
import static kd.mmc.mps.ReportTestSupport.filter;
import static kd.mmc.mps.ReportTestSupport.find;
import static kd.mmc.mps.ReportTestSupport.input;
import static kd.mmc.mps.ReportTestSupport.line;
import static kd.mmc.mps.ReportTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.mmc.mps.example.ReportExample;

import org.junit.jupiter.api.Test;

class CapacityScheduReportQueryTest {
    /**
     * Released load, plan load, total, capacity, overload text and overload number, in the order
     * the expected strings list them.
     */
    private static final String[] LOAD = {"download", "planlaod", "allload", "ratecapacity", "morecapacity", "morecapacity_num"};

    private static String load(List<Map<String, Object>> rows, Object... fieldValues) {
        return line(find(rows, fieldValues), LOAD);
    }

    @Test
    void monthGivesLoadAndCapacityPerWorkcenter() throws Throwable {
        List<Map<String, Object>> rows = run(input("summary"));

        assertEquals(3, rows.size());
        Map<String, Object> row = find(rows, "workcenter_r", 201);
        assertEquals("2026 3 mon", line(row, "year", "cycle_s", "cycle_r"));
        // 100 planned less the 40 + 10 released on the same material; 30 days of 10, the 8th a rest day
        assertEquals("40 50 90 300 30.0000% 30", line(row, LOAD));
        // 55 / 240 = 22.916...%, expected as 22.92%. With no capacity, workcenter 0 shows null and
        // 999.
        assertEquals("25 30 55 240 22.9200% 22.92", load(rows, "workcenter_r", 202));
        assertEquals("0 15.5 15.5 null 999% 999", load(rows, "workcenter_r", 0));
    }

    @Test
    void totalsGiveOneRowPerWorkcenterAndOneWithout() throws Throwable {
        JsonObject input = input("summary");
        // Totals give one row per workcenter with no cycle. The April order MO-004 raises 201's
        // released load from 40 to 60, and 110 / 300 = 36.67% is expected as 37.00%.
        filter(input).addProperty("total", true);
        filter(input).addProperty("enddate", "2026-04-30");
        addRow(input, "sample_releasedorder", "{org: 1, wc: 201, qty: 20, billid: 7004, entryid: 9004, seq: 1,"
                + " material: 805, config: 0, track: 0, billno: 'MO-004', start: '2026-04-02'}");

        List<Map<String, Object>> rows = run(input);

        assertEquals(3, rows.size());
        assertEquals("2026 null null", line(find(rows, "workcenter_r", 201), "year", "cycle_s", "cycle_r"));
        assertEquals("60 50 110 300 37.00% null", load(rows, "workcenter_r", 201));
        assertEquals("25 30 55 240 23.00% null", load(rows, "workcenter_r", 202));
        // In totals, workcenter 0's capacity is 0 rather than null.
        assertEquals("0 15.5 15.5 0 999% null", load(rows, "workcenter_r", 0));

        // a second year adds to the workcenter's total
        filter(input).addProperty("enddate", "2027-01-31");
        addRow(input, "sample_releasedorder", "{org: 1, wc: 201, qty: 5, billid: 7005, entryid: 9005, seq: 1,"
                + " material: 805, config: 0, track: 0, billno: 'MO-005', start: '2027-01-05'}");
        // MO-005 in 2027 adds 5, giving 65. 115 / 300 = 38.33% is expected as 39.00%, rounded up.
        assertEquals("65 50 115 300 39.00% null", load(run(input), "workcenter_r", 201));
    }

    @Test
    void cycleCaptionFollowsTheCycle() throws Throwable {
        // Each cycle code expects its own caption on cycle_s, and the year column expects none.
        String[][] captions = {{"day", "日"}, {"wek", "周"}, {"mon", "月"}, {"qua", "季"}};
        for (String[] caption : captions) {
            JsonObject input = input("summary");
            filter(input).addProperty("cycle", caption[0]);
            // load alone, without query, is enough for getColumns to know the cycle.
            AbstractReportListDataPlugin report = ReportExample.load(input);
            ReportColumn year = new ReportColumn();
            year.setFieldKey("year");
            ReportColumn cycle = new ReportColumn();
            cycle.setFieldKey("cycle_s");

            List<AbstractReportColumn> columns = report.getColumns(new ArrayList<>(Arrays.asList(year, cycle)));

            assertNull(columns.get(0).getCaption());
            assertEquals(caption[1], columns.get(1).getCaption().toString());
        }
    }

    @Test
    void weekQuarterAndDayBucketsSumTheirDaysCapacity() throws Throwable {
        JsonObject input = input("summary");
        filter(input).addProperty("cycle", "wek");
        List<Map<String, Object>> rows = run(input);
        // March 2 to 8, the 8th a rest day, then March 9 to 15
        assertEquals("40 0 40 60 66.6700% 66.67", load(rows, "workcenter_r", 201, "cycle_s", 10));
        assertEquals("0 50 50 70 71.4300% 71.43", load(rows, "workcenter_r", 201, "cycle_s", 11));

        filter(input).addProperty("cycle", "qua");
        // Quarter 1 holds only the March orders, so it matches the month figures.
        assertEquals("40 50 90 300 30.0000% 30", load(run(input), "workcenter_r", 201, "cycle_s", 1));

        filter(input).addProperty("cycle", "day");
        rows = run(input);
        // Day buckets are keyed "month/day" with a capacity of 10 each: 40 / 10 = 400%.
        assertEquals("40 0 40 10 400.0000% 400", load(rows, "workcenter_r", 201, "cycle_s", "3/5"));
        assertEquals("0 50 50 10 500.0000% 500", load(rows, "workcenter_r", 201, "cycle_s", "3/10"));

        CapacityScheduReportQuery report = new CapacityScheduReportQuery();
        // The last day of 2025 is week 53 and the next day is week 1.
        assertEquals(53, report.calculateWeek(date("2025-12-31")));
        assertEquals(1, report.calculateWeek(date("2026-01-01")));
    }

    @Test
    void scheduleDataWorkcenterReplacesThePlanOrdersOwn() throws Throwable {
        JsonObject input = input("summary");
        // Entry 9101 with row number 1 moves that plan order to 202. Then 201 keeps only its 40
        // released, and 40 / 300 = 13.33% is expected as 13.34%. 202 gets 30 + 50 = 80 planned,
        // and 105 / 240 = 43.75%.
        addRow(input, "mps_scheduledata", "{id: 1, sourceentryid: 9101, entryseq: 1, workcentre: 202}");
        // the right id with another order's row number matches nothing
        addRow(input, "mps_scheduledata", "{id: 2, sourceentryid: 9102, entryseq: 1, workcentre: 201}");

        List<Map<String, Object>> rows = run(input);

        assertEquals("40 0 40 300 13.3400% 13.34", load(rows, "workcenter_r", 201));
        assertEquals("25 80 105 240 43.7500% 43.75", load(rows, "workcenter_r", 202));
    }

    @Test
    void anEmptyDataSourceLeavesTheOthersRows() throws Throwable {
        JsonObject input = input("summary");
        input.getAsJsonObject("entities").add("sample_demandorder", new JsonArray());

        List<Map<String, Object>> rows = run(input);

        // The row count drops from three to two while 201's figures stay as they were.
        assertEquals(2, rows.size());
        assertEquals("40 50 90 300 30.0000% 30", load(rows, "workcenter_r", 201));
    }

    @Test
    void ordersOfAnotherOrgOrOutsideTheDatesAreLeftOut() throws Throwable {
        JsonObject input = input("summary");
        // Org 2, April 1 and February 28 all lie outside the query, so 201's figures do not move.
        addRow(input, "sample_planorder", "{org: 2, wc: 201, qty: 7, billid: 7105, material: 805, needdate: '2026-03-10'}");
        addRow(input, "sample_planorder", "{org: 1, wc: 201, qty: 9, billid: 7106, material: 805, needdate: '2026-04-01'}");
        addRow(input, "sample_releasedorder", "{org: 1, wc: 201, qty: 3, billid: 7005, material: 805, start: '2026-02-28'}");

        assertEquals("40 50 90 300 30.0000% 30", load(run(input), "workcenter_r", 201));
    }

    private static Date date(String text) {
        // Same conversion as ReportExample.toValue, so these dates equal those built from the
        // input.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
