// Stand-in for Tencent MMKV's log level (see MMKV.java): the levels the SDK names.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug,
    LevelWarning
}
