/*
 * Aspect at order -1 that, after a @FileOperation method finishes (whether it returns or throws),
 * passes each File argument to FileUtil.cleanup, but only when isAutoDel is true.
 */
package com.minezo.joelibutil.aop;

import com.minezo.joelibutil.anno.FileOperation;
import com.minezo.joelibutil.util.orign.FileUtil;

import java.io.File;
import java.io.IOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@Aspect
@Order(-1)
public class FileAOP {
    private static final Logger log = LoggerFactory.getLogger(FileAOP.class);

    @Pointcut("@annotation(fileOperation)")
    public void targetAnno(FileOperation fileOperation) {
    }

    @After(value = "targetAnno(fileOperation)")
    public void after(JoinPoint joinPoint, FileOperation fileOperation) throws IOException {
        Object[] args = joinPoint.getArgs();
        // Arguments are checked one by one, and any that is not a File is ignored. Because
        // isAutoDel is read for each file, setting it to false leaves every file in place.
        for (Object arg : args) {
            if (arg instanceof File) {
                File file = (File) arg;
                if (fileOperation.isAutoDel()) {
                    FileUtil.cleanup(file);
                }
            }
        }
    }
}
