/*
 * Stand-in server (see StandInServer): paths of the app's Tasks area.
 */
package standin.server;

final class Tasks {

    private Tasks() {
    }

    static void register(StandInServer s) {
    }
}
