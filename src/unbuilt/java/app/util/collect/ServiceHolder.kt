/*
 * Builds, once when the companion initialises, a list holding a single RenderServiceProvider; a
 * construction failure is rethrown as ServiceConfigurationError.
 */
package app.util.collect

import render.RenderServiceProvider
import java.util.Arrays
import java.util.ServiceConfigurationError

abstract class ServiceHolder {

    companion object {
        val services: List<RenderServiceProvider> = (try {
            Arrays.asList(RenderServiceProvider()).iterator()
        } catch (e: Throwable) {
            throw ServiceConfigurationError(e.message, e)
        }).asSequence().toList()
    }
}
