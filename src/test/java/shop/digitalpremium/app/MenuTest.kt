/*
 * Drives the four items of MainActivity's options menu through the Toolbar that serves as the
 * action bar. It checks each item's effect on the shadowed WebView or on the next started
 * activity. All items run in one sequence on one activity, so later checks depend on state left by
 * earlier ones.
 */
package shop.digitalpremium.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun eachItemOfTheActionBarMenuDoesItsAction() {
        val shell = Shell()
        idle()
        // The theme's action bar is a Toolbar, which holds the menu that MainActivity creates.
        val menu = shell.activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)!!.menu
        val select = { id: Int -> menu.performIdentifierAction(id, 0) }
        assertEquals("Actualizar", menu.findItem(R.id.action_refresh).title)
        assertEquals(4, menu.size())

        select(R.id.action_refresh)
        assertEquals(1, shell.web.reloadInvocations)

        // The browser intent carries the URL of the last finished page, here CHAT_URL, so the page
        // must finish before the item is selected.
        shell.finishPage(CHAT_URL)
        select(R.id.action_open_in_browser)
        val browser = shell.started()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(CHAT_URL), browser.data)

        select(R.id.action_privacy_policy)
        assertEquals(PRIVACY_URL, shell.web.lastLoadedUrl)

        // While the state is "default" the item asks for the permission; after that it opens the settings.
        select(R.id.action_notification_settings)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(shell.activity).lastRequestedPermission.requestedPermissions.single())
        shell.answerPermission(granted = true)
        // Drains any activity started so far, so the started() below returns the intent from the
        // second selection.
        shell.started()
        select(R.id.action_notification_settings)
        val settings = shell.started()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("shop.digitalpremium.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
