// Stand-in backend: placeholder, filled in by its issue.
package backend;

final class Market {
    private Market() {}

    static void register(Server s) {
    }
}
