/*
 * Builds the Loki HTTP endpoint URLs once at startup from the configured host and port, then sends
 * LogQL queries to them as GET requests and returns the raw response body as text. init writes the
 * URLs into static fields that the static executeQueryRange and executeQuery read, so those
 * methods work only after Spring has initialised this bean. Both query methods attach form
 * parameters and pass the request to execute, which turns connection failures and non-success
 * statuses into KqException.
 */
package cn.com.tallera.gismanager.servermanager.log.service;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.hutool.core.io.IoUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LokiQueryService {

    private static final Logger log = LoggerFactory.getLogger(LokiQueryService.class);
    /**
     * Paths appended to the base URL; the labels endpoint serves only as a reachability probe in
     * init.
     */
    private static final String QUERY_RANGE_URL = "/loki/api/v1/query_range";
    private static final String QUERY_URL = "/loki/api/v1/query";
    private static final String HEALTH_CHECK = "/loki/api/v1/labels";

    @Value("${LokiHost:127.0.0.1}")
    private String lokiHost;

    @Value("${LokiPort:3100}")
    private int lokiPort;

    /**
     * Timeout in milliseconds applied to every query, unlike the 3000 ms connection timeout used
     * for the startup probe.
     */
    private static final int TIME_OUT = 60000;
    // Query Range
    private static String LOKI_QUERY_RANGE_URL;
    // Query
    private static String LOKI_QUERY_URL;

    @PostConstruct
    public void init() {
        // A blank host or a port of zero or below stops bean creation, so no query can run with a
        // malformed base URL.
        if (StringUtils.isBlank(lokiHost)) {
            throw new RuntimeException("LokiHost is null.");
        }
        if (lokiPort <= 0) {
            throw new RuntimeException("LokiPort is null.");
        }
        HttpHost httpHost = new HttpHost(lokiHost, lokiPort, "http");
        LOKI_QUERY_RANGE_URL = String.format("%s%s", httpHost.toURI(), QUERY_RANGE_URL);
        LOKI_QUERY_URL = String.format("%s%s", httpHost.toURI(), QUERY_URL);
        log.info("##### lokiQueryRange url is [{}]", LOKI_QUERY_RANGE_URL);
        log.info("##### lokiQuery url is [{}]", LOKI_QUERY_URL);
        // Only a thrown exception is logged here; startup continues whether or not Loki answers.
        HttpRequest request = HttpRequest.get(String.format("%s%s", httpHost.toURI(), HEALTH_CHECK));
        try {
            request.setConnectionTimeout(3000);
            request.execute();
        } catch (Exception e) {
            log.warn("##### Loki healthCheckUrl is [{}]", String.format("%s%s", httpHost.toURI(), HEALTH_CHECK));
            log.warn("##### Loki's request cannot be reached.", e);
        }
    }

    /**
     * Query Range
     * @param query
     *      LogQL
     * @param start
     *      Start
     * @param end
     *      End
     * @param limit
     *      Max number of entries to return
     * @param step
     *      Query resolution step width in duration format or float number of seconds.
     *      for example: 5m means duration of five minute.
     */
    public static String executeQueryRange(String query, long start, long end, String limit, String step) {
        // start and end are sent as decimal strings of the given longs.
        HttpRequest request = HttpRequest.get(LOKI_QUERY_RANGE_URL)
                .timeout(TIME_OUT)
                .form("query", query)
                .form("start", String.valueOf(start))
                .form("end", String.valueOf(end));
        // A blank limit or step is left out of the request rather than sent empty.
        if (StringUtils.isNotBlank(limit)){
            request.form("limit", limit);
        }
        if (StringUtils.isNotBlank(step)){
            request.form("step", step);
        }
        return execute(request);
    }

    /**
     * Query
     * @param query
     *      LogQL
     * @param time
     *      Evaluation time of the query
     * @param limit
     *      Max number of entries to return
     */
    public static String executeQuery(String query, long time, String limit) {
        HttpRequest request = HttpRequest.get(LOKI_QUERY_URL)
                .timeout(TIME_OUT)
                .form("query", query)
                .form("time", String.valueOf(time));
        if (StringUtils.isNotBlank(limit)){
            request.form("limit", limit);
        }
        return execute(request);
    }

    private static String execute(HttpRequest request) {
        HttpResponse response;
        try {
            // Any exception during sending becomes a KqException carrying the BAD_REQUEST code.
            response = request.execute();
        } catch (Exception e){
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "Loki's request cannot be reached.", e);
        }

        // On success the body is decoded as UTF-8; otherwise the HTTP status becomes the exception
        // code and the body is put into the message.
        if (response.isOk()) {
            return IoUtil.readUtf8(response.bodyStream());
        } else {
            log.error("Failed to execute query. Response code: {}," +
                    "Response message: [{}]", response.getStatus(), response.body());
            throw new KqException(response.getStatus(), String.format("Failed to execute query. " +
                    "Response message: [%s]", response.body()));
        }
    }

}
