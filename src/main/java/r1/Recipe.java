package r1;

/**
 * One row of a search result: a recipe, or in ingredient mode an ingredient, by id and name.
 */
public class Recipe {

    private final int id;
    private final String name;

    public Recipe(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
