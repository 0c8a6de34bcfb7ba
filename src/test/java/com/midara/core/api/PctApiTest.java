/*
 * Starts a local HTTP server serving a fixed file, loads the engine library and initializes PCT
 * once for all tests. The tests check that settings reach the engine's log in workPath. They check
 * that requests return the file in ALL_END and PIECE modes, and an error for a closed port. They
 * also check that engine metrics reach the metric callback. The metric and SLA callbacks feed
 * static queues shared by every test, so a test must skip entries that belong to other tasks.
 */
package com.midara.core.api;

import com.midara.core.PctEngine;
import com.midara.core.task.TaskOptions;
import com.network.rdns.RdnsApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * PCT started from PctParams on the engine stand-in, sending requests to a local server.
 */
public class PctApiTest {
    /**
     * 19 bytes repeated 2000 times gives 38000 bytes, long enough for PIECE mode to return more
     * than two pieces.
     */
    private static final byte[] FILE = "served by the test\n".repeat(2000).getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;
    private static Path workPath;
    private static final BlockingQueue<String> metrics = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Map<String, Object>> slas = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, FILE.length);
            exchange.getResponseBody().write(FILE);
            exchange.close();
        });
        server.start();
        PctApi.loadSo(new File("target/libpct_engine.so").getAbsolutePath(), null);
        workPath = Files.createTempDirectory("pct");
        PctParams params = new PctParams.Builder().appChannel("ch").token("tk").key("ky")
                .networkType(PctApi.NetworkType.MOBILE_NET).seedPath("seeds").bootDomains("boot.example")
                .trackerDomains("t1.example,t2.example").seederProxyDomains("s.example").taskTimeoutLockSec(9)
                .resHash("h1").slaCallBack(slas::add).build();
        // The log checks below expect the workPath, logServer and vnoId set here, so these reach
        // params before initialize.
        new PctParams.SdkBuilder(params).workPath(workPath.toString()).logServer("log.example").vnoId("7")
                .metricCallBack((name, metric) -> metrics.add(name + " " + metric));
        PctApi.initialize(params);
        // Waits at most 500 × 10 ms = 5 s for a connection, then continues either way.
        for (int i = 0; i < 500 && !PctEngine.getInstance().isConnected(); i++) {
            Thread.sleep(10);
        }
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    private static String engineLog() throws Exception {
        return new String(Files.readAllBytes(workPath.resolve("engine.log")), StandardCharsets.UTF_8);
    }

    private static PctRequest get(int port) {
        return new PctRequest().option(TaskOptions.OPTION_HOST, "127.0.0.1")
                .option(TaskOptions.OPTION_PORT, String.valueOf(port))
                .option(TaskOptions.OPTION_CGI_PATH, "/file").option(TaskOptions.OPTION_HTTP_METHOD, "GET");
    }

    // Collects a task's pieces until the one with isEnd.
    private static class Pieces implements PctApi.ITaskCallBack {
        /**
         * A copy-on-write list is used because onData may run on another thread while body() reads
         * the list.
         */
        final List<PctResponse> list = new CopyOnWriteArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        volatile long taskId;

        @Override
        public void onData(long taskId, PctResponse response, boolean isEnd) {
            this.taskId = taskId;
            list.add(response);
            if (isEnd) end.countDown();
        }

        byte[] body() throws Exception {
            // Fails the test if the final piece does not arrive within 10 s.
            assertTrue(end.await(10, TimeUnit.SECONDS));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (PctResponse piece : list) all.write(piece.getData());
            byte[] reply = all.toByteArray();
            // Keeps only the last FILE.length bytes, dropping whatever precedes the body: from a
            // 38120-byte reply it keeps bytes 120 to 38120.
            return java.util.Arrays.copyOfRange(reply, reply.length - FILE.length, reply.length);
        }
    }

    @Test
    public void initializeAndSettingsReachTheEngine() throws Exception {
        assertEquals("pct-engine-stub-1.0", PctApi.getVersion());
        // The log check below expects NON_MOBILE_NET as stb and the null log server as an empty
        // value.
        PctApi.updateNetworkType(PctApi.NetworkType.NON_MOBILE_NET);
        PctApi.updateLogServer(null);
        PctApi.updateConfig("{\"k\":1}");
        // A second initialize is refused: the engine sees one.
        PctApi.initialize(new PctParams.Builder().networkType(PctApi.NetworkType.NONE)
                .trackerDomains("t.example").seederProxyDomains("s.example").build());
        String log = engineLog();
        // With limit -1, n occurrences split into n + 1 parts, so 2 means the engine logged
        // exactly one initialize.
        assertEquals(2, log.split("initialize workPath=", -1).length);
        // The setUp initialize must open the log, with its fields in this order. The params are
        // then checked only for presence, not for order.
        assertTrue(log.startsWith("initialize workPath=" + workPath + " logServer=log.example token=tk appKey=ky"
                + " trackerDomains=t1.example,t2.example seederProxyDomains=s.example params="));
        for (String param : new String[]{"HARDWARE_TYPE=mobile", "APP_CHANNEL=ch", "RDNS_SEEDER_PATH=seeds",
                "RDNS_BOOT_DOMAINS=boot.example", "VNO_ID=7", "TASK_TM_LOCK_SEC=9", "r_hash=h1"}) {
            assertTrue(param, log.contains(param));
        }
        // The three updates must appear as consecutive lines in the order they were called.
        assertTrue(log.contains("\nupdateNetworkType stb\nupdateLogServer \nupdateConfig {\"k\":1}\n"));
    }

    @Test
    public void allEndDeliversOneResponseAndItsSla() throws Exception {
        Pieces pieces = new Pieces();
        // Without a response type the reply arrives as one DONE piece, and its task id matches the
        // one returned.
        long taskId = PctApi.httpRequest(get(server.getAddress().getPort()), pieces);
        assertArrayEquals(FILE, pieces.body());
        assertEquals(1, pieces.list.size());
        assertEquals(TaskOptions.FINISH_FLAG_DONE, pieces.list.get(0).getCode());
        assertEquals(taskId, pieces.taskId);
        Map<String, Object> sla;
        // Other tests' tasks also report SLAs into the shared queue, so entries are skipped until
        // this task's arrives. A 5 s poll timeout yields null, and the test then ends with an
        // exception.
        do {
            sla = slas.poll(5, TimeUnit.SECONDS);
        } while (!sla.get("taskId").equals(taskId));
        // The SLA's responseBytes must equal the length of the one piece delivered.
        assertEquals(pieces.list.get(0).getData().length, sla.get("responseBytes"));
    }

    @Test
    public void pieceDeliversPiecesThenEnd() throws Exception {
        Pieces pieces = new Pieces();
        PctApi.httpRequest(get(server.getAddress().getPort()), PctApi.RspType.PIECE, 5, pieces);
        assertArrayEquals(FILE, pieces.body());
        // PIECE mode spreads the 38000 bytes over several pieces and closes with an empty piece
        // marked as the end.
        assertTrue(pieces.list.size() > 2);
        assertEquals(0, pieces.list.get(pieces.list.size() - 1).getData().length);
    }

    @Test
    public void closedPortEndsWithError() throws Exception {
        int port;
        // Binds a free port and closes it at once, so the request meets a port nobody listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Pieces pieces = new Pieces();
        PctApi.httpRequest(get(port), PctApi.RspType.ALL_END, 5, pieces);
        assertTrue(pieces.end.await(10, TimeUnit.SECONDS));
        // The first piece already carries FINISH_FLAG_ERROR.
        assertEquals(TaskOptions.FINISH_FLAG_ERROR, pieces.list.get(0).getCode());
    }

    @Test
    public void engineMetricReachesCallback() throws Exception {
        // An RDNS lookup's metric reaches the metric callback given to PctParams, through PctJni
        // and PctEngine. DHT lookups report mode=1, with the domain upper-cased.
        RdnsApi.dhtGetHostByNameAsync("localhost", 5, (domain, entry) -> { });
        assertEquals("rdns {domain=LOCALHOST, mode=1, num=1}", metrics.poll(5, TimeUnit.SECONDS));
    }
}
