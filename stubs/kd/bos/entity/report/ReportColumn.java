/*
 * Stand-in for the host platform's report field column (kd.bos.entity.report), which can't be had
 * here.
 */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
