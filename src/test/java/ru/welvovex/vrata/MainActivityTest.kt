/*
 * Checks the first screen: while the held /version request waits, a waiting note shows; after the
 * 404 the phone entry appears under the picture and titles, and a bodiless /version was the only
 * request.
 */
package ru.welvovex.vrata

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : ServerTest() {
    @Test fun startShowsThePhoneEntryUnderTheHeroAndTitlesOnceTheUpdateCheckFails() {
        hold = CountDownLatch(1)
        launch()
        rule.onNodeWithText("Привратник смотрит", substring = true).assertIsDisplayed()
        hold.countDown()
        see("Впишите свой номер.")
        rule.onNodeWithContentDescription("Врата в преисподнюю").assertIsDisplayed()
        rule.onNodeWithText("подземный паркинг").assertIsDisplayed()
        rule.onNodeWithText("Врата в преисподнюю").assertIsDisplayed()
        assertEquals(listOf("/version "), asked)
    }
}
