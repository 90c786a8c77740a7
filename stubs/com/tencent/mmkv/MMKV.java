// Stand-in for Tencent MMKV: the served MMKV ships only native code built for Android devices, so
// this is a small working key-value store in plain Java with the members the SDK calls. No native
// library is needed, so the LibLoader handed to initialize() is not called.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Each store is one file under filesDir/mmkv, written whole on every change: the payload length,
 * the entries, and a CRC32 of them. A file of another length or CRC is reported to the registered
 * handler and its data discarded. In MULTI_PROCESS_MODE the file is read again whenever it changed
 * on disk since this instance last read or wrote it.
 */
public class MMKV {
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    public static final int MULTI_PROCESS_MODE = 0x2;

    private static final String DEFAULT_ID = "mmkv.default";
    private static final byte BOOL = 0, INT = 1, LONG = 2, STRING = 3;

    private static String rootDir;
    private static MMKVLogLevel logLevel = MMKVLogLevel.LevelDebug;
    private static MMKVHandler handler;
    private static final Map<String, MMKV> instances = new HashMap<>();

    public static String initialize(Context context, LibLoader loader, MMKVLogLevel level) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        logLevel = level;
        return rootDir;
    }

    public static void registerHandler(MMKVHandler h) {
        handler = h;
    }

    /** cryptKey: the SDK passes none, and this store does not encrypt. */
    public static MMKV defaultMMKV(int mode, String cryptKey) {
        if (rootDir == null) {
            throw new IllegalStateException("MMKV.initialize() must be called first");
        }
        File file = new File(rootDir, DEFAULT_ID);
        MMKV kv;
        synchronized (instances) {
            kv = instances.get(file.getPath());
            if (kv == null) {
                kv = new MMKV(DEFAULT_ID, file, mode);
                instances.put(file.getPath(), kv);
            }
        }
        kv.checkLoad();
        return kv;
    }

    private final String mmapID;
    private final File file;
    private final int mode;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private long loadedLength = -1;
    private long loadedModified = -1;

    private MMKV(String mmapID, File file, int mode) {
        this.mmapID = mmapID;
        this.file = file;
        this.mode = mode;
    }

    public synchronized boolean decodeBool(String key) {
        checkLoad();
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public synchronized int decodeInt(String key) {
        checkLoad();
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public synchronized long decodeLong(String key) {
        checkLoad();
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public synchronized String decodeString(String key) {
        checkLoad();
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    /** A null value removes the key. */
    public boolean encode(String key, String value) {
        return put(key, value);
    }

    /** Copies the booleans, ints, longs and strings of prefs in; returns how many. */
    public synchronized int importFromSharedPreferences(SharedPreferences prefs) {
        checkLoad();
        int count = 0;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Object v = e.getValue();
            // Floats and string sets are skipped here; MMKV's import copies those types as well.
            if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof String) {
                values.put(e.getKey(), v);
                count++;
            }
        }
        return persist() ? count : 0;
    }

    private synchronized boolean put(String key, Object value) {
        checkLoad();
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return persist();
    }

    private synchronized void checkLoad() {
        if (loadedLength >= 0 && (mode & MULTI_PROCESS_MODE) == 0) {
            return;
        }
        if (loadedLength == file.length() && loadedModified == file.lastModified()) {
            return;
        }
        values.clear();
        try {
            byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (bytes.length > 0 && !read(bytes)) {
                values.clear();
                persist();
            }
        } catch (IOException e) {
            log(MMKVLogLevel.LevelWarning, "checkLoad", "read " + mmapID + " failed: " + e);
        }
        loadedLength = file.length();
        loadedModified = file.lastModified();
    }

    /** Reads the entries of bytes; false when its length or CRC is wrong (the handler is told). */
    private boolean read(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        int size = bytes.length >= 4 ? in.getInt() : -1;
        if (size < 0 || bytes.length != 4 + size + 8) {
            log(MMKVLogLevel.LevelWarning, "read", mmapID + " has a wrong file length, data discarded");
            // The data is discarded here whatever this handler, or the CRC handler below, returns;
            // MMKV keeps what it can when a handler answers OnErrorRecover.
            if (handler != null) {
                handler.onMMKVFileLengthError(mmapID);
            }
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(bytes, 4, size);
        if (crc.getValue() != in.getLong(4 + size)) {
            log(MMKVLogLevel.LevelWarning, "read", mmapID + " fails its CRC check, data discarded");
            if (handler != null) {
                handler.onMMKVCRCCheckFail(mmapID);
            }
            return false;
        }
        while (in.position() < 4 + size) {
            String key = readString(in);
            byte type = in.get();
            Object value = type == BOOL ? (Object) (in.get() != 0) : type == INT ? (Object) in.getInt()
                    : type == LONG ? (Object) in.getLong() : readString(in);
            values.put(key, value);
        }
        return true;
    }

    private boolean persist() {
        try {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(payload);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                writeString(out, e.getKey());
                Object v = e.getValue();
                if (v instanceof Boolean) {
                    out.writeByte(BOOL);
                    out.writeBoolean((Boolean) v);
                } else if (v instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(LONG);
                    out.writeLong((Long) v);
                } else {
                    out.writeByte(STRING);
                    writeString(out, (String) v);
                }
            }
            byte[] data = payload.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(data);
            try (DataOutputStream f = new DataOutputStream(new FileOutputStream(file))) {
                f.writeInt(data.length);
                f.write(data);
                f.writeLong(crc.getValue());
            }
            loadedLength = file.length();
            loadedModified = file.lastModified();
            return true;
        } catch (IOException e) {
            log(MMKVLogLevel.LevelWarning, "persist", "write " + mmapID + " failed: " + e);
            return false;
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(ByteBuffer in) {
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void log(MMKVLogLevel level, String function, String message) {
        if (level.ordinal() < logLevel.ordinal()) {
            return;
        }
        if (handler != null && handler.wantLogRedirecting()) {
            handler.mmkvLog(level, "MMKV.java", 0, function, message);
        } else {
            // Every level goes to Log.w here; MMKV writes each message at its own Android log
            // priority.
            Log.w("MMKV", message);
        }
    }
}
