/*
 * Checks DeviceUtil's tablet test and owner name, and that the session id depends on ANDROID_ID.
 * Screen size is set through Robolectric qualifiers. The owner name comes from ProfileProvider,
 * registered under the contacts authority, and the device id is written into Settings.Secure.
 */
package com.evvodex.slidein.util

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import com.evvodex.slidein.sessions.SessionBroadcaster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: device facts. */
@RunWith(RobolectricTestRunner::class)
class DeviceUtilTest {
    /** The host's contacts provider, which Robolectric lacks: its profile holds the rows given. */
    class ProfileProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores every argument and returns all of rows under the _ID and DISPLAY_NAME columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.Profile._ID, ContactsContract.Profile.DISPLAY_NAME)).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Kept in the companion object because Robolectric constructs the provider itself.
             * Tests set it before each query.
             */
            var rows: List<Array<Any>> = emptyList()
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aTabletIsAScreenOverFiveAndAHalfInches() {
        // At mdpi one dp is one pixel at 160 dpi. So 320×470 dp is 2 × 2.94 in, a diagonal near
        // 3.6 in, and 800×1280 dp is 5 × 8 in, near 9.4 in.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi")
        assertFalse(DeviceUtil.isTablet(context))
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi")
        assertTrue(DeviceUtil.isTablet(context))
    }

    @Test
    fun theOwnerNameIsTheProfilesDisplayName() {
        Robolectric.setupContentProvider(ProfileProvider::class.java, ContactsContract.AUTHORITY)
        ProfileProvider.rows = listOf(arrayOf(1, "Ada Lovelace"))
        // The profile's display name is returned, and with no rows the result is an empty string.
        assertEquals("Ada Lovelace", DeviceUtil.getOwnerName(context))
        ProfileProvider.rows = emptyList()
        assertEquals("", DeviceUtil.getOwnerName(context))
    }

    @Test
    fun twoDevicesGetDifferentSessionIds() {
        // Only ANDROID_ID changes between the two calls, so different session ids show that the id
        // is derived from it.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7081")
        val first = SessionBroadcaster.generateSessionId(context)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "8f7e6d5c4b3a2910")
        assertNotEquals(first, SessionBroadcaster.generateSessionId(context))
    }
}
