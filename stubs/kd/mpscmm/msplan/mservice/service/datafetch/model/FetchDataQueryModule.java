/*
 * Stand-in for the planning module's data-fetch query (kd.mpscmm), which can't be had here: the
 * source entity of a data-source model, its source columns, and the standard name of each.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {
    private final String mt;
    private final Map<String, String> fieldNames;

    public FetchDataQueryModule(String mt, Map<String, String> fieldNames) {
        this.mt = mt;
        this.fieldNames = fieldNames;
    }

    public String getMt() {
        return mt;
    }

    public String getOql() {
        return String.join(",", fieldNames.keySet());
    }

    public QFilter[] getqFilters() {
        return new QFilter[0];
    }

    public Map<String, String> getFieldNames() {
        return fieldNames;
    }
}
