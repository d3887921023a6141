// Stand-in for Bugtags' BugtagsCallback (com.bugtags.library), written from the app's callers: run just before a
// report is made, so the app can add its user data.
package com.bugtags.library;

public interface BugtagsCallback {
    void run();
}
