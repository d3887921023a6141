/*
 * Stand-in server (see StandInServer): paths of the app's Sites area.
 */
package standin.server;

final class Sites {

    private Sites() {
    }

    static void register(StandInServer s) {
    }
}
