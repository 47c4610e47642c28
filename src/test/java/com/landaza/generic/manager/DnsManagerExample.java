/*
 * Without a keys property, only SERVER_URL is asked. Each key waits within find's bounded wait,
 * and several answers for one key are joined with commas.
 */
package com.landaza.generic.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The caller's part, run by hand (see README): prints the answer for each key of -Dkeys.
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {

    @Test
    public void printUrls() throws Exception {
        for (String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
            System.out.println(key + ": " + String.join(", ", DnsManagerTest.find(key, true)));
        }
    }
}
