package io.selvetec.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.selvetec.core.Accounts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signIn() {
        val play = Play(compose).start().signIn("ada@quillmere.example")
        assertEquals(listOf("ada@quillmere.example"), Accounts.list(play.app).map { it.email })
    }
}
