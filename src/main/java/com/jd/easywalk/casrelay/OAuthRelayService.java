/*
 * Implements the OAuth2 relay against an upstream authorization server. It builds the browser
 * redirect to the authorize endpoint, exchanges codes for tokens with a server-side POST, and
 * fetches the upstream profile. It then replaces that identity with the teacher record cached by
 * TeacherDirectoryService. Failures of the upstream calls and of parsing are caught and returned
 * as error maps: OAuth-shaped for the token step, success/error_code-shaped for userinfo. Query
 * values are percent-encoded by hand and assembled with build(true), and secrets and tokens pass
 * through masking helpers before logging.
 */
package com.jd.easywalk.casrelay;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Service
public class OAuthRelayService {

    private static final Logger log = LoggerFactory.getLogger(OAuthRelayService.class);

    private final OAuthRelayProperties properties;
    private final TeacherDirectoryService teacherDirectoryService;
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    public OAuthRelayService(OAuthRelayProperties properties,
                             TeacherDirectoryService teacherDirectoryService,
                             RestTemplateBuilder restTemplateBuilder,
                             ObjectMapper objectMapper) {
        this.properties = properties;
        this.teacherDirectoryService = teacherDirectoryService;
        this.restTemplate = restTemplateBuilder.build();
        this.objectMapper = objectMapper;
    }

    /**
     * The caller's redirect_uri overrides the configured one, and response_type defaults to code.
     * State and scope are forwarded only when non-blank. Each value is encoded here because
     * build(true) treats components as already encoded and rejects raw illegal characters.
     */
    public String buildAuthorizationRedirect(Map<String, String> params) {
        String redirectUri = firstText(params.get("redirect_uri"), properties.getRedirectUri());
        UriComponentsBuilder builder = UriComponentsBuilder
                .fromHttpUrl(properties.getAuthorizationUri())
                .queryParam("client_id", encode(properties.getClientId()))
                .queryParam("redirect_uri", encode(redirectUri))
                .queryParam("response_type", encode(firstText(params.get("response_type"), "code")));
        if (StringUtils.hasText(params.get("state"))) {
            builder.queryParam("state", encode(params.get("state")));
        }
        if (StringUtils.hasText(params.get("scope"))) {
            builder.queryParam("scope", encode(params.get("scope")));
        }
        String target = builder.build(true).toUriString();
        log.info("OAuth relay authorize redirect: redirectUri={}, target={}", redirectUri, target);
        return target;
    }

    public Map<String, Object> exchangeToken(Map<String, String> params) {
        String code = params.get("code");
        String redirectUri = firstText(params.get("redirect_uri"), properties.getRedirectUri());
        // The enabled check runs before the code check, so a disabled relay reports that even when
        // no code is sent.
        if (!properties.isEnabled()) {
            return oauthError("oauth relay disabled");
        }
        if (!StringUtils.hasText(code)) {
            return oauthError("code is required");
        }

        // All credentials and the code travel as query parameters of a POST with no body;
        // grant_type defaults to authorization_code.
        URI tokenUri = UriComponentsBuilder
                .fromHttpUrl(properties.getTokenUri())
                .queryParam("grant_type", encode(firstText(params.get("grant_type"), "authorization_code")))
                .queryParam("client_id", encode(properties.getClientId()))
                .queryParam("client_secret", encode(properties.getClientSecret()))
                .queryParam("code", encode(code))
                .queryParam("redirect_uri", encode(redirectUri))
                .build(true)
                .toUri();
        try {
            log.info("OAuth relay token exchange start: code={}, redirectUri={}, tokenUri={}",
                    mask(code), redirectUri, maskSecret(tokenUri.toString()));
            ResponseEntity<String> response = restTemplate.postForEntity(tokenUri, null, String.class);
            log.info("OAuth relay token exchange response: httpStatus={}, body={}",
                    response.getStatusCodeValue(), maskTokenBody(response.getBody()));
            // A blank upstream body parses to an empty map and ends in the missing access_token
            // error below.
            Map<String, Object> upstream = parseJson(response.getBody());
            String accessToken = stringValue(upstream.get("access_token"));
            if (!StringUtils.hasText(accessToken)) {
                return oauthError("upstream token response missing access_token");
            }

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("access_token", accessToken);
            // token_type falls back to Bearer and expires_in to the configured value. A string
            // "3600" becomes 3600, while an unparsable value uses the default.
            body.put("token_type", firstText(stringValue(upstream.get("token_type")), "Bearer"));
            body.put("expires_in", intValue(upstream.get("expires_in"), properties.getExpiresIn()));
            // refresh_token is copied only when its text is non-blank, and it keeps its original
            // JSON type.
            if (StringUtils.hasText(stringValue(upstream.get("refresh_token")))) {
                body.put("refresh_token", upstream.get("refresh_token"));
            }
            return body;
        } catch (RestClientException ex) {
            log.error("OAuth relay token exchange request failed: code={}", mask(code), ex);
            return oauthError("token exchange request failed: " + ex.getMessage());
        } catch (Exception ex) {
            log.error("OAuth relay token exchange parse failed: code={}", mask(code), ex);
            return oauthError("token exchange parse failed: " + ex.getMessage());
        }
    }

    public Map<String, Object> userInfo(String token) {
        if (!properties.isEnabled()) {
            return resultError("oauth relay disabled");
        }
        if (!StringUtils.hasText(token)) {
            return resultError("token or access_token is required");
        }

        try {
            // The token is inserted without encoding and then passed to build(true). A token with
            // characters illegal in a query makes that call throw, and the generic handler reports
            // it as a parse failure.
            URI userInfoUri = UriComponentsBuilder
                    .fromHttpUrl(properties.getUserInfoUri())
                    .queryParam("access_token", token)
                    .build(true)
                    .toUri();
            log.info("OAuth relay userInfo start: token={}, userInfoUri={}", mask(token), maskAccessTokenInUri(userInfoUri.toString(), token));
            ResponseEntity<String> response = restTemplate.getForEntity(userInfoUri, String.class);
            log.info("OAuth relay userInfo response: httpStatus={}, body={}", response.getStatusCodeValue(), response.getBody());
            Map<String, Object> upstream = parseJson(response.getBody());
            Map<String, Object> attributes = mapValue(upstream.get("attributes"));
            // Identity comes from id, else uid, and is the key into the teacher cache, which trims
            // it before lookup.
            String uid = firstText(stringValue(upstream.get("id")), stringValue(upstream.get("uid")));
            // The upstream display name prefers attributes.cn, then attributes.name, then the uid.
            // A missing or non-map attributes value becomes an empty map, so these lookups simply
            // yield null.
            String upstreamName = firstText(stringValue(attributes.get("cn")), stringValue(attributes.get("name")), uid);
            TeacherInfo teacher = teacherDirectoryService.findByWorkNo(uid);
            // A user absent from the cache is refused even after a successful upstream login, so
            // the directory must be loaded and contain the work number.
            if (teacher == null) {
                log.warn("OAuth relay Mingdao teacher cache miss: uid={}, teacherCount={}", uid, teacherDirectoryService.size());
                return resultError("teacher not found: " + uid);
            }
            String name = firstText(teacher.getName(), upstreamName, teacher.getWorkNo());
            String email = teacher.getEmail();
            String mobile = teacher.getMobile();
            // An address is made up only when all of these hold: the directory has none, synthesis
            // is on, and both uid and domain are non-blank. For example, uid T001 with domain d
            // gives T001@d. It uses the upstream uid as received, not the trimmed work number.
            if (!StringUtils.hasText(email) && properties.isSynthesizeEmail() && StringUtils.hasText(uid) && StringUtils.hasText(properties.getEmailDomain())) {
                email = uid + "@" + properties.getEmailDomain();
            }
            log.info("OAuth relay Mingdao teacher cache hit: workNo={}, name={}, email={}, mobile={}",
                    teacher.getWorkNo(), name, email, mobile);

            // uid and workId both carry the cached work number, and mobile is repeated under
            // mobilePhone and mobile. raw keeps the whole upstream profile, and the result sits
            // under a data key.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("uid", teacher.getWorkNo());
            data.put("name", name);
            data.put("email", email);
            data.put("mobilePhone", mobile);
            data.put("mobile", mobile);
            data.put("workId", teacher.getWorkNo());
            data.put("raw", upstream);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", data);
            log.info("OAuth relay Mingdao userInfo result: {}", result);
            return result;
        } catch (RestClientException ex) {
            log.error("OAuth relay userInfo request failed: token={}", mask(token), ex);
            return resultError("userInfo request failed: " + ex.getMessage());
        } catch (Exception ex) {
            log.error("OAuth relay userInfo parse failed: token={}", mask(token), ex);
            return resultError("userInfo parse failed: " + ex.getMessage());
        }
    }

    private Map<String, Object> oauthError(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", "invalid_request");
        body.put("error_description", message);
        return body;
    }

    /**
     * Error shape for userinfo: success false, a fixed error_code of 10101 and the message.
     */
    private Map<String, Object> resultError(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("error_code", 10101);
        body.put("error_msg", message);
        return body;
    }

    /**
     * Returns a new empty map for null or whitespace-only input without calling Jackson; malformed
     * JSON throws to the caller.
     */
    private Map<String, Object> parseJson(String json) throws Exception {
        if (!StringUtils.hasText(json)) {
            return new LinkedHashMap<>();
        }
        return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
    }

    private Map<String, Object> mapValue(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new LinkedHashMap<>();
    }

    private String firstText(String first, String second) {
        return StringUtils.hasText(first) ? first : second;
    }

    private String firstText(String first, String second, String third) {
        return StringUtils.hasText(first) ? first : (StringUtils.hasText(second) ? second : third);
    }

    /**
     * Keeps null as null and stringifies anything else, so a numeric id 1001 becomes "1001".
     */
    private String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated to int, so 3600.9 gives 3600. Other values are parsed from their text,
     * and null or unparsable text gives the default.
     */
    private int intValue(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (Exception ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Same masking rule as the CAS controller: 12 characters or fewer show at most four leading
     * characters, and longer values show six at each end.
     */
    private String mask(String value) {
        if (!StringUtils.hasText(value)) {
            return "";
        }
        if (value.length() <= 12) {
            return value.substring(0, Math.min(value.length(), 4)) + "***";
        }
        return value.substring(0, 6) + "***" + value.substring(value.length() - 6);
    }

    /**
     * Looks for the encoded secret because that is the form written into the token URI.
     */
    private String maskSecret(String value) {
        if (!StringUtils.hasText(value)) {
            return value;
        }
        return value.replace(encode(properties.getClientSecret()), "***");
    }

    private String encode(String value) {
        return UriUtils.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Replaces the raw token, matching how userInfo puts it into the URI unencoded.
     */
    private String maskAccessTokenInUri(String uri, String token) {
        if (!StringUtils.hasText(uri) || !StringUtils.hasText(token)) {
            return uri;
        }
        return uri.replace(token, mask(token));
    }

    /**
     * Re-serializes the parsed body with access_token and refresh_token masked; any parse or write
     * failure returns the body unchanged.
     */
    private String maskTokenBody(String body) {
        if (!StringUtils.hasText(body)) {
            return body;
        }
        try {
            Map<String, Object> parsed = parseJson(body);
            if (parsed.containsKey("access_token")) {
                parsed.put("access_token", mask(String.valueOf(parsed.get("access_token"))));
            }
            if (parsed.containsKey("refresh_token")) {
                parsed.put("refresh_token", mask(String.valueOf(parsed.get("refresh_token"))));
            }
            return objectMapper.writeValueAsString(parsed);
        } catch (Exception ignored) {
            return body;
        }
    }
}
