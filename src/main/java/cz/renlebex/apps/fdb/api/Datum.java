/*
 * Pairs a label, which toString shows, with the date string used in queries.
 */
package cz.renlebex.apps.fdb.api;

public class Datum {
    public String name;
    public String queryDate;

    public Datum(String name, String queryDate) {
        this.name = name;
        this.queryDate =queryDate;
    }

    @Override
    public String toString() {
        return name;
    }

}
