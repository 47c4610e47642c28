/*
 * Receives the string-to-string map that a refresh has produced once it finishes.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> dnsUrlCache);
}
