/*
 * Tests the gate screen after login: each test starts with the saved pass accepted by /me, then
 * checks opening, a refused pass and logout.
 */
package ru.welvovex.vrata

import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class GateTest : ServerTest() {
    @Before fun pass() {
        prefs.edit().putString("token", "pass").commit()
        answer("/me", 200, """{"name":"Анна","line":"Место 13"}""")
        launch()
        see("Место 13")
    }

    @Test fun theGateOpensOnceAtATimeAndShowsTheServersLine() {
        // hold keeps the server from answering /open, so the button still reads Скрипим… on the
        // second click; only two /open requests arrive in all, so that click sent none.
        hold = CountDownLatch(1)
        answer("/open", 200, """{"line":"Врата открыты"}""")
        click("Открыть врата в преисподнюю")
        see("Скрипим…")
        click("Скрипим…")
        hold.countDown()
        see("Врата открыты")
        answer("/open", 500, "")
        click("Открыть врата в преисподнюю")
        see("Ворота не дрогнули")
        assertEquals(listOf("""/open {"token":"pass"}""", """/open {"token":"pass"}"""), asked.filter { it.startsWith("/open") })
    }

    @Test fun aRefusedPassGoesBackToThePhoneEntry() {
        answer("/open", 401, """{"message":"Пропуск не признан"}""")
        click("Открыть врата в преисподнюю")
        see("Пропуск не признан")
        see("Впишите свой номер.")
        // The refused pass is overwritten with an empty string, not removed, so getString returns
        // "" and not null.
        assertEquals("", prefs.getString("token", null))
    }

    @Test fun logoutForgetsThePass() {
        click("Выход")
        see("Впишите свой номер.")
        assertEquals("", prefs.getString("token", null))
    }
}
