/*
 * Resolves named service URLs for the app. A static map is seeded with built-in defaults on the
 * first getInstance call. findUrlFromDns answers from that map at once when it can, and it always
 * starts a background TXT lookup of the config domain. The background task turns each record into
 * a key and a URL, keeping the URL only if it is https on the allowed domain. It hands the map
 * back on the main thread, where it is merged into the shared map and used to answer callers still
 * waiting.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    private static DnsManager instance;

    /**
     * Extra lookup attempts after the first one fails or finds nothing, so up to 11 queries in
     * all.
     */
    private final static int retryCount = 10;
    public final static String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public final static String SERVER_API_URL = "serverAPIUrl";
    public final static String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public final static String SERVER_URL = "serverUrl";
    public final static String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public final static String MEY_CLUB_URL = "meyclubUrl";
    public final static String MY_ACCOUNT_URL = "myAccountUrl";
    // The records are plain, unsigned DNS: only https URLs on this domain or its subdomains are taken from them.
    private final static String URL_DOMAIN = "client-portal.example";
    /**
     * Shared by every caller for the life of the process; seeded by addDefaultUrlsToCache and only
     * ever added to or overwritten through updateCache, never cleared.
     */
    private static Map<String, String> cache = new HashMap<String, String>();

    private DnsManager() {
    }

    /**
     * Lazily creates the singleton; the defaults are loaded only on that first call, so the map
     * stays empty until getInstance has run once.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // Records whether the caller was already answered from the map, so the refresh callback
        // never reports a second result or an error for the same request.
        final boolean completionCalled;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        } else {
            completionCalled = false;
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dnsUrlCache) {
                // A key mapped to an empty string counts as missing, as happens when its record
                // carried no URL or one off the allowed domain.
                if (dnsUrlCache.containsKey(urlKey) && !TextUtils.isEmpty(dnsUrlCache.get(urlKey))) {
                    // The whole refreshed map is merged, so every key in it, not only urlKey,
                    // replaces its cached value.
                    updateCache(dnsUrlCache);
                    if (!completionCalled) {
                        callback.onUrlFound(dnsUrlCache.get(urlKey));
                    }
                } else {
                    if (!completionCalled) {
                        // With no cached value and no usable record, the error code tells the
                        // cases apart: -2 when the device reports a connection, -1 when it does
                        // not.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "dns-config.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };

        // The lookup runs even after a cache hit, so later calls see refreshed values; the
        // callback fires from onPostExecute on the main thread.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<Context, String>(context, "dns-config.example"));
    }

    private static void addDefaultUrlsToCache() {
        Map<String, String> dnsUrlMap = new HashMap<String, String>();
        if (!TextUtils.isEmpty("https://www.client-portal.example/login_site.php#creation?webViewMode=1")) {
            dnsUrlMap.put(ACCOUNT_CREATION_URL, "https://www.client-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1")) {
            dnsUrlMap.put(SERVER_API_URL, "https://www.client-portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/")) {
            dnsUrlMap.put(SERVER_URL, "https://www.client-portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1.1")) {
            dnsUrlMap.put(SERVER_API_URL_ANONYMOUS, "https://www.client-portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/oublie_login.php?webViewMode=1")) {
            dnsUrlMap.put(FORGET_PASSWORD_URL, "https://www.client-portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/meyclub_autoconnect.php")) {
            dnsUrlMap.put(MEY_CLUB_URL, "https://www.client-portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/page.php?id=-200")) {
            dnsUrlMap.put(MY_ACCOUNT_URL, "https://www.client-portal.example/page.php?id=-200");
        }
        // Goes through the same merge as DNS results, so a later refresh overwrites these entries
        // key by key.
        updateCache(dnsUrlMap);
    }

    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);

    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // Only the first pair is read; its Context is passed on to the lookup.
            String requestDomain = params[0].second;
            if (requestDomain == null) {
                return new HashMap<>();
            }

            List<String> dnsUrls = lookupForTXT(params[0].first, requestDomain, retryCount);
            if (dnsUrls == null) {
                return new HashMap<>();
            }
            Map<String, String> urlMap = new HashMap<>();
            for (String dnsResponse : dnsUrls) {
                String[] split = dnsResponse.replace("\"", "").split("\\|");
                // split drops trailing empty strings, so a payload made only of bars, such as |,
                // yields no pieces and is skipped.
                if (split.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + dnsResponse);
                    continue;
                }
                // A key with no URL, or with a rejected one, is still stored as an empty string,
                // which findUrlFromDns treats as not found.
                if (split.length < 2 || !isOnUrlDomain(split[1])) {
                    urlMap.put(split[0], "");
                } else {
                    urlMap.put(split[0], split[1]);
                }
            }
            return urlMap;
        }

        private static boolean isOnUrlDomain(String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && host != null
                    && (host.equals(URL_DOMAIN) || host.endsWith("." + URL_DOMAIN));
        }

        @Override
        protected void onPostExecute(Map<String, String> urlMap) {
            super.onPostExecute(urlMap);
            mRefreshDnsCallback.onRefreshFinished(urlMap);
        }

        // Retries the TXT lookup until records are found or the retries run out.
        private List<String> lookupForTXT(Context context, String domain, int retryCount) {
            Log.i("DNS", "performLookup for " + domain);
            // Domains of three characters or fewer give null, which doInBackground turns into an
            // empty map.
            if (domain.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> txtEntries = new ArrayList<>();
            // A fresh Cache per attempt keeps a retry from reusing the previous attempt's answer.
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(domain, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // TCP is forced, so large TXT answers are not cut short as UDP replies can be.
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                // run returns null when nothing was found; rdataToString keeps the quotes that
                // doInBackground strips.
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        txtEntries.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                // Every failure is only logged and leaves the list empty, so it counts as a miss
                // and triggers a retry below.
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch(Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();
            // The recursion counts retryCount down to zero: starting from 10 that is at most 11
            // attempts, after which an empty list, not null, is returned.
            if (txtEntries.isEmpty() && (retryCount > 0)) {
                return lookupForTXT(context, domain, retryCount - 1);
            } else {
                return txtEntries;
            }
        }
    }
}
