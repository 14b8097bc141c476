/*
 * Relays a CAS ticket validation by calling the upstream CAS validation endpoint, parsing its
 * namespaced XML answer and building a new CAS serviceResponse. On success, the upstream user is
 * looked up in TeacherDirectoryService and the reply carries that teacher's directory data.
 * Request errors, unparsable bodies, upstream failures and unknown users all come back as
 * authenticationFailure XML with a code rather than as exceptions.
 */
package com.jd.easywalk.casrelay;

import java.io.ByteArrayInputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Service
public class CasRelayService {

    private static final Logger log = LoggerFactory.getLogger(CasRelayService.class);
    /**
     * Elements are matched by this namespace and a local name, so the upstream's prefix does not
     * matter; replies declare it under the prefix cas.
     */
    private static final String CAS_NAMESPACE = "http://www.yale.edu/tp/cas";

    private final CasRelayProperties properties;
    private final TeacherDirectoryService teacherDirectoryService;
    private final RestTemplate restTemplate;

    public CasRelayService(CasRelayProperties properties,
                           TeacherDirectoryService teacherDirectoryService,
                           RestTemplateBuilder restTemplateBuilder) {
        this.properties = properties;
        this.teacherDirectoryService = teacherDirectoryService;
        this.restTemplate = restTemplateBuilder.build();
    }

    public String getUserInfoXml(String ticket, String service) {
        // The query values go in as template variables, so expanding after encode()
        // percent-encodes reserved characters such as & and = inside the service URL. The tests
        // check that the upstream decodes it back to the exact service.
        URI validateUri = UriComponentsBuilder
                .fromHttpUrl(properties.getServerUrlPrefix())
                .path(properties.getValidatePath())
                .queryParam("ticket", "{ticket}")
                .queryParam("service", "{service}")
                .encode()
                .buildAndExpand(ticket, service)
                .toUri();
        byte[] body;
        try {
            log.info("CAS relay ticket validation start: ticket={}, service={}", mask(ticket), service);
            ResponseEntity<byte[]> response = restTemplate.getForEntity(validateUri, byte[].class);
            body = response.getBody();
            log.info("CAS relay ticket validation response: httpStatus={}, bodyLength={}",
                    response.getStatusCodeValue(), body == null ? 0 : body.length);
        } catch (RestClientException ex) {
            log.error("CAS relay ticket validation request failed: ticket={}", mask(ticket), ex);
            return failureXml("INTERNAL_ERROR", "ticket validation request failed: " + ex.getMessage());
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getElementsByTagNameNS would not match the cas-prefixed
            // elements.
            factory.setNamespaceAware(true);
            // A null body makes the stream constructor throw, and the catch below turns that into
            // INTERNAL_ERROR.
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            // Success is checked first; a body with neither element ends in the parse-failure
            // branch.
            Element success = child(root, "authenticationSuccess");
            if (success != null) {
                return successXml(text(success, "user"), success);
            }
            Element failure = child(root, "authenticationFailure");
            if (failure == null) {
                throw new IllegalStateException("no authenticationSuccess or authenticationFailure");
            }
            // getAttribute yields an empty string when code is absent, so the failure is forwarded
            // with an empty code.
            String code = failure.getAttribute("code");
            String message = failure.getTextContent().trim();
            log.warn("CAS relay ticket validation failed: ticket={}, code={}, message={}", mask(ticket), code, message);
            return failureXml(code, message);
        } catch (Exception ex) {
            log.error("CAS relay ticket validation parse failed: ticket={}", mask(ticket), ex);
            return failureXml("INTERNAL_ERROR", "ticket validation parse failed: " + ex.getMessage());
        }
    }

    /**
     * Both code and message are escaped, and a null code or message becomes empty text.
     */
    public String failureXml(String code, String message) {
        return "<cas:serviceResponse xmlns:cas=\"" + CAS_NAMESPACE + "\"><cas:authenticationFailure code=\""
                + escape(code) + "\">" + escape(message) + "</cas:authenticationFailure></cas:serviceResponse>";
    }

    /**
     * The reply's user and workId come from the directory entry, not from the CAS user string;
     * upstream attributes serve only as a name fallback.
     */
    private String successXml(String user, Element success) {
        TeacherInfo teacher = teacherDirectoryService.findByWorkNo(user);
        if (teacher == null) {
            log.warn("CAS relay Mingdao teacher cache miss: user={}, teacherCount={}", user, teacherDirectoryService.size());
            return failureXml("USER_NOT_FOUND", "teacher not found: " + user);
        }
        // Name order is directory name, then upstream cn, then upstream name, then the CAS user,
        // then the work number. For example, a blank directory name with no cn but name "Li" gives
        // "Li".
        String upstreamName = firstText(text(success, "cn"), firstText(text(success, "name"), user));
        String name = firstText(teacher.getName(), firstText(upstreamName, teacher.getWorkNo()));
        log.info("CAS relay Mingdao teacher cache hit: workNo={}, name={}, email={}, mobile={}",
                teacher.getWorkNo(), name, teacher.getEmail(), teacher.getMobile());
        // Empty email or mobile still produce empty elements, and the mobile number is written
        // under both mobilePhone and mobile.
        return "<cas:serviceResponse xmlns:cas=\"" + CAS_NAMESPACE + "\"><cas:authenticationSuccess>"
                + element("user", teacher.getWorkNo())
                + "<cas:attributes>"
                + element("name", name)
                + element("email", teacher.getEmail())
                + element("mobilePhone", teacher.getMobile())
                + element("mobile", teacher.getMobile())
                + element("workId", teacher.getWorkNo())
                + "</cas:attributes></cas:authenticationSuccess></cas:serviceResponse>";
    }

    /**
     * getElementsByTagNameNS searches all descendants, so this returns the first match anywhere
     * below parent, not only a direct child.
     */
    private Element child(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(CAS_NAMESPACE, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private String text(Element parent, String localName) {
        Element element = child(parent, localName);
        return element == null ? null : element.getTextContent().trim();
    }

    private String element(String name, String value) {
        return "<cas:" + name + ">" + escape(value) + "</cas:" + name + ">";
    }

    /**
     * Ampersand is replaced first so the entities added by later replacements are not escaped
     * again; for example T<9>& becomes T&lt;9&gt;&amp;.
     */
    private String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private String firstText(String first, String second) {
        return StringUtils.hasText(first) ? first : second;
    }

    /**
     * Shortens tickets for logs. Values of up to 12 characters keep at most their first 4, and
     * longer ones keep 6 at each end; for example ST-T001 logs as ST-T***.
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
}
