/*
 * Stand-in for the platform's database route. Every route is served by the one embedded database,
 * so the route name is not used to pick a database.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
        // every route is the same database
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
