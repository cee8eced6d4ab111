/*
 * Reflection helpers that copy a class's bytecode into a temporary file, list the fields a class
 * declares itself, read them into name-to-value maps or JSON strings, build a new instance from
 * such maps, invoke methods by name, and pull one method's source text out of Java source by its
 * name and parameter names. The read side reads declared fields of any visibility through
 * setAccessible, while the write side finds fields with getField and so reaches only public ones.
 * Each invoke method logs under INVOKE_ERROR and returns null instead of throwing.
 */
package com.minezo.joelibutil.util.orign;

import com.alibaba.fastjson2.JSON;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;
import com.minezo.joelibutil.exception.MapException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. 获取class文件
 * 2. 获取class本身声明的属性
 * 3. 调用class的静态方法
 */
public class ClazzUtil {

    private static final Logger log = LoggerFactory.getLogger(ClazzUtil.class);

    public static final String OLD_SOURCE = "# 错误发生在更新前的源码, 无法查看 \n # 否则: 请查看GIT分支版本查看";

    /**
     * Shared log message for all four invoke methods; the caught exception is passed separately so
     * its stack trace is logged.
     */
    private static final String INVOKE_ERROR = "静态方法调用失败, 原因是:";


    /**
     * Only static members exist, so instances are never needed.
     */
    private ClazzUtil() {

    }

    /**
     * 获取指定class文件
     */
    public static File getClazzPath(String clazzName) throws ClassNotFoundException, IOException {

        // Loading the class first makes an unknown name fail here with ClassNotFoundException,
        // before any file is created.
        Class<?> clazz = Class.forName(clazzName);
        // Turns the binary class name into a resource path, e.g. "com.x.Foo" becomes "com/x/Foo",
        // then "com/x/Foo.class" on the next line.
        clazzName = Pattern.compile("\\.").matcher(clazzName).replaceAll("/");
        clazzName = clazzName + ".class";
        InputStream is = null;
        OutputStream os = null;
        try {
            is = clazz.getClassLoader().getResourceAsStream(clazzName);
            // The class name becomes the temp-file prefix, and deleteOnExit removes the copy when
            // the JVM ends, so callers must not expect it to persist.
            File tempFile = File.createTempFile(clazz.getName(), ".class");
            tempFile.deleteOnExit();
            os = Files.newOutputStream(tempFile.toPath());
            byte[] buf = new byte[1024];
            // When the loader finds no such resource, the empty temp file is still returned, so
            // callers can get a zero-length file rather than an exception.
            if (null == is) {
                return tempFile;
            }
            int bufRead;
            while ((bufRead = is.read(buf)) != -1) {
                os.write(buf, 0, bufRead);
            }
            return tempFile;
        } finally {
            // Both streams are closed in finally whether copying succeeds or throws; the input is
            // closed before the output.
            if (null != is) {
                is.close();
            }
            if (null != os) {
                os.close();
            }
        }
    }

    /**
     * 获取[静态]属性
     * 这里的获取所有的属性: 默认是获取本身包含的属性
     */
    public static Field[] getAllStaticFields(Class<?> clazz) {

        // Only fields declared by clazz itself are seen, not inherited ones, and the result keeps
        // the order getDeclaredFields reports.
        Field[] fields = getAllFields(clazz);
        ArrayList<Field> fieldsList = new ArrayList<>(fields.length);
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers)) {
                fieldsList.add(field);
            }
        }
        return fieldsList.toArray(new Field[0]);
    }

    /**
     * 获取[实例]属性
     * 这里的获取所有的属性: 默认是获取本身包含的属性
     */
    public static Field[] getAllNoStaticFields(Class<?> clazz) {

        // Same declared-only scope as getAllStaticFields, keeping the complementary set, so the
        // two results together equal getAllFields.
        Field[] fields = getAllFields(clazz);
        ArrayList<Field> fieldsList = new ArrayList<>(fields.length);
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers)) {
                fieldsList.add(field);
            }
        }
        return fieldsList.toArray(new Field[0]);
    }


    public static Field[] getAllFields(Class<?> clazz) {

        return clazz.getDeclaredFields();
    }

    /**
     * Reads every declared field of clazz from target; static fields ignore target, instance
     * fields need a target of that class.
     */
    public static Map<String, Object> getAllFields2KV(Class<?> clazz, Object target) {
        Field[] fields = getAllFields(clazz);
        Map<String, Object> map = new HashMap<>();

        // The try wraps the whole loop, so the first field that fails ends reading and the map
        // returned holds only the fields read before it.
        try {
            for (Field field : fields) {
                String key = field.getName();
                boolean accessible = field.isAccessible();
                // Access is opened just for the read and restored afterwards, so private fields
                // can be read without leaving them accessible.
                field.setAccessible(true);
                Object value = field.get(target);
                field.setAccessible(accessible);
                map.put(key, value);
            }
        } catch (Exception e) {
            log.error("获取属性的键值关系失败, 原因:", e);
        }
        return map;
    }

    public static List<String> getAllParamsName(Method method) {
        // Names come from reflection; without the -parameters compiler flag they are synthetic
        // names such as arg0, arg1.
        Parameter[] parameters = method.getParameters();
        ArrayList<String> names = new ArrayList<>();
        for (Parameter parameter : parameters) {
            names.add(parameter.getName());
        }
        return names;
    }

    /**
     * 返回所有的属性的JSON的形式
     */
    public static Map<String, String> getAllFields2KVString(Class<?> clazz, Object target) {
        Map<String, Object> kv = getAllFields2KV(clazz, target);
        Map<String, String> ks = new HashMap<>();
        // Every value, including null and plain strings, is serialized to JSON text, so the map
        // pairs with setFieldsFromKVString.
        kv.forEach((k, v) -> ks.put(k, JSON.toJSONString(v)));
        return ks;
    }

    /**
     * 其实是从map中初始化我对象
     */
    public static <T> T setFieldsFromKV(Class<T> clazz, Map<String, Object> map) {

        try {
            // Needs an accessible no-argument constructor; any failure here or in a field
            // assignment surfaces as MapException.
            T t = clazz.newInstance();
            map.forEach((k, v) -> {
                try {
                    // getField finds public fields only (declared or inherited), so a key naming a
                    // private field throws and the whole call fails; the value must be assignable
                    // to the field's type.
                    clazz.getField(k).set(t, v);
                } catch (Exception e) {
                    throw new MapException(e);
                }
            });
            return t;
        } catch (Exception e) {
            throw new MapException(e);
        }
    }

    public static <T> T setFieldsFromKVString(Class<T> clazz, Map<String, String> map) {

        try {
            T t = clazz.newInstance();
            map.forEach((k, v) -> {
                // Null values are skipped, so those fields keep whatever the no-argument
                // constructor left in them.
                if (v == null) {
                    return;
                }
                try {
                    Field field = clazz.getField(k);
                    boolean accessible = field.isAccessible();
                    field.setAccessible(true);
                    // Text that is not valid JSON is stored as the raw string, which only fits
                    // String-typed fields; valid JSON is parsed into the field's declared type.
                    if (!JSON.isValid(v)) {
                        field.set(t, v);
                    } else {
                        field.set(t, JSON.parseObject(v, field.getType()));
                    }
                    field.setAccessible(accessible);
                } catch (Exception e) {
                    throw new MapException(e);
                }
            });
            return t;
        } catch (Exception e) {
            throw new MapException(e);
        }
    }

    /**
     * 调用class的静态方法
     * 调用失败时记录日志并返回null
     */
    public static Object invokeStatic(Class<?> clazz, String methodName, Object... args) {

        try {
            // The method is the one whose parameters accept the given arguments.
            return MethodUtils.getMatchingMethod(clazz, methodName, ClassUtils.toClass(args)).invoke(null, args);
        } catch (Exception e) {
            log.error(INVOKE_ERROR, e);
            return null;
        }
    }

    /**
     * 调用class的静态方法
     * 调用失败时记录日志并返回null
     */
    public static Object invokeStatic(Class<?> clazz, String methodName, List<Class<?>> argsClazz, Object... args) {

        try {
            Class<?>[] clazzArray = argsClazz.toArray(new Class[0]);
            // getDeclaredMethod needs the exact parameter types and sees only methods declared on
            // clazz itself, not inherited ones; passing null as the receiver works only for static
            // methods.
            return clazz.getDeclaredMethod(methodName, clazzArray).invoke(null, args);
        } catch (Exception e) {
            log.error(INVOKE_ERROR, e);
            return null;
        }
    }

    /**
     * 如果想调用实例化方法或者非静态方法可以考虑这个
     */
    public static Object invokeNonStatic(Class<?> clazz, Object target, String methodName, Object... args) {

        try {
            // Same lookup and error handling as the matching invokeStatic, but the method runs on
            // target.
            return MethodUtils.getMatchingMethod(clazz, methodName, ClassUtils.toClass(args)).invoke(target, args);
        } catch (Exception e) {
            log.error(INVOKE_ERROR, e);
            return null;
        }
    }

    /**
     * 如果想调用实例化方法或者非静态方法可以考虑这个
     */
    public static Object invokeNonStatic(Class<?> clazz, Object target, String methodName, List<Class<?>> argsClazz, Object... args) {

        try {
            Class<?>[] clazzArray = argsClazz.toArray(new Class[0]);
            // Same exact-type, declared-only lookup as the list-based invokeStatic, invoked on
            // target.
            return clazz.getDeclaredMethod(methodName, clazzArray).invoke(target, args);
        } catch (Exception e) {
            log.error(INVOKE_ERROR, e);
            return null;
        }
    }

    /**
     * 根据方法名称及参数名称获取对应的方法
     *
     * @param source     源
     * @param methodName 方法名称
     * @param methodArgs 方法参数
     * @return {@link String }
     */
    public static String filterMethodSource(String source, String methodName, List<String> methodArgs) throws ClassNotFoundException {

        // A missing name or source is reported as ClassNotFoundException, the same checked
        // exception the signature already declares.
        if (StringUtils.isEmpty(methodName) || StringUtils.isEmpty(source)) {
            throw new ClassNotFoundException();
        }

        ParserConfiguration parserConfiguration = new ParserConfiguration();
        JavaParser javaParser = new JavaParser(parserConfiguration);
        ParseResult<CompilationUnit> parse = javaParser.parse(source);
        Optional<CompilationUnit> result = parse.getResult();
        // A one-element array lets the anonymous visitor store its result, since captured locals
        // must be effectively final.
        String[] res = new String[1];
        // If parsing produced no tree, nothing is visited and null is returned.
        if (result.isPresent()) {
            CompilationUnit cu = result.get();
            cu.accept(new VoidVisitorAdapter<Void>() {
                @Override
                public void visit(MethodDeclaration methodDeclaration, Void arg) {
                    // Once a method has matched, every later visit returns at once, so the first
                    // match in traversal order wins.
                    if (StringUtils.isNotEmpty(res[0])) {
                        return;
                    }
                    if (methodName.equals(methodDeclaration.getNameAsString())) {
                        // Matching uses parameter names only, not types, so overloads that differ
                        // only in types cannot be told apart.
                        List<String> args = methodDeclaration.getParameters().stream().map(parameter -> parameter.getName().getIdentifier()).collect(Collectors.toList());
                        // 先比较参数个数是否相同
                        if (args.size() == methodArgs.size()) {
                            // 再比较参数是否相同
                            Collections.sort(methodArgs);
                            // Both lists are sorted in place so the comparison ignores order, e.g.
                            // methodArgs [b, a] matches a method declared (a, b); the caller's
                            // list must therefore be modifiable and is left sorted.
                            Collections.sort(args);
                            for (int i = 0; i < args.size(); i++) {
                                if (!args.get(i).equals(methodArgs.get(i))) {
                                    // A name mismatch returns without descending, so methods
                                    // nested inside this one's body are not searched.
                                    return;
                                }
                            }
                            // toString prints the declaration from the parsed tree, so formatting
                            // may differ from the input text.
                            res[0] = methodDeclaration.toString();
                        }
                    }

                    // Descending further finds methods declared inside other methods' bodies, such
                    // as in anonymous classes.
                    super.visit(methodDeclaration, arg);
                }
            }, null);
        }
        return res[0];
    }
}
