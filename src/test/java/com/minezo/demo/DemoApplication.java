package com.minezo.demo;

import com.minezo.joelibutil.anno.enable.EnableIdempotence;
import com.minezo.joelibutil.config.JoeLibUtilStarter;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * An app that imports the library, as the README shows.
 */
@SpringBootApplication
@Import(JoeLibUtilStarter.class)
@EnableIdempotence
@MapperScan("com.minezo.demo")
public class DemoApplication {
}
