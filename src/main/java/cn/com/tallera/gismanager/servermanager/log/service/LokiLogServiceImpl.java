/*
 * Builds LogQL query text from log-search and request-statistics parameters, runs it through
 * LokiQueryService.executeQueryRange, and turns the JSON replies into view objects, count maps or
 * Excel workbooks; it also pages log records fetched from IUpmsService. Every Loki path starts
 * with getQueryLabelsByLogType, which picks the stream selector and JSON parser for a log type,
 * and then appends escaped label filters taken from the LogDto. Search results pass through
 * parseData and the reflective setLogVoFields. Count queries wrap the filters in count_over_time
 * over one range and read the last sample of each series. Two maps held by the bean cache
 * service-type aliases and URL templates; they are filled on first use and shared by all requests.
 * requestCountByTime splits the window into hour, day or month buckets with getSeconds and queries
 * those buckets in parallel.
 */
package cn.com.tallera.gismanager.servermanager.log.service;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.com.tallera.basic.upms.IUpmsService;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.dto.ResponseMessageDto;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.common.util.TranslateUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;
import cn.com.tallera.gismanager.servermanager.log.dto.LogDto;
import cn.com.tallera.gismanager.servermanager.log.vo.AccessLogVO;
import cn.com.tallera.gismanager.servermanager.log.vo.LogCommon;
import cn.com.tallera.gismanager.servermanager.log.vo.LogInfo;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;
import cn.com.tallera.gismanager.servermanager.util.DateUtils;
import cn.com.tallera.gismanager.servermanager.util.ExcelLangUtils;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LokiLogServiceImpl {
    private final ServiceTypeService serviceTypeService;
    private final ServerMappingService serverMappingService;
    private final IUpmsService upmsService;
    /**
     * Maps a service-type name to a String.format template for that type's URL.
     * requestServiceCount replaces the whole map with the result of getServiceUrl("") whenever it
     * is null or empty.
     */
    private Map<String, String> serviceTypeUrlCache = new HashMap<>();

    /**
     * Maps a service-type name to its alias. The map is filled in place, under its own monitor, by
     * requestServiceByGroupName and requestServiceCount, and this class never clears it, so later
     * changes to service types are not picked up while it holds entries.
     */
    private Map<String, String> serviceTypeCache = new HashMap<>();


    public LokiLogServiceImpl(ServiceTypeService serviceTypeService, ServerMappingService serverMappingService,
                              IUpmsService upmsService) {
        this.serviceTypeService = serviceTypeService;
        this.serverMappingService = serverMappingService;
        this.upmsService = upmsService;
    }


    /**
     * 根据参数查询日志
     *
     * @param logDto
     * @param logType
     * @return
     */
    public List<LogCommon> getLogByParam(LogDto logDto, String logType) {
        // logType must not be null, because getQueryLabelsByLogType switches on it and a switch on
        // a null String throws NullPointerException.
        String query = getQueryLabelsByLogType(logType);
        if (StrUtil.isEmpty(query)) {
            return CollectionUtil.newArrayList();
        }
        StringBuilder builder = new StringBuilder(query);
        //根据日志类型
        addQueryCondition(builder, logType, logDto.getLevel(), logDto.getKeywords(), logDto.getStatus());
        // Each non-empty field adds an exact-match label filter on the fields that |json
        // extracted, escaped so that quotes cannot end the literal early; userName admin, for
        // example, appends |userName="admin".
        if (!StrUtil.isEmpty(logDto.getUserName())) {
            String userNameQuery = String.format("|userName=\"%s\"", escapeLogQl(logDto.getUserName()));
            builder.append(userNameQuery);
        }

        if (!StrUtil.isEmpty(logDto.getServiceName())) {
            String serviceNameQuery = String.format("|serviceName=\"%s\"", escapeLogQl(logDto.getServiceName()));
            builder.append(serviceNameQuery);
        }

        if (!StrUtil.isEmpty(logDto.getClientIp())) {
            String clientIpQuery = String.format("|clientIp=\"%s\"", escapeLogQl(logDto.getClientIp()));
            builder.append(clientIpQuery);
        }

        if (!StrUtil.isEmpty(logDto.getServiceType())) {
            String serviceTypeQuery = String.format("|serviceType=\"%s\"", escapeLogQl(logDto.getServiceType()));
            builder.append(serviceTypeQuery);
        }

        if (!StrUtil.isEmpty(logDto.getTraceId())) {
            String tidQuery = String.format("|tid=\"%s\"", escapeLogQl(logDto.getTraceId()));
            builder.append(tidQuery);
        }

        log.info("LogQL is {}", builder);
        // The time window comes from DateUtils and uses the DTO's start and end. The DTO limit is
        // passed through unchanged, and no step is sent.
        String lokiResult = LokiQueryService.executeQueryRange(builder.toString(), DateUtils.startSeconds(logDto.getStart(), logDto.getEnd()),
                DateUtils.currentSecondsByTime(logDto.getEnd()), logDto.getLimit(), null);
        // parseData turns each returned stream into a typed row and sorts the rows newest first.
        return this.parseData(lokiResult, logType);
    }

    /**
     * 根据traceId查询日志
     *
     * @param traceid
     * @return
     */
    public List<LogCommon> selectLogByTraceId(String traceid) {
        List<LogCommon> voList = new ArrayList<>();
        // The traceLog selector spans the gateway, access, normal and error jobs, so one trace id
        // collects lines from every source.
        String query = getQueryLabelsByLogType("traceLog");
        if (StrUtil.isEmpty(query)) {
            return voList;
        }
        StringBuilder builder = new StringBuilder(query);
        String traceIdQuery = String.format("|tid=\"%s\"", escapeLogQl(traceid));
        builder.append(traceIdQuery);
        log.info("LogQL is {}", builder);

        // The window is fixed: DateUtils builds the start from "6h", and the end is the time it
        // returns for an empty string. At most 1000 lines are requested.
        String lokiResult = LokiQueryService.executeQueryRange(builder.toString(), DateUtils.currentSeconds("6h", null)
                , DateUtils.currentSecondsByTime(""), "1000", null);
        return this.parseData(lokiResult, "traceLog");
    }

    /**
     * 请求次数统计分析，(数量)
     *
     * @param userNames         用户名 多个逗号隔开
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @param serviceNames      服务名称 多个逗号隔开
     * @param logType           查询日志类型
     * @param serviceSourceType 服务来源类型
     * @return
     */
    public Map<String, Object> requestCount(String userNames, String startTime, String endTime, String serviceNames, String logType, String serviceSourceType) {
        // The returned map holds "total" (the sum of all groups) and "data" (one metric map per
        // group, plus requestCount). It stays empty when the query fails, reports no success, or
        // has no series.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        String query = getQueryLabelsByLogType(logType);
        if (StrUtil.isEmpty(query)) {
            return dataMap;
        }
        StringBuilder queryBuilder = new StringBuilder(query);
        // Loki label matchers are fully anchored, so this drops entries whose serviceType is
        // exactly a pair of double quotes, a dash, or NONE.
        queryBuilder.append("|serviceType!~\"\\\"\\\"|-|NONE\"");
        StringBuilder sumBuilder = new StringBuilder("sum by ");
        if (!StrUtil.isEmpty(userNames)) {
            // A comma list becomes a regex alternation: "alice,bob" gives |userName=~"alice|bob".
            // Without a list, placeholder user names are excluded instead.
            String userNameQuery = String.format("|userName=~\"%s\"", escapeLogQl(userNames.replace(",", "|")));
            queryBuilder.append(userNameQuery);
        } else {
            queryBuilder.append("|userName!~\"\\\"\\\"|-|NONE\"");
        }

        if (!StrUtil.isEmpty(serviceNames)) {
            String serviceNameQuery = String.format("|serviceName=~\"%s\"", escapeLogQl(serviceNames.replace(",", "|")));
            queryBuilder.append(serviceNameQuery);
        } else {
            queryBuilder.append("|serviceName!~\"\\\"\\\"|-|NONE\"");
        }

        // This filter is always appended. A null serviceSourceType is formatted as the text null,
        // which matches no real value.
        String serviceSourceQuery = String.format("|serviceSourceType=\"%s\"", escapeLogQl(serviceSourceType));
        queryBuilder.append(serviceSourceQuery);

        // The range covers the whole requested window, so a single evaluation at endTime counts
        // every matching line. If duration returns 3600, the selector ends in [3600s].
        long duration = DateUtils.duration(startTime, endTime);
        queryBuilder.append(" [").append(duration).append("s]");
        // Users only groups by userName; services only groups by serviceName; both or neither
        // groups by both labels.
        if (!StrUtil.isEmpty(userNames) && StrUtil.isEmpty(serviceNames)) {
            sumBuilder.append("(userName) ");
        } else if (StrUtil.isEmpty(userNames) && !StrUtil.isEmpty(serviceNames)) {
            sumBuilder.append("(serviceName) ");
        } else {
            sumBuilder.append("(userName,serviceName) ");
        }

        // The result has the shape sum by (userName) (count_over_time(<selector and filters>
        // [3600s])).
        StringBuilder finalQuery = new StringBuilder(sumBuilder)
                .append("(count_over_time(")
                .append(queryBuilder)
                .append("))");

        log.info("LogQL is {}", finalQuery);
        // Start and end are both endTime and the step is 1s, so each series should carry one
        // sample at endTime.
        String lokiResult = LokiQueryService.executeQueryRange(finalQuery.toString(), DateUtils.currentSecondsByTime(endTime)
                , DateUtils.currentSecondsByTime(endTime), "1000", "1s");
        JSONObject responseInfo = JSON.parseObject(lokiResult);
        if (Objects.isNull(responseInfo)) {
            return dataMap;
        }
        String status = responseInfo.getString("status");
        if (StrUtil.isEmpty(status) || !"success".equals(status)) {
            return dataMap;
        }
        //获取到data.result下的数据
        JSONArray jsonArray = responseInfo.getJSONObject("data").getJSONArray("result");
        if (jsonArray.isEmpty()) {
            return dataMap;
        }
        long total = 0L;
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            //metric是userName与serviceName
            JSONArray values = jsonObject.getJSONArray("values");
            // The metric object holds the grouping labels; it is copied into a plain map so
            // requestCount can be added beside them.
            Map map = jsonObject.getJSONObject("metric").toJavaObject(Map.class);
            //获取values中最后一条数据的值
            Long requestCount = values.getJSONArray(values.size() - 1).getLong(1);
            map.put("requestCount", requestCount);
            total += requestCount;
            dataList.add(map);
        }
        dataMap.put("total", total);
        dataMap.put("data", dataList);
        return dataMap;
    }

    /**
     * Counts requests per time bucket. getSeconds cuts the window into hour, day or month buckets,
     * each bucket runs its own instant count query in parallel, and each bucket yields one row per
     * requested service name, or a single row when no names are given. A groupType other than
     * hour, day or month throws IllegalArgumentException from getSeconds.
     */
    public List<Map<String, Object>> requestCountByTime(LogDto logDto, String logType, String groupType) {
        // 并行查询中会并发写入，使用线程安全的列表
        List<Map<String, Object>> serviceList = Collections.synchronizedList(new ArrayList<>());
        String query = getQueryLabelsByLogType(logType);
        if (StrUtil.isEmpty(query)) {
            return serviceList;
        }

        // Only the filters are collected here. The selector is put in front of them inside the
        // format call. The builder must be complete before the parallel stream starts, because the
        // lambdas only read it.
        StringBuilder queryBuilder = new StringBuilder();
        String groupBy = "";

        if (!StrUtil.isEmpty(logDto.getUserName())) {
            String userNameQuery = String.format(" | userName=~\"%s\"", escapeLogQl(logDto.getUserName().replace(",", "|")));
            queryBuilder.append(userNameQuery);
        } else {
            queryBuilder.append("| userName!~\"\\\"\\\"|-|NONE\"");
        }

        String serviceNames = logDto.getServiceName();
        if (!StrUtil.isEmpty(serviceNames)) {
            String serviceNameQuery = String.format(" | serviceName=~\"%s\"", escapeLogQl(serviceNames.replace(",", "|")));
            queryBuilder.append(serviceNameQuery);
            // Grouping by serviceName is used only when names were requested. Otherwise the sum
            // collapses everything into one series per bucket.
            groupBy = "by (serviceName)";
        } else {
            queryBuilder.append("| serviceName!~\"\\\"\\\"|-|NONE\"");
        }

        if (!StrUtil.isEmpty(logDto.getServiceType())) {
            String serviceTypeQuery = String.format(" | serviceType=~\"%s\"", escapeLogQl(logDto.getServiceType().replace(",", "|")));
            queryBuilder.append(serviceTypeQuery);
        } else {
            queryBuilder.append("| serviceType!~\"\\\"\\\"|-|NONE\"");
        }

        if (!StrUtil.isEmpty(logDto.getClientIp())) {
            String clientIpQuery = String.format(" | clientIp=~\"%s\"", escapeLogQl(logDto.getClientIp().replace(",", "|")));
            queryBuilder.append(clientIpQuery);
        }

        // The lambda needs an effectively final copy, because groupBy is reassigned above.
        String finalGroupBy = groupBy;
        getSeconds(logDto.getStart(), logDto.getEnd(), groupType)
                .parallelStream()
                .forEach(second -> {
                    // Each bucket produces a query such as sum(count_over_time({...}|json ...
                    // [3600s])) by (serviceName). The range is the bucket's own length in seconds.
                    String logQl = String.format("sum(count_over_time(%s %s [%ss])) %s"
                            , query, queryBuilder, second.get("duration"), finalGroupBy);
                    log.info("LogQL is {}", logQl);
                    // Start and end are both the bucket's end second, which is one second after
                    // its last instant, so the range looks back over exactly that bucket.
                    String lokiResult = LokiQueryService.executeQueryRange(logQl, Long.parseLong(second.get("end").toString())
                            , Long.parseLong(second.get("end").toString()), "1000", "1s");

                    log.info("lokiResult is {}", lokiResult);
                    // A failed or unsuccessful bucket adds no row, so that time slot is missing
                    // from the result instead of showing zero.
                    if (StrUtil.isEmpty(lokiResult)) {
                        return;
                    }
                    JSONObject responseInfo = JSON.parseObject(lokiResult);
                    if (Objects.isNull(responseInfo)) {
                        return;
                    }
                    String status = responseInfo.getString("status");
                    if (StrUtil.isEmpty(status) || !"success".equals(status)) {
                        return;
                    }
                    if (Objects.isNull(responseInfo.getJSONObject("data"))
                            || Objects.isNull(responseInfo.getJSONObject("data").getJSONArray("result"))) {
                        return;
                    }
                    //获取到data.result下的数据
                    JSONArray jsonArray = responseInfo.getJSONObject("data").getJSONArray("result");
                    // With no name filter there is one row per bucket. A sample counts only if its
                    // timestamp, read as text, equals the bucket end seconds; otherwise
                    // requestCount stays 0.
                    if (StrUtil.isEmpty(serviceNames)) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("logtime", second.get("logTime"));
                        long requestCount = 0;
                        if (!jsonArray.isEmpty()) {
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (Objects.nonNull(jsonObject) && Objects.nonNull(jsonObject.getJSONArray("values"))) {
                                    JSONArray values = jsonObject.getJSONArray("values");
                                    if (Objects.nonNull(values) && !values.isEmpty()) {
                                        for (int j = 0; j < values.size(); j++) {
                                            JSONArray value = values.getJSONArray(j);
                                            if (Objects.equals(value.getString(0), second.get("end").toString())) {
                                                requestCount = value.getLong(1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        map.put("requestCount", requestCount);
                        serviceList.add(map);
                    } else {
                        // There is one row per requested name, even when Loki returns nothing for
                        // it, in which case the count is 0. Names are split on commas without
                        // trimming, so " b" would not match a series labelled "b".
                        String[] serviceArray = serviceNames.split(",");
                        for (String serviceName : serviceArray) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("logtime", second.get("logTime"));
                            map.put("serviceName", serviceName);
                            long requestCount = 0;
                            if (!jsonArray.isEmpty()) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    if (Objects.nonNull(jsonObject) && Objects.nonNull(jsonObject.getJSONArray("values"))) {
                                        JSONObject metric = jsonObject.getJSONObject("metric");
                                        if (Objects.nonNull(metric) && Objects.equals(metric.getString("serviceName"), serviceName)) {
                                            JSONArray values = jsonObject.getJSONArray("values");
                                            for (int j = 0; j < values.size(); j++) {
                                                JSONArray value = values.getJSONArray(j);
                                                if (Objects.equals(value.getString(0), second.get("end").toString())) {
                                                    requestCount = value.getLong(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            map.put("requestCount", requestCount);
                            serviceList.add(map);
                        }
                    }
                });
        // Rows reach the synchronized list in completion order, so this sort restores time order.
        // The logtime formats sort correctly as text. Rows that share a logtime keep their
        // arbitrary order.
        return serviceList.stream().sorted(Comparator.comparing(o -> o.get("logtime").toString())).collect(Collectors.toList());
    }

    public List<Map<String, Object>> requestServiceByGroupName(LogDto logDto, String logType, String groupName) {
        String groupBy;
        // The group name is matched case-insensitively but always inserted in its canonical
        // spelling, so only these three labels ever reach the sum by clause. Any other value
        // throws before a query is sent.
        if ("userName".equalsIgnoreCase(groupName)) {
            groupBy = "userName";
        } else if ("serviceType".equalsIgnoreCase(groupName)) {
            groupBy = "serviceType";
        } else if ("serviceName".equalsIgnoreCase(groupName)) {
            groupBy = "serviceName";
        } else {
            throw new IllegalArgumentException("groupName is not valid");
        }
        JSONArray jsonArray = this.requestServiceCountGroupBy(logDto, logType, groupBy);
        List<Map<String, Object>> serviceList = new ArrayList<>();
        if (jsonArray.isEmpty()) {
            return serviceList;
        }
        // The alias cache is loaded once, under its lock, and kept for the bean's lifetime. It is
        // reloaded only while it is empty.
        synchronized (serviceTypeCache) {
            if (serviceTypeCache == null || serviceTypeCache.isEmpty()) {
                List<KqServiceType> data = serviceTypeService.getServiceType(null, false);
                data.forEach(kqServiceType -> serviceTypeCache.put(kqServiceType.getName(), kqServiceType.getAlias()));
            }
        }
        // The locale is checked once per call. When it is Chinese, each serviceType is replaced by
        // its cached alias, and a type with no alias entry becomes null.
        boolean isChinese = CommonUtil.isChinese();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONArray values = jsonObject.getJSONArray("values");
            Map serviceMap = jsonObject.getJSONObject("metric").toJavaObject(Map.class);
            // The count is the value of the last sample in the series, as in requestCount.
            long requestCount = values.getJSONArray(values.size() - 1).getLong(1);
            serviceMap.put("requestCount", requestCount);
            Object serviceType = serviceMap.get("serviceType");
            if (isChinese) {
                if (MapUtil.isNotEmpty(serviceTypeCache)) {
                    if (!StrUtil.isEmptyIfStr(serviceType)) {
                        serviceMap.put("serviceType", serviceTypeCache.get(serviceType.toString()));
                    }
                }
            }
            serviceList.add(serviceMap);

        }
        return serviceList;
    }

    /**
     * Returns one map per serviceName, serviceType and serviceOwner combination, carrying
     * requestCount and a serviceUrl. serviceUrl stays "NONE" unless a template exists for the type
     * and both the type and name are non-empty.
     */
    public List<Map<String, Object>> requestServiceCount(LogDto logDto, String logType) {
        List<Map<String, Object>> serviceList = new ArrayList<>();
        // The URL cache is refreshed only when it is null or empty. It is replaced as a whole, not
        // filled in place.
        if (serviceTypeUrlCache == null || serviceTypeUrlCache.isEmpty()) {
            serviceTypeUrlCache = serverMappingService.getServiceUrl("");
        }
        synchronized (serviceTypeCache) {
            if (serviceTypeCache == null || serviceTypeCache.isEmpty()) {
                List<KqServiceType> data = serviceTypeService.getServiceType(null, false);
                data.forEach(kqServiceType -> serviceTypeCache.put(kqServiceType.getName(), kqServiceType.getAlias()));
            }
        }
        JSONArray jsonArray = this.requestServiceCountGroupBy(logDto, logType, "serviceName,serviceType,serviceOwner");
        if (jsonArray.isEmpty()) {
            return serviceList;
        }
        boolean isChinese = CommonUtil.isChinese();

        for (int i = 0; i < jsonArray.size(); i++) {
            String serviceUrl = "NONE";
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONArray values = jsonObject.getJSONArray("values");
            Map map = jsonObject.getJSONObject("metric").toJavaObject(Map.class);
            Object serviceType = map.get("serviceType");
            Object serviceName = map.get("serviceName");
            if (MapUtil.isNotEmpty(serviceTypeUrlCache)) {
                if (!StrUtil.isEmptyIfStr(serviceType)) {
                    if (!StrUtil.isEmptyIfStr(serviceName)) {
                        if (!StrUtil.isEmptyIfStr(serviceTypeUrlCache.get(serviceType.toString()))) {
                            // Templates for dataflow and geocoding receive the service name twice;
                            // every other type receives it once. For example, a template with two
                            // %s and the name roads gets roads in both places.
                            if (Objects.equals(serviceType, "dataflow") || Objects.equals(serviceType, "geocoding")) {
                                serviceUrl = String.format(serviceTypeUrlCache.get(serviceType.toString())
                                        , serviceName, serviceName);
                            } else {
                                serviceUrl = String.format(serviceTypeUrlCache.get(serviceType.toString())
                                        , serviceName);
                            }
                        }
                    }
                }
            }
            // The alias replaces serviceType only after the URL is built, because the URL lookup
            // uses the local copy of the raw type name taken earlier.
            if (isChinese) {
                if (MapUtil.isNotEmpty(serviceTypeCache)) {
                    if (!StrUtil.isEmptyIfStr(serviceType)) {
                        map.put("serviceType", serviceTypeCache.get(serviceType.toString()));
                    }
                }
            }
            map.put("serviceUrl", serviceUrl);
            map.put("requestCount", values.getJSONArray(values.size() - 1).getLong(1));
            serviceList.add(map);
        }
        return serviceList;
    }

    /**
     * 日志导出
     *
     * @param logDto
     * @param logTypeStr
     * @return
     */
    public Map<String, Object> logExcelExport(LogDto logDto, String logTypeStr) {
        List<LogCommon> logList;
        Workbook workbook = null;
        String title = null;
        if ("traceLog".equalsIgnoreCase(logTypeStr)) {
            if (StrUtil.isEmpty(logDto.getTraceId())) {
                return null;
            }
            logList = this.selectLogByTraceId(logDto.getTraceId());
            title = TranslateUtil.getMsg("all.log");
            ExportParams exportParams = new ExportParams(title, "sheet1", ExcelType.XSSF);
            workbook = ExcelExportUtil.exportExcel(exportParams, LogInfo.class, logList);
        } else {
            logList = getLogByParam(logDto, logTypeStr);
            if ("accessLog".equalsIgnoreCase(logTypeStr)) {
                title = TranslateUtil.getMsg("access.log");
                ExportParams exportParams = new ExportParams(title, "sheet1", ExcelType.XSSF);
                workbook = ExcelExportUtil.exportExcel(exportParams, AccessLogVO.class, logList);
            }
            if ("gatewayExtProxyLog".equalsIgnoreCase(logTypeStr)) {
                title = TranslateUtil.getMsg("ext.proxy.log");
                ExportParams exportParams = new ExportParams(title, "sheet1", ExcelType.XSSF);
                workbook = ExcelExportUtil.exportExcel(exportParams, AccessLogVO.class, logList);
            }
            if ("gisServiceLog".equalsIgnoreCase(logTypeStr)) {
                title = TranslateUtil.getMsg("gis.service.log");
                ExportParams exportParams = new ExportParams(title, "sheet1", ExcelType.XSSF);
                workbook = ExcelExportUtil.exportExcel(exportParams, AccessLogVO.class, logList);
            }
            if ("systemLog".equalsIgnoreCase(logTypeStr)) {
                title = TranslateUtil.getMsg("system.log");
                ExportParams exportParams = new ExportParams(title, "sheet1", ExcelType.XSSF);
                workbook = ExcelExportUtil.exportExcel(exportParams, LogInfo.class, logList);
            }
            if ("operationLog".equalsIgnoreCase(logTypeStr)) {
                title = TranslateUtil.getMsg("operation.log");
                ExportParams exportParams = new ExportParams(title, "sheet1", ExcelType.XSSF);
                workbook = ExcelExportUtil.exportExcel(exportParams, LogInfo.class, logList);
            }
        }
        // A type with no export branch leaves the workbook null and ends as a BAD_REQUEST
        // KqException. For non-trace types, this happens only after the log query has already run.
        if (Objects.isNull(workbook)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("%s 类型错误", logTypeStr));
        }

        HashMap<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("workbook", workbook);
        resultMap.put("title", title);
        return resultMap;
    }


    /**
     * Adds the request locale tag and the thread's UA token to the caller's params map, which is
     * changed in place, and then asks IUpmsService for the log list. Any status other than 200
     * becomes a KqException with that status and description.
     */
    public Page getUpmsLog(Map<String, Object> params) {
        String lang = LocaleContextHolder.getLocale().toLanguageTag();
        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        String uaToken = kqThreadData.getUaToken();
        params.put("lang", lang);
        params.put(GlobalConstants.PARAM_TOKEN, uaToken);

        ResponseMessageDto responseMessageDto = upmsService.getLogList(params);
        if (responseMessageDto.getStatus() == HttpStatus.OK.value()) {
            JSONObject data = JSONObject.parseObject(responseMessageDto.getData().toString());
            List<Object> records = data.getJSONArray("records");
            int total = data.getIntValue("total");
            int page = data.getIntValue("current");
            int size = data.getIntValue("size");
            // The remote current page is 1-based and Spring pages are 0-based; current 3 with size
            // 20 gives PageRequest.of(2, 20). A current of 0 or a size below 1 makes
            // PageRequest.of throw IllegalArgumentException.
            Pageable pageable = PageRequest.of(page - 1, size);
            return new PageImpl<>(records, pageable, total);
        } else {
            throw new KqException(responseMessageDto.getStatus(),
                    responseMessageDto.getDescription());
        }
    }

    /**
     * Shared by the grouped count methods. It builds sum by (groupStr) (count_over_time(filters
     * [window s])), evaluates it once at the window end with a 1s step, and returns data.result.
     * groupStr is inserted verbatim, so callers pass only fixed label lists.
     */
    private JSONArray requestServiceCountGroupBy(LogDto logDto, String logType, String groupStr) {
        String query = this.getQueryLabelsByLogType(logType);
        if (StrUtil.isEmpty(query)) {
            return new JSONArray();
        }
        StringBuilder queryBuilder = new StringBuilder(query);

        // Entries whose serviceOwner is quotes, a dash or NONE are always excluded, so every
        // returned series has a real owner.
        queryBuilder.append("| serviceOwner!~\"\\\"\\\"|-|NONE\"");

        if (!StrUtil.isEmpty(logDto.getUserName())) {
            String userNameQuery = String.format("| userName=~\"%s\"", escapeLogQl(logDto.getUserName().replace(",", "|")));
            queryBuilder.append(userNameQuery);
        } else {
            queryBuilder.append("| userName!~\"\\\"\\\"|-|NONE\"");
        }

        if (!StrUtil.isEmpty(logDto.getServiceName())) {
            String serviceNameQuery = String.format("| serviceName=~\"%s\"", escapeLogQl(logDto.getServiceName().replace(",", "|")));
            queryBuilder.append(serviceNameQuery);
        } else {
            queryBuilder.append("| serviceName!~\"\\\"\\\"|-|NONE\"");
        }

        if (!StrUtil.isEmpty(logDto.getClientIp())) {
            String clientIpQuery = String.format("| clientIp=~\"%s\"", escapeLogQl(logDto.getClientIp().replace(",", "|")));
            queryBuilder.append(clientIpQuery);
        }

        if (!StrUtil.isEmpty(logDto.getServiceType())) {
            String serviceTypeQuery = String.format("| serviceType=~\"%s\"", escapeLogQl(logDto.getServiceType().replace(",", "|")));
            queryBuilder.append(serviceTypeQuery);
        } else {
            queryBuilder.append("| serviceType!~\"\\\"\\\"|-|NONE\"");
        }

        long duration = DateUtils.duration(logDto.getStart(), logDto.getEnd());
        queryBuilder.append(" [").append(duration).append("s]");
        StringBuilder sumBuilder = new StringBuilder("sum by (").append(groupStr).append(") ");

        StringBuilder finalQuery = new StringBuilder(sumBuilder)
                .append("(count_over_time(")
                .append(queryBuilder)
                .append("))");

        log.info("LogQL is {}", finalQuery);
        String lokiResult = LokiQueryService.executeQueryRange(finalQuery.toString()
                , DateUtils.currentSecondsByTime(logDto.getEnd()), DateUtils.currentSecondsByTime(logDto.getEnd()), "1000", "1s");
        JSONObject responseInfo = JSON.parseObject(lokiResult);
        if (Objects.isNull(responseInfo)) {
            return new JSONArray();
        }
        String status = responseInfo.getString("status");
        if (StrUtil.isEmpty(status) || !"success".equals(status)) {
            return new JSONArray();
        }
        //获取到data.result下的数据
        JSONArray jsonArray = responseInfo.getJSONObject("data").getJSONArray("result");
        // On a parse failure, a non-success status or an empty result, a new empty array is
        // returned instead of null, so callers can test isEmpty directly.
        if (jsonArray.isEmpty()) {
            return new JSONArray();
        }
        return jsonArray;
    }

    /**
     * 根据日志类型获取查询标签
     *
     * @param logType
     * @return
     */
    private String getQueryLabelsByLogType(String logType) {
        String labels;
        switch (logType) {
            case "accessLog":
                labels = "{job=~\"gatewayLog|accessLog\"}|json";
                break;
            case "gatewayLog":
            case "gisServiceLog":
            case "gatewayExtProxyLog":
                labels = "{job=\"accessLog\"}|json";
                break;
            case "operationLog":
            case "systemLog":
                labels = "{job=~\"normalLog|errorLog\"}|json";
                break;
            case "traceLog":
                labels = "{job=~\"gatewayLog|accessLog|normalLog|errorLog\"}|json";
                break;
            default:
                labels = "";
                break;
        }
        return labels + " != \"__error__\"";
    }

    /**
     * 解析返回结果
     *
     * @param lokiResult
     * @param logType
     * @return
     */
    @SneakyThrows
    private List<LogCommon> parseData(String lokiResult, String logType) {
        List<LogCommon> voList = new ArrayList<>();
        JSONObject responseInfo = JSON.parseObject(lokiResult);
        if (Objects.isNull(responseInfo)) {
            return voList;
        }
        String status = responseInfo.getString("status");
        if (StrUtil.isEmpty(status) || !"success".equals(status)) {
            return voList;
        }
        //获取到data.result下的数据
        JSONArray jsonArray = responseInfo.getJSONObject("data").getJSONArray("result");
        if (jsonArray.isEmpty()) {
            return voList;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            //stream是查询到的返回语句
            JSONObject stream = jsonObject.getJSONObject("stream");
            //values 是payload包括多个数组，用[1]获取lokiQl数据
            JSONArray values = jsonObject.getJSONArray("values").getJSONArray(0);
            String path = stream.getString("filename");
            if ("operationLog".equals(logType) || "systemLog".equals(logType)
                    || "traceLog".equals(logType)) {
                LogInfo logVO = ExcelLangUtils.chooseLang(LogInfo.class);
                setLogVoFields(logVO, stream, logType, path, values.getString(1));
                voList.add(logVO);
            }
            if ("accessLog".equals(logType) || "gisServiceLog".equals(logType)
                    || "gatewayExtProxyLog".equals(logType) || "gatewayLog".equals(logType)) {
                AccessLogVO logVO = ExcelLangUtils.chooseLang(AccessLogVO.class);
                setLogVoFields(logVO, stream, logType, path, values.getString(1));
                voList.add(logVO);
            }
        }
        // datetime strings are compared as text and reversed, which puts the newest entries first.
        return voList.stream().sorted(Comparator.comparing(LogCommon::getDatetime).reversed()).collect(Collectors.toList());
    }

    @SneakyThrows
    private <T> T setLogVoFields(T t, JSONObject stream, String logType, String path, String s) {
        if ("operationLog".equals(logType) || "systemLog".equals(logType) || "traceLog".equals(logType)) {
            Method[] methods = t.getClass().getMethods();
            for (Method method : methods) {

                switch (method.getName()) {
                    case "setMessage":
                        method.invoke(t, stream.getString("msg"));
                        break;
                    case "setLevel":
                        method.invoke(t, stream.getString("level"));
                        break;
                    case "setDatetime":
                        // Takes the logtime label up to its first dot and puts "20" in front. For
                        // example, "24-05-01 10:00:00.123" becomes "2024-05-01 10:00:00".
                        method.invoke(t, "20" + stream.getString("logtime").split("\\.")[0]);
                        break;
                    case "setChannel":
                        method.invoke(t, getInstanceNameBySource(path));
                        break;
                    case "setLevelStr":
                        method.invoke(t, getLevelStrByLevel(stream.getString("level")));
                        break;
                    case "setTraceid":
                        method.invoke(t, stream.getString("tid"));
                        break;
                    default:
                        break;
                }
            }
            return t;
        }
        Method[] methods = t.getClass().getMethods();
        for (Method method : methods) {
            switch (method.getName()) {
                case "setInstanceName":
                    method.invoke(t, getInstanceNameBySource(path));
                    break;
                case "setRemote_addr":
                    method.invoke(t, stream.getString("clientIp"));
                    break;
                case "setRequest":
                    method.invoke(t, stream.getString("requestUrl"));
                    break;
                case "setRequest_method":
                    method.invoke(t, stream.getString("method"));
                    break;
                case "setStatus":
                    method.invoke(t, stream.getString("statusCode"));
                    break;
                case "setStatus_str":
                    method.invoke(t, getStatusStr(stream.getString("statusCode")));
                    break;
                case "setService_type":
                    method.invoke(t, stream.getString("serviceType"));
                    break;
                case "setInterface_type":
                    method.invoke(t, "rest");
                    break;
                case "setDatetime":
                    method.invoke(t, "20" + stream.getString("logtime").split("\\.")[0]);
                    break;
                case "setRemote_user":
                    String userName = stream.getString("userName");
                    // Empty, "-" and "NONE" user names are shown as anonymous. Other names are
                    // URL-decoded as UTF-8, so "+" becomes a space and a malformed % escape throws
                    // IllegalArgumentException.
                    if (StrUtil.isEmpty(userName) || "-".equals(userName) || "NONE".equals(userName)) {
                        userName = "anonymous";
                    }
                    method.invoke(t, URLDecoder.decode(userName, "UTF-8"));
                    break;
                case "setService":
                    method.invoke(t, stream.getString("serviceName"));
                    break;
                case "setElapsed_time":
                    method.invoke(t, stream.getLong("elapsedTime"));
                    break;
                case "setTraceid":
                    method.invoke(t, stream.getString("tid"));
                    break;
                default:
                    break;
            }
        }
        return t;
    }

    private String getStatusStr(String statusCode) {
        // statusCode must be a decimal integer; null or non-digit text throws
        // NumberFormatException from parseInt.
        return KqRespCode.getMsgByCode(Integer.parseInt(statusCode));
    }

    /**
     * Only the exact upper-case values INFO, WARN and ERROR get their own text. Any other
     * non-empty level, including DEBUG or lower-case info, gets the debug text. An empty level
     * returns null.
     */
    private String getLevelStrByLevel(String level) {
        if (StrUtil.isEmpty(level)) {
            return null;
        }
        switch (level) {
            case "INFO":
                return TranslateUtil.getMsg("log.level.info");
            case "WARN":
                return TranslateUtil.getMsg("log.level.warn");
            case "ERROR":
                return TranslateUtil.getMsg("log.level.error");
            default:
                return TranslateUtil.getMsg("log.level.debug");
        }
    }

    // 根据日志源获取实例名称
    private static String getInstanceNameBySource(String source) {
        // Needs both the platform separator and a dot anywhere in the path. The name is the text
        // after the last separator, cut at its first dot: with "/" as the separator,
        // "/logs/gis-server.1.log" gives "gis-server", and "/logs.d/app" gives "app".
        if (!StrUtil.isEmpty(source) && source.contains(File.separator) && source.contains(".")) {
            String arr = source.substring(source.lastIndexOf(File.separator) + 1);
            return arr.split("\\.")[0];
        }
        return null;
    }

    // 转义LogQL字符串中的反斜杠与双引号
    private static String escapeLogQl(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. Escaping quotes first would let the
        // backslashes added for them be doubled again: a"b\ must become a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    private void addQueryCondition(StringBuilder builder, String logType,
                                   String logLevel, String summary, String status) {
        // Keywords become a regex line filter on the raw line. Commas turn into alternation, so
        // "timeout,refused" matches lines containing either word.
        if (!StrUtil.isEmpty(summary)) {
            String summaryQuery = String.format("|~\"%s\"", escapeLogQl(summary.replace(",", "|")));
            builder.append(summaryQuery);
        }
        if (StringUtils.isNotBlank(status)) {
            // Only the first character of status is kept, so the filter matches a whole status
            // class: "404" becomes statusCode=~"4.*".
            String statusQuery = String.format("|statusCode=~\"%s\"", escapeLogQl(status.charAt(0) + ".*"));
            builder.append(statusQuery);
        }
        switch (logType) {
            case "operationLog":
            case "systemLog":
                if (!StrUtil.isEmpty(logLevel)) {
                    // The (?i) prefix makes the level match case-insensitive. Only operationLog
                    // and systemLog apply a level filter.
                    String levelQuery = String.format("|level=~\"(?i)%s\"", escapeLogQl(logLevel));
                    builder.append(levelQuery);
                }
                break;
            case "gisServiceLog":
                String gisServiceQuery = String.format("|serviceSourceType=\"%s\"", "gisService");
                builder.append(gisServiceQuery);
                break;
            case "gatewayExtProxyLog":
                String serviceSourceTypeQuery = String.format("|serviceSourceType=\"%s\"", "thirdPart");
                builder.append(serviceSourceTypeQuery);
                break;
            default:
                break;
        }
    }

    /**
     * Returns one map per bucket from start to end inclusive. logTime is the bucket label, end is
     * the epoch second just after the bucket's clipped last instant, and duration is the clipped
     * length in seconds plus one. plusType must be hour, day or month; any other value throws
     * IllegalArgumentException.
     */
    private List<Map<String, Object>> getSeconds(String start, String end, String plusType) {
        if (!"hour".equals(plusType) && !"day".equals(plusType) && !"month".equals(plusType)) {
            throw new IllegalArgumentException("groupType is not valid");
        }
        ZonedDateTime startZonedDateTime = DateUtils.toZonedDateTime(start);
        ZonedDateTime endZonedDateTime = DateUtils.toZonedDateTime(end);

        List<Map<String, Object>> list = new ArrayList<>();
        ZonedDateTime current = startZonedDateTime;
        while (current.isBefore(endZonedDateTime) || current.equals(endZonedDateTime)) {
            Map<String, Object> map = new HashMap<>();
            ZonedDateTime dayStart = current.with(LocalTime.MIN);
            ZonedDateTime dayEnd = current.with(LocalTime.MAX);
            String logTime = "";
            if ("hour".equals(plusType)) {
                dayStart = current.withMinute(0).withSecond(0);
                dayEnd = current.withMinute(59).withSecond(59);
                logTime = dayStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
            }
            if ("day".equals(plusType)) {
                dayStart = current.with(LocalTime.MIN);
                dayEnd = current.with(LocalTime.MAX);
                logTime = dayStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            if ("month".equals(plusType)) {
                YearMonth currentMonth = YearMonth.from(current);
                // Month bounds are built in the system default zone, not the zone of the parsed
                // start.
                dayStart = currentMonth.atDay(1).atStartOfDay(ZoneId.systemDefault());
                dayEnd = currentMonth.atEndOfMonth().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault());
                logTime = dayStart.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            }
            // The first and last buckets are clipped to the requested window, so their durations
            // can be shorter than a full hour, day or month.
            if (dayStart.isBefore(startZonedDateTime)) {
                dayStart = startZonedDateTime;
            }
            if (dayEnd.isAfter(endZonedDateTime)) {
                dayEnd = endZonedDateTime;
            }
            // Day example, with start at 10:30 on one day and end at 08:00 the next. The first
            // bucket runs from 10:30 to 23:59:59.999…; plusSeconds(1) gives 48600 seconds, and end
            // is the next midnight. The second bucket is clipped to 08:00, giving 28801 seconds.
            long seconds = Duration.between(dayStart, dayEnd.plusSeconds(1)).getSeconds();
            map.put("logTime", logTime);
            map.put("end", dayEnd.plusSeconds(1).toEpochSecond());
            map.put("duration", seconds);

            if ("hour".equals(plusType)) {
                // The next bucket starts on the boundary after this one, not an hour after the
                // clipped dayStart (10:30 goes on at 11:00), so a last partial bucket is kept.
                current = current.withMinute(0).withSecond(0).plusHours(1);
            }
            if ("day".equals(plusType)) {
                // The next day always starts at midnight, so a start clipped mid-day does not
                // shift the later buckets.
                current = current.with(LocalTime.MIN).plusDays(1);
            }
            if ("month".equals(plusType)) {
                // The day is reset to 1 before adding a month, so a start on the 31st still moves
                // to the first of the following month.
                current = current.withDayOfMonth(1).with(LocalTime.MIN).plusMonths(1);
            }
            list.add(map);
        }
        return list;
    }

    private static String calculateStep(long seconds) {
        final int dayNum = 86400;
        final int hourNum = 3600;
        if (seconds < 1140) {
            return "300ms";
        } else if (seconds < 2220) {
            return "1s";
        } else if (seconds < 5280) {
            return "2s";
        } else if (seconds < 11160) {
            return "5s";
        } else if (seconds < 18600) {
            return "10s";
        } else if (seconds < 25980) {
            return "15s";
        } else if (seconds < 37020) {
            return "20s";
        } else if (seconds < 66660) {
            return "30s";
        } else if (seconds < 133200) {
            return "1m"; // 1 min
        } else if (seconds < 87 * hourNum) {
            return "2m"; // 2 min
        } else if (seconds < 310680) {
            return "5m";
        } else if (seconds < 13 * dayNum) {
            return "10m";
        } else if (seconds < 18 * dayNum) {
            return "15m";
        } else if (seconds < 24 * dayNum) {
            return "20m";
        } else if (seconds < 47 * dayNum) {
            return "30m";
        } else if (seconds < 93 * dayNum) {
            return "1h"; // 1 hour
        } else if (seconds < 155 * dayNum) {
            return "2h"; // 2 hours
        } else if (seconds < 278 * dayNum) {
            return "3h"; // 3 hours
        } else if (seconds <= 26179200) {
            return "6h";
        } else if (seconds <= 31536000) {
            return "12h";
        } else return "24h";
    }

    /**
     * loki查询结束时间（不超过当前时间），单位为纳秒
     *
     * @param endTime
     * @return
     */
    public long getEndUnixMills(String endTime) {
        LocalDateTime endDate;
        if (!StrUtil.isEmpty(endTime)) {
            endDate = LocalDateTime.parse(endTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            if (endDate.isAfter(LocalDateTime.now())) {
                endDate = LocalDateTime.now();
            }
        } else {
            endDate = LocalDateTime.now();
        }
        LocalDateTime currentDateTime = LocalDateTime.now();
        if (endDate.isAfter(currentDateTime)) {
            endDate = currentDateTime;
        }
        Instant instant = endDate.atZone(ZoneId.systemDefault()).toInstant();
        // Epoch seconds times 10^9 plus the nano part: 1700000000 seconds with 0 nanos gives
        // 1700000000000000000, which still fits in a long.
        return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
    }
}
