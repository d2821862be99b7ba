package de.braretro.coto.CotoGps.PalmDB;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Category table of a Palm app info block: MAX_CATEGORIES slots, each a label of at most
 * MAX_CATEGORY_LEN bytes on disk, and an id that fits one byte.
 */
public class PalmAppInfoBlock {

    public static final int MAX_CATEGORIES = 16;
    public static final int MAX_CATEGORY_LEN = 16;

    protected String[] categoryLabels;
    protected int[]    categoryUniqIDs;
    protected int      lastUniqID;
    protected long     renamedCategories;

    public PalmAppInfoBlock() {
        int i;
        categoryLabels  = new String[MAX_CATEGORIES];
        categoryUniqIDs = new int[MAX_CATEGORIES];

        // An empty label marks a free slot and id -1 marks no category; the lookups and
        // addCategory rely on both.
        for (i = 0; i < MAX_CATEGORIES; ++i) {
            categoryLabels[i] = "";
            categoryUniqIDs[i] = -1;
        }

        categoryLabels[0] = "Unfiled";
        categoryLabels[1] = "Geocaching";
        categoryLabels[2] = "Travel";
        categoryLabels[3] = "Sightseeing";
        categoryLabels[4] = "Fishing";
        categoryLabels[5] = "Hunting";

        // The preset categories get ids 0 to 5, so lastUniqID starts at 6, the next id addCategory
        // hands out.
        i = 0;
        categoryUniqIDs[0] = i++;
        categoryUniqIDs[1] = i++;
        categoryUniqIDs[2] = i++;
        categoryUniqIDs[3] = i++;
        categoryUniqIDs[4] = i++;
        categoryUniqIDs[5] = i++;
        lastUniqID         = i++;

        renamedCategories = 0;
    }

    /** read Constructor */
    PalmAppInfoBlock(String[] categoryLabels,
                     int[] categoryUniqIDs,
                     int lastUniqID,
                     long renamedCategories) {
        this.categoryLabels  = categoryLabels;
        this.categoryUniqIDs = categoryUniqIDs;
        this.lastUniqID      = lastUniqID;
        this.renamedCategories = renamedCategories;

        // Stored ids are thrown away and each slot's id becomes its index, so ids read from a file
        // always equal positions 0 to 15.
        for (int i = 0; i < MAX_CATEGORIES; ++i)
            this.categoryUniqIDs[i] = i;
    }

    /** copy Constructor */
    PalmAppInfoBlock(PalmAppInfoBlock aib) {
        this.categoryLabels  = aib.categoryLabels.clone();
        this.categoryUniqIDs = aib.categoryUniqIDs.clone();
        this.lastUniqID      = aib.lastUniqID;
        this.renamedCategories = aib.renamedCategories;
    }

    /**
     * Get the category with a given ID.
     *
     * @param id the category's id
     * @return the category, or null of such a id doesn't exist.
     */
    public Category getCategoryById(int id) {
        // Free slots (empty label) are skipped, so their id -1 finds no category.
        for (int i = 0; i < MAX_CATEGORIES; ++i) {
            if (categoryUniqIDs[i] == id && categoryLabels[i].length() > 0)
                return new Category(categoryLabels[i],
                    categoryUniqIDs[i]);
        }
        return null;
    }

    /**
     * Get the category with a given name.
     *
     * @param name the category's name
     * @return the category, or null of such a name doesn't exist.
     */
    public Category getCategoryByName(String name) {
        for (int i = 0; i < MAX_CATEGORIES; ++i) {
            if (categoryLabels[i].equals(name))
                return new Category(categoryLabels[i],
                    categoryUniqIDs[i]);
        }
        return null;
    }

    /**
     * Get the category at a given index.
     *
     * @param index the category's index
     * @return the category, or null if no category is stored at that index.
     */
    public Category getCategoryByIndex(int index) {
        // Throws ArrayIndexOutOfBoundsException if index is outside 0 to MAX_CATEGORIES-1.
        if (categoryLabels[index] != null &&
            categoryLabels[index].length() > 0)
            return new Category(categoryLabels[index],
                categoryUniqIDs[index]);

        return null;
    }

    /**
     * add a given category and set it Id automatically.
     *
     * @param name the category's name to add
     * @return true on success, false on error or if name already exists
     */
    public boolean addCategory(String name) {
        // Names are unique; a duplicate is refused before any slot is taken.
        if (getCategoryByName(name) != null)
            return false;

        // The first free slot is reused, so a new category may sit before older ones; false when
        // all 16 are used.
        for (int i = 0; i < MAX_CATEGORIES; ++i) {
            if (categoryLabels[i] == null ||
                categoryLabels[i].length() == 0) {
                categoryLabels[i] = name;
                categoryUniqIDs[i] = lastUniqID++;
                return true;
            }
        }
        return false;
    }

    /**
     * Rename a category.
     *
     * @param category the category to rename
     * @param newName the new name of the category
     * @return true on success, false on error (e.g. category doesnt exist)
     */
    public boolean renameCategory(Category category, String newName) {
        // Fails also when newName equals the category's current name, since that name exists.
        if (getCategoryByName(newName) != null)
            return false;

        for (int i = 0; i < MAX_CATEGORIES; ++i) {
            if (categoryLabels[i] != null &&
                categoryLabels[i].equals(category.name)) {
                categoryLabels[i] = newName;
                return true;
            }
        }
        return false;
    }

    /**
     * Remove a category
     *
     * @param category the category to remove
     */
    public void removeCategory(Category category) {
        // Later slots move up one place to close the gap, and the last slot is cleared; only the
        // first match is removed.
        for (int i = 0; i < MAX_CATEGORIES; ++i) {
            if (categoryLabels[i] != null &&
                categoryLabels[i].equals(category.name)) {
                for (int j = i + 1; j < MAX_CATEGORIES; ++j) {
                    categoryLabels[j-1]  = categoryLabels[j];
                    categoryUniqIDs[j-1] = categoryUniqIDs[j];
                }
                categoryLabels[MAX_CATEGORIES-1] = "";
                categoryUniqIDs[MAX_CATEGORIES-1] = -1;
                break;
            }
        }
    }

    /**
     * Reorder all categories: e.g for writing to PDB
     *
     * @param records records
     */
    public void reorderCategories(PalmRecord[] records) {
        Category category;
        Vector categories  = new Vector();
        int i, j;

        // Slot 0 is skipped, so it keeps its place and id.
        for (i = 1; i < categoryLabels.length; ++i) {
            if (categoryLabels[i] != null &&
                categoryLabels[i].length() > 0)
            categories.add(new Category(categoryLabels[i],
                                        categoryUniqIDs[i]));
        }

        // The order follows Category's compareTo.
        Collections.sort(categories);

        // After sorting, categories are packed into slots 1 upwards and each gets its slot index
        // as id. Records whose TCategoryId matches an old id get the new index; this replaces the
        // whole attr byte. For example, the second sorted category's records get attr 2. Slots
        // after the packed ones are not cleared, so after a removal earlier in the table a stale
        // label can stay behind.
        i = 1;
        for (Enumeration e = categories.elements(); e.hasMoreElements(); i++) {
            category = (Category)e.nextElement();
            for (j = 0; j < records.length; ++j) {
                if (records[j].getTCategoryId() == category.id)
                    records[j].setCategoryId(i);
            }
            categoryLabels[i] = category.name;
            categoryUniqIDs[i] = i;
            category.id = i;
        }
    }

    /**
     * Get number of used categories
     *
     * @return number of used categories
     */
    public int getCategoryCount() {
        // Counts non-empty labels, not the highest used slot.
        int i, cnt = 0;

        for (i = 0; i < MAX_CATEGORIES; ++i) {
            if (categoryLabels[i] != null &&
                categoryLabels[i].length() > 0)
                cnt++;
        }
        return cnt;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        int i, cnt;

        cnt = getCategoryCount();
        sb.append("category count: " + cnt + PalmDatabase.endl);
        sb.append("renamedCategories: " + renamedCategories + PalmDatabase.endl);
        sb.append("lastUniqID: " + lastUniqID + PalmDatabase.endl);
        for (i = 0; i < MAX_CATEGORIES; ++i) {
            if (categoryLabels[i] != null &&
                categoryLabels[i].length() > 0) {
                sb.append("  category: " + categoryLabels[i]);
                sb.append(" (id: " +categoryUniqIDs[i]+")");
                sb.append(PalmDatabase.endl);
            }
        }
        return sb.toString();
    }
}
