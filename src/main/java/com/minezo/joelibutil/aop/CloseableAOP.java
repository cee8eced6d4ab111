/*
 * Aspect at order 0 that runs after any @StartClosable method, on both return and throw. It walks
 * the method's declared parameters and closes each non-null argument whose parameter carries
 * @AutoClosable, trying up to three times. Only InputStream, OutputStream, Reader and Writer
 * arguments are actually closed. Each attempt that fails is logged, naming the class, the method
 * and the argument.
 */
package com.minezo.joelibutil.aop;

import com.minezo.joelibutil.anno.AutoClosable;
import com.minezo.joelibutil.anno.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@Aspect
@Order(0)
public class CloseableAOP {
    private static final Logger log = LoggerFactory.getLogger(CloseableAOP.class);


    @Pointcut("@annotation(com.minezo.joelibutil.anno.StartClosable)")
    public void targetAnno() {
    }


    @After(value = "targetAnno()")
    public void after(JoinPoint joinPoint) {
        closeResource(joinPoint);

    }



    @AfterThrowing("targetAnno()")
    @Logging
    public void afterThrowing(JoinPoint joinPoint) {
        closeResource(joinPoint);

    }

    private void closeResource(JoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        String methodName = method.getName();
        String clazzName = method.getDeclaringClass().getName();
        Object[] args = joinPoint.getArgs();
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            // Parameters and args line up by index, and null args are skipped, so close is never
            // called on null.
            if (parameters[i].isAnnotationPresent(AutoClosable.class) && args[i] != null) {
                // cnt counts failed tries: each time close returns false, the try is logged and
                // cnt goes up, and after three failures close is not called again. For example,
                // two failures and then a success log tries 1 and 2, then leave the loop.
                int cnt = 1;
                // 关闭失败时重试, 最多3次
                while (cnt <= 3 && !close(args[i])) {
                    log.info("关闭" + clazzName + "的" + methodName + "的"+args[i]+"流资源, 第" + (cnt++) + "次尝试");
                }
            }
        }
        log.info("全部关闭成功");
    }

    /**
     * Returns false only when close throws IOException. Arguments of any other type are not
     * touched and count as closed.
     */
    private boolean close(Object arg) {
        if (arg instanceof InputStream) {
            InputStream is = (InputStream) arg;
            try {
                is.close();
            } catch (IOException e) {
                log.error("释放" + arg + "资源失败");
                return false;
            }
        } else if (arg instanceof OutputStream) {
            OutputStream os = (OutputStream) arg;
            try {
                os.close();
            } catch (IOException e) {
                log.error("释放" + arg + "资源失败");
                return false;
            }
        } else if (arg instanceof Reader) {
            Reader reader = (Reader) arg;
            try {
                reader.close();
            } catch (IOException e) {
                log.error("释放" + arg + "资源失败");
                return false;
            }
        } else if (arg instanceof Writer) {
            Writer writer = (Writer) arg;
            try {
                writer.close();
            } catch (IOException e) {
                log.error("释放" + arg + "资源失败");
                return false;
            }
        }
        return true;
    }
}
