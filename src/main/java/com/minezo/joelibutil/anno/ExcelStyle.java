/*
 * Runtime annotation for types or fields that carries Apache POI cell style settings: font size,
 * font name, bold, color, horizontal and vertical alignment, bottom border and text wrapping. When
 * an element is not set, it falls back to a bold black Arial at size 14, centred both ways, with a
 * thin bottom border and wrapping on.
 */
package com.minezo.joelibutil.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * <p>
 * excel单元格样式的注解
 * <p>
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelStyle {
    short fontSize() default 14;

    String fontName() default "Arial";

    boolean bold() default true;

    IndexedColors color() default IndexedColors.BLACK;

    HorizontalAlignment horizontalAlignment() default HorizontalAlignment.CENTER;

    VerticalAlignment verticalAlignment() default VerticalAlignment.CENTER;

    // Only the bottom border can be set here.
    BorderStyle borderBottom() default BorderStyle.THIN;

    boolean warpText() default true;

}
