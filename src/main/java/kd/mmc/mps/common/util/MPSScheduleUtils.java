package kd.mmc.mps.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPSScheduleUtils {

    /**
     * The day types of the work calendar whose id the row holds under "calendar", by the day's
     * epoch millis; empty when there is no calendar.
     */
    public static Map<Long, String> getWorkDay(DynamicObject row) {
        Map<Long, String> workDay = new HashMap<>(64);
        for (DynamicObject day : QueryServiceHelper.query("mps_workcalendar", "entryentity.date,entryentity.datetype",
                new QFilter[]{new QFilter("id", "=", row.getLong("calendar"))})) {
            Date date = day.getDate("entryentity.date");
            if (date != null) {
                workDay.put(date.getTime(), day.getString("entryentity.datetype"));
            }
        }
        return workDay;
    }
}
