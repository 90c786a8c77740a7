/*
 * Wraps one SQLiteDatabase that opens on first use, behind the instance lock. exec runs statements
 * without results, queryList reads every row into a map, and queryRow takes the first of those.
 * Every call synchronizes on the instance, so calls from different threads run one after another.
 */
package com.britezo.sdk.common.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter

/**
 * An SQLite database "<name>.db" of the app, opened on first use; the statements in ddl (tables
 * the callers create, "if not exists") run each time it opens. Values are bound as parameters to
 * the "?" of the SQL. A failing statement is reported and gives false or null.
 */
class SqlStorage(private val name: String, private val ddl: List<String>) {
    /**
     * Needs AppState.applicationContext; before it is set the open throws inside exec or queryList
     * and is reported there, and because a lazy whose initializer threw isn't stored, the next
     * call tries to open again.
     */
    private val db: SQLiteDatabase by lazy {
        val context = AppState.applicationContext!!
        // mkdirs makes the database folder first when it is missing.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("$name.db").apply { parentFile?.mkdirs() }, null)
            .also { db -> ddl.forEach { db.execSQL(it) } }
    }

    fun exec(sql: String, vararg args: Any?): Boolean = synchronized(this) {
        try {
            db.execSQL(sql, args)
            true
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            false
        }
    }

    /** The rows the query gives, each a map of column name to value; null when it fails. */
    fun queryList(sql: String, vararg args: Any?): List<Map<String, Any?>>? = synchronized(this) {
        try {
            // Arguments are bound as text through toString.
            db.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { c ->
                val rows = mutableListOf<Map<String, Any?>>()
                while (c.moveToNext()) {
                    // Two columns with the same name keep only the later value, since associate
                    // overwrites.
                    rows.add(c.columnNames.indices.associate { c.getColumnName(it) to valueOf(c, it) })
                }
                rows
            }
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            null
        }
    }

    /** The first row the query gives; null when there is none or it fails. */
    fun queryRow(sql: String, vararg args: Any?): Map<String, Any?>? = queryList(sql, *args)?.firstOrNull()

    /**
     * SQLite NULL and any other type read as null; integers always come back as Long and reals as
     * Double.
     */
    private fun valueOf(c: Cursor, i: Int): Any? = when (c.getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        Cursor.FIELD_TYPE_STRING -> c.getString(i)
        Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
        else -> null
    }
}
