/*
 * Exposes the OAuth2 relay under /oauth2 and passes each request straight to OAuthRelayService.
 * Authorize redirects the browser to the upstream authorization endpoint, token swaps a code for
 * an access token, and userinfo resolves a token to a teacher record. Each mapping answers on two
 * alias paths.
 */
package com.jd.easywalk.casrelay;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.view.RedirectView;

@RestController
@RequestMapping("/oauth2")
public class OAuthRelayController {

    private static final Logger log = LoggerFactory.getLogger(OAuthRelayController.class);

    private final OAuthRelayService oauthRelayService;

    public OAuthRelayController(OAuthRelayService oauthRelayService) {
        this.oauthRelayService = oauthRelayService;
    }

    @GetMapping({"/authorize", "/login"})
    public RedirectView authorize(@RequestParam Map<String, String> params) {
        String target = oauthRelayService.buildAuthorizationRedirect(params);
        // Logs the full incoming parameter map; the target carries the client id but no secret.
        log.info("OAuth relay authorize request: params={}, target={}", params, target);
        return new RedirectView(target);
    }

    /**
     * Always answers 200: a failed exchange comes back as an error/error_description body rather
     * than as an HTTP error status.
     */
    @PostMapping({"/access_token", "/token"})
    public ResponseEntity<Map<String, Object>> accessToken(@RequestParam Map<String, String> params) {
        log.info("OAuth relay token request received: grantType={}, hasCode={}, redirectUri={}",
                params.get("grant_type"), StringUtils.hasText(params.get("code")), params.get("redirect_uri"));
        return ResponseEntity.ok(oauthRelayService.exchangeToken(params));
    }

    @GetMapping({"/userinfo", "/user_info"})
    public ResponseEntity<Map<String, Object>> userInfo(@RequestParam(required = false) String token,
                                                        @RequestParam(name = "access_token", required = false) String accessToken) {
        // token takes priority over access_token. If both are blank the service returns its error
        // body, still with status 200.
        String realToken = StringUtils.hasText(token) ? token : accessToken;
        log.info("OAuth relay Mingdao userInfo request received: hasToken={}, hasAccessToken={}",
                StringUtils.hasText(token), StringUtils.hasText(accessToken));
        return ResponseEntity.ok(oauthRelayService.userInfo(realToken));
    }
}
