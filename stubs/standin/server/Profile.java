/*
 * Stand-in server (see StandInServer): paths of the app's Profile area.
 */
package standin.server;

final class Profile {

    private Profile() {
    }

    static void register(StandInServer s) {
    }
}
