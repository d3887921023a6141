/*
 * Stand-in server (see StandInServer): paths of the app's PatrolHistory area.
 */
package standin.server;

final class PatrolHistory {

    private PatrolHistory() {
    }

    static void register(StandInServer s) {
    }
}
