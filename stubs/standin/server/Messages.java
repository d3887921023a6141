/*
 * Stand-in server (see StandInServer): paths of the app's Messages area.
 */
package standin.server;

final class Messages {

    private Messages() {
    }

    static void register(StandInServer s) {
    }
}
