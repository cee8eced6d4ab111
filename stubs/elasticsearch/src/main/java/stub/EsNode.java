/*
 * Starts an embedded Elasticsearch node with fixed local settings, lets key=value arguments
 * override them, and keeps the main thread waiting until a shutdown hook has closed the node.
 */
package stub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.mapper.MapperExtrasPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.reindex.ReindexPlugin;
import org.elasticsearch.search.aggregations.matrix.MatrixAggregationPlugin;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Launcher of a real single-node Elasticsearch 7.17 (server jar and classpath plugins from Maven Central),
 * HTTP on 127.0.0.1:9200. Usage: java -cp CP stub.EsNode [setting=value ...]
 */
public class EsNode extends Node {

    EsNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "es-local"),
              List.of(Netty4Plugin.class, MapperExtrasPlugin.class, MatrixAggregationPlugin.class, ReindexPlugin.class),
              true);
    }

    public static void main(String[] args) throws Exception {
        Settings.Builder b = Settings.builder()
                .put("path.home", "/tmp/es-local")
                .put("cluster.name", "es-local")
                .put("node.name", "es-local")
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", "9200")
                .put("transport.port", "9300-9399")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", "false");
        for (String a : args) {
            int i = a.indexOf('=');
            b.put(a.substring(0, i), a.substring(i + 1));
        }
        Node node = new EsNode(b.build());
        CountDownLatch closed = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closed.countDown();
        }));
        node.start();
        System.out.println("ES_NODE_STARTED");
        closed.await();
    }
}
