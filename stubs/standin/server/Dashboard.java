/*
 * Stand-in server (see StandInServer): paths of the app's Dashboard area.
 */
package standin.server;

final class Dashboard {

    private Dashboard() {
    }

    static void register(StandInServer s) {
    }
}
