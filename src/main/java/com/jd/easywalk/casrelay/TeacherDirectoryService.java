/*
 * Keeps an in-memory directory of teachers keyed by trimmed work number, loaded page by page from
 * a worksheet API. It loads once at startup when enabled, again on a fixed-delay schedule, and on
 * demand through refresh(). The OAuth relay looks teachers up here, and the health endpoint
 * reports the directory's size. Each load builds a fresh map and only then replaces the cache
 * contents, so an exception part way through leaves the previous entries in place.
 */
package com.jd.easywalk.casrelay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class TeacherDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(TeacherDirectoryService.class);

    private final MingdaoProperties properties;
    private final RestTemplate restTemplate;
    /**
     * Concurrent map so lookups from request threads can run while a refresh replaces the
     * contents.
     */
    private final Map<String, TeacherInfo> teachersByWorkNo = new ConcurrentHashMap<>();

    public TeacherDirectoryService(MingdaoProperties properties, RestTemplateBuilder restTemplateBuilder) {
        this.properties = properties;
        this.restTemplate = restTemplateBuilder.build();
    }

    /**
     * An exception here, such as missing configuration or a failed page, fails bean creation and
     * therefore application startup.
     */
    @PostConstruct
    public void loadOnStartup() {
        if (!properties.isEnabled()) {
            log.info("Mingdao teacher directory loading is disabled");
            return;
        }
        refresh();
    }

    /**
     * Synchronized so a manual and a scheduled refresh never interleave. Paging stops on the first
     * short page. With pageSize 100 and 250 rows, it requests pages 1, 2 and 3 and stops after 50
     * rows; with exactly 200 rows, a third request returns none. A page whose success flag is not
     * Boolean true aborts the whole load.
     */
    public synchronized void refresh() {
        validateConfig();
        Map<String, TeacherInfo> loaded = new HashMap<>();
        int pageIndex = 1;
        int pageSize = Math.max(properties.getPageSize(), 1);
        while (true) {
            Map<String, Object> response = fetchPage(pageIndex, pageSize);
            if (!Boolean.TRUE.equals(response.get("success"))) {
                throw new IllegalStateException("Mingdao worksheet request failed: " + response);
            }
            List<Map<String, Object>> rows = extractRows(response);
            for (Map<String, Object> row : rows) {
                TeacherInfo teacher = toTeacherInfo(row);
                if (teacher != null) {
                    // A later row with the same work number overwrites an earlier one.
                    loaded.put(teacher.getWorkNo(), teacher);
                }
            }
            if (rows.size() < pageSize) {
                break;
            }
            pageIndex++;
        }
        teachersByWorkNo.clear();
        teachersByWorkNo.putAll(loaded);
        log.info("Loaded {} teachers from Mingdao worksheet", teachersByWorkNo.size());
        logTeacherDetails();
    }

    /**
     * Blank input returns null without a lookup, and the key is trimmed to match how work numbers
     * are stored.
     */
    public TeacherInfo findByWorkNo(String workNo) {
        if (!StringUtils.hasText(workNo)) {
            return null;
        }
        return teachersByWorkNo.get(workNo.trim());
    }

    public int size() {
        return teachersByWorkNo.size();
    }

    /**
     * The fixed delay counts from the end of the previous run and defaults to 600000 ms when the
     * property is unset. Failures are logged and swallowed, so scheduling continues and the old
     * cache stays.
     */
    @Scheduled(fixedDelayString = "${mingdao.refresh-interval-ms:600000}")
    public void scheduledRefresh() {
        if (!properties.isEnabled() || !properties.isRefreshEnabled()) {
            return;
        }
        try {
            log.info("Scheduled Mingdao teacher directory refresh started");
            refresh();
            log.info("Scheduled Mingdao teacher directory refresh finished, teacherCount={}", size());
        } catch (Exception ex) {
            log.error("Scheduled Mingdao teacher directory refresh failed", ex);
        }
    }

    /**
     * Sends the credentials, worksheet and view ids and paging, and lists only the four configured
     * fields as controls; the response is read as a plain map.
     */
    private Map<String, Object> fetchPage(int pageIndex, int pageSize) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("appKey", properties.getAppKey());
        request.put("sign", properties.getSign());
        request.put("worksheetId", properties.getWorksheetId());
        request.put("viewId", properties.getViewId());
        request.put("pageSize", pageSize);
        request.put("pageIndex", pageIndex);
        request.put("listType", properties.getListType());
        request.put("controls", selectedControls());
        request.put("notGetTotal", true);
        request.put("useControlId", true);
        request.put("getSystemControl", false);
        return restTemplate.postForObject(properties.getApiUrl(), request, Map.class);
    }

    private List<String> selectedControls() {
        List<String> controls = new ArrayList<>();
        controls.add(properties.getNameField());
        controls.add(properties.getWorkNoField());
        controls.add(properties.getEmailField());
        controls.add(properties.getMobileField());
        return controls;
    }

    /**
     * Walks data.rows and keeps only map entries. Any other shape gives an empty list, which
     * refresh treats as the last page.
     */
    private List<Map<String, Object>> extractRows(Map<String, Object> response) {
        Object data = response.get("data");
        if (!(data instanceof Map)) {
            return Collections.emptyList();
        }
        Object rows = ((Map<?, ?>) data).get("rows");
        if (!(rows instanceof List)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object row : (List<?>) rows) {
            if (row instanceof Map) {
                result.add((Map<String, Object>) row);
            }
        }
        return result;
    }

    /**
     * Rows without a usable work number are skipped. Each field is looked up first by its
     * configured id, then by two fixed fallback names.
     */
    private TeacherInfo toTeacherInfo(Map<String, Object> row) {
        String workNo = value(row, properties.getWorkNoField(), "workNo", "UserId");
        if (!StringUtils.hasText(workNo)) {
            return null;
        }
        String name = value(row, properties.getNameField(), "name", "Name");
        String email = value(row, properties.getEmailField(), "email", "Email");
        String mobile = value(row, properties.getMobileField(), "mobile", "Mobile");
        return new TeacherInfo(workNo.trim(), trim(name), trim(email), trim(mobile));
    }

    /**
     * A map-valued cell is replaced by its value entry, and blank values are passed over. For
     * example, a row with no configured key but workNo {"value":" T01 "} yields " T01 ", which is
     * later trimmed to T01.
     */
    private String value(Map<String, Object> row, String... keys) {
        for (String key : keys) {
            Object value = row.get(key);
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get("value");
            }
            if (value != null && StringUtils.hasText(String.valueOf(value))) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Runs at the start of every refresh, so a missing app key, sign or worksheet id fails before
     * any request is made.
     */
    private void validateConfig() {
        if (!StringUtils.hasText(properties.getAppKey())) {
            throw new IllegalStateException("mingdao.app-key is required");
        }
        if (!StringUtils.hasText(properties.getSign())) {
            throw new IllegalStateException("mingdao.sign is required");
        }
        if (!StringUtils.hasText(properties.getWorksheetId())) {
            throw new IllegalStateException("mingdao.worksheet-id is required");
        }
    }

    private void logTeacherDetails() {
        for (TeacherInfo teacher : teachersByWorkNo.values()) {
            log.debug("Cached teacher: workNo={}, name={}, email={}, mobile={}",
                    teacher.getWorkNo(), teacher.getName(), teacher.getEmail(), teacher.getMobile());
        }
    }
}
