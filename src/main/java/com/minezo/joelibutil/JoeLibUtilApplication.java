package com.minezo.joelibutil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class JoeLibUtilApplication {

    public static void main(String[] args) {
        SpringApplication.run(JoeLibUtilApplication.class, args);
    }

}
