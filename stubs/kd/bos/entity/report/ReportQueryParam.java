/*
 * Stand-in for the host platform's report query parameter (kd.bos.entity.report), which can't be
 * had here: the filter and the custom parameters that the report form hands to a query plug-in.
 */
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter;
    private Map<String, Object> customParam;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
