/*
 * Checks that NavigatorSet's array round-trips through Gson under the JSON key a, both when
 * written and when read.
 */
package com.midara.core;

import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class NavigatorSetTest {

    @Test
    public void gsonReadsAndWritesUnderKeyA() {
        NavigatorSet set = new NavigatorSet();
        set.setNavigatorArray(new String[]{"n1", "n2"});
        assertEquals("{\"a\":[\"n1\",\"n2\"]}", new Gson().toJson(set));
        assertArrayEquals(new String[]{"n3"}, new Gson().fromJson("{\"a\":[\"n3\"]}", NavigatorSet.class).getNavigatorArray());
    }
}
