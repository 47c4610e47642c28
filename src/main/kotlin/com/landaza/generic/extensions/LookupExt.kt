/*
 * Gives a dnsjava Lookup the device's current search domains, so that unqualified names are tried
 * with them.
 */
package com.landaza.generic.extensions

import android.content.Context
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.config.AndroidResolverConfigProvider

// On Android, dnsjava finds the device's DNS servers and search domains only through a Context.
fun Lookup.prepare(context: Context) {
    AndroidResolverConfigProvider.setContext(context.applicationContext)
    // The refresh must follow setContext, because a config that was read before the context was
    // set lacks the device's settings.
    ResolverConfig.refresh()
    setSearchPath(ResolverConfig.getCurrentConfig().searchPath())
}
