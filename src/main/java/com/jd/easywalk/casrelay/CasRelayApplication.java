/*
 * Boots the Spring application that hosts the CAS and OAuth relay endpoints, binds the three
 * property classes and turns on scheduling, which the periodic teacher directory refresh depends
 * on.
 */
package com.jd.easywalk.casrelay;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties({CasRelayProperties.class, MingdaoProperties.class, OAuthRelayProperties.class})
public class CasRelayApplication {

    public static void main(String[] args) {
        SpringApplication.run(CasRelayApplication.class, args);
    }
}
