/*
 * Spring bean named httpTool that forwards to HttpUtils. Two methods build byte-array
 * ResponseEntity objects, one for a file and one for an error, and four send GET, POST, PUT or
 * DELETE calls. Each of these four takes a URL and a param object and returns a String.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.HttpTool;
import com.minezo.joelibutil.util.orign.HttpUtils;

import java.io.UnsupportedEncodingException;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component("httpTool")
public class HttpToolImpl implements HttpTool {
    /**
     * bytes and filename go to HttpUtils together, and the checked UnsupportedEncodingException is
     * rethrown to the caller.
     */
    @Logging
    public ResponseEntity<byte[]> fstRespFile(byte[] bytes, String filename) throws UnsupportedEncodingException {
        return HttpUtils.fstRespFile(bytes, filename);
    }

    @Logging
    public ResponseEntity<byte[]> fstError() {
        return HttpUtils.fstError();
    }

    /**
     * param is an untyped Object. All four verb methods share this signature and leave its
     * conversion to HttpUtils.
     */
    @Logging
    public String doGet(String URL, Object param) {
        return HttpUtils.doGet(URL, param);
    }

    @Logging
    public String doPost(String URL, Object param) {
        return HttpUtils.doPost(URL, param);
    }

    @Logging
    public String doPut(String URL, Object param) {
        return HttpUtils.doPut(URL, param);
    }

    @Logging
    public String doDelete(String URL, Object param) {
        return HttpUtils.doDelete(URL, param);
    }
}
