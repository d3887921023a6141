/*
 * Stand-in server (see StandInServer): paths of the app's Members area.
 */
package standin.server;

final class Members {

    private Members() {
    }

    static void register(StandInServer s) {
    }
}
