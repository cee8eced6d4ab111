/*
 * Starts the Spring Boot application from this class and imports the JoeLibUtilStarter
 * configuration into its context, so those beans load with the application.
 */
package com.minezo.joelibutil;

import com.minezo.joelibutil.config.JoeLibUtilStarter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import(JoeLibUtilStarter.class)
public class JoeLibUtilApplication {

    public static void main(String[] args) {
        SpringApplication.run(JoeLibUtilApplication.class, args);
    }

}
