/*
 * Starts RDNS alone through RdnsApi and checks lookups by the order of events. Each lookup adds
 * its entry, as domain, event and IP string, and then its rdns metric to one shared queue. DNS
 * lookups report mode=0 and DHT lookups mode=1, with num the count of addresses returned. A later
 * PctApi.initialize is checked not to start PCT.
 */
package com.network.rdns;

import com.midara.core.api.PctApi;
import com.midara.core.api.PctParams;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * RDNS started alone on the engine stand-in.
 */
public class RdnsApiTest {
    private static Path workPath;
    // Entries and metrics in the order they arrive; each lookup's metric follows its entry.
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private static final RdnsApi.RdnsCallBack callBack = (domain, entry) -> events.add(domain + " " + entry.getEvent() + " " + entry.getIpAddrString());

    @BeforeClass
    public static void setUp() throws Exception {
        RdnsApi.loadSo(new File("target/libpct_engine.so").getAbsolutePath(), null);
        workPath = Files.createTempDirectory("rdns");
        // Initialized once for all tests. Its metric callback feeds the same queue as the lookup
        // callback, which is what makes each entry's place before its metric visible.
        assertTrue(RdnsApi.initialize(new RdnsParams.Builder().workPath(workPath.toString()).seedPath("seeds")
                .bootDomains("boot.example").vnoId("7").resHash("h1")
                .metricCallBack((name, metric) -> events.add(name + " " + metric)).build()));
    }

    private static String next() throws InterruptedException {
        // Returns null after 5 s with no event, and the comparing assertEquals then fails.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initializeAndSettingsReachTheEngine() throws Exception {
        // A second initialize with empty fields still returns true. The log check only looks for
        // the first call's line, whose logServer is empty because none was set.
        assertTrue(RdnsApi.initialize(new RdnsParams.Builder().seedPath("").bootDomains("").build()));
        RdnsApi.updateConfig("{\"k\":1}");
        String log = new String(Files.readAllBytes(workPath.resolve("engine.log")));
        assertTrue(log.contains("initialize workPath=" + workPath
                + " logServer= params=RDNS_SEEDER_PATH=seeds&RDNS_BOOT_DOMAINS=boot.example&VNO_ID=7&r_hash=h1\n"));
        assertTrue(log.contains("updateConfig {\"k\":1}\n"));
        assertEquals("pct-engine-stub-1.0", RdnsApi.getVersion());
        // PCT started after RDNS alone is not marked initialized.
        PctApi.initialize(new PctParams.Builder().networkType(PctApi.NetworkType.NONE)
                .trackerDomains("t.example").seederProxyDomains("s.example").build());
        assertFalse(PctApi.isIsInitialize());
    }

    @Test
    public void repeatedDnsLookupIsCacheHit() throws Exception {
        // A URL is reduced to its host: the metric names LOCALHOST, and the later lookup of plain
        // localhost hits the cache filled here.
        RdnsApi.dnsGetHostByNameAsync("http://localhost:8080", 5, callBack);
        assertEquals("http://localhost:8080 DNS_END_EVENT 127.0.0.1", next());
        assertEquals("rdns {domain=LOCALHOST, mode=0, num=1}", next());
        RdnsApi.dnsGetHostByNameAsync("localhost", 5, callBack);
        assertEquals("localhost CACHE_HIT_EVENT 127.0.0.1", next());
        assertEquals("rdns {domain=LOCALHOST, mode=0, num=1}", next());
    }

    @Test
    public void dhtLookupLeavesBlackIpOut() throws Exception {
        RdnsApi.dhtGetHostByNameAsync("localhost", 5, callBack);
        assertEquals("localhost DHT_END_EVENT 127.0.0.1", next());
        assertEquals("rdns {domain=LOCALHOST, mode=1, num=1}", next());
        RdnsApi.dhtGetHostByNameAsync("localhost", 5, callBack, "127.0.0.1");
        assertEquals("localhost DHT_END_EVENT ", next());
        assertEquals("rdns {domain=LOCALHOST, mode=1, num=0}", next());
    }

    @Test
    public void syncLookupsAndTheirMetric() throws Exception {
        // Sync lookups through RdnsJni return the entry directly and still put their metric on the
        // queue; null leaves no address out.
        RdnsApi.RdnsEntry dns = RdnsJni.getInstance().dnsGetHostByNameSync("127.0.0.2", 5, null);
        assertEquals(RdnsApi.RdnsEvent.DNS_END_EVENT, dns.getEvent());
        assertEquals("127.0.0.2", dns.getIpAddrString());
        assertEquals("rdns {domain=127.0.0.2, mode=0, num=1}", next());
        // When the one address found is the one left out, the entry is marked failed and num is 0.
        RdnsApi.RdnsEntry dht = RdnsJni.getInstance().dhtGetHostByNameSync("127.0.0.3", 5, "127.0.0.3");
        assertEquals(RdnsApi.RdnsEvent.DHT_END_EVENT, dht.getEvent());
        assertTrue(dht.isFailed());
        assertEquals("rdns {domain=127.0.0.3, mode=1, num=0}", next());
    }
}
