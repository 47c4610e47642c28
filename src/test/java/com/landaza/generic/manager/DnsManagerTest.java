/*
 * Checks DnsManager's URL lookups through its callback. find collects every URL or error the
 * callback reports into a list, so each test compares exact answers. Built-in keys answer during
 * the call itself, while DNS keys need the main looper idled. Errors appear as the code followed
 * by the message: -2 for a key with no record and -1 when offline.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs against the DNS stand-in of stubs/dnsmasq.conf, which .ci/run starts.
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    @Before
    public void forgetEarlierLookups() throws Exception {
        // This reset runs before every test because the singleton and the static cache would
        // otherwise carry answers from one test into the next. getDeclaredField throws if
        // DnsManager has no fields with these names.
        java.lang.reflect.Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new java.util.HashMap<String, String>());
    }

    // Asks for the key, then lets the lookup finish until an answer comes, within a bounded wait.
    static List<String> find(String key, boolean waitForAnswer) throws InterruptedException {
        final List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                // The error is flattened into one string with the code first, so a list equality
                // check covers errors and URLs alike. For example, code -1 gives "-1 No internet
                // connection."
                answers.add(code + " " + message);
            }
        });
        // Polls at most 200 times, 50 ms apart, which is about ten seconds, and idles the main
        // looper each time so callbacks posted to it run. When waitForAnswer is false the loop
        // never runs, so only answers delivered during the call count.
        for (int i = 0; waitForAnswer && answers.isEmpty() && i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    @Test
    public void answersBuiltInDefaultAtOnce() throws Exception {
        // With no waiting and no looper idling, this default must arrive during the call itself.
        assertEquals(List.of("https://www.client-portal.example/page.php?id=-200"), find(DnsManager.MY_ACCOUNT_URL, false));
    }

    @Test
    public void recordsAnswerAndOverrideDefaults() throws Exception {
        assertEquals(List.of("https://chat.client-portal.example/?from=dns"), find("chatUrl", true));
        // This is asked without waiting after the chatUrl lookup, so the records fetched then must
        // already answer SERVER_URL in place of its default.
        assertEquals(List.of("https://records.client-portal.example/"), find(DnsManager.SERVER_URL, false));
    }

    @Test
    public void missingKeyIsAnErrorThatTellsConnectedFromOffline() throws Exception {
        assertEquals(List.of("-2 No URL for nowhereUrl in the DNS records of dns-config.example."), find("nowhereUrl", true));
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the active network makes the same missing key report -1 instead of -2.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(List.of("-1 No internet connection."), find("nowhereUrl", true));
    }

    @Test
    public void recordWithNoUrlOrAnotherHostIsMissingEvenOnceCached() throws Exception {
        find("chatUrl", true);
        // Even with chatUrl's records cached, these keys still get the -2 error.
        assertEquals(List.of("-2 No URL for helpUrl in the DNS records of dns-config.example."), find("helpUrl", true));
        assertEquals(List.of("-2 No URL for newsUrl in the DNS records of dns-config.example."), find("newsUrl", true));
    }
}
