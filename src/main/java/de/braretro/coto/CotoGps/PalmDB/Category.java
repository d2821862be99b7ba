package de.braretro.coto.CotoGps.PalmDB;

/**
 * One category of a PalmAppInfoBlock: its label and its id. Categories sort by name.
 */
public class Category implements Comparable {

    public String name;
    public int id;

    public Category(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * Order is by name only and is case-sensitive. Two categories with equal names but different
     * ids compare equal.
     */
    public int compareTo(Object o) {
        return name.compareTo(((Category)o).name);
    }

    public String toString() {
        return name;
    }
}
