/*
 * Builds a capacity-load report for one organisation, plan and date window from the plan's
 * configured data sources. query drives the steps: it loads released (assigned) orders into per-id
 * records, then planned orders, each reduced by the quantity already covered in a shared pool.
 * Plan rows are merged into the records with the same id, so allload sums both kinds. Records are
 * kept in two maps depending on whether they have a workcenter, and only the records with a
 * workcenter get daily capacity. getObjectValue turns every record into a row in field order and
 * derives the load rate text and number; the rows become an Algo data set sorted by date.
 */
package kd.mmc.mps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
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
 *
 * 记录MPS列表插件
 *
 */
public class CapacityScheduReportDetailQuery extends AbstractReportListDataPlugin {

    /**
     * Column names of the result, in row order. The dataType array in query and the slot indexes
     * in getObjectValue follow the same positions, so a new column needs changes in all three
     * places.
     */
    private static String[] field = {"year","workcenter_r","group_r","number","billstatus","materiel",
            "date","configure", "tracknumber", "download","planlaod", "allload","ratecapacity",
            "morecapacity","morecapacity_num"};

    /**
     * The steps run in a fixed order. Assigned quantities are stored before plan quantities, so a
     * plan row with the same id reuses that record and adds to its allload. Capacity is attached
     * after both, so it sees each record's final workcenter and date.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam,Object obj) throws Throwable {
        //1.初始化数据
        //1.1获取筛选条件
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
        // Both window dates must be set, because the loaders turn them into Timestamps without a
        // null check.
        Date filterEndDate = filterInfo.getDate("enddate");
        Date filterbeginDate = filterInfo.getDate("begindate");

        //工作中心、分组
        List<Long> workcenterList = new ArrayList<>(8);
        DynamicObjectCollection workcenters = filterInfo.getDynamicObjectCollection("workcenter");
        if (workcenters != null) {
            for (DynamicObject dynamicObject : workcenters){
                workcenterList.add(dynamicObject.getLong("id"));
            }
        }
        List<Long> groupsList = new ArrayList<>(8);
        DynamicObjectCollection groups = filterInfo.getDynamicObjectCollection("group");
        if (groups != null) {
            for (DynamicObject dynamicObject : groups){
                groupsList.add(dynamicObject.getLong("id"));
            }
        }
        Map<String, Object> customParam = queryParam.getCustomParam();
        boolean isNoWorkcenter = false;
        // A workcenter key in the custom parameters adds id 0 to the list, so rows whose
        // workcenter is 0 pass the later list filters along with any selected ones. Replacing the
        // parameters means a later call with the same parameter object takes the normal path.
        if(customParam!= null && customParam.size()!=0 && customParam.containsKey("workcenter")){
            workcenterList.add(0L);
            //清空参数,这边是工作中心空值是会传两次参数直接解析会出现值pageId:reportlistap
            queryParam.setCustomParam(new HashMap<>(8));
        }
        else if(workcenterList.size()==0){//没获取到工作中心的参数，说明查的是空值
            // With no selection and no custom key, putMessageToMap and putPlanloadNumToMap keep
            // only rows whose workcenter is null or 0, and the loaders apply no workcenter filter
            // to the data set.
            isNoWorkcenter = true;
        }
        //数据源
        List<Long> datasourcesList = new ArrayList<>(8);
        // Selected data source ids narrow the plan's configured sources in all three loaders; an
        // empty selection keeps every configured source.
        DynamicObjectCollection datasources = filterInfo.getDynamicObjectCollection("datasource");
        if (datasources != null) {
            for (DynamicObject dynamicObject : datasources){
                datasourcesList.add(dynamicObject.getLong("id"));
            }
        }

        Map<Long, Long> groupToWorkcenter = new HashMap<>(16);
        Map<Long, Long> orderToGroup = new HashMap<>(16);

        //2.分别获取下达数据、已下达数据、计划订单
        //工作中心为空的已下达订单单独获取时界内所有
        DataSet assignedData = getAssignedData(org, queryplan, filterbeginDate, filterEndDate,workcenterList,datasourcesList);
        DataSet assignedData_nofilterTime = getAssignedData_nofilterTime(org, queryplan, filterbeginDate, filterEndDate,workcenterList,datasourcesList);

        DataSet planData = getPlanData(org,queryplan, filterbeginDate, filterEndDate,datasourcesList);
            //3.由于已下达获取的数据信息较全，因此需要对未下达的订单数据进行补充
        Map<Long, Long> orderToGroupMap =new HashMap<>(16);
        Map<Long, Long> groupToWorkcenter_assgined = new HashMap<>(16);
        Map<Long, Long> orderToGroupMap_assgined = new HashMap<>(16);

        // sign true marks plan order data, and false marks assigned data.
        List<Map<String, Object>> dataMessageByReport = getGroupToWorkcenter(planData, queryplan, groupToWorkcenter, orderToGroupMap,true);
        List<Map<String, Object>> dataMessageByReport_nofilterTime = getGroupToWorkcenter(assignedData_nofilterTime, queryplan, groupToWorkcenter_assgined, orderToGroupMap_assgined,false);

        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        // The reduction orders come from the untimed assigned data. allField and
        // dimensionByReport, derived from them, are the key fields and the quantity pool that
        // assigedNumMatch consumes row by row.
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrderByReport(assignedData_nofilterTime, filterbeginDate,filterEndDate,groupToWorkcenter_assgined,orderToGroupMap_assgined);

        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        Set<String> allField = mpsMatchDimension.getAllField(initReduOrder, queryplan);
        Map<String, BigDecimal> dimensionByReport = mpsMatchDimension.getDimensionByReport(initReduOrder, queryplan, dataMessageByReport_nofilterTime);


        //4.这里考虑到分页合计，因此不考虑计划订单合并，直接在前端展示,
        //由于已下达记没有分组信息，因此转化成记录后存下已下达的分组信息
        //任务有分组则将计划数和已下达数存在一起，无分组存在无分组数据集种
        Map<Long, Map<String, Object>> signToDataList = new HashMap<>(8);
        // Both maps are keyed by source entry id, or by bill id when the entry id is missing.
        // Records with a workcenter go to signToDataList and the others to
        // signToData_noworkcenterList.
        Map<Long, Map<String, Object>> signToData_noworkcenterList = new HashMap<>(8);

        //将已下达的订单关联到计划订单
        Map<String, Long> scheduDataWorkcenter = getScheduDataWorkcenter(dataMessageByReport);
        putDownloadNumToMap(assignedData,signToDataList,signToData_noworkcenterList,orderToGroupMap_assgined,groupsList,workcenterList,isNoWorkcenter);
        putPlanloadNumToMap(dataMessageByReport,signToDataList,signToData_noworkcenterList,workcenterList,groupsList,isNoWorkcenter,allField,dimensionByReport,scheduDataWorkcenter);
        //5.获取产能信息，放到key为sourcebillid的List中
        Map<Long, Map<String, BigDecimal>> capacityMessage = getCapacityMessage(queryplan);
        // Only records with a workcenter get capacity here, so every row from the no-workcenter
        // map ends with the 999 rate.
        putCapatityToMap(signToDataList, capacityMessage);
        //6.获取数据到对象数组
         List<Object[]> dataSetValue = getListObject(signToDataList, signToData_noworkcenterList);
        //7.添加主数据集字段和类型
        DataType[] dataType = {new StringType(),new LongType(), new LongType(), new StringType(),
                new StringType(), new LongType(), new DateType(),new LongType(),new LongType(),
                new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new BigDecimalType(),
                new StringType(),new BigDecimalType()
        };
        // RowMeta pairs names and types by position, and both arrays have 15 entries.
        RowMeta rowMeta = new RowMeta(field,dataType);
        //7.根据字段和数据生成数据集
        Algo algo = Algo.create("scm");
        // Rows are sorted by date afterwards, so the map iteration order in getObjectValue does
        // not decide the report order.
        DataSet dataSet = algo.createDataSet(dataSetValue, rowMeta);
        //8.将数据集按时间排序
        return dataSet.orderBy(new String[]{"date"});
    }



    /**
     * 根据生产需求计划的ID和序号查询工作中心，用于未下达订单的信息，可能获取不到
     * @param dataMessageByReport
     * @return
     */
    private Map<String, Long> getScheduDataWorkcenter(List<Map<String, Object>> dataMessageByReport) {
        // Returns a map from "sourceentryid,entryseq" to the workcenter stored in the schedule
        // data. Plan rows use it to override their own workcenter.
        Set<Long> sourceentryidList = new HashSet<>(16);
        Set<Integer> rowList = new HashSet<>(16);
        for (Map<String, Object> map: dataMessageByReport) {
            Long sourceentryid = (Long)map.get("sourceentryid");
            Integer entryseq = (Integer)map.get("entryseq");
            if(sourceentryid != null && sourceentryid != 0){

                sourceentryidList.add(sourceentryid);
            }
            if(entryseq != null){
                rowList.add(entryseq);
            }
        }
        // The id filter and the seq filter are independent, so the query can return rows that pair
        // an id from one plan row with a seq from another. For inputs (5,1) and (6,2), a stored
        // (5,2) row may come back. Lookups use only pairs that occur in the plan rows, so such a
        // row is read only when that pair itself occurs.
        QFilter qFilter_id = new QFilter("sourceentryid", "in", sourceentryidList);
        QFilter qFilter_row = new QFilter("entryseq", "in", rowList);

        DataSet scheduleplanDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mps_scheduledata",
                "id,sourceentryid,entryseq,workcentre", new QFilter[]{qFilter_id, qFilter_row}, null);
        Map<String,Long> idSeqToWorkcenter = new HashMap<>(16);
        while (scheduleplanDataset.hasNext()) {
            Row next = scheduleplanDataset.next();
            Long sourceentryid = next.getLong("sourceentryid");
            Integer entryseq = next.getInteger("entryseq");
            Long workcentre = next.getLong("workcentre");
            // This key format must equal the one built in putPlanloadNumToMap, e.g. "5,1". If
            // several rows have the same pair, the last row read is kept.
            String key = sourceentryid + "," +entryseq;
            idSeqToWorkcenter.put(key,workcentre);
        }
        scheduleplanDataset.close();
        return idSeqToWorkcenter;
    }



    /**
     * 将下达数的key、计划数的key push到objectList中
     * @param signToData
     * @param signToData_noworkcenter
     * @return
     */
    private List<Object[]> getListObject( Map<Long, Map<String, Object>> signToData, Map<Long, Map<String, Object>> signToData_noworkcenter) {
        //转化为object数组
        List<Object[]> objectList  = getObjectValue(signToData);
        // Records with a workcenter come first and records without one follow; query re-sorts
        // everything by date anyway.
        List<Object[]> objectList_noWorkCenter  = getObjectValue(signToData_noworkcenter);
        objectList.addAll(objectList_noWorkCenter);
        //塞入数据集
        return objectList;
    }

    /**
     * Matches one plan row against the shared pool fieldToNum and records in assigedNum how much
     * of its order quantity is already covered. The key is built by walking allField in its
     * iteration order, which has to match the way the pool keys were built. Worked case: pool 10
     * for a key, with rows ordering 4 and then 8. The first row gets 4 and leaves 6; the second
     * gets 6 and leaves 0, so its plan load becomes 8 - 6 = 2.
     */
    private void assigedNumMatch(Map<String, BigDecimal> fieldToNum,Map<String, Object> orderMap, Set<String> allField) {
        //拼接key
        StringBuilder stringBuilder = new StringBuilder();
        Object order_num = orderMap.get("orderqty");
        BigDecimal ordernum = BigDecimal.ZERO;
        if(order_num != null){
            ordernum = new BigDecimal(order_num.toString());
        }
        // Three field names in allField differ from the plan row keys, so they are renamed before
        // the lookup. A missing value joins the key as 0, so a null field and a stored 0 build the
        // same key.
        for (String field : allField) {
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
            if(value == null){
                value=0;
            }
            stringBuilder.append(value).append(",");
        }
        String key = "";
        //去掉最后一个逗号并拼接成key
        if(stringBuilder.length()>1){
            // Dropping the trailing comma turns "7,0," into "7,0".
            key = stringBuilder.substring(0,stringBuilder.length()-1);
        }

        // With no pool entry, assigedNum is not set and putPlanloadNumToMap counts the full order
        // quantity as plan load. Once a pool has reached 0, every further match gets assigedNum 0.
        BigDecimal num = fieldToNum.get(key);
        //如果无数量说明减过
        if(num != null){
            if(ordernum.compareTo(num)>0){
                //订单数量大于库存量，库存减为0
                orderMap.put("assigedNum",num);
                fieldToNum.put(key,BigDecimal.ZERO);
            }
            else{//订单数量小于库存量，库存减完后赋值给订单的已下达数量
                orderMap.put("assigedNum",ordernum);
                num = num.subtract(ordernum);
                fieldToNum.put(key,num);
            }
        }
    }

    /**
     * 将shed转为obj[]数组
     * @param signToData
     * @return
     */
    private List<Object[]>  getObjectValue(Map<Long, Map<String, Object>> signToData){
        List<Object[]>  objectList  = new ArrayList<>(signToData.size());
        for (Map.Entry<Long, Map<String, Object>> mapEntry : signToData.entrySet()) {
            Map<String, Object> message = mapEntry.getValue();
            // The slots follow the field array: indexes 0 to 12 are copied as they are, 13 is
            // the rate text and 14 the rate number.
            Object[] objects = new Object[field.length];
            //将信息转化成object数组，准备展示
            objects[0] = message.get("year");
            objects[1] = message.get("workcenter_r");
            objects[2] = message.get("group_r");
            objects[3] = message.get("number");
            objects[4] = message.get("billstatus");
            objects[5] = message.get("materiel");
            objects[6] = message.get("date");
            objects[7] = message.get("configure");
            objects[8] = message.get("tracknumber");
            objects[9] = message.get("download");
            objects[10] = message.get("planlaod");
            objects[11] = message.get("allload");
            objects[12] = message.get("ratecapacity");
            // 计算用量率
            Object ratecapacity = message.get("ratecapacity");
            Object allload = message.get("allload");

            BigDecimal ratecapacity_b = BigDecimal.ZERO;
            if(ratecapacity!=null){
                // Both values must be BigDecimal when they are present, since they are cast
                // directly.
                ratecapacity_b = (BigDecimal)ratecapacity;
            }

            BigDecimal allload_b = BigDecimal.ZERO;
            if(allload!=null){
                allload_b = (BigDecimal)allload;
            }
            //除数不准为0，为0表示代盘还没有，直接给默认值
            BigDecimal deveideNum ;
            // The rate is allload divided by capacity, rounded up to 2 decimals and then
            // multiplied by 100. For example, 45 / 60 = 0.75 gives 75.00, and 1 / 3 rounds up to
            // 0.34 and gives 34.00. A missing or zero capacity gives 999 instead.
            if(ratecapacity_b.compareTo(BigDecimal.ZERO)!=0){
                deveideNum = allload_b.divide(ratecapacity_b, 2, RoundingMode.UP).multiply(new BigDecimal("100"));
            }
            else {
                deveideNum =new BigDecimal("999");
            }
            // A zero result is shown as "0%" rather than "0.00%"; other values keep two decimals,
            // e.g. "75.00%".
            if(deveideNum.compareTo(BigDecimal.ZERO)==0){
                objects[13] = "0" + "%";
            }
            else{
                objects[13] = deveideNum.toPlainString() + "%";
            }
            // Only the numeric slot is capped. A load 12.5 times the capacity gives 1250.00, which
            // is stored as 999 here while the text still reads "1250.00%".
            if(deveideNum.compareTo(new BigDecimal(1000)) >= 0){
                objects[14] = new BigDecimal("999");//存百分比
            }
            else{
                objects[14] = deveideNum;//存百分比
            }

            objectList.add(objects);
        }
        return objectList;
    }

    /**
     * 将产能信息存入信息存入到shedToData里面
     * @param signToData
     * @param capacityMessage
     */
    private void putCapatityToMap( Map<Long, Map<String, Object>> signToData, Map<Long, Map<String, BigDecimal>> capacityMessage) {

        // Capacity keys are yyyy-MM-dd strings built with the same pattern in getCapacityMessage,
        // so the time part of a record's date is ignored. The date must be non-null because it is
        // formatted directly.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        for (Map.Entry<Long, Map<String, Object>> mapEntry : signToData.entrySet()) {
            Map<String, Object> message = mapEntry.getValue();
            Long workcenter = (Long)message.get("workcenter_r");
            Date date = (Date)message.get("date");
            Map<String, BigDecimal> dateTocapacity = capacityMessage.get(workcenter);
            if(dateTocapacity == null){
                // A workcenter without type A capacity keeps no ratecapacity, and a date with no
                // entry stores null. Both cases end as the 999 rate in getObjectValue.
                continue;
            }
            //通过需求日期获取周期产能
            String format = simpleDateFormat.format(date);
            BigDecimal allCapatity = dateTocapacity.get(format);
            message.put("ratecapacity",allCapatity);
        }
    }
    /**
     * 获取日期所在月份的最后一天
     * @param sheduledate
     * @return
     */
    private int getLastDay(Date sheduledate) {
        // Converts in the system default time zone, so the result is the length of that local
        // month, e.g. 30 for April or 29 for February in a leap year.
        LocalDate localDate = sheduledate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate lastDayOfMonth = localDate.withDayOfMonth(localDate.lengthOfMonth());
        return lastDayOfMonth.getDayOfMonth();
    }

    /**
     * 获取日产能定义
     * @param
     * @return
     */
    private Map<Long, Map<String, BigDecimal>> getCapacityMessage( DynamicObject queryplan) {
        // 获取方案参数   获取方案中的工作中心、反查生产规则、反查生产规则下的能力定义的A型产能
        DynamicObjectCollection query = QueryServiceHelper.query("mps_proplanschdef", "workentry.workcenter,workentry.productionrules,calendar", new QFilter[]{new QFilter("id", "=", queryplan.getLong("id"))});

        Map<Long, Long> workcenterToProductionRules = new HashMap<>(8);
        Map<Long, Map<String, BigDecimal>> workcenterMaxcapacityToDate = new HashMap<>(8);
        Map<Long, String> workDay = new HashMap<>(8);
        if (query != null && query.size() != 0) {
            //判断假期模式
            workDay = MPSScheduleUtils.getWorkDay(query.get(0));
            for (DynamicObject dynamicObject : query) {
                Long workcenterId = dynamicObject.getLong("workentry.workcenter");
                Long productionrulesId = dynamicObject.getLong("workentry.productionrules");
                workcenterToProductionRules.put(workcenterId, productionrulesId);
            }
        }

        Map<Long, Long> productionRulesToCapacity = new HashMap<>(8);
        // The capacity definitions are found in two steps: the rule ids give the definition ids,
        // and the next query then reads all definitions at once.
        DynamicObjectCollection productionrules = QueryServiceHelper.query("mps_productionrules", "id,capacitydefinition", new QFilter[]{new QFilter("id", "in", workcenterToProductionRules.values())});
        for (DynamicObject dynamicObject : productionrules) {
            Long id = dynamicObject.getLong("id");
            Long capacitydefinition = dynamicObject.getLong("capacitydefinition");
            productionRulesToCapacity.put(id, capacitydefinition);
        }

        // The query returns one row per capacity entry line, so a definition with several periods
        // appears several times.
        DynamicObjectCollection capacitydef = QueryServiceHelper.query("mps_capacitydef", "capacitytype,workcenter," +
                "entryentity.maxcapacity,entryentity.startdate,entryentity.enddate", new QFilter[]{new QFilter("id", "in", productionRulesToCapacity.values())});

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject dynamicObject : capacitydef) {
            String type = dynamicObject.getString("capacitytype");
            // Only type A definitions count. The result is keyed by the definition's own
            // workcenter field, not by the workcenter on the plan's lines.
            if ("A".equals(type)) {
                Long workcenter = dynamicObject.getLong("workcenter");
                Map<String, BigDecimal> maxcapacityToDate = workcenterMaxcapacityToDate.get(workcenter);
                BigDecimal maxcapacity = dynamicObject.getBigDecimal("entryentity.maxcapacity");
                Date startdate = dynamicObject.getDate("entryentity.startdate");
                Date enddate = dynamicObject.getDate("entryentity.enddate");
                if (maxcapacityToDate == null) {
                    maxcapacityToDate = new HashMap<>(8);
                    // Walks each day from startdate through enddate inclusive, and a period that
                    // ends before it starts adds nothing. Both dates must be non-null.
                    while (!enddate.before(startdate)) {
                        // workDay is keyed by millisecond time, so a day gets its type only when
                        // startdate equals the stored instant exactly. Days without a type get
                        // capacity. Days typed "4" get no entry, so records on those days end with
                        // the 999 rate.
                        String dayType = workDay.get(startdate.getTime());
                        if(!"4".equals(dayType)){
                            maxcapacityToDate.put(simpleDateFormat.format(startdate),maxcapacity);
                        }
                        //工作天，假日，休息日，工作日
                        startdate = DateUtils.addDays(startdate, 1);
                    }
                    workcenterMaxcapacityToDate.put(workcenter, maxcapacityToDate);
                } else {
                    while (!enddate.before(startdate)) {
                        String dayType = workDay.get(startdate.getTime());
                        if(!"4".equals(dayType)){
                            maxcapacityToDate.put(simpleDateFormat.format(startdate),maxcapacity);
                        }
                        //工作天，假日，休息日，工作日
                        startdate = DateUtils.addDays(startdate, 1);
                    }
                }
            }
        }
        return workcenterMaxcapacityToDate;
    }


    /**
     * 获取计划数量
     * @param signToData
     * @return
     */
    private void putPlanloadNumToMap( List<Map<String, Object>> dataMessageByReport ,Map<Long, Map<String, Object>> signToData,
                                     Map<Long, Map<String, Object>> signToData_noworkcenter, List<Long> workcenterList, List<Long> groupsList,
                                      boolean isNoWorkcenter, Set<String> allField, Map<String, BigDecimal> dimensionByReport, Map<String, Long> scheduDataWorkcenter){

         // assigedNumMatch runs before any filter, so rows later skipped by workcenter or group
         // still consume the shared pool.
         for (Map<String, Object> map :dataMessageByReport) {
             assigedNumMatch(dimensionByReport,map, allField);
             Long workcentre = (Long)map.get("workcentre");
             Long sourceentryid = (Long)map.get("sourceentryid");//订单的生产需求计划id
             Integer entryseq = (Integer)map.get("entryseq");//订单的生产需求计划序列
             String key = sourceentryid + "," + entryseq;
             Long scheduWorkcenter = scheduDataWorkcenter.get(key);
             // A workcenter found in the schedule data replaces the row's own; 0 or no match keeps
             // the row's value.
             if(scheduWorkcenter != null && scheduWorkcenter != 0){
                 workcentre = scheduWorkcenter;//更新工作中心为计划订单的工作中心
             }
             // This is the same workcenter rule as in putMessageToMap, applied after the override,
             // so the schedule data's workcenter decides whether a plan row is shown.
             if((workcenterList.size() != 0 && !workcenterList.contains(workcentre)) || (isNoWorkcenter && workcentre != null && workcentre != 0)){
                 continue;
             }
             Object group = map.get("group");
             // The group is compared as it is, so a null group is dropped whenever any group is
             // selected.
             if(groupsList.size() != 0 && !groupsList.contains(group)){
                 continue;
             }
             Long id;
             // The id uses the same fallback as the assigned rows (entry id, then bill id), so a
             // plan row and an assigned row from the same source share one record.
             if(map.containsKey("sourceentryid")){//说明是已下达的
                 id = (Long)map.get("sourceentryid");
                 if(id == null || id == 0){
                     if(map.containsKey("sourcebillid_old")){
                         id = (Long)map.get("sourcebillid_old");
                     }
                 }
             }else if(map.containsKey("sourcebillid_old")){//计划的数据源里面如果是生产需求计划，也得赋值
                 id = (Long) map.get("sourcebillid_old");
             }else{
                 id = (Long) map.get("sourceentryid");
             }
            //创建已下达的对象并保存起来
            Map<String, Object> keyToData = new HashMap<>(8);
            // When a record is reused, the plan values below overwrite its number, date, material
            // and status, while download stays and allload grows.
            if(workcentre != null && workcentre != 0){//有工作中心的时候
                Map<String, Object> map_exist = signToData.get(id);
                if(map_exist != null){
                    keyToData = map_exist;//复用
                }
            }else{
                Map<String, Object> map_exist = signToData_noworkcenter.get(id);
                if(map_exist != null){
                    keyToData = map_exist;//复用
                }
            }
            Date sheduledate  = (Date)map.get("demanddate");//记在配置任务ID中的日期为排产批复完成后最新的排产日期-计划订单
            // demanddate must be set; Date.getYear counts from 1900, hence the addition.
            int year = sheduledate.getYear() + 1900;
            BigDecimal plsqty  = (BigDecimal) map.get("orderqty");//记在配置品号中的数量为排产批复中最新数量
            if(map.containsKey("assigedNum")){//查找库存集合是否有匹配
                BigDecimal assigedNum = (BigDecimal)map.get("assigedNum");
                // Plan load is the order quantity minus the covered part, e.g. 8 ordered with 6
                // covered gives 2.
                plsqty = plsqty.subtract(assigedNum);
            }
            keyToData.put("year",year);
            keyToData.put("group_r",map.get("group"));
            keyToData.put("number",map.get("sourcebillno"));
            keyToData.put("billstatus","C");//订单都是计划状态
            keyToData.put("materiel",map.get("materiel"));
            keyToData.put("date",map.get("demanddate"));
            keyToData.put("configure",map.get("configurecode"));
            keyToData.put("tracknumber",map.get("tracknumber"));

            keyToData.put("workcenter_r",workcentre);
            keyToData.put("planlaod",plsqty);
            //装载总量
            BigDecimal allload = plsqty;
            // allload sums every quantity stored under the id: an assigned record of 5 plus a plan
            // load of 2 gives 7. A second plan row with the same id adds again, while planlaod
            // keeps only the last row's value.
            if(keyToData.containsKey("allload")){
                BigDecimal allload_all = (BigDecimal) keyToData.get("allload");
                allload = allload.add(allload_all);
            }
           keyToData.put("allload",allload);
           //把map再塞进目标
            if(workcentre != null && workcentre != 0){//有工作中心的时候
                signToData.put(id,keyToData);
            }else{
                signToData_noworkcenter.put(id,keyToData);
            }
        }
    }
    /**
     * Sends each assigned row to putMessageToMap. metas is read once so every row can check
     * whether the sourceentryid column exists.
     */
    private void putDownloadNumToMap(DataSet assignedData, Map<Long, Map<String, Object>> signToData,
                                     Map<Long,Map<String, Object>> signToData_noworkcenter, Map<Long, Long> orderToGroup,
                                     List<Long> groupsList, List<Long> workcenterList, boolean isNoWorkcenter) {
        //如果下达日志没数据就返回
        if(assignedData == null || assignedData.isEmpty())
        {
            return;
        }
        //loop遍历下达数据  将下达数据放到key = .id的map中记录下
        //sourcebillno            |sourcebillid_old     |materiel_code            |
        //|configure                    |tracknumber|plsqty

        List<String> metas = Arrays.asList(assignedData.getRowMeta().getFieldNames());
        while(assignedData.hasNext())
        {
            Row next = assignedData.next();
            putMessageToMap(signToData, next, signToData_noworkcenter, metas,orderToGroup,groupsList,workcenterList,isNoWorkcenter);
        }
    }

    /**
     * Filters one assigned row and stores it as a new record. A later row with the same id
     * replaces the earlier record instead of adding to it.
     */
    private void putMessageToMap(Map<Long, Map<String, Object>> signToData, Row next, Map<Long, Map<String, Object>> signToData_noworkcenter,
                                 List<String> metas,Map<Long, Long> orderToGroup, List<Long> groupsList, List<Long> workcenterList, boolean isNoWorkcenter) {
        Date sheduledate  = next.getDate("pls_date");
        Long workcentre = next.getLong("workcenter");
        // With a selected list, a row whose workcenter is not in it is dropped; a null workcenter
        // never matches.
        if((workcenterList.size() != 0 && !workcenterList.contains(workcentre))){
            return;
        }
        if(isNoWorkcenter && workcentre != null && workcentre != 0){
            return;
        }
        Long sourceentryid;
        // The id is the source entry id when that column exists and holds a non-zero value, else
        // the source bill id; plan rows and getScheduleOrder use the same fallback.
        if(metas.contains("sourceentryid")){//这边表示有生产需求计划
              sourceentryid = next.getLong("sourceentryid");
              if(sourceentryid == null || sourceentryid == 0){
                  sourceentryid = next.getLong("sourcebillid");
              }
        }
        else{
            sourceentryid = next.getLong("sourcebillid");
        }
        // The group comes from the map handed in as orderToGroup, looked up by that id. With
        // groups selected, an id that has no group there is dropped.
        if(groupsList.size() == 0 || groupsList.contains(orderToGroup.get(sourceentryid))){
            int year = sheduledate.getYear() + 1900;
            Map<String, Object> keyToData = new HashMap<>(8);
            keyToData.put("group_r",orderToGroup.get(sourceentryid));
            BigDecimal plsqty  = next.getBigDecimal("plsqty");

            keyToData.put("year",year);
            keyToData.put("number",next.getString("plan_order_billno"));
            keyToData.put("materiel",next.getLong("materiel_code"));
            keyToData.put("date",sheduledate);
            keyToData.put("configure",next.getLong("configure"));
            keyToData.put("tracknumber",next.getLong("tracknumber"));



            keyToData.put("workcenter_r",workcentre);
            keyToData.put("sheduledate",sheduledate);
            // download and allload start equal, and putPlanloadNumToMap adds plan load to allload
            // when a plan row shares the id.
            keyToData.put("download",plsqty);
            keyToData.put("allload",plsqty);

            //把map再塞进目标
            if(workcentre != null && workcentre != 0){//有工作中心的时候
                signToData.put(sourceentryid,keyToData);
            }else{
                signToData_noworkcenter.put(sourceentryid,keyToData);
            }
        }
    }

    /**
     * 获取订单与工作中心关联数据
     * @param  plan
     * @return
     */
    private List<Map<String, Object>> getGroupToWorkcenter(DataSet planData, DynamicObject plan, Map<Long, Long> groupToWorkcenter, Map<Long, Long> orderToGroupMap, Boolean sign){
        //需要订单与工作中心的关联数据，如果是获取计划订单，则需要计算记在关联
        MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
        // The branching calculation works from the map built here from the plan and the given data
        // set, together with the caller's orderToGroupMap and the sign flag.
        groupToWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan,planData);

        //6.分支计算-包含累分
        MPSBranchingCalculate mpsBranchingCalculate = new MPSBranchingCalculate();
        return mpsBranchingCalculate.getDataMessageByReport(groupToWorkcenter, planData, orderToGroupMap,sign);
    }


    /**
     * 获取订单
     * @param  dataSet
     * @return
     */
    public static List<Map<String, Object>> getScheduleOrder(DataSet dataSet) {
        if(dataSet == null || dataSet.isEmpty())
        {
            return new ArrayList<>();
        }
        List<Map<String, Object>> scheduleOrderList  = new ArrayList<>(8);
        // 遍历需求计划，
        List<String> metas = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        // Iterates a copy instead of the given data set. Each map stores the id chosen by the
        // entry-then-bill fallback under sourcebillid.
        DataSet copy = dataSet.copy();
        while (copy.hasNext()){
            Map<String, Object> map  = new HashMap<>(8);
            Row next = copy.next();
            Long sourceentryid;
            if(metas.contains("sourceentryid")){//这边表示有生产需求计划
                sourceentryid = next.getLong("sourceentryid");
                if(sourceentryid == null || sourceentryid == 0){
                    sourceentryid = next.getLong("sourcebillid");
                }
            }
            else{
                sourceentryid = next.getLong("sourcebillid");
            }
            map.put("sourcebillid",sourceentryid);
            map.put("materiel_code",next.getLong("materiel_code"));
            map.put("configure",next.getLong("configure"));
            map.put("production_org",next.getLong("production_org"));
            scheduleOrderList.add(map);
        }
        return scheduleOrderList;
    }


    /**
     * 获取计划订单数据-dataSet
     * @param org
     * @param queryplan
     * @return
     */

    private DataSet getPlanData(DynamicObject org, DynamicObject queryplan,Date filterbeginDate,
                                Date filterEndDate,List<Long> datasourcesList) {
        // The configured order sources are intersected with the selected data sources, e.g.
        // configured {1,2,3} and selected {2,4} gives {2}; with nothing selected, all configured
        // sources are used.
        Set<Long> orderModelId = getOrderModelId(queryplan,"order");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if(datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if(datasourcesList.contains(id)){//选择的数据源存在才去加
                    orderModel_exit.add(id);
                }
            }
        }
        else{
            orderModel_exit.addAll(orderModelId);
        }
        //订单数据源
        DataSet orderDataset = getOrderDataset(orderModel_exit);
        // A null result means no source was configured or every source returned no rows, so no
        // plan rows are shown.
        if(orderDataset == null){
            return null;
        }
        Map<String, Object> sqlParams = new HashMap<String, Object>();
        // _requiredate carries the end date and _requiredate_end the begin date; both bounds are
        // inclusive.
        sqlParams.put("_requiredate", new Timestamp(filterEndDate.getTime()));
        sqlParams.put("_requiredate_end", new Timestamp(filterbeginDate.getTime()));
        return orderDataset.filter("production_org = " + org.getLong("id"))
                .filter("requiredate <= _requiredate",sqlParams).filter("requiredate >= _requiredate_end",sqlParams);
    }

    /**
     * 获取和时间不关的已下达订单数据 目前当工作中心为空的时候用，其他时候不用
     * @param org
     * @param queryplan
     * @param filterbeginDate
     * @param filterEndDate
     * @param workcenterList
     * @param datasourcesList
     * @return
     */
    private DataSet getAssignedData_nofilterTime(DynamicObject org, DynamicObject queryplan, Date filterbeginDate, Date filterEndDate,
                                                 List<Long> workcenterList, List<Long> datasourcesList) {
        // Sources are chosen as in getPlanData, but from the plan's data entries. Rows are
        // narrowed by org and, when workcenters are selected, by the workcenter list, with no date
        // filter.
        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if(datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if(datasourcesList.contains(id)){//选择的数据源存在才去加
                    orderModel_exit.add(id);
                }
            }
        }
        else{
            orderModel_exit.addAll(orderModelId);
        }
        //订单数据源
        DataSet orderDataset = getOrderDataset(orderModel_exit);

        if(orderDataset != null){
            Map<String, Object> sqlParams = new HashMap<String, Object>();
            DataSet dataSet_finsh ;
            if(workcenterList.size() != 0){
                sqlParams.put("_workcenter", workcenterList);
                dataSet_finsh = orderDataset.filter("production_org = " + org.getLong("id"))
                        .filter("workcenter in _workcenter",sqlParams);
            }
            else{
                dataSet_finsh = orderDataset.filter("production_org = " + org.getLong("id"));
            }
            return dataSet_finsh;
        }
        return null;
    }

    /**
     * 获取已下达订单数据 按最早日期属于时界查
     * @param org
     * @param queryplan
     * @return
     */
    private DataSet getAssignedData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate, Date filterEndDate,
                                    List<Long> workcenterList, List<Long> datasourcesList) {
        Set<Long> orderModelId = getOrderModelId(queryplan,"assigned");
        Set<Long> orderModel_exit = new HashSet<>(8);
        if(datasourcesList.size() != 0){
            for (Long id : orderModelId) {
                if(datasourcesList.contains(id)){//选择的数据源存在才去加
                    orderModel_exit.add(id);
                }
            }
        }
        else{
            orderModel_exit.addAll(orderModelId);
        }
        //订单数据源
        DataSet orderDataset = getOrderDataset(orderModel_exit);
        DataSet dataSet_finsh = null;
        if(orderDataset != null){
            Map<String, Object> sqlParams = new HashMap<String, Object>();
            sqlParams.put("_requiredate", new Timestamp(filterEndDate.getTime()));
            sqlParams.put("_requiredate_end", new Timestamp(filterbeginDate.getTime()));
            // pls_date is reduced to its day before the range filters, so the time of day does not
            // move a row out of the window; a null pls_date stays null.
            DataSet dataSet = orderDataset.updateField("pls_date", "case when pls_date == null then null else TO_DATE(TO_CHAR(pls_date,'yyyy-MM-dd'),'yyyy-MM-dd') end");
            // The query narrows by workcenter only when some are selected; otherwise
            // putMessageToMap applies the workcenter rules.
            if(workcenterList.size() != 0){
                sqlParams.put("_workcenter", workcenterList);
                dataSet_finsh = dataSet.filter("production_org = " + org.getLong("id"))
                        .filter("pls_date <= _requiredate",sqlParams).filter("pls_date >= _requiredate_end",sqlParams)
                        .filter("workcenter in _workcenter",sqlParams);
            }
            else{
                dataSet_finsh = dataSet.filter("production_org = " + org.getLong("id"))
                        .filter("pls_date <= _requiredate",sqlParams).filter("pls_date >= _requiredate_end",sqlParams);
            }

        }
        return dataSet_finsh;
    }

    /**
     * 根据id获取多个数据源并合并数据集，全部数据源为空时返回null
     * @param modelIds
     * @return DataSet
     */
    public DataSet getOrderDataset(Set<Long> modelIds)  {
        // 获取多数据的需求id
        DataSet dataSet = null;
        for (Long modelId : modelIds) {
            FetchDataQueryModule queryMD = DataSourceFetchDataUtil.getQueryModuleByModel(modelId, null);
            DataSet ds    = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null);
            // 这里获取的模型再返回成一个大的集合dataSet
            DataSet dsItem = DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);
            // A null or empty source is skipped; the result is null only when every source is.
            if (dsItem != null && !dsItem.isEmpty()) {// 取出不为空的dataset
                if (dataSet == null) {
                    dataSet = dsItem;
                } else {
                    // Before a union, each side gets its missing columns as nulls, and both are
                    // projected to the same column list so their layouts match. Example: left
                    // {a,b} and right {b,c} both become {a,b,c}.
                    RowMeta rowMetaLeft = dataSet.getRowMeta();
                    RowMeta rowMetaRight = dsItem.getRowMeta();
                    Field[] leftFields = rowMetaLeft.getFields();
                    Field[] rightFields = rowMetaRight.getFields();
                    Set<String> allFieldName = new HashSet<>(16);
                    Set<String> leftName = new HashSet<>(16);
                    Set<String> rightName = new HashSet<>(16);
                    // 集合合并
                    for (Field field : leftFields) {
                        allFieldName.add(field.getName());
                        leftName.add(field.getName());
                    }
                    for (Field field: rightFields) {
                        allFieldName.add(field.getName());
                        rightName.add(field.getName());
                    }
                    //找到缺少的字段并添加
                    for (String item:allFieldName) {
                        if(!leftName.contains(item)){
                            dataSet = dataSet.addNullField(item);
                        }
                        if(!rightName.contains(item)){
                            dsItem = dsItem.addNullField(item);
                        }
                    }
                    // 将缺少字段的数据集合并
                    dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                    dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                    dataSet = dataSet.union(dsItem);
                }
            }
            else{
                continue;
            }

        }
        return dataSet;
    }



    /**
     * 获取插件计划订单数据源集合
     * @param plan
     * @param sign "assigned"为下达订单，其他为计划订单
     * @return Set<Long>
     */
    public Set<Long> getOrderModelId(DynamicObject plan, String sign) {
        DynamicObjectCollection orderEntryColl;
        // Assigned sources are in data_entryentity with data-prefixed flag and config fields, plan
        // sources in order_entryentity. An entry counts only when its calculate flag is true and a
        // config is set, and a null flag counts as false.
        if("assigned".equals(sign)){
            orderEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        }else{
            orderEntryColl = plan.getDynamicObjectCollection("order_entryentity");
        }

        Set<Long> idSet = new HashSet<>(orderEntryColl.size());
        if(orderEntryColl != null && !orderEntryColl.isEmpty()){
            for (DynamicObject order : orderEntryColl) {
                boolean isCalculate = false;
               if("assigned".equals(sign)){
                   if(order.get("dataisincalculate") != null){
                       isCalculate = order.getBoolean("dataisincalculate");
                   }
                   if(isCalculate && order.get("dataresourceconfig") != null){
                       idSet.add(order.getLong("dataresourceconfig_id"));
                   }
               }else{
                   if(order.get("isincalculate") != null){
                       isCalculate = order.getBoolean("isincalculate");
                   }
                   if(isCalculate && order.get("resourceconfig") != null){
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
