/*
 * Checks the key-value helper's typed values and the restore of important ones after its file is
 * damaged, then SqlStorage's bound parameters and its null results.
 */
package com.britezo.sdk.common

import android.app.Activity
import android.content.Context
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.storage.SqlStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var activity: Activity

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ErrorReporter.attachActivity(activity)
    }

    @Test
    fun kvKeepsValuesAndRestoresImportantOnesAfterAnError() {
        val kv = Britezo_KVHelper.dft()
        // Only values set with important = true are backed up, into SharedPreferences "fl_dft"
        // under "fl_dft#<key>".
        kv.setString("name", "v1", important = true)
        kv.setInt("count", 7, important = true)
        // 1 shl 40 is beyond Int range, so the read shows longs are kept whole.
        kv.setLong("time", 1L shl 40)
        kv.setBoolean("flag", true)
        assertEquals("v1", kv.getString("name"))
        assertEquals(7, kv.getInt("count"))
        assertEquals(1L shl 40, kv.getLong("time"))
        assertEquals(true, kv.getBoolean("flag"))

        // The backup is written on the helper's queue.
        val prefs = activity.getSharedPreferences("fl_dft", Context.MODE_PRIVATE)
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s for both backups, since damaging the file first would leave nothing to
        // restore.
        while (!(prefs.contains("fl_dft#name") && prefs.contains("fl_dft#count")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }

        // A damaged store file is discarded on the next attach; the important values come back.
        val file = File(activity.filesDir, "mmkv/mmkv.default")
        file.writeBytes(file.readBytes().copyOf(file.length().toInt() - 3))
        ErrorReporter.attachActivity(activity)
        val restored = Britezo_KVHelper.dft()
        assertEquals("v1", restored.getString("name"))
        assertEquals(7, restored.getInt("count"))
        // flag was not important, so after the restore it reads as false.
        assertFalse(restored.getBoolean("flag"))
    }

    @Test
    fun sqlExecAndQueryBindParameters() {
        val db = SqlStorage("test", listOf("create table if not exists rec(id text primary key, status integer)"))
        // The quote in "o'1" goes through as a bound value, not as SQL text.
        db.exec("insert into rec(id, status) values(?, 0)", "o'1")
        db.exec("insert into rec(id, status) values(?, 0)", "o2")
        db.exec("replace into rec(id, status) values(?, ?)", "o2", 1)

        // An integer column comes back as Long: 0L, not 0.
        assertEquals(mapOf("id" to "o'1", "status" to 0L), db.queryRow("select * from rec where id = ?", "o'1"))
        assertEquals(listOf(mapOf("id" to "o2")), db.queryList("select id from rec where status = ?", 1))
        assertNull(db.queryRow("select id from rec where id = ?", "none"))
        // A query on a table that does not exist gives null, like a row that is not found.
        assertNull(db.queryList("select id from missing"))
    }
}
