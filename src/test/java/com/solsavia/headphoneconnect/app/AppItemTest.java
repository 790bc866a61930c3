/*
 * Checks AppItem ordering under Collections.sort, driven by the sort and direction fields, and
 * checks AppItem equality. The sort test reuses one list, so each call starts from the previous
 * call's order.
 */
package com.solsavia.headphoneconnect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppItemTest {

    private static AppItem app(String name, String packageName, long size, long time, int index) {
        AppItem item = new AppItem();
        item.setAppName(name);
        item.setPackagename(packageName);
        item.setSize(size);
        item.setTime(time);
        item.setIndex(index);
        return item;
    }

    /**
     * Comparison reads sort and direction from the items themselves, so both are written to every
     * item before sorting in place.
     */
    private static List<String> sorted(List<AppItem> items, int sort, int direction) {
        for (AppItem item : items) {
            item.setSort(sort);
            item.setDirection(direction);
        }
        Collections.sort(items);
        List<String> names = new ArrayList<>();
        for (AppItem item : items) names.add(item.getAppName());
        return names;
    }

    @Test
    public void recommendedComeFirstThenSortAndDirectionWithIndexNeverReversed() {
        AppItem radio = app("radio", "org.c", 30, 1, 0);
        List<AppItem> items = new ArrayList<>(Arrays.asList(app("Clock", "org.b", 10, 3, 2), app("alarm", "org.d", 20, 2, 1), radio));
        // Sort 0 compares names without case: 'alarm' comes before 'Clock' even though uppercase C
        // precedes lowercase a in character order.
        assertEquals(Arrays.asList("alarm", "Clock", "radio"), sorted(items, 0, 0));
        assertEquals(Arrays.asList("radio", "Clock", "alarm"), sorted(items, 0, 1));
        // Sort 1 follows the packages org.b, org.c, org.d. Sorts 2 and 3 give one order here
        // because size falls as time rises. Sort 4 keeps index order 0, 1, 2 even with direction
        // 1.
        assertEquals(Arrays.asList("Clock", "radio", "alarm"), sorted(items, 1, 0));
        assertEquals(Arrays.asList("radio", "alarm", "Clock"), sorted(items, 2, 1));
        assertEquals(Arrays.asList("radio", "alarm", "Clock"), sorted(items, 3, 0));
        assertEquals(Arrays.asList("radio", "alarm", "Clock"), sorted(items, 4, 1));

        radio.setRecommended(true);
        assertEquals(Arrays.asList("radio", "Clock", "alarm"), sorted(items, 0, 1));
        // radio stays first in both directions although its name sorts last, so a recommended item
        // leads and is not reversed.
        assertEquals(Arrays.asList("radio", "alarm", "Clock"), sorted(items, 0, 0));
    }

    @Test
    public void equalByPackageOrByNameWhenAPackageIsEmpty() {
        assertEquals(app("Music", "org.a", 0, 0, 0), app("Other name", "org.a", 1, 1, 1));
        assertNotEquals(app("Music", "org.a", 0, 0, 0), app("Music", "org.b", 0, 0, 0));
        assertEquals(app("Recommended", "", 0, 0, 0), app("Recommended", "", 0, 0, 0));
        assertNotEquals(app("Recommended", "", 0, 0, 0), app("Other", "", 0, 0, 0));
    }
}
