/*
 * Checks that RecentChecksStore keeps its entries across instances, holds at most MAX_ENTRIES of
 * them and puts the newest first. Robolectric supplies the application Context that the store is
 * built with.
 */
package com.velrilor.sofileopener;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentChecksStoreTest {

    @Test
    public void keepsTheNewestEntriesFirstUpToTheBound() {
        RecentChecksStore store = new RecentChecksStore(RuntimeEnvironment.getApplication());
        for (int i = 0; i < RecentChecksStore.MAX_ENTRIES + 2; i++) {
            store.add("SO: lib" + i + ".so");
        }
        // A fresh store reads back what the first one wrote, so this checks the saved state rather
        // than one object's memory.
        List<String> entries = new RecentChecksStore(RuntimeEnvironment.getApplication()).load();
        assertEquals(RecentChecksStore.MAX_ENTRIES, entries.size());
        // Entries lib0 to lib(MAX_ENTRIES+1) were added, so the last one added must come first.
        assertEquals("SO: lib" + (RecentChecksStore.MAX_ENTRIES + 1) + ".so", entries.get(0));
        // The two oldest entries, lib0 and lib1, are dropped, which leaves lib2 as the oldest
        // entry kept, at the last index.
        assertEquals("SO: lib2.so", entries.get(RecentChecksStore.MAX_ENTRIES - 1));
    }
}
