/*
 * Exports heap dumps of this JVM as two read-only attributes of a Spring-managed MBean, the one
 * JMXClient reads through HEAP_DUMP. Both getters have the HotSpot diagnostic MXBean dump live
 * objects to a new temporary .hprof path. getHeapDump copies that file into a byte array and then
 * hands it to FileUtil.cleanup, while getHeapDumpFile returns the File itself.
 */
package com.minezo.joelibutil.mbean;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.orign.FileUtil;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource(objectName = "com.minezo.joelibutil:type=HeapObject,name=JoeLibHeapObjectMBean")
@Component
public class JoeLibHeapObjectMBean {
    @ManagedAttribute
    @Logging
    public byte[] getHeapDump() throws IOException {
        File tempFile = null;
        InputStream is = null;
        try(ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
            HotSpotDiagnosticMXBean platformMXBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            // createTempFile reserves a unique name but also creates the file, and dumpHeap throws
            // IOException when its target exists, so the path must be free again before the dump.
            tempFile = File.createTempFile(IDUtils.getIdFromUUID(), ".hprof");
            String path = tempFile.getPath();
            FileUtil.cleanup(tempFile);
            platformMXBean.dumpHeap(path, true);
            is = Files.newInputStream(Paths.get(path));
            byte[] buff = new byte[1024];
            int readBuf = -1;
            // The whole dump is buffered in memory, reading up to 1024 bytes at a time.
            while ((readBuf = is.read(buff)) != -1) {
                bos.write(buff, 0, readBuf);
            }
            bos.flush();
            return bos.toByteArray();
        } finally {
            // Runs on failure too, closing the stream before the file is passed to cleanup.
            if (is != null) is.close();
            if (tempFile != null) FileUtil.cleanup(tempFile);
        }
    }

    @ManagedAttribute
    @Logging
    public File getHeapDumpFile() throws IOException {
        HotSpotDiagnosticMXBean platformMXBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        File tempFile = File.createTempFile(IDUtils.getIdFromUUID(), ".hprof");
        String path = tempFile.getPath();
        FileUtil.cleanup(tempFile);
        platformMXBean.dumpHeap(path, true);
        return tempFile;
    }
}
