// Stand-in for Bugtags' BugtagsOptions (com.bugtags.library), written from the app's callers: which kinds of trouble
// Bugtags.start records.
package com.bugtags.library;

/**
 * Only trackingCrashLog is read here, by Bugtags.start. The other four flags are stored but have
 * no effect in this stub, unlike Bugtags, which acts on them.
 */
public class BugtagsOptions {

    final boolean trackingAnr;
    final boolean trackingCrashLog;
    final boolean trackingConsoleLog;
    final boolean crashWithScreenshot;
    final boolean trackingBackgroundCrash;

    private BugtagsOptions(Builder builder) {
        trackingAnr = builder.trackingAnr;
        trackingCrashLog = builder.trackingCrashLog;
        trackingConsoleLog = builder.trackingConsoleLog;
        crashWithScreenshot = builder.crashWithScreenshot;
        trackingBackgroundCrash = builder.trackingBackgroundCrash;
    }

    public static class Builder {
        private boolean trackingAnr;
        private boolean trackingCrashLog = true;
        private boolean trackingConsoleLog;
        private boolean crashWithScreenshot;
        private boolean trackingBackgroundCrash;

        public Builder trackingAnr(boolean track) {
            trackingAnr = track;
            return this;
        }

        public Builder trackingCrashLog(boolean track) {
            trackingCrashLog = track;
            return this;
        }

        public Builder trackingConsoleLog(boolean track) {
            trackingConsoleLog = track;
            return this;
        }

        public Builder crashWithScreenshot(boolean screenshot) {
            crashWithScreenshot = screenshot;
            return this;
        }

        public Builder trackingBackgroundCrash(boolean track) {
            trackingBackgroundCrash = track;
            return this;
        }

        public BugtagsOptions build() {
            return new BugtagsOptions(this);
        }
    }
}
