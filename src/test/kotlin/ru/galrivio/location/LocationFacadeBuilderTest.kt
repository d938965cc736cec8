/*
 * Checks LocationFacadeBuilder: a blank API key is refused, a build exposes the permission,
 * location and geocoder managers, and later builds hand back the same facade.
 */
package ru.galrivio.location

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galrivio.location.api.LocationFacadeBuilder

@RunWith(RobolectricTestRunner::class)
class LocationFacadeBuilderTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun buildsTheFacadeOnceAndRefusesABlankKey() {
        // A key of one space counts as blank and throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { LocationFacadeBuilder(app).apiKey(" ").build() }

        val facade = buildFacade()
        assertNotNull(facade.permissionManager)
        assertNotNull(facade.locationManager)
        assertNotNull(facade.geocoderManager)
        // A different key still yields the cached instance, so the key neither rebuilds nor
        // replaces the facade.
        assertSame(facade, LocationFacadeBuilder(app).apiKey("other").build())
        // The key is checked on every build, the cached facade notwithstanding.
        assertThrows(IllegalArgumentException::class.java) { LocationFacadeBuilder(app).build() }
    }
}
