// Stand-in backend: placeholder, filled in by its issue.
package backend;

final class Accounts {
    private Accounts() {}

    static void register(Server s) {
    }
}
