/*
 * Serializable TV station with an id, a name, a logo image and a favourite flag; its identity is
 * the id alone.
 */
package cz.renlebex.apps.fdb.api;

import java.io.Serializable;

public class Station implements Serializable {
    public static final String BIG = "big_tv";
    public static final String SMALL = "small_tv";
    private static final long serialVersionUID = -6356476038055731363L;
    public int id;
    public String name;
    public String image;
    /**
     * The favourite-sorted lists in ProgramT set this to 1, and the Since variant resets it to 0
     * for other stations.
     */
    public int favourite;

    public Station() {

    }

    public Station(int id, String name, String image, int fav) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.favourite = fav;
    }

    public String getName() {
        return name == null ? "" : name;
    }


    /**
     * Equality is by id only, and so is hashCode. The favourite ordering in ProgramT relies on
     * this through contains and indexOf.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Station other = (Station) obj;
        return (id == other.id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Gives 31 + id, so id 7 hashes to 38, consistent with equality by id.
        result = prime * result + id;
        return result;
    }
}
