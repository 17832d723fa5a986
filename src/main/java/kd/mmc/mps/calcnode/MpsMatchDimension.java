package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.model.ReduOrderModel;

public class MpsMatchDimension {

    /**
     * The columns of the plan's dimension, in their order; none when there are no reduction orders.
     */
    public Set<String> getAllField(List<ReduOrderModel> reduOrders, DynamicObject plan) {
        Set<String> allField = new LinkedHashSet<>(8);
        String dimension = plan.getString("dimension");
        if (reduOrders.isEmpty() || dimension == null) {
            return allField;
        }
        for (String field : dimension.split(",")) {
            if (!field.trim().isEmpty()) {
                allField.add(field.trim());
            }
        }
        return allField;
    }

    /**
     * The released quantity per dimension key: the record's values for the dimension columns in
     * their order, null written as 0, joined by ",".
     */
    public Map<String, BigDecimal> getDimensionByReport(List<ReduOrderModel> reduOrders, DynamicObject plan,
                                                        List<Map<String, Object>> dataMessage) {
        Set<String> allField = getAllField(reduOrders, plan);
        Map<String, BigDecimal> dimensionToNum = new HashMap<>(16);
        for (ReduOrderModel reduOrder : reduOrders) {
            StringJoiner key = new StringJoiner(",");
            for (String field : allField) {
                Object value = reduOrder.getValue(field);
                key.add(String.valueOf(value == null ? 0 : value));
            }
            BigDecimal qty = reduOrder.getQty() == null ? BigDecimal.ZERO : reduOrder.getQty();
            dimensionToNum.merge(key.toString(), qty, BigDecimal::add);
        }
        return dimensionToNum;
    }
}
