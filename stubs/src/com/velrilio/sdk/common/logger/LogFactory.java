/* Stand-in for the WindMill logger (com.velrilio.sdk.common.logger.LogFactory): debug lines to logcat while debug mode is on. */
package com.velrilio.sdk.common.logger;

import android.util.Log;
import java.util.function.Supplier;

public final class LogFactory {
    public static final class Logger {
        private boolean debug;
        private int level = Log.DEBUG;

        public void setDebugMode(boolean debug, int level) {
            this.debug = debug;
            this.level = level;
        }

        public void d(String tag, Supplier<String> msg) {
            if (debug && level <= Log.DEBUG) Log.d(tag, msg.get());
        }

        public void e(Supplier<String> msg) {
            Log.e("WindMill", msg.get());
        }
    }

    private static final Logger LOGGER = new Logger();

    private LogFactory() {}

    public static Logger getDebugger() { return LOGGER; }
    public static Logger getLogger() { return LOGGER; }
}
