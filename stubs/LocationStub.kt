// Replaces Google Play services' FusedLocationProviderClient with the platform LocationManager's last GPS fix.
package uk.co.torvibex.genuinedining.stubs

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** Answers getCurrentLocation(...) only; other client methods throw UnsupportedOperationException. */
fun platformLocationClient(context: Context): FusedLocationProviderClient {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val type = FusedLocationProviderClient::class.java
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when {
            method.declaringClass == Any::class.java -> when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> "platformLocationClient"
            }
            method.name == "getCurrentLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            else -> throw UnsupportedOperationException(method.name)
        }
    } as FusedLocationProviderClient
}

/** Binds the stand-in in the app's Koin graph in place of LocationServices' client. */
fun bindPlatformLocationClient(context: Context) =
    loadKoinModules(module { single<FusedLocationProviderClient> { platformLocationClient(context) } })
