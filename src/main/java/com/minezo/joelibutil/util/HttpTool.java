/*
 * Declares Spring ResponseEntity byte builders for a file and for an error, plus GET, PUT, DELETE
 * and POST calls that each take a URL and a bean and return a String.
 */
package com.minezo.joelibutil.util;

import java.io.UnsupportedEncodingException;

import org.springframework.http.ResponseEntity;

public interface HttpTool {

    // 由于本方法描述实在spring的Springboot 所以着重导包
    ResponseEntity<byte[]> fstRespFile(byte[] fileDataBytes, String fileName) throws UnsupportedEncodingException;

    ResponseEntity<byte[]> fstError();

    String doGet(String url, Object bean);

    String doPut(String url, Object bean);

    String doDelete(String url, Object bean);

    String doPost(String url, Object bean);


}
