/*
 * Provides a key-value store on top of MMKV, with SharedPreferences as a backup for values written
 * as important. init must run first, with AppState.activity set: it loads MMKV, registers a
 * handler that flags corruption, and creates the shared instance that dft returns. Every read and
 * write first calls check, which reimports the backup into MMKV after a flagged error. Keys carry
 * the instance name as a prefix, so the same string is used in both stores.
 */
package com.britezo.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.util.isDebuggable
import com.getkeepsafe.relinker.ReLinker
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVHandler
import com.tencent.mmkv.MMKVLogLevel
import com.tencent.mmkv.MMKVRecoverStrategic

class Britezo_KVHelper constructor(
    name: String,
) {
    companion object {
        @Volatile
        private var instance: Britezo_KVHelper? = null

        /**
         * Shared by all instances; the MMKV handler sets it on corrupt data, and check clears it
         * once the backup import succeeds.
         */
        @Volatile
        private var kvHasError: Boolean = false

        /**
         * Throws if init has not run yet.
         */
        fun dft() = instance!!

        fun init() {
            MMKV.initialize(AppState.activity, { libraryName ->
                ReLinker.loadLibrary(AppState.activity, libraryName)
            }, if (!isDebuggable()) MMKVLogLevel.LevelWarning else MMKVLogLevel.LevelDebug)
            // On a CRC or file-length error the damaged data is discarded and the flag is raised,
            // so the next access restores from SharedPreferences.
            MMKV.registerHandler(object : MMKVHandler {
                override fun onMMKVCRCCheckFail(mmapID: String): MMKVRecoverStrategic {
                    ErrorReporter.reportException(Exception("mmkv_onMMKVCRCCheckFail-${mmapID}"))
                    kvHasError = true
                    return MMKVRecoverStrategic.OnErrorDiscard
                }

                override fun onMMKVFileLengthError(mmapID: String): MMKVRecoverStrategic {
                    ErrorReporter.reportException(Exception("mmkv_onMMKVFileLengthError-${mmapID}"))
                    kvHasError = true
                    return MMKVRecoverStrategic.OnErrorDiscard
                }

                override fun wantLogRedirecting(): Boolean = false

                override fun mmkvLog(
                    level: MMKVLogLevel?,
                    file: String?,
                    line: Int,
                    function: String?,
                    message: String?
                ) {
                }

            })
            instance = Britezo_KVHelper("dft")
        }
    }

    /**
     * With the default name the prefix is "fl_dft", so key "count" is stored as "fl_dft#count";
     * the same prefix string also names the SharedPreferences file.
     */
    private val name: String = "fl_${name}"
    /**
     * All instances use the one default multi-process MMKV store, so the key prefix is what keeps
     * their entries apart.
     */
    private val kv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null)
    private val preferences: SharedPreferences by lazy {
        AppState.activity!!.getSharedPreferences(
            this.name, Context.MODE_PRIVATE
        )
    }
    private val workQueue = TaskExecutor.create()

    // After an MMKV error, restores the data from the SharedPreferences backup
    private fun check() {
        // The flag is rechecked inside the lock so concurrent callers import only once; if the
        // import throws, the flag stays set and the next call retries.
        if (kvHasError) synchronized(Britezo_KVHelper::class) {
            if (kvHasError) {
                try {
                    kv.importFromSharedPreferences(preferences)
                    kvHasError = false
                } catch (e: Throwable) {
                    ErrorReporter.reportException(e)
                }
            }
        }
    }

    fun getBoolean(k: String): Boolean {
        check()
        return kv.decodeBool(name + "#" + k)
    }

    fun getInt(k: String): Int {
        check()
        return kv.decodeInt(name + "#" + k)
    }

    fun getLong(k: String): Long {
        check()
        return kv.decodeLong(name + "#" + k)
    }

    fun getString(k: String): String? {
        check()
        return kv.decodeString(name + "#" + k)
    }

    /**
     * Only important writes are mirrored to SharedPreferences, on the background queue and under
     * the same key; other values live only in MMKV and cannot be restored after a discard.
     */
    fun setBoolean(k: String, v: Boolean, important: Boolean = false) {
        check()
        val key = name + "#" + k
        kv.encode(key, v)
        if (important) {
            workQueue.execute {
                preferences.edit().putBoolean(key, v).commit()
            }
        }
    }

    fun setInt(k: String, v: Int, important: Boolean = false) {
        check()
        val key = name + "#" + k
        kv.encode(key, v)
        if (important) {
            workQueue.execute {
                preferences.edit().putInt(key, v).commit()
            }
        }
    }

    fun setLong(k: String, v: Long, important: Boolean = false) {
        check()
        val key = name + "#" + k
        kv.encode(key, v)
        if (important) {
            workQueue.execute {
                preferences.edit().putLong(key, v).commit()
            }
        }
    }

    fun setString(k: String, v: String, important: Boolean = false) {
        check()
        val key = name + "#" + k
        kv.encode(key, v)
        if (important) {
            workQueue.execute {
                preferences.edit().putString(key, v).commit()
            }
        }
    }

}
