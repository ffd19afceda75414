/*
 * Tests login by phone: a saved pass checked at start, how the phone field normalises numbers, the
 * call step that /start opens, and what each /check answer does. calling brings the app to the
 * call step, and the later tests build on it.
 */
package ru.welvovex.vrata

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : ServerTest() {
    /**
     * The phone entry is the one node that accepts text input; onNode fails if there are more.
     */
    private val phoneField get() = rule.onNode(hasSetTextAction())

    private fun enter(phone: String) {
        phoneField.performTextClearance()
        phoneField.performTextInput(phone)
        click("Позвать привратника")
    }

    private fun calling() {
        answer("/start", 200, """{"phone":"79001234567","confirmationNumbers":["+78005550000"],"hint":"Звоните сюда"}""")
        launch()
        see("Впишите свой номер.")
        // The number goes out normalised: +7 (900) 123-45-67 reaches /start as 79001234567, as the
        // assert below checks.
        enter("+7 (900) 123-45-67")
        see("+78005550000")
        rule.onNodeWithText("Звоните сюда").assertExists()
        assertTrue(asked.contains("""/start {"phone":"79001234567"}"""))
    }

    @Test fun aSavedPassIsCheckedAtStart() {
        prefs.edit().putString("token", "pass").commit()
        answer("/me", 200, """{"name":"Анна","line":"Место 13"}""")
        // use closes this activity before the second launch, which meets the 401 answer and clears
        // the pass to an empty string.
        launch().use {
            see("Место 13")
            rule.onNodeWithText("Анна").assertExists()
        }
        assertTrue(asked.contains("""/me {"token":"pass"}"""))
        answer("/me", 401, """{"message":"Пропуск не признан"}""")
        launch()
        see("Впишите свой номер.")
        assertEquals("", prefs.getString("token", null))
    }

    @Test fun thePhoneAsksTheServerForTheNumberToCall() = calling()

    @Test fun phoneRules() {
        // A leading 8 is read as 7: 8 900 123-45-67 gives 79001234567.
        assertEquals("79001234567", normalizePhone("8 900 123-45-67"))
        answer("/start", 500, """{"message":"Привратник спит"}""")
        launch()
        see("Впишите свой номер.")
        // Digits past eleven are dropped: the extra 8 is cut and the field shows +79001234567.
        phoneField.performTextInput("+7 (900) 123-45-678")
        phoneField.assertTextContains("+79001234567")
        // The app refuses a short number itself: the field keeps 12345, and no /start is sent, as
        // the count of one below shows.
        enter("12345")
        see("Номер нужен российский")
        phoneField.assertTextContains("12345")
        // Ten digits without a prefix gain the leading 7.
        enter("9001234567")
        see("Привратник спит")
        phoneField.assertTextContains("79001234567")
        assertEquals(1, asked.count { it.startsWith("/start") })
    }

    @Test fun callDialsTheGivenNumber() {
        calling()
        click("Позвонить")
        val dial = started()
        assertEquals(Intent.ACTION_DIAL to "tel:+78005550000", dial.action to dial.dataString)
    }

    @Test fun aHeardCallStoresThePassAndShowsTheGate() {
        calling()
        // A 409 leaves the call step in place with the server's message, so the same button can be
        // pressed again.
        answer("/check", 409, """{"message":"Звонка ещё не было"}""")
        click("Я уже позвонил")
        see("Звонка ещё не было")
        answer("/check", 200, """{"token":"pass","name":"Анна","line":"Место 13"}""")
        click("Я уже позвонил")
        see("Место 13")
        assertEquals("pass", prefs.getString("token", null))
        assertTrue(asked.contains("""/check {"phone":"79001234567"}"""))
    }

    @Test fun aPhoneNotInTheBookGoesBackToThePhoneEntry() {
        calling()
        answer("/check", 403, """{"message":"Вас нет в книге"}""")
        click("Я уже позвонил")
        see("Вас нет в книге")
        phoneField.assertTextContains("79001234567")
    }

    @Test fun anotherNumberGoesBackKeepingThePhone() {
        calling()
        click("Другой номер")
        phoneField.assertTextContains("79001234567")
        rule.onNodeWithText("Позвонить").assertDoesNotExist()
    }

    @Test fun fallbacksWhenTheServerSaysLittle() {
        answer("/start", 200, "{}")
        answer("/check", 500, "")
        launch()
        see("Впишите свой номер.")
        enter("89001234567")
        see("Позвоните на номер ниже со своего телефона.")
        click("Позвонить")
        // With {} from /start there is no number, so Позвонить starts no activity; a 500 with an
        // empty body gives the app's own note.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        click("Я уже позвонил")
        see("Звонок ещё не слышно")
    }
}
