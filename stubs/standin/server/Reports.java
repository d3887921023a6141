/*
 * Stand-in server (see StandInServer): paths of the app's Reports area.
 */
package standin.server;

final class Reports {

    private Reports() {
    }

    static void register(StandInServer s) {
    }
}
