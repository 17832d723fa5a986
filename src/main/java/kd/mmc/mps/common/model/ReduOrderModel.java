package kd.mmc.mps.common.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One released order as a reduction record: its column values, its group and its quantity.
 */
public class ReduOrderModel {
    private final Map<String, Object> values;
    private final Long group;
    private final BigDecimal qty;

    public ReduOrderModel(Map<String, Object> values, Long group, BigDecimal qty) {
        this.values = values;
        this.group = group;
        this.qty = qty;
    }

    public Object getValue(String field) {
        return values.get(field);
    }

    public BigDecimal getQty() {
        return qty;
    }
}
