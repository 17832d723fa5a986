/*
 * Turns an order data set into one map per order, which the capacity reports read. Each order's
 * group comes from one bd_material query, and an order without a workcenter takes the workcenter
 * mapped to its group. Each order's id and group also go into the caller's orderToGroupMap, and
 * MPSInitReduOrder later looks groups up there with the same id rule. Orders are read through
 * copy(), so the passed set itself is not iterated here.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPSBranchingCalculate {

    /**
     * One map per order row, named as the reports read it. sign true: plan orders, dated by
     * requiredate; false: released orders, dated by pls_date. Orders whose material has a group
     * put their id (sourceentryid when not 0, else sourcebillid) and group into orderToGroupMap.
     */
    public List<Map<String, Object>> getDataMessageByReport(Map<Long, Long> groupToWorkcenter, DataSet orders,
                                                            Map<Long, Long> orderToGroupMap, Boolean sign) {
        List<Map<String, Object>> dataMessage = new ArrayList<>(16);
        // A null set gives an empty list and leaves orderToGroupMap as it was.
        if (orders == null) {
            return dataMessage;
        }
        List<String> metas = Arrays.asList(orders.getRowMeta().getFieldNames());
        // Rows are buffered in one pass so that all materials can be looked up with a single query
        // before the maps are built.
        List<Row> rows = new ArrayList<>(16);
        Set<Long> materiels = new HashSet<>(16);
        DataSet copy = orders.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            rows.add(row);
            materiels.add(row.getLong("materiel_code"));
        }
        Map<Long, Long> materielToGroup = new HashMap<>(16);
        for (DynamicObject materiel : QueryServiceHelper.query("bd_material", "id,group",
                new QFilter[]{new QFilter("id", "in", materiels)})) {
            // Materials with group 0 are left out of the map, so their orders get a null group and
            // no entry in orderToGroupMap.
            if (materiel.getLong("group") != 0) {
                materielToGroup.put(materiel.getLong("id"), materiel.getLong("group"));
            }
        }
        for (Row row : rows) {
            Map<String, Object> message = new HashMap<>(16);
            Long id = row.getLong("sourcebillid");
            // The entry columns are read only when the set has them. Entry id 9101 becomes the
            // order's id, while 0 or null keeps sourcebillid.
            if (metas.contains("sourceentryid")) {
                Long sourceentryid = row.getLong("sourceentryid");
                message.put("sourceentryid", sourceentryid);
                id = sourceentryid == null || sourceentryid == 0 ? id : sourceentryid;
            }
            if (metas.contains("entryseq")) {
                message.put("entryseq", row.getInteger("entryseq"));
            }
            // The bill id is kept separately because id may have been switched to the entry id
            // above.
            message.put("sourcebillid_old", row.getLong("sourcebillid"));
            message.put("sourcebillno", row.getString("plan_order_billno"));
            message.put("materiel", row.getLong("materiel_code"));
            message.put("configurecode", row.getLong("configure"));
            message.put("tracknumber", row.getLong("tracknumber"));
            message.put("orderqty", row.getBigDecimal("plsqty"));
            message.put("demanddate", row.getDate(sign ? "requiredate" : "pls_date"));
            Long group = materielToGroup.get(row.getLong("materiel_code"));
            message.put("group", group);
            Long workcentre = row.getLong("workcenter");
            // The order's own workcenter wins. Only null or 0 falls back to its group: with 402
            // mapped to 202, a workcenter-less order of group 402 gets 202. A group missing from
            // the map leaves the value as it was.
            if ((workcentre == null || workcentre == 0) && groupToWorkcenter.containsKey(group)) {
                workcentre = groupToWorkcenter.get(group);
            }
            message.put("workcentre", workcentre);
            if (group != null) {
                // A later order with the same id overwrites the earlier group.
                orderToGroupMap.put(id, group);
            }
            dataMessage.add(message);
        }
        return dataMessage;
    }
}
