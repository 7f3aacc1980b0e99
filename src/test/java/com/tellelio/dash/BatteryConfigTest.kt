/*
 * Checks estimateSoc against a 60–84 V pack: 72 V is halfway and gives 50, while 55 V and 90 V are
 * clamped to 0 and 100.
 */
package com.tellelio.dash

import org.junit.Assert.assertEquals
import org.junit.Test

class BatteryConfigTest {

    @Test
    fun estimatesSocLinearlyBetweenEmptyAndFullClampedAtBothEnds() {
        BatteryConfig.voltageEmpty = 60f
        BatteryConfig.voltageFull = 84f
        assertEquals(50, BatteryConfig.estimateSoc(72f))
        assertEquals(0, BatteryConfig.estimateSoc(55f))
        assertEquals(100, BatteryConfig.estimateSoc(90f))
    }
}
