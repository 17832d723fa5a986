/*
 * Turns released orders into ReduOrderModel records. Each record holds every column value by name,
 * so MpsMatchDimension can key it on the plan's dimension columns. It also holds the group that
 * MPSBranchingCalculate recorded in orderToGroupMap and the plsqty quantity.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.mmc.mps.common.model.ReduOrderModel;

public class MPSInitReduOrder {

    /**
     * One reduction record per released row, whatever its date: the row's values by column name,
     * the group orderToGroupMap holds for its id and the quantity plsqty.
     */
    public List<ReduOrderModel> getInitReduOrderByReport(DataSet released, Date beginDate, Date endDate,
                                                         Map<Long, Long> groupToWorkcenter, Map<Long, Long> orderToGroupMap) {
        List<ReduOrderModel> reduOrders = new ArrayList<>(16);
        // A null set gives an empty list.
        if (released == null) {
            return reduOrders;
        }
        String[] fields = released.getRowMeta().getFieldNames();
        boolean hasEntryId = Arrays.asList(fields).contains("sourceentryid");
        // The rows are read through copy(), so the passed set itself is not iterated here.
        DataSet copy = released.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            Map<String, Object> values = new HashMap<>(fields.length * 2);
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            Long sourceentryid = hasEntryId ? row.getLong("sourceentryid") : null;
            // Same id rule as MPSBranchingCalculate, so the lookup finds the group recorded there:
            // entry id 0 or null falls back to the bill id. An id with no recorded group gives the
            // record a null group.
            Long id = sourceentryid == null || sourceentryid == 0 ? row.getLong("sourcebillid") : sourceentryid;
            reduOrders.add(new ReduOrderModel(values, orderToGroupMap.get(id), row.getBigDecimal("plsqty")));
        }
        return reduOrders;
    }
}
