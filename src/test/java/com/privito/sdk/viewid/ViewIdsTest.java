/*
 * Calls ViewIds.generateId 100 times and requires every id to be above zero. Collecting the ids in
 * a set and expecting 100 entries proves that no id repeats within the run.
 */
package com.privito.sdk.viewid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ViewIdsTest {

    @Test
    public void everyIdIsPositiveAndNew() {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            int id = ViewIds.generateId();
            assertTrue(id > 0);
            ids.add(id);
        }
        assertEquals(100, ids.size());
    }
}
