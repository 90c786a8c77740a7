// Stand-in for Tencent MMKV's answer to a damaged file (see MMKV.java): the SDK discards.
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard
}
