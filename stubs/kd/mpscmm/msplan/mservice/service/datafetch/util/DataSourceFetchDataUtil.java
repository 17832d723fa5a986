/*
 * Stand-in for the planning module's data-fetch service (kd.mpscmm), which can't be had here: a
 * data-source model is a stored msplan_resourceconfig row whose entry pairs each source column
 * with its standard name.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceFetchDataUtil {

    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Object context) {
        String entity = null;
        Map<String, String> fieldNames = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("msplan_resourceconfig", "entity,entryentity.srcfield,entryentity.field",
                new QFilter[]{new QFilter("id", "=", modelId)})) {
            entity = row.getString("entity");
            if (row.getString("entryentity.srcfield") != null) {
                fieldNames.put(row.getString("entryentity.srcfield"), row.getString("entryentity.field"));
            }
        }
        return new FetchDataQueryModule(entity, fieldNames);
    }

    public static DataSet getDataSetByModel(FetchDataQueryModule module, DataSet ds) {
        if (ds == null) {
            return null;
        }
        Field[] fields = ds.getRowMeta().getFields();
        String[] names = new String[fields.length];
        DataType[] dataTypes = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = module.getFieldNames().get(fields[i].getName());
            dataTypes[i] = fields[i].getDataType();
        }
        List<Object[]> rows = new ArrayList<>(16);
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(fields[i].getName());
            }
            rows.add(values);
        }
        return Algo.create(DataSourceFetchDataUtil.class.getName()).createDataSet(rows, new RowMeta(names, dataTypes));
    }
}
