/*
 * Serves the CAS relay over HTTP. Login and logout redirect the browser to the configured CAS
 * server and carry the incoming query parameters along. The userinfo endpoints hand a ticket to
 * CasRelayService and return its XML. Health and a manual refresh endpoint report the size of the
 * teacher directory cache, and the refresh reloads that cache synchronously before it answers.
 * Ticket values are masked before logging.
 */
package com.jd.easywalk.casrelay;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
public class CasRelayController {

    private static final Logger log = LoggerFactory.getLogger(CasRelayController.class);

    private final CasRelayService casRelayService;
    private final TeacherDirectoryService teacherDirectoryService;
    private final CasRelayProperties casRelayProperties;

    public CasRelayController(CasRelayService casRelayService,
                              TeacherDirectoryService teacherDirectoryService,
                              CasRelayProperties casRelayProperties) {
        this.casRelayService = casRelayService;
        this.teacherDirectoryService = teacherDirectoryService;
        this.casRelayProperties = casRelayProperties;
    }

    /**
     * Reports UP whenever the handler runs; teacherCount is the current cache size, so 0 can mean
     * loading is disabled or the worksheet returned no usable rows.
     */
    @GetMapping({"/health", "/actuator/health"})
    public Map<String, Object> health() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "UP");
        body.put("teacherCount", teacherDirectoryService.size());
        return body;
    }

    /**
     * Runs the reload on the request thread. Any exception from refresh propagates out of the
     * handler instead of producing the success body, and the cache keeps its previous entries in
     * that case.
     */
    @PostMapping("/teachers/refresh")
    public Map<String, Object> refreshTeachers() {
        teacherDirectoryService.refresh();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("teacherCount", teacherDirectoryService.size());
        return body;
    }

    /**
     * Spring binds only the first value of each repeated query parameter into the map, so the
     * forwarded URL carries one value per name.
     */
    @RequestMapping("/login")
    public RedirectView login(@RequestParam Map<String, String> params) {
        String redirectUrl = buildCasUrl(casRelayProperties.getLoginPath(), params);
        log.info("CAS relay login redirect: target={}", redirectUrl);
        return redirectView(redirectUrl);
    }

    @RequestMapping("/logout")
    public RedirectView logout(@RequestParam Map<String, String> params) {
        String redirectUrl = buildCasUrl(casRelayProperties.getLogoutPath(), params);
        log.info("CAS relay logout redirect: target={}", redirectUrl);
        return redirectView(redirectUrl);
    }

    @GetMapping(value = {"/userinfo", "/cas/userinfo"}, produces = MediaType.APPLICATION_XML_VALUE)
    public ResponseEntity<String> userInfo(@RequestParam(required = false) String token,
                                           @RequestParam(required = false) String ticket,
                                           @RequestParam(required = false) String service) {
        // A non-blank token wins over ticket; both names are accepted as aliases for the same CAS
        // ticket.
        String casTicket = StringUtils.hasText(token) ? token : ticket;
        log.info("Mingdao CAS relay request received: hasToken={}, hasTicket={}, ticket={}, service={}",
                StringUtils.hasText(token), StringUtils.hasText(ticket), maskTicket(casTicket), service);
        // Both missing or whitespace-only yields HTTP 400 with an XML failure body, so the service
        // is never called without a ticket.
        if (!StringUtils.hasText(casTicket)) {
            log.warn("Mingdao CAS relay request rejected: token or ticket is empty");
            return ResponseEntity.badRequest()
                    .contentType(MediaType.APPLICATION_XML)
                    .body(casRelayService.failureXml("INVALID_REQUEST", "token or ticket is required"));
        }
        String xml = casRelayService.getUserInfoXml(casTicket, service);
        log.info("Mingdao CAS relay response generated: ticket={}, xmlLength={}", maskTicket(casTicket), xml.length());
        // Whatever XML the service returns is sent with status 200; only the missing-ticket case
        // above gets 400.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_XML)
                .body(xml);
    }

    /**
     * Keeps enough of a ticket to correlate logs. Values of up to 12 characters show at most the
     * first four plus '***', so "ab" becomes "ab***". Longer values show the first and last six
     * around '***'.
     */
    private String maskTicket(String value) {
        if (!StringUtils.hasText(value)) {
            return "";
        }
        if (value.length() <= 12) {
            return value.substring(0, Math.min(value.length(), 4)) + "***";
        }
        return value.substring(0, 6) + "***" + value.substring(value.length() - 6);
    }

    /**
     * Joins prefix and path with one slash when the prefix has at most one trailing slash; prefix
     * '.../cas/' and path 'login' give '.../cas/login'. encode() percent-encodes the copied query
     * values once.
     */
    private String buildCasUrl(String path, Map<String, String> params) {
        UriComponentsBuilder builder = UriComponentsBuilder
                .fromHttpUrl(trimTrailingSlash(casRelayProperties.getServerUrlPrefix()) + normalizePath(path));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.queryParam(entry.getKey(), entry.getValue());
        }
        return builder.build().encode().toUriString();
    }

    /**
     * Template expansion is off so braces in the already-encoded URL are sent as they are rather
     * than treated as URI variables.
     */
    private RedirectView redirectView(String redirectUrl) {
        RedirectView redirectView = new RedirectView(redirectUrl);
        redirectView.setExpandUriTemplateVariables(false);
        return redirectView;
    }

    private String trimTrailingSlash(String value) {
        if (value == null) {
            return "";
        }
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private String normalizePath(String value) {
        if (!StringUtils.hasText(value)) {
            return "";
        }
        return value.startsWith("/") ? value : "/" + value;
    }
}
