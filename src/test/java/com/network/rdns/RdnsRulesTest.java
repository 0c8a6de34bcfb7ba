/*
 * Tests RdnsApi's behaviour before any successful initialize: lookup results, parsing of an
 * entry's address string, and mapping from numeric ids to events.
 */
package com.network.rdns;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules RDNS rests on, with no engine started.
 */
public class RdnsRulesTest {

    @Test
    public void beforeInitializeLookupIsUnexpectedAndEmptySeedPathRefused() {
        AtomicReference<RdnsApi.RdnsEntry> entry = new AtomicReference<>();
        // The callback must run before this call returns, because entry is read on the next line
        // with no wait.
        RdnsApi.dnsGetHostByNameAsync("localhost", 5, (domain, e) -> entry.set(e));
        assertEquals(RdnsApi.RdnsEvent.UNEXPECTED, entry.get().getEvent());
        assertTrue(entry.get().isFailed());
        // An empty seed path makes initialize return false, even with a boot domain set.
        assertFalse(RdnsApi.initialize(new RdnsParams.Builder().seedPath("").bootDomains("boot.example").build()));
    }

    @Test
    public void entryParsesCnameAndAddressList() {
        // A "cname:" prefix marks the record as CNAME and is stripped, leaving "alias.example" as
        // the address string.
        RdnsApi.RdnsEntry cname = new RdnsApi.RdnsEntry("d", RdnsApi.RdnsEvent.DNS_END_EVENT, "cname:alias.example");
        assertEquals(RdnsApi.RecordType.CNAME, cname.getRecordType());
        assertEquals("alias.example", cname.getIpAddrString());
        // Without the prefix the record is type A, and the comma-separated string splits into an
        // ordered list.
        RdnsApi.RdnsEntry a = new RdnsApi.RdnsEntry("d", RdnsApi.RdnsEvent.DNS_END_EVENT, "127.0.0.2,127.0.0.3");
        assertEquals(RdnsApi.RecordType.A, a.getRecordType());
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), a.getAddrList());
    }

    @Test
    public void eventIdsMapToPublicEvents() {
        assertEquals(RdnsApi.RdnsEvent.CACHE_HIT_EVENT, RdnsApi.RdnsEvent.get(1));
        assertEquals(RdnsApi.RdnsEvent.DNS_END_EVENT, RdnsApi.RdnsEvent.get(2));
        // Ids 2 and 4 both map to DNS_END_EVENT.
        assertEquals(RdnsApi.RdnsEvent.DNS_END_EVENT, RdnsApi.RdnsEvent.get(4));
        assertEquals(RdnsApi.RdnsEvent.DHT_END_EVENT, RdnsApi.RdnsEvent.get(5));
        // An empty address string still gives type A and size 0, and id -1 is shown as eventId =
        // -1.
        assertEquals("RdnsEntry[domain = d, eventId = -1, type = A, ipAddrString = , size = 0]",
                new RdnsApi.RdnsEntry("d", RdnsApi.RdnsEvent.get(-1), "").toString());
    }
}
