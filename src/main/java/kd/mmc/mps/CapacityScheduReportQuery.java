/*
 * Builds a capacity load report: for each work centre it sums downloaded (already assigned)
 * quantities and planned order quantities into year and period buckets, then sets these against
 * the work centre's rated capacity. query reads the filter and fetches three order data sets from
 * the query plan's data-source models: assigned rows inside the date range, assigned rows with no
 * date filter, and planned order rows inside the range. The branching and dimension classes turn
 * these into per-order maps and a pool of already-assigned quantity per dimension key. Each
 * planned order's quantity is reduced by what it draws from that pool. The nested bucket maps,
 * shared by the put* methods, must be filled with download first, then plan load, then capacity,
 * before they are flattened into report rows.
 */
package kd.mmc.mps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.calcnode.MPSBranchingCalculate;
import kd.mmc.mps.calcnode.MPSGetBrachingData;
import kd.mmc.mps.calcnode.MPSInitReduOrder;
import kd.mmc.mps.calcnode.MpsMatchDimension;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Report list plugin: the framework calls query for the rows and getColumns for the column
 * captions.
 */
public class CapacityScheduReportQuery extends AbstractReportListDataPlugin {
    /**
     * Column names of the result DataSet in output order; getObjectValue and getTotalObjectValue
     * fill Object arrays by these indices, and the dataType array in query must follow the same
     * order.
     */
    private static String[] field = {"year", "cycle_s", "workcenter_r", "download", "planlaod", "allload", "ratecapacity", "morecapacity", "cycle_r","morecapacity_num"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        // All selections come from the report filter; org and queryplan are dereferenced below
        // without a null check, so the filter must supply them.
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
        Date filterEndDate = filterInfo.getDate("enddate");
        Date filterbeginDate = filterInfo.getDate("begindate");

        // An empty list means no work centre restriction, both in the data set filters and in
        // putPlanloadNumToMap.
        List<Long> workcenterList = new ArrayList<>(8);
        DynamicObjectCollection workcenters = filterInfo.getDynamicObjectCollection("workcenter");
        if(workcenters != null){
            for(DynamicObject dynamicObject : workcenters){
                workcenterList.add(dynamicObject.getLong("id"));
            }
        }

        // "mon", "wek" and "qua" pick month, week and quarter buckets; any other value, including
        // null, is treated as daily buckets.
        String cycle = filterInfo.getString("cycle");
        List<Long> datasourcesList = new ArrayList<>(8);
        DynamicObjectCollection datasources = filterInfo.getDynamicObjectCollection("datasource");
        if(datasources != null){
            for(DynamicObject dynamicObject : datasources){
                datasourcesList.add(dynamicObject.getLong("id"));
            }
        }
        // When set, getListObject folds all periods and years of a work centre into one total row
        // instead of one row per period.
        boolean total = filterInfo.getBoolean("total");

        // Rows filtered by pls_date within the range supply the download quantities that are
        // bucketed.
        DataSet assignedData = getAssignedData(org, queryplan, filterbeginDate,filterEndDate,workcenterList,datasourcesList);
        // The same assigned rows without a date filter feed the branching and dimension matching,
        // so assigned quantity from any date can be set against planned orders.
        DataSet assignedData_nofilterTime = getAssignedData_nofilterTime(org, queryplan, filterbeginDate,filterEndDate,workcenterList,datasourcesList);

        // May be null when no order model is selected or the data has no requiredate field.
        DataSet planData = getPlanData(org, queryplan, filterbeginDate,filterEndDate, datasourcesList);
        Map<Long,Long> groupToWorkcenter = new HashMap<Long,Long>(16);
        Map<Long,Long> orderToGroupMap = new HashMap<Long,Long>(16);
        Map<Long,Long> groupToWorkcenter_assgined = new HashMap<>(16);
        Map<Long,Long> orderToGroupMap_assgined = new HashMap<>(16);

        // The boolean tells the branching calculation which kind of data it receives: true for
        // planned orders, false for assigned data.
        List<Map<String, Object>> dataMessageByReport = getGroupToWorkcenter(planData, queryplan, groupToWorkcenter, orderToGroupMap,true);
        List<Map<String, Object>> dataMessageByReport_nofilterTime = getGroupToWorkcenter(assignedData_nofilterTime, queryplan, groupToWorkcenter_assgined, orderToGroupMap_assgined,false);
        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        // Assigned orders are turned into reduction records; from these the dimension fields in
        // use and a quantity per dimension key are derived.
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrderByReport(assignedData_nofilterTime, filterbeginDate,filterEndDate, groupToWorkcenter_assgined, orderToGroupMap_assgined);
        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        Set<String> allField = mpsMatchDimension.getAllField(initReduOrder, queryplan);
        // dimensionByReport maps a comma-joined key of dimension values to the assigned quantity
        // still available; assigedNumMatch draws it down while plan loads are bucketed.
        Map<String, BigDecimal> dimensionByReport = mpsMatchDimension.getDimensionByReport(initReduOrder, queryplan, dataMessageByReport_nofilterTime);

        // Filled by calculateDay as a side effect, mapping day-of-year numbers to "month/day"
        // labels used later for daily row captions.
        Map<Integer, String> dayToDate = new HashMap<>(8);
        // signToData is keyed work centre, then year, then period number, then a row map with
        // year, cycle_r, workcenter_r, download, planlaod and allload.
        Map<Long,Map<Integer,Map<Integer,Map<String,Object>>>> signToData = new HashMap<>(16);
        Map<Integer,Map<Integer,Map<String,Object>>> signToData_noworkcenter = new HashMap<>(8);
        // Maps "sourceentryid,entryseq" to the work centre recorded in schedule data, which
        // overrides the work centre in a plan row.
        Map<String, Long> scheduDataWorkcenter = getScheduDataWorkcenter(dataMessageByReport);
        //signToData 、signToData_noworkcenter是按工作中心所在的y以及维度day week month进行分类存储和数据关联
        putDownloadNumToMap(assignedData, signToData,cycle,signToData_noworkcenter,dayToDate);
        // Must run after the download pass: when a bucket already exists, the plan pass adds its
        // load to the stored download to form allload.
        putPlanloadNumToMap(dataMessageByReport, signToData,cycle,signToData_noworkcenter,dayToDate,workcenterList,allField,dimensionByReport,scheduDataWorkcenter);
        // Capacity is added last, since each bucket's morecapacity is computed from the allload
        // set by the two previous passes.
        Map<Long,Map<Date,BigDecimal >> capacityMessage = getCapacityMessage(queryplan);
        putCapatityToMap(signToData, capacityMessage,dayToDate);
        List<Object[]> dataSetValue = getListObject(signToData,signToData_noworkcenter,cycle,dayToDate,total);

        // One type per entry of field, in the same order; the row arrays must match in length and
        // position.
        DataType[] dataType = {new StringType(), new StringType(), new LongType(), new BigDecimalType(), new BigDecimalType(), new BigDecimalType(),
                new BigDecimalType(),  new StringType(),new StringType(),new BigDecimalType()};
        RowMeta rowMeta = new RowMeta(field,dataType);
        DataSet dataSet = Algo.create("scm").createDataSet(dataSetValue,rowMeta);

        // Detail rows are already sorted by year and period within each work centre; this sort
        // orders the whole result by year.
        return dataSet.orderBy(new String[]{"year"});
    }

    //按来源分录id与订单行号匹配scheduledata中的workcentre
    private Map<String,Long> getScheduDataWorkcenter(List<Map<String, Object>> dataMessageByReport) {
        // Collects the distinct source entry ids (ignoring null and zero) and the distinct entry
        // sequence numbers from the plan rows.
        Set<Long> sourceentryidList = new HashSet<>(16);
        Set<Integer> rowList = new HashSet<>(16);
        for(Map<String, Object> map : dataMessageByReport){
            Long sourceentryid = (Long)map.get("sourceentryid");
            Integer entryseq = (Integer) map.get("entryseq");
            if(sourceentryid != null && sourceentryid !=0){
                sourceentryidList.add(sourceentryid);
            }
            if(entryseq != null){
                rowList.add(entryseq);
            }

        }

        // The two "in" filters match any combination of id and sequence, so more rows can come
        // back than there are pairs; the key map below keeps each exact pair, and the plan pass
        // looks up only the pairs it has.
        QFilter qFilter_id = new QFilter("sourceentryid","in",sourceentryidList);
        QFilter qFilter_row = new QFilter("entryseq","in",rowList);
        DataSet scheduleplanDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(),"mps_scheduledata","id,sourceentryid,entryseq,workcentre",
                new QFilter[]{qFilter_id,qFilter_row},null);
        Map<String,Long> idSeqToWorkcenter = new HashMap<>(16);
        while(scheduleplanDataset.hasNext()){
            Row next = scheduleplanDataset.next();
            Long sourceentryid = next.getLong("sourceentryid");
            Integer entryseq = next.getInteger("entryseq");
            Long workcentre = next.getLong("workcentre");
            // Same key format as putPlanloadNumToMap builds, e.g. id 501 and sequence 3 give
            // "501,3"; a later row with the same pair overwrites the earlier one.
            String key = sourceentryid+","+entryseq;
            idSeqToWorkcenter.put(key,workcentre);
        }
        // The DataSet is closed once read through, before the map is returned.
        scheduleplanDataset.close();

        return idSeqToWorkcenter;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Each column returned by the base class is cast to ReportColumn, so every column must be
        // of that type.
        List<AbstractReportColumn> reportColumns = super.getColumns(columns);
        for(AbstractReportColumn abstractReportColumn : reportColumns){
            // Only the period column gets a caption that follows the chosen cycle.
            String fieldKey = ((ReportColumn)abstractReportColumn).getFieldKey();
            if("cycle_s".equals(fieldKey)){
                ReportQueryParam queryParam = getQueryParam();
                FilterInfo filterInfo = queryParam.getFilter();
                String cycle = filterInfo.getString("cycle");
                // Defaults to the day caption, matching the daily bucketing used when cycle is not
                // one of the three known codes.
                String str = ResManager.loadKDString("日","CapacityScheduReportQuery_1",
                        "mmc-mps-report",new Object[0]);
                if("mon".equals(cycle)){
                    str = ResManager.loadKDString("月","CapacityScheduReportQuery_3",
                            "mmc-mps-report",new Object[0]);
                }else if("wek".equals(cycle)){
                    str = ResManager.loadKDString("周","CapacityScheduReportQuery_2",
                            "mmc-mps-report",new Object[0]);
                } else if("qua".equals(cycle)){
                    str = ResManager.loadKDString("季","CapacityScheduReportQuery_4",
                            "mmc-mps-report",new Object[0]);
                }
                abstractReportColumn.setCaption(new LocaleString(str));
            }
        }

        return reportColumns;
    }

    /**
     * Flattens the bucket maps into report rows; work centres come first in map iteration order,
     * then the rows with no work centre.
     */
    private List<Object[]> getListObject(Map<Long, Map<Integer,Map<Integer,Map<String,Object>>> > signToData
            , Map<Integer,Map<Integer,Map<String,Object>>>  signToData_noworkcenter, String cycle, Map<Integer,String> dayToDate, boolean total) {
        List<Object[]> objectList = new ArrayList<>(8);
        Map<Long, Map<String, Object>> totalMap ;
        // Total mode: one aggregated row per work centre, built from a fresh totalMap each time so
        // work centres do not mix.
        if(total){
            for(Map.Entry<Long, Map<Integer,Map<Integer,Map<String,Object>>> > mapEntry : signToData.entrySet()){
                totalMap = new HashMap<>(8);
                Map<Integer, Map<Integer, Map<String, Object>>> mapEntryValue = mapEntry.getValue();
                for(Map.Entry<Integer, Map<Integer, Map<String, Object>>> mapEntry_totalmap : mapEntryValue.entrySet()){
                    Map<Integer, Map<String, Object>> mapEntryValue_map = mapEntry_totalmap.getValue();
                    for(Map.Entry<Integer, Map<String, Object>> mapEntry_total : mapEntryValue_map.entrySet()){
                        Map<String, Object> value = mapEntry_total.getValue();
                        gettotalValue(totalMap, value);
                    }
                }
                List<Object[]> objectList_work = getTotalObjectValue(totalMap);
                objectList.addAll(objectList_work);
            }
            // Buckets without a work centre are folded together last, grouped by whatever
            // workcenter_r value they carry.
            totalMap = new HashMap<>(8);
            for(Map.Entry<Integer,Map<Integer,Map<String,Object>>> mapEntry_total_mapmap : signToData_noworkcenter.entrySet()){
                Map<Integer, Map<String, Object>> mapEntry_total_map = mapEntry_total_mapmap.getValue();
                for(Map.Entry<Integer, Map<String, Object>> mapEntry_total : mapEntry_total_map.entrySet()){
                    Map<String, Object> value = mapEntry_total.getValue();
                    gettotalValue(totalMap, value);
                }
            }
            List<Object[]> objectList_work = getTotalObjectValue(totalMap);
            objectList.addAll(objectList_work);
        }else{
            for(Map.Entry<Long, Map<Integer,Map<Integer,Map<String,Object>>> > mapEntry : signToData.entrySet()){
                Map<Integer, Map<Integer, Map<String, Object>>> mapEntryValue_mapmap = mapEntry.getValue();
                // TreeMap copies sort years and then period numbers in ascending order, so detail
                // rows come out chronologically inside each work centre.
                Map<Integer, Map<Integer, Map<String, Object>>> mapEntryValue_mapmape_sort = new TreeMap<>(mapEntryValue_mapmap);
                for(Map.Entry<Integer, Map<Integer, Map<String, Object>>> mapEntryValue_map : mapEntryValue_mapmape_sort.entrySet()){
                    Map<Integer, Map<String, Object>> mapEntryValue = mapEntryValue_map.getValue();
                    Map<Integer, Map<String, Object>> mapEntryValue_sort = new TreeMap<>(mapEntryValue);
                    List<Object[]> objectList_work = getObjectValue(mapEntryValue_sort,cycle,dayToDate);
                    objectList.addAll(objectList_work);
                }
            }
            // The no-work-centre buckets are sorted the same way and appended after all work
            // centre rows.
            Map<Integer, Map<Integer, Map<String, Object>>> signToData_noworkcenter_sort = new TreeMap<>(signToData_noworkcenter);
            for(Map.Entry<Integer,Map<Integer,Map<String,Object>>> mapEntry_total_mapmap : signToData_noworkcenter_sort.entrySet()){
                Map<Integer, Map<String, Object>> mapEntry_total_map = mapEntry_total_mapmap.getValue();
                Map<Integer, Map<String, Object>> mapEntry_total_map_sort = new TreeMap<>(mapEntry_total_map);
                List<Object[]> objectList_noWorkCenter = getObjectValue(mapEntry_total_map_sort,cycle, dayToDate);
                objectList.addAll(objectList_noWorkCenter);
            }
        }

        return objectList;
    }

    /**
     * Turns each per-work-centre total into a row; the period (index 1) and cycle (index 8)
     * columns stay null, and morecapacity_num (index 9) is not filled.
     */
    private List<Object[]> getTotalObjectValue(Map<Long, Map<String, Object>> totalMap) {
        List<Object[]> objectList = new ArrayList<>(totalMap.size());

        for(Map.Entry<Long, Map<String, Object>> mapEntry : totalMap.entrySet()){
            Object[] objects = new Object[field.length];
            Map<String, Object> message = mapEntry.getValue();
            Long workcenter = mapEntry.getKey();
            objects[0] = message.get("year");
            objects[1] = null;
            objects[2] = workcenter;
            objects[3] = message.get("download");
            objects[4] = message.get("planlaod");
            objects[5] = message.get("allload");
            objects[6] = message.get("ratecapacity");
            Object ratecapacity = message.get("ratecapacity");
            Object allload = message.get("allload");
            BigDecimal ratecapacity_b = BigDecimal.ZERO;
            if(ratecapacity != null){
                ratecapacity_b = (BigDecimal)ratecapacity;
            }
            BigDecimal allload_b = BigDecimal.ZERO;
            if(allload != null){
                allload_b = (BigDecimal)allload;
            }
            BigDecimal deveideNum;
            // Load percentage rounded up at two decimals before scaling: allload 5 and capacity 3
            // give 5/3 = 1.67, then 167.00, shown as "167.00%".
            if(ratecapacity_b.compareTo(BigDecimal.ZERO) != 0){
                deveideNum = allload_b.divide(ratecapacity_b, 2,BigDecimal.ROUND_UP).multiply(new BigDecimal("100"));
            }else{
                // Zero or missing capacity shows as 999 percent instead of dividing by zero.
                deveideNum = new BigDecimal("999");
            }
            // compareTo ignores scale, so any zero result is shown as plain "0%".
            if(deveideNum.compareTo(BigDecimal.ZERO) == 0){
                objects[7] = "0%";
            }else{
                objects[7] = deveideNum.toPlainString()+"%";
            }
            objects[8] = null;
            objectList.add(objects);
        }
        return objectList;
    }

    /**
     * Totals are kept per workcenter only, over all years; the year is the first one read. Null
     * amounts count as zero, and morecapacity sums ratecapacity minus allload row by row.
     */
    private void gettotalValue(Map<Long, Map<String, Object>> totalMap, Map<String, Object> message) {
        // The cast fails if year is missing, so every row map must carry it; the two bucket passes
        // always store it.
        int year = (int)message.get("year");
        Long workcenter_r = (Long) message.get("workcenter_r");
        // A work centre's first row creates its total entry; later rows add onto the stored
        // values.
        Map<String, Object> map = totalMap.get(workcenter_r);
        if(map != null){
            Object download = message.get("download");
            Object planlaod = message.get("planlaod");
            Object ratecapacity = message.get("ratecapacity");
            Object allload = message.get("allload");
            BigDecimal ratecapacity_b = BigDecimal.ZERO;
            if(ratecapacity != null){
                ratecapacity_b = (BigDecimal)ratecapacity;
            }
            BigDecimal allload_b = BigDecimal.ZERO;
            if(allload != null){
                allload_b = (BigDecimal)allload;
            }
            BigDecimal download_b = BigDecimal.ZERO;
            if(download != null){
                download_b = (BigDecimal)download;
            }
            BigDecimal planlaod_b = BigDecimal.ZERO;
            if(planlaod != null){
                planlaod_b = (BigDecimal)planlaod;
            }
            // Spare capacity of this one row; e.g. capacity 8 and load 5 add 3 to the running
            // morecapacity.
            BigDecimal moreratecapa = ratecapacity_b.subtract(allload_b);

            BigDecimal download_exist = (BigDecimal) map.get("download");
            BigDecimal planlaod_exist = (BigDecimal) map.get("planlaod");
            BigDecimal ratecapacity_exist = (BigDecimal)map.get("ratecapacity");
            BigDecimal allload_exist = (BigDecimal) map.get("allload");
            BigDecimal morecapacity_exist = (BigDecimal)map.get("morecapacity");

            // The stored totals were put in as non-null BigDecimals when the entry was created, so
            // adding to them is safe.
            map.put("download", download_exist.add(download_b));
            map.put("planlaod", planlaod_exist.add(planlaod_b));
            map.put("ratecapacity", ratecapacity_exist.add(ratecapacity_b));
            map.put("allload", allload_exist.add(allload_b));
            map.put("morecapacity", morecapacity_exist.add(moreratecapa));

        }else{
            map = new HashMap<>(8);
            Object download = message.get("download");
            Object planlaod = message.get("planlaod");
            Object ratecapacity = message.get("ratecapacity");
            Object allload = message.get("allload");
            BigDecimal ratecapacity_b = BigDecimal.ZERO;
            if(ratecapacity != null){
                ratecapacity_b = (BigDecimal)ratecapacity;
            }
            BigDecimal allload_b = BigDecimal.ZERO;
            if(allload != null){
                allload_b = (BigDecimal)allload;
            }
            BigDecimal download_b = BigDecimal.ZERO;
            if(download != null){
                download_b = (BigDecimal)download;
            }
            BigDecimal planlaod_b = BigDecimal.ZERO;
            if(planlaod != null){
                planlaod_b = (BigDecimal)planlaod;
            }
            BigDecimal moreratecapa = ratecapacity_b.subtract(allload_b);
            map.put("year",year);
            map.put("download", download_b);
            map.put("planlaod", planlaod_b);
            map.put("ratecapacity", ratecapacity_b);
            map.put("allload", allload_b);
            map.put("morecapacity", moreratecapa);
            totalMap.put(workcenter_r,map);
        }
    }

    /**
     * Builds one detail row per period bucket of a single year; period keys are month 1–12, week
     * number, quarter 1–4, or day of year.
     */
    private List<Object[]> getObjectValue(Map<Integer, Map<String, Object>> signToData, String cycle,Map<Integer,String> dayToDate){
        List<Object[]> objectList = new ArrayList<>(signToData.size());
        for(Map.Entry<Integer, Map<String, Object>> mapEntry : signToData.entrySet()){
            Object[] objects = new Object[field.length];
            Map<String, Object> message = mapEntry.getValue();
            Integer period = mapEntry.getKey();
            // Month, week and quarter show the bare period number; daily rows show the "month/day"
            // label recorded by calculateDay, e.g. key 32 shows "2/1".
            String value;
            if("mon".equals(cycle)){
                value = period.toString();
            }else if("wek".equals(cycle)){
                 value = period.toString();
            }else if("qua".equals(cycle)){
                value = period.toString();
            }else{
                value = dayToDate.get(period);
            }

            objects[0] = message.get("year");
            objects[1] = value;
            objects[2] = message.get("workcenter_r");
            objects[3] = message.get("download");
            objects[4] = message.get("planlaod");
            objects[5] = message.get("allload");
            objects[6] = message.get("ratecapacity");
            Object ratecapacity = message.get("ratecapacity");
            Object allload = message.get("allload");
            BigDecimal ratecapacity_b = BigDecimal.ZERO;
            if(ratecapacity != null){
                ratecapacity_b = (BigDecimal)ratecapacity;
            }
            BigDecimal allload_b = BigDecimal.ZERO;
            if(allload != null){
                allload_b = (BigDecimal)allload;
            }
            BigDecimal deveideNum;
            // Four-decimal rounding up before scaling: allload 5 and capacity 3 give 1.6667, then
            // 166.6700, shown as "166.6700%".
            if(ratecapacity_b.compareTo(BigDecimal.ZERO) != 0) {
                deveideNum = allload_b.divide(ratecapacity_b, 4, BigDecimal.ROUND_UP).multiply(new BigDecimal("100"));
            }else{
                deveideNum = new BigDecimal("999");
            }
            if(deveideNum.compareTo(BigDecimal.ZERO) == 0){
                objects[7] = "0%";
            }else{
                objects[7] =  deveideNum.toPlainString()+"%";
            }
            // cycle_r carries the cycle code, so each row records how its period value is meant.
            objects[8] = cycle;
            // The numeric column is capped: 1000 percent or more is stored as 999, and the
            // zero-capacity case already gives 999.
            if(deveideNum.compareTo(new BigDecimal(1000)) >= 0){
                objects[9] = new BigDecimal("999");
            }else{
                objects[9] = deveideNum;
            }
            objectList.add(objects);
        }
        return objectList;
    }

    /**
     * Adds rated capacity to each work centre bucket by summing the daily capacities whose date
     * falls in the same year and period; only buckets with a work centre are handled.
     */
    private void putCapatityToMap(Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData, Map<Long, Map<Date, BigDecimal>> capacityMessage,Map<Integer,String> dayToDate) {
        for(Map.Entry<Long, Map<Integer, Map<Integer, Map<String, Object>>>> mapEntry : signToData.entrySet()){
            Long workcenterId = mapEntry.getKey();
            // Daily maximum capacity per date, built by getCapacityMessage; work centres without
            // one keep no ratecapacity, which later counts as zero.
            Map<Date, BigDecimal> dateTocapacity = capacityMessage.get(workcenterId);//工作中心每日最大产能
            Map<Integer, Map<Integer, Map<String, Object>>> mapEntryValue = mapEntry.getValue();
            for (Map.Entry<Integer, Map<Integer, Map<String, Object>>> mapEntry_intmap : mapEntryValue.entrySet()) {
                Map<Integer, Map<String, Object>> message_map = mapEntry_intmap.getValue();
                for(Map.Entry<Integer, Map<String, Object>> mapEntry_int : message_map.entrySet()){
                    Integer key = mapEntry_int.getKey();
                    Map<String, Object> message = mapEntry_int.getValue();

                    // The cycle is read from the bucket, where it was stored when the bucket was
                    // created, so it always matches how the period key was computed.
                    String cycle = (String) message.get("cycle_r");
                    int year = (int) message.get("year");
                    if(dateTocapacity == null){
                        continue;
                    }
                    if("mon".equals(cycle)){
                        BigDecimal allCapatity = BigDecimal.ZERO ;
                          for(Map.Entry<Date,BigDecimal > mapEntry_dateTocapacity : dateTocapacity.entrySet()){
                              Date date = mapEntry_dateTocapacity.getKey();
                              // Date.getYear counts from 1900, so adding 1900 gives the calendar
                              // year to compare with the bucket year.
                              int year_date = date.getYear()+1900;
                              if(year_date !=year){
                                  continue;
                              }
                              BigDecimal capacity = mapEntry_dateTocapacity.getValue();
                              int month = date.getMonth()+1;
                              if(month == key){
                                  allCapatity = allCapatity.add(capacity);
                              }
                          }
                          message.put("ratecapacity",allCapatity);
                          BigDecimal allload = (BigDecimal)message.get("allload");
                          // In the month branch, spare capacity is also stored here as capacity
                          // minus the load from both passes.
                          message.put("morecapacity",allCapatity.subtract(allload));
                    }else if("wek".equals(cycle)){
                        BigDecimal allCapatity = BigDecimal.ZERO ;
                        for(Map.Entry<Date,BigDecimal > mapEntry_dateTocapacity : dateTocapacity.entrySet()){
                            Date date = mapEntry_dateTocapacity.getKey();
                            int year_date = date.getYear()+1900;
                            if(year_date !=year){
                                continue;
                            }
                            BigDecimal capacity = mapEntry_dateTocapacity.getValue();
                            // Uses the same week rule as the bucketing passes, so a capacity date
                            // and an order date in the same week get the same key.
                            int week = calculateWeek(date);
                            if(week == key){
                                allCapatity = allCapatity.add(capacity);
                            }
                        }
                        message.put("ratecapacity",allCapatity);
                    }else if("qua".equals(cycle)){
                        BigDecimal allCapatity = BigDecimal.ZERO ;
                        for(Map.Entry<Date,BigDecimal > mapEntry_dateTocapacity : dateTocapacity.entrySet()){
                            Date date = mapEntry_dateTocapacity.getKey();
                            int year_date = date.getYear()+1900;
                            if(year_date !=year){
                                continue;
                            }
                            BigDecimal capacity = mapEntry_dateTocapacity.getValue();
                            // Zero-based month divided by 3 plus 1: March (2) gives quarter 1 and
                            // October (9) gives quarter 4.
                            int qua = date.getMonth() / 3+1;
                            if(qua == key){
                                allCapatity = allCapatity.add(capacity);
                            }
                        }
                        message.put("ratecapacity",allCapatity);
                    }else{//day
                        BigDecimal allCapatity = BigDecimal.ZERO ;
                        for(Map.Entry<Date,BigDecimal > mapEntry_dateTocapacity : dateTocapacity.entrySet()){
                            Date date = mapEntry_dateTocapacity.getKey();
                            int year_date = date.getYear()+1900;
                            if(year_date !=year){
                                continue;
                            }
                            BigDecimal capacity = mapEntry_dateTocapacity.getValue();
                            // calculateDay also records the date label in dayToDate, which is the
                            // same label an order on that day would record.
                            int day = calculateDay(date,dayToDate);
                            if(day == key){
                                allCapatity = allCapatity.add(capacity);
                            }
                        }
                        message.put("ratecapacity",allCapatity);
                    }
                }

            }
        }
    }

    /**
     * Builds work centre → date → maximum capacity from the plan's work entries, their production
     * rules and the capacity definitions those rules point to.
     */
    private Map<Long, Map<Date, BigDecimal>> getCapacityMessage(DynamicObject queryplan) {
        DynamicObjectCollection query = QueryServiceHelper.query("mps_proplanschdef", "workentry.workcenter,workentry.productionrules,calendar",
                new QFilter[]{new QFilter("id","=",queryplan.getLong("id"))});
        Map<Long,Long> workcenterToProductionRules = new HashMap<>(8);
        Map<Long,Map<Date, BigDecimal>> workcenterMaxcapacityToDate = new HashMap<>(8);
        Map<Long, String> workDay = new HashMap<>(8);
        // The calendar's day types come from the first plan row, keyed by the millisecond time of
        // each date.
        if(query != null && query.size() !=0){
            workDay = MPSScheduleUtils.getWorkDay(query.get(0));
            for(DynamicObject dynamicObject : query){
                Long workcenterId = dynamicObject.getLong("workentry.workcenter");
                Long productionrulesId = dynamicObject.getLong("workentry.productionrules");
                // A work centre listed on several entries keeps the production rule of the last
                // row read.
                workcenterToProductionRules.put(workcenterId,productionrulesId);
            }
        }

        Map<Long,Long> productionRulesToCapacity = new HashMap<>(8);
        // Rule ids become capacity definition ids; the definitions are then read with one row per
        // capacity entry line.
        DynamicObjectCollection productionrules = QueryServiceHelper.query("mps_productionrules", "id,capacitydefinition", new QFilter[]{new QFilter("id", "in", workcenterToProductionRules.values())});
        for(DynamicObject dynamicObject : productionrules){
            Long id = dynamicObject.getLong("id");
            Long capacitydefinition = dynamicObject.getLong("capacitydefinition");
            productionRulesToCapacity.put(id,capacitydefinition);
        }

        DynamicObjectCollection capacitydef = QueryServiceHelper.query("mps_capacitydef", "capacitytype,workcenter,entryentity.maxcapacity,entryentity.startdate,entryentity.enddate",
                new QFilter[]{new QFilter("id", "in", productionRulesToCapacity.values())});
        for(DynamicObject dynamicObject : capacitydef){
            String type = dynamicObject.getString("capacitytype");
            // Only definitions of capacity type "A" are used; the work centre comes from the
            // definition itself, not from the plan entry.
            if("A".equals(type)){
                Long workcenter = dynamicObject.getLong("workcenter");
                Map<Date, BigDecimal> maxcapacityToDate = workcenterMaxcapacityToDate.get(workcenter);
                BigDecimal maxcapacity = dynamicObject.getBigDecimal("entryentity.maxcapacity");
                Date startdate = dynamicObject.getDate("entryentity.startdate");
                Date enddate = dynamicObject.getDate("entryentity.enddate");
                if(maxcapacityToDate == null){
                    maxcapacityToDate = new HashMap<>(8);
                    // Expands the entry's inclusive start–end range day by day, e.g. a start and
                    // end three days apart store four dates; nothing is stored when end is before
                    // start.
                    while(!enddate.before(startdate)){
                        String dayType = workDay.get(startdate.getTime());
                        // Days whose calendar type is "4" get no capacity; days missing from the
                        // calendar map still get it.
                        if(!"4".equals(dayType)){
                            maxcapacityToDate.put(startdate, maxcapacity);
                        }
                        startdate = DateUtils.addDays(startdate, 1);
                    }
                    workcenterMaxcapacityToDate.put(workcenter,maxcapacityToDate);
                }else{
                    // Later entries for the same work centre and date overwrite earlier ones
                    // instead of adding to them.
                    while(!enddate.before(startdate)){
                        String dayType = workDay.get(startdate.getTime());
                        if(!"4".equals(dayType)){
                            maxcapacityToDate.put(startdate, maxcapacity);
                        }
                        startdate = DateUtils.addDays(startdate, 1);
                    }
                }
            }
        }
        return workcenterMaxcapacityToDate;
    }

    //已分配资源
    private void assigedNumMatch(Map<String,BigDecimal> fieldToNum, Map<String, Object> orderMap, Set<String> allField){
        // Allocates assigned quantity from the shared pool to one planned order, keyed by the same
        // dimension fields used to build the pool.
        StringBuilder stringBuilder = new StringBuilder();
        Object order_num = orderMap.get("orderqty");
        BigDecimal ordernum = BigDecimal.ZERO ;
        if(order_num !=null){
            ordernum = new BigDecimal(order_num.toString());
        }
        // Some dimension names differ between the pool and the order map, so they are mapped to
        // the order map's field names before lookup.
        for(String field : allField){
            if("sourcebillid".equals(field)){
                field = "sourcebillid_old";
            }
            if("materiel_code".equals(field)){
                field = "materiel";
            }
            if("configure".equals(field)){
                field = "configurecode";
            }
            Object value = orderMap.get(field);
            // A missing value becomes 0 in the key, so the pool must have been keyed the same way
            // for orders without that dimension.
            if(value == null){
                value = 0;
            }
            stringBuilder.append(value).append(",");
        }
        // The trailing comma is cut off; for a single field "A," becomes "A".
        String key = "";
        if(stringBuilder.length() > 1){
            key = stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        // Orders with no pool entry get no assigedNum and keep their full quantity as plan load.
        BigDecimal  num = fieldToNum.get(key);
        if(num != null){
            // Orders draw from the pool in list order: with 10 available, orders of 4 and 8 get 4
            // and 6, leaving 0, and any later order gets 0.
            if(ordernum.compareTo(num) > 0){
                orderMap.put("assigedNum",num);
                fieldToNum.put(key,BigDecimal.ZERO);
            }else{
                orderMap.put("assigedNum",ordernum);
                num = num.subtract(ordernum);
                fieldToNum.put(key,num);
            }
        }
    }

    /**
     * Adds each planned order's quantity, minus what it draws from the assigned pool, to its work
     * centre, year and period bucket.
     */
    private void putPlanloadNumToMap(List<Map<String, Object>> dataMessageByReport, Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData, String cycle,Map<Integer,Map<Integer,Map<String,Object>>>  signToData_noworkcenter,Map<Integer,String> dayToDate, List<Long>  workcenterList, Set<String> allField,Map<String, BigDecimal> dimensionByReport
            ,Map<String, Long> scheduDataWorkcenter) {

        for(Map<String, Object> map : dataMessageByReport){
            // Runs once per order before its load is used, so each order's share is taken from the
            // pool only once.
            assigedNumMatch(dimensionByReport, map, allField);
            Date sheduledate = (Date)map.get("demanddate");
            Long workcentre = (Long)map.get("workcentre");//优先根据关联id去scheduledata取workcenter
            Long sourceentryid = (Long)map.get("sourceentryid");
            Integer entryseq = (Integer)map.get("entryseq");

            // A null id or sequence still forms a key, e.g. "null,3", which simply finds no match.
            String key = sourceentryid +","+entryseq;
            Long scheduWorkcenter = scheduDataWorkcenter.get(key);
            if(scheduWorkcenter != null && scheduWorkcenter !=0){
                workcentre = scheduWorkcenter;
            }

            // With a work centre selection, orders outside it are skipped, including orders with
            // no work centre, since the list holds no null.
            if(workcenterList.size() != 0 && !workcenterList.contains(workcentre)){
                continue;
            }
            // Year and period are computed as in putMessageToMap, so download and plan quantities
            // of the same date meet in the same bucket.
            int year = sheduledate.getYear()+1900;
            int value;
            if("mon".equals(cycle)){
                value = sheduledate.getMonth()+1;
            }else if("wek".equals(cycle)){
                value = calculateWeek(sheduledate);

            } else if("qua".equals(cycle)){
                value = sheduledate.getMonth()/3+1;
            }else{
                value = calculateDay(sheduledate,dayToDate);
            }
            Map<String, Object> map_num = null;
            Map<Integer,Map<String,Object>> integerMap =null;
            Map<Integer,Map<Integer,Map<String,Object>>> integerMapMap=null;
            // Null or zero work centres go to the no-work-centre map, keyed by year and then
            // period.
            if(workcentre != null && workcentre !=0){
                integerMapMap = signToData.get(workcentre);
                if(integerMapMap == null ){
                    integerMapMap = new HashMap<>(8);
                    signToData.put(workcentre,integerMapMap);
                    integerMap = new HashMap<>(16);
                    integerMapMap.put(year,integerMap);
                }else if(integerMapMap.containsKey(year)){
                    integerMap = integerMapMap.get(year);
                    if(integerMap == null){
                        integerMap = new HashMap<>(8);
                        integerMapMap.put(year,integerMap);
                        integerMap = new HashMap<>(16);
                        integerMapMap.put(value,integerMap);
                    }else{
                        map_num = integerMap.get(value);
                    }
                }else{
                    integerMap = new HashMap<>(16);
                    integerMapMap.put(year,integerMap);
                }
            }else{
                integerMap = signToData_noworkcenter.get(year);
                if(integerMap == null){
                    integerMap = new HashMap<>(16);
                    signToData_noworkcenter.put(year,integerMap);
                }else{
                    map_num = integerMap.get(value);
                }

            }
            // Existing bucket: the net order quantity is added to planlaod, and allload is rebuilt
            // as the new plan load plus the stored download.
            if(map_num != null){
                Object planlaod = map_num.get("planlaod");
                BigDecimal load = BigDecimal.ZERO;
                if(planlaod != null){
                    load = new BigDecimal(planlaod.toString());
                }
                // orderqty is expected to be a BigDecimal; e.g. 10 with 4 assigned adds 6.
                BigDecimal plsqty = (BigDecimal)map.get("orderqty");
                BigDecimal assigedNum;
                if(map.containsKey("assigedNum")){
                    assigedNum = (BigDecimal)map.get("assigedNum");
                    plsqty = plsqty.subtract(assigedNum);
                }
                load = load.add(plsqty);
                map_num.put("planlaod",load);
                if(map_num.containsKey("download")){
                    BigDecimal download = (BigDecimal) map_num.get("download");
                    BigDecimal allload = load.add(download);
                    map_num.put("allload",allload);
                }
            }else{
                // New bucket: with no download seen for it, allload equals the net plan quantity.
                Map<String, Object> keyToData = new HashMap<>(8);
                BigDecimal plsqty = (BigDecimal)map.get("orderqty");
                BigDecimal assigedNum;
                if(map.containsKey("assigedNum")){
                    assigedNum = (BigDecimal)map.get("assigedNum");
                    plsqty = plsqty.subtract(assigedNum);
                }
                keyToData.put("year",year);
                keyToData.put("cycle_r", cycle);
                keyToData.put("workcenter_r", workcentre);
                keyToData.put("planlaod", plsqty);
                keyToData.put("download",BigDecimal.ZERO);
                keyToData.put("allload", plsqty);
                integerMap.put(value,keyToData);
            }
        }
    }

    /**
     * Buckets the in-range assigned rows as download load; a null data set adds nothing.
     */
    private void putDownloadNumToMap(DataSet assignedData, Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData
            , String cycle, Map<Integer, Map<Integer, Map<String, Object>>> signToData_noworkcenter,Map<Integer,String> dayToDate) {

        if(assignedData == null){
            return;
        }
        while(assignedData.hasNext()){
           Row next = assignedData.next();
            putMessageToMap(signToData, cycle, next,signToData_noworkcenter,dayToDate);
        }
    }

    /**
     * Puts one assigned row into its bucket, keyed by the pls_date year and by month, week,
     * quarter or day of year.
     */
    private void putMessageToMap(Map<Long, Map<Integer, Map<Integer, Map<String, Object>>>> signToData, String cycle
            , Row next,Map<Integer,Map<Integer,Map<String,Object>>>  signToData_noworkcenter,Map<Integer,String> dayToDate) {
        Date sheduledate = next.getDate("pls_date");
        Long workcentre = next.getLong("workcenter");
        // pls_date must be set; the range filter in getAssignedData only lets rows with a date
        // through.
        int year = sheduledate.getYear()+1900;
        int value;
        if("mon".equals(cycle)){
            value = sheduledate.getMonth()+1;
        }else if("wek".equals(cycle)){
            value = calculateWeek(sheduledate);
        } else if("qua".equals(cycle)){
            value = sheduledate.getMonth()/3+1;
        }else{
            value = calculateDay(sheduledate,dayToDate);
        }
        Map<Integer,Map<String,Object>> integerMap =null;
        Map<String, Object> map=null;
        Map<Integer,Map<Integer,Map<String,Object>>> integerMapMap=null;

        // Null or zero work centres go to the no-work-centre map, keyed by year and then period.
        if(workcentre != null && workcentre !=0){
            integerMapMap = signToData.get(workcentre);
            if(integerMapMap == null ){
                integerMapMap = new HashMap<>(8);
                signToData.put(workcentre,integerMapMap);
                integerMap = new HashMap<>(16);
                integerMapMap.put(year,integerMap);
            }else if(integerMapMap.containsKey(year)){
                integerMap = integerMapMap.get(year);
                if(integerMap == null){
                    integerMap = new HashMap<>(8);
                    integerMapMap.put(year,integerMap);
                    integerMap = new HashMap<>(16);
                    integerMapMap.put(value,integerMap);
                }else{
                    map = integerMap.get(value);
                }
            }else{
                integerMap = new HashMap<>(16);
                integerMapMap.put(year,integerMap);
            }
        }else{
            integerMap = signToData_noworkcenter.get(year);
            if(integerMap == null){
                integerMap = new HashMap<>(16);
                signToData_noworkcenter.put(year,integerMap);
            }else{
                map = integerMap.get(value);
            }

        }

        // This pass runs before plan loads are added, so planlaod is still zero and allload is
        // kept equal to the running download total.
        if(map != null){
            Object download = map.get("download");
            if(download != null){
                BigDecimal plsqty = next.getBigDecimal("plsqty");
                BigDecimal load = new BigDecimal(download.toString());
                load = load.add(plsqty);
                map.put("download",load);
                map.put("allload",load);
            }else{
                map.put("download",BigDecimal.ZERO);
                map.put("allload",BigDecimal.ZERO);
            }
        }else{
            // New bucket: download and allload both start at the row quantity and planlaod at
            // zero, ready for the plan pass to add to.
            Map<String, Object> keyToData = new HashMap<>(8);
            BigDecimal plsqty = next.getBigDecimal("plsqty");
            keyToData.put("year",year);
            keyToData.put("cycle_r", cycle);
            keyToData.put("workcenter_r", workcentre);
            keyToData.put("sheduledate", sheduledate);
            keyToData.put("planlaod", BigDecimal.ZERO);
            keyToData.put("allload", plsqty);
            keyToData.put("download",plsqty);
            integerMap.put(value,keyToData);
        }
    }

    /**
     * Runs the branching step: the branching data from the plan and data set goes to
     * MPSBranchingCalculate, which returns one map per order with fields such as demanddate,
     * workcentre, orderqty and the dimension values.
     */
    private List<Map<String, Object>> getGroupToWorkcenter(DataSet planData, DynamicObject plan,Map<Long,Long> groupToWorkcenter,Map<Long,Long> orderToGroupMap,Boolean sign) {
        MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
        groupToWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan, planData);
        MPSBranchingCalculate mpsBranchingCalculate = new MPSBranchingCalculate();
        return mpsBranchingCalculate.getDataMessageByReport(groupToWorkcenter,  planData, orderToGroupMap,sign);
    }

    //计算日期是第几周，以周一至周日为周期。
    public int calculateWeek(Date date){
        // Weeks start on Monday; Calendar.getInstance uses the default time zone and locale.
        Calendar calendar=Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);  //将每周第一天设为星期一，默认是星期天
        calendar.setMinimalDaysInFirstWeek(0);  //设置一年中第一周的最少天数
        calendar.setTime(date);
        int week=calendar.get(Calendar.WEEK_OF_YEAR);
        // A late-December date that Calendar puts in week 1 of the next year is moved back one
        // week and given that week's number plus one, e.g. week 52 becomes 53, keeping it in its
        // own year's numbering.
        if(week==1 && date.getMonth()==Calendar.DECEMBER){//修复跨年问题
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)-7);  //退回到上一周
            week=calendar.get(Calendar.WEEK_OF_YEAR)+1;
            return week;
        }else{
            return week;
        }
    }

    //计算日期是当年第几天,并记录该天对应的月/日
    public int calculateDay(Date date, Map<Integer, String> dayToDate){
        // Uses day of year as the bucket key and records its "month/day" text, so labels of the
        // same day number from different years share one entry.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);  //将每周第一天设为星期一，默认是星期天
        calendar.setTime(date);
        int d  = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        dayToDate.put(day,m+"/"+d);
        return day;
    }

    /**
     * Planned order rows come from the plan's "order" data-source models, narrowed to the selected
     * data sources when any are selected.
     */
    private DataSet getPlanData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate, Date filterEndDate, List<Long> datasourcesList){

        Set<Long> orderModelId = getOrderModelId(queryplan,"order");
        Set<Long> orderModel_exit = new HashSet<>(8);

        if(datasourcesList.size() != 0){
            for(Long id : orderModelId){
                if(datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else{
            orderModel_exit.addAll(orderModelId);
        }

        DataSet orderDataset = this.getOrderDataset(orderModel_exit);
        if(orderDataset != null){
            Map<String, Object> sqlParams = new HashMap<>();
            // _requiredate holds the range end and _requiredate_end the range start; together they
            // keep requiredate within [begin, end], both ends included.
            sqlParams.put("_requiredate",new Timestamp(filterEndDate.getTime()));
            sqlParams.put("_requiredate_end",new Timestamp(filterbeginDate.getTime()));
            String[] fields = orderDataset.getRowMeta().getFieldNames();
            List<String> initFiled = new ArrayList<>(Arrays.asList(fields));
            // Models whose output has no requiredate field give no plan data at all, and the
            // caller then works with null.
            if(initFiled.contains("requiredate")){
                return orderDataset.filter("production_org = " + org.getLong("id"))
                        .filter("requiredate <= _requiredate", sqlParams)
                        .filter("requiredate >= _requiredate_end", sqlParams);
            }else{
                return null;
            }

        }
        return null;
    }

    /**
     * Assigned rows of the plan's "assigned" models for the org, narrowed by work centre when a
     * selection exists but not by date.
     */
    private DataSet getAssignedData_nofilterTime(DynamicObject org, DynamicObject queryplan, Date filterbeginDate
            , Date filterEndDate, List<Long> workcenterList, List<Long> datasourcesList){

        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);

        // An empty data source selection keeps every model the plan marks for calculation.
        if(datasourcesList.size() != 0){
            for(Long id : orderModelId){
                if(datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else{
            orderModel_exit.addAll(orderModelId);
        }

        DataSet orderDataset = this.getOrderDataset(orderModel_exit);
        if(orderDataset != null){
            Map<String, Object> sqlParams = new HashMap<>();
            DataSet dataSet_finsh;
            if(workcenterList.size() != 0){
                sqlParams.put("_workcenter",workcenterList);
                dataSet_finsh = orderDataset.filter("production_org = "+ org.getLong("id"))
                        .filter("workcenter in _workcenter", sqlParams);
            }else{
                dataSet_finsh = orderDataset.filter("production_org = "+ org.getLong("id"));
            }
            return dataSet_finsh;
        }
        return null;
    }

    /**
     * Same models and org and work centre filters as getAssignedData_nofilterTime, plus a pls_date
     * range filter.
     */
    private DataSet getAssignedData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate
            , Date filterEndDate, List<Long> workcenterList, List<Long> datasourcesList){

        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);

        if(datasourcesList.size() != 0){
            for(Long id : orderModelId){
                if(datasourcesList.contains(id)){
                    orderModel_exit.add(id);
                }
            }
        }else{
            orderModel_exit.addAll(orderModelId);
        }

        DataSet orderDataset = this.getOrderDataset(orderModel_exit);
        if(orderDataset != null){
            Map<String, Object> sqlParams = new HashMap<>();
            sqlParams.put("_requiredate",new Timestamp(filterEndDate.getTime()));
            sqlParams.put("_requiredate_end",new Timestamp(filterbeginDate.getTime()));
            // Formats pls_date as yyyy-MM-dd and parses it back, removing the time of day so dates
            // on the last day of the range still pass the end filter.
            DataSet dataSet = orderDataset.updateField("pls_date", "case when pls_date == null then null else TO_DATE(TO_CHAR(pls_date,'yyyy-MM-dd'),'yyyy-MM-dd') end");
            DataSet dataSet_finsh;
            if(workcenterList.size() != 0){
                // The work centre list is bound as a parameter and used with "in", after the date
                // filters.
                sqlParams.put("_workcenter",workcenterList);
                dataSet_finsh = dataSet.filter("production_org = "+ org.getLong("id"))
                        .filter("pls_date <= _requiredate", sqlParams)
                        .filter("pls_date >= _requiredate_end", sqlParams)
                        .filter("workcenter in _workcenter", sqlParams);
            }else{
                dataSet_finsh = dataSet.filter("production_org = "+ org.getLong("id"))
                        .filter("pls_date <= _requiredate", sqlParams)
                        .filter("pls_date >= _requiredate_end", sqlParams);
            }
            return dataSet_finsh;
        }
        return null;
    }

    /**
     * Queries every model's data set and unions the non-empty ones into one; returns null when
     * nothing gives data.
     */
    public DataSet getOrderDataset(Set<Long> modelIds){
        DataSet dataSet = null;
        for(Long modelId : modelIds){
            // Each model's query description supplies the entity, the field list and the filters,
            // and DataSourceFetchDataUtil then shapes the raw result for that model.
            FetchDataQueryModule queryMD = DataSourceFetchDataUtil.getQueryModuleByModel(modelId,null);
            DataSet ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), queryMD.getMt()
                    ,queryMD.getOql(),queryMD.getqFilters(), null);
            DataSet dsItem = DataSourceFetchDataUtil.getDataSetByModel(queryMD,ds);
            // A model that gives no data is skipped. When none gives data, or the id set is empty,
            // the result is null.
            if(dsItem==null ||  dsItem.isEmpty()){
                continue;
            }

            if(dataSet==null){
                dataSet = dsItem;
                continue;
            }
            //补齐两边缺少的字段后合并
            RowMeta leftRowMeta = dataSet.getRowMeta();
            RowMeta rightRowMeta = dsItem.getRowMeta();
            Field[] leftFields = leftRowMeta.getFields();
            Field[] rightFields = rightRowMeta.getFields();
            Set<String> allFieldName = new HashSet<>(16);
            Set<String> leftName = new HashSet<>(16);
            Set<String> rightName = new HashSet<>(16);

            for(Field leftField : leftFields){
                allFieldName.add(leftField.getName());
                leftName.add(leftField.getName());
            }

            for(Field rightField : rightFields){
                allFieldName.add(rightField.getName());
                rightName.add(rightField.getName());
            }

            // Each side gets null columns for the fields only the other has, so both hold the same
            // field names before the union.
            for(String fieldName : allFieldName){
                if(!leftName.contains(fieldName)){
                    dataSet = dataSet.addNullField(fieldName);
                }
                if(!rightName.contains(fieldName)){
                    dsItem = dsItem.addNullField(fieldName);
                }
            }

            // Both sides are selected with the same array, so their columns are in the same order,
            // which union needs.
            dataSet = dataSet.select(allFieldName.toArray(new String[0]));
            dsItem = dsItem.select(allFieldName.toArray(new String[0]));

            dataSet = dataSet.union(dsItem);
        }
        return dataSet;
    }

    /**
     * Collects the resource configuration ids of the plan's data-source entries that are marked
     * for calculation; "assigned" reads the data entry rows, any other sign reads the order entry
     * rows.
     */
    public Set<Long> getOrderModelId(DynamicObject plan,String sign){
        DynamicObjectCollection orderEntryColl;
        if("assigned".equals(sign)){
            orderEntryColl  = plan.getDynamicObjectCollection("data_entryentity");
        }else{
            orderEntryColl  = plan.getDynamicObjectCollection("order_entryentity");
        }
        Set<Long> idSet = new HashSet<>(orderEntryColl.size());

        // A missing calculate flag counts as false; entries without a configuration are skipped,
        // and duplicate ids fold into one.
        if(orderEntryColl !=null && !orderEntryColl.isEmpty()){
            for (DynamicObject order : orderEntryColl ){
                boolean isCalculate = false ;
                if("assigned".equals(sign)){
                    if (order.get("dataisincalculate") != null){
                        isCalculate = order.getBoolean("dataisincalculate");
                    }

                    if (isCalculate && order.get("dataresourceconfig") != null){
                        idSet.add(order.getLong("dataresourceconfig_id"));
                    }
                }else{
                    if (order.get("isincalculate") != null){
                        isCalculate = order.getBoolean("isincalculate");
                    }

                    if (isCalculate && order.get("resourceconfig") != null){
                        idSet.add(order.getLong("resourceconfig_id"));
                    }
                }
            }
            if(idSet.size() == 0){
                return idSet;
            }
        }
        return idSet;
    }

}
