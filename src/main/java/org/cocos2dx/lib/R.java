package org.cocos2dx.lib;

/**
 * Resource identifiers used by the Cocos2d-x library layer.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static final int done   = 0x7f120054;

        public static final int go     = 0x7f1200a8;

        public static final int next   = 0x7f1200c0;

        public static final int search = 0x7f1200db;

        public static final int send   = 0x7f1200de;
    }
}
