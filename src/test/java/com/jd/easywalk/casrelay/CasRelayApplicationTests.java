/*
 * Boots the full application with its Mingdao, CAS and OAuth settings aimed at an in-process JDK
 * HttpServer on a loopback port, then drives the relay through MockMvc. The stub server starts in
 * a static initializer so its port exists before @DynamicPropertySource registers the upstream
 * URLs. Tests steer the stub through shared volatile fields: rows supplies the worksheet,
 * mingdaoFails forces Mingdao errors, and lastUpstreamQuery records what the relay sent. After
 * each test the rows and failure flag are reset and the directory is reloaded, so every test
 * starts from the three default teachers.
 */
package com.jd.easywalk.casrelay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the application against CAS, OAuth2 and Mingdao servers stood in by a JDK HttpServer on loopback.
 */
@SpringBootTest(properties = {
        "mingdao.app-key=test-key", "mingdao.sign=test-sign", "mingdao.worksheet-id=teachers", "mingdao.page-size=2",
        "mingdao.name-field=c_name", "mingdao.work-no-field=c_work_no",
        "mingdao.email-field=c_email", "mingdao.mobile-field=c_mobile",
        "oauth.client-id=relay", "oauth.client-secret=relay+secret", "oauth.redirect-uri=http://md.test/callback",
        "oauth.synthesize-email=true", "oauth.email-domain=school.test"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CasRelayApplicationTests {

    // This service URL has its own query string, so it checks that & and = survive encoding on the
    // way to CAS and back.
    private static final String SERVICE = "http://md.test/cas?projectId=p1&returnUrl=/app";
    private static final ObjectMapper JSON = new ObjectMapper();
    // T002 has an empty email, which exercises email synthesis, and T003 has an empty mobile.
    private static final List<Map<String, String>> DEFAULT_ROWS = List.of(
            row("T001", "张老师", "zhang@school.test", "13800000001"),
            row("T002", "Li Lei", "", "13800000002"),
            row("T003", "王老师", "wang@school.test", ""));
    private static final HttpServer UPSTREAM = startUpstream();

    // Volatile because the stub's handlers run on the server's thread while the tests write these
    // fields.
    private static volatile List<Map<String, String>> rows = DEFAULT_ROWS;
    private static volatile boolean mingdaoFails;
    // Decoded query of the latest CAS validation or OAuth token request the stub received.
    private static volatile Map<String, String> lastUpstreamQuery;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private TeacherDirectoryService teacherDirectoryService;

    @DynamicPropertySource
    static void upstreamAddresses(DynamicPropertyRegistry registry) {
        String base = "http://127.0.0.1:" + UPSTREAM.getAddress().getPort();
        registry.add("mingdao.api-url", () -> base + "/v2/open/worksheet/getFilterRows");
        registry.add("cas.server-url-prefix", () -> base + "/cas");
        registry.add("oauth.authorization-uri", () -> base + "/oauth2.0/authorize");
        registry.add("oauth.token-uri", () -> base + "/oauth2.0/accessToken");
        registry.add("oauth.user-info-uri", () -> base + "/oauth2.0/profile");
    }

    @AfterEach
    void restoreDirectory() {
        rows = DEFAULT_ROWS;
        mingdaoFails = false;
        // Reload after clearing the failure flag so a directory grown to four teachers in one test
        // does not leak into the next.
        teacherDirectoryService.refresh();
    }

    @AfterAll
    static void stopUpstream() {
        UPSTREAM.stop(0);
    }

    @Test
    @Order(1)
    void startupLoadsEveryPageOfTeachers() throws Exception {
        mockMvc.perform(get("/actuator/health"))
                .andExpect(jsonPath("$.status").value("UP"))
                .andExpect(jsonPath("$.teacherCount").value(3));
    }

    @Test
    void refreshEndpointReloadsAndKeepsDirectoryWhenMingdaoFails() throws Exception {
        rows = withExtraTeacher();
        mockMvc.perform(post("/teachers/refresh"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.teacherCount").value(4));

        // A failed refresh propagates out of the endpoint, wrapped by MockMvc, yet the next health
        // check still counts four teachers, so the previous directory is kept.
        mingdaoFails = true;
        assertThatThrownBy(() -> mockMvc.perform(post("/teachers/refresh")))
                .hasCauseInstanceOf(IllegalStateException.class)
                .hasMessageContaining("Mingdao worksheet request failed");
        mockMvc.perform(get("/health")).andExpect(jsonPath("$.teacherCount").value(4));
    }

    @Test
    void scheduledRefreshPicksUpChangesAndLogsFailures(CapturedOutput output) {
        rows = withExtraTeacher();
        teacherDirectoryService.scheduledRefresh();
        assertThat(teacherDirectoryService.size()).isEqualTo(4);

        mingdaoFails = true;
        teacherDirectoryService.scheduledRefresh();
        assertThat(teacherDirectoryService.size()).isEqualTo(4);
        // The failure log must not contain row data such as the new teacher's mobile number.
        assertThat(output.getOut()).contains("Scheduled Mingdao teacher directory refresh failed")
                .doesNotContain("13800000004");
    }

    @Test
    void loginAndLogoutRedirectToCasWithEncodedParameters() throws Exception {
        String cas = "http://127.0.0.1:" + UPSTREAM.getAddress().getPort() + "/cas";
        mockMvc.perform(get("/login").param("service", SERVICE))
                .andExpect(status().isFound())
                .andExpect(redirectedUrl(cas + "/login?service=http://md.test/cas?projectId%3Dp1%26returnUrl%3D/app"));
        mockMvc.perform(get("/logout").param("service", "http://md.test/"))
                .andExpect(redirectedUrl(cas + "/logout?service=http://md.test/"));
    }

    @Test
    void casUserInfoAnswersMingdaoWithTeacherXml() throws Exception {
        mockMvc.perform(get("/userinfo").param("token", "ST-T001").param("service", SERVICE))
                .andExpect(status().isOk())
                .andExpect(content().bytes(("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">"
                        + "<cas:authenticationSuccess><cas:user>T001</cas:user><cas:attributes>"
                        + "<cas:name>张老师</cas:name><cas:email>zhang@school.test</cas:email>"
                        + "<cas:mobilePhone>13800000001</cas:mobilePhone><cas:mobile>13800000001</cas:mobile>"
                        + "<cas:workId>T001</cas:workId></cas:attributes></cas:authenticationSuccess>"
                        + "</cas:serviceResponse>").getBytes(StandardCharsets.UTF_8)));
        // The stub decoded exactly the ticket and service that were sent, which shows that the
        // encoded validation URL round-trips.
        assertThat(lastUpstreamQuery).containsEntry("ticket", "ST-T001").containsEntry("service", SERVICE);
    }

    @Test
    void casUserInfoErrors() throws Exception {
        mockMvc.perform(get("/cas/userinfo").param("service", SERVICE))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("code=\"INVALID_REQUEST\"")));
        // An upstream failure's code and message are passed through unchanged.
        mockMvc.perform(get("/cas/userinfo").param("ticket", "bogus").param("service", SERVICE))
                .andExpect(content().string(containsString(
                        "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket bogus not recognized")));
        // The stub turns ST-T<9>& into the user T<9>&, which is not in the directory, and the
        // echoed user must come back XML-escaped.
        mockMvc.perform(get("/userinfo").param("ticket", "ST-T<9>&").param("service", SERVICE))
                .andExpect(content().string(containsString(
                        "code=\"USER_NOT_FOUND\">teacher not found: T&lt;9&gt;&amp;</cas:authenticationFailure>")));
    }

    @Test
    void authorizeRedirectsToOAuthServer() throws Exception {
        // Without redirect_uri the configured one is used, fully percent-encoded including : and
        // /.
        mockMvc.perform(get("/oauth2/authorize").param("state", "s1"))
                .andExpect(redirectedUrl("http://127.0.0.1:" + UPSTREAM.getAddress().getPort() + "/oauth2.0/authorize"
                        + "?client_id=relay&redirect_uri=http%3A%2F%2Fmd.test%2Fcallback&response_type=code&state=s1"));
        // Every value is percent-encoded as a query component: a space becomes %20 rather than +,
        // and + becomes %2B.
        mockMvc.perform(get("/oauth2/authorize").param("redirect_uri", "http://md.test/cb?a=1&b=2")
                        .param("state", "s 1+").param("scope", "read write"))
                .andExpect(redirectedUrl("http://127.0.0.1:" + UPSTREAM.getAddress().getPort() + "/oauth2.0/authorize"
                        + "?client_id=relay&redirect_uri=http%3A%2F%2Fmd.test%2Fcb%3Fa%3D1%26b%3D2&response_type=code"
                        + "&state=s%201%2B&scope=read%20write"));
    }

    @Test
    void accessTokenRelaysUpstreamTokenAndNeedsCode(CapturedOutput output) throws Exception {
        // The stub issues AT- plus the code, so code T001 yields AT-T001.
        mockMvc.perform(post("/oauth2/access_token").param("code", "T001").param("redirect_uri", "http://md.test/cb?a=1&b=2"))
                .andExpect(jsonPath("$.access_token").value("AT-T001"))
                .andExpect(jsonPath("$.token_type").value("bearer"))
                .andExpect(jsonPath("$.expires_in").value(3600));
        // The stub decodes + as a space, so reading relay+secret back shows that the relay sent +
        // as %2B; the redirect_uri is forwarded as given.
        assertThat(lastUpstreamQuery).containsEntry("client_secret", "relay+secret")
                .containsEntry("redirect_uri", "http://md.test/cb?a=1&b=2").containsEntry("grant_type", "authorization_code");
        // The encoded secret must not be logged.
        assertThat(output.getOut()).doesNotContain("relay%2Bsecret");
        // /oauth2/token is posted with no code to check the validation message.
        mockMvc.perform(post("/oauth2/token"))
                .andExpect(jsonPath("$.error_description").value("code is required"));
    }

    @Test
    void oauthUserInfoFillsTeacherAndRejectsUnknownUser() throws Exception {
        // AT-T002 maps to user T002 in the stub's profile; T002 has no email in the directory, so
        // one is synthesized from the configured domain.
        mockMvc.perform(get("/oauth2/userinfo").param("access_token", "AT-T002"))
                .andExpect(jsonPath("$.data.uid").value("T002"))
                .andExpect(jsonPath("$.data.name").value("Li Lei"))
                .andExpect(jsonPath("$.data.email").value("T002@school.test"))
                .andExpect(jsonPath("$.data.mobile").value("13800000002"));
        // T999 is not in the directory, so the relay answers with error code 10101.
        mockMvc.perform(get("/oauth2/user_info").param("token", "AT-T999"))
                .andExpect(jsonPath("$.error_code").value(10101));
    }

    // Copy of the default rows plus a fourth teacher, so the refresh tests can see the count
    // change from 3 to 4.
    private static List<Map<String, String>> withExtraTeacher() {
        List<Map<String, String>> changed = new ArrayList<>(DEFAULT_ROWS);
        changed.add(row("T004", "赵老师", "zhao@school.test", "13800000004"));
        return changed;
    }

    // Keys match the column names configured in the test properties, and LinkedHashMap keeps them
    // in insertion order in the JSON.
    private static Map<String, String> row(String workNo, String name, String email, String mobile) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("c_work_no", workNo);
        row.put("c_name", name);
        row.put("c_email", email);
        row.put("c_mobile", mobile);
        return row;
    }

    private static HttpServer startUpstream() {
        try {
            // Port 0 lets the system pick a free port; the server is stopped after all tests.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/v2/open/worksheet/getFilterRows", exchange -> {
                Map<?, ?> request = JSON.readValue(exchange.getRequestBody(), Map.class);
                // Pages are 1-based. With page size 2 and three rows, page 1 gives rows 0–1 and
                // page 2 gives row 2, while page 3 starts at min(4, 3) = 3 and is empty.
                int size = (Integer) request.get("pageSize");
                int from = Math.min(((Integer) request.get("pageIndex") - 1) * size, rows.size());
                Object page = rows.subList(from, Math.min(from + size, rows.size()));
                // Any appKey other than test-key, or a set mingdaoFails, gets success false so the
                // relay's error path can be exercised.
                reply(exchange, 200, mingdaoFails || !"test-key".equals(request.get("appKey"))
                        ? Map.of("success", false, "error_msg", "sign invalid")
                        : Map.of("success", true, "data", Map.of("rows", page)));
            });
            server.createContext("/cas/serviceValidate", exchange -> {
                lastUpstreamQuery = query(exchange);
                String ticket = lastUpstreamQuery.get("ticket");
                // Tickets starting with ST- succeed with the rest as the user, escaping & and <
                // for XML; all others fail with INVALID_TICKET.
                String answer = ticket.startsWith("ST-")
                        ? "<cas:authenticationSuccess><cas:user>" + ticket.substring(3).replace("&", "&amp;")
                        .replace("<", "&lt;") + "</cas:user></cas:authenticationSuccess>"
                        : "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + ticket
                        + " not recognized</cas:authenticationFailure>";
                byte[] body = ("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + answer
                        + "</cas:serviceResponse>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.createContext("/oauth2.0/accessToken", exchange -> {
                lastUpstreamQuery = query(exchange);
                reply(exchange, 200, Map.of("access_token", "AT-" + lastUpstreamQuery.get("code"),
                        "token_type", "bearer", "expires_in", 3600));
            });
            server.createContext("/oauth2.0/profile", exchange -> {
                // The user is the access token minus its AT- prefix, echoed as both id and cn.
                String user = query(exchange).get("access_token").substring(3);
                reply(exchange, 200, Map.of("id", user, "attributes", Map.of("cn", user)));
            });
            server.start();
            return server;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        // Splits the raw query on & and then on the first =, and URL-decodes only the value; a
        // pair without = gets an empty value.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }

    // Sends a JSON body with an exact content length and closes the exchange.
    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
