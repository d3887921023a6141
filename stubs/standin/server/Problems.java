/*
 * Stand-in server (see StandInServer): paths of the app's Problems area.
 */
package standin.server;

final class Problems {

    private Problems() {
    }

    static void register(StandInServer s) {
    }
}
