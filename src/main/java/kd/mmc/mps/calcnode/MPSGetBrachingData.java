/*
 * Reads the plan's "workentry" rows into a map from group id to workcenter id, which
 * MPSBranchingCalculate uses to fill orders without a workcenter.
 */
package kd.mmc.mps.calcnode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class MPSGetBrachingData {

    /**
     * Group to workcenter, from the plan's workcenter rows that have a group.
     */
    public Map<Long, Long> mpsGetBrachingData(DynamicObject plan, DataSet orders) {
        Map<Long, Long> groupToWorkcenter = new HashMap<>(16);
        for (DynamicObject work : plan.getDynamicObjectCollection("workentry")) {
            long group = work.getLong("group_id");
            // Rows with group 0 are skipped, and a group that repeats keeps the last row's
            // workcenter.
            if (group != 0) {
                groupToWorkcenter.put(group, work.getLong("workcenter_id"));
            }
        }
        return groupToWorkcenter;
    }
}
