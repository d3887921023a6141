/*
 * Stand-in server (see StandInServer): paths of the app's Orders area.
 */
package standin.server;

final class Orders {

    private Orders() {
    }

    static void register(StandInServer s) {
    }
}
