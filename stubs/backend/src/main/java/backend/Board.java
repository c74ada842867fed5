// Stand-in backend: placeholder, filled in by its issue.
package backend;

final class Board {
    private Board() {}

    static void register(Server s) {
    }
}
