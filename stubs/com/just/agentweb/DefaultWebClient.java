// Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb), written from the app's callers: only its choice of
// what to do with links that other apps open.
package com.just.agentweb;

public final class DefaultWebClient {

    private DefaultWebClient() {
    }

    /** What a link for another app does: open it at once, ask first, or nothing. */
    public enum OpenOtherPageWays {
        DIRECT, ASK, DISALLOW
    }
}
