/*
 * Stand-in server (see StandInServer): paths of the app's Patrols area.
 */
package standin.server;

final class Patrols {

    private Patrols() {
    }

    static void register(StandInServer s) {
    }
}
