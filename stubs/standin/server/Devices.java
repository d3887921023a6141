/*
 * Stand-in server (see StandInServer): paths of the app's Devices area.
 */
package standin.server;

final class Devices {

    private Devices() {
    }

    static void register(StandInServer s) {
    }
}
