package com.minezo.joelibutil.config;

import com.minezo.joelibutil.anno.enable.EnableAutoClosable;
import com.minezo.joelibutil.anno.enable.EnableFileOperation;
import com.minezo.joelibutil.anno.enable.EnableIP;
import com.minezo.joelibutil.anno.enable.EnableLogging;
import com.minezo.joelibutil.anno.enable.EnablePage;
import com.minezo.joelibutil.anno.enable.EnableSQL;
import com.minezo.joelibutil.daemon.LogSaveProperties;
import com.minezo.joelibutil.daemon.LogWarnDaemonProperties;

import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Importing this class switches the library on. It scans all of com.minezo.joelibutil and binds
 * the listed property classes. exposeProxy lets beans reach their own proxy through AopContext,
 * and proxyTargetClass forces class-based proxies, so beans without interfaces are still advised.
 */
@EnableAutoClosable
@EnablePage
@EnableFileOperation
@EnableRabbit
@EnableLogging
@EnableSQL
@EnableIP
@ComponentScan("com.minezo.joelibutil")
@EnableScheduling
@EnableAspectJAutoProxy(exposeProxy = true, proxyTargetClass = true)
@EnableTransactionManagement
@EnableConfigurationProperties(value = { EmailProperties.class, LogWarnDaemonProperties.class,
		DaemonProperties.class, SysProperties.class, LogSaveProperties.class, AiConfig.class, CFRProperties.class,
		SQLProperties.class, RegisterProperties.class, AlibabaProperties.class, EncryptProperties.class })
public class JoeLibUtilStarter {

}
