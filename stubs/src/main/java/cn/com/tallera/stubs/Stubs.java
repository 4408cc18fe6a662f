package cn.com.tallera.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.InputStream;
import java.util.Properties;

/**
 * Starts every stand-in on the port that stubs.properties gives it, and keeps them running; MongoDB is the served
 * mongo-java-server with its in-memory backend.
 */
public class Stubs {

    public static void main(String[] args) throws Exception {
        Properties ports = new Properties();
        try (InputStream in = Stubs.class.getResourceAsStream("/stubs.properties")) {
            ports.load(in);
        }
        new UserCentreStub(Integer.parseInt(ports.getProperty("usercentre.port"))).start();
        new ConsulStub(Integer.parseInt(ports.getProperty("consul.port"))).start();
        new GisNodeStub(Integer.parseInt(ports.getProperty("gisnode1.port")), "/gisnode1.properties").start();
        new GisNodeStub(Integer.parseInt(ports.getProperty("gisnode2.port")), "/gisnode2.properties").start();
        GatewayStub gateway = new GatewayStub(ports.getProperty("gateway.host"), Integer.parseInt(ports.getProperty("gateway.port")));
        gateway.start();
        gateway.registerIn("http://127.0.0.1:" + ports.getProperty("consul.port"), ports.getProperty("gateway.host"));
        new NodeExporterStub(Integer.parseInt(ports.getProperty("nodeexporter.port"))).start();
        new BigDataStub(Integer.parseInt(ports.getProperty("bigdata.port"))).start();
        new LokiStub(Integer.parseInt(ports.getProperty("loki.port"))).start();
        // Data lives only in memory and ends with the process.
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", Integer.parseInt(ports.getProperty("mongodb.port")));
        System.out.println("stand-ins started: " + ports);
    }

}
