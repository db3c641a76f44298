/*
 * Stores recipes and ingredients in SQLite and answers the search queries. SQLiteOpenHelper runs
 * onCreate only when the database file does not exist yet; it builds three tables and fills them
 * from the asset file, linking recipes and ingredients through recipe_ingredient. Callers share
 * one helper through getInstance. findByName serves the four substring searches, and the ids from
 * getRecipeIdsForQuery's exact matches are turned back into recipes by getRecipe.
 */
package cc.eduven.com.chefchili.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import r1.Recipe;

/**
 * The recipes, their ingredients and which recipe uses which, in SQLite. The database is filled
 * once from assets/recipes.txt, one recipe a line: "name: ingredient, ingredient, ...".
 */
public class RecipeDatabase extends SQLiteOpenHelper {

    private static RecipeDatabase instance;

    private final Context context;

    /**
     * Private, so getInstance is the only way to get a helper. Version 1 pairs with the empty
     * onUpgrade.
     */
    private RecipeDatabase(Context context) {
        super(context, "recipes.db", null, 1);
        this.context = context;
    }

    /**
     * Synchronized, so two threads calling at once cannot create two helpers. Keeping the
     * application context means the singleton holds no activity alive.
     */
    public static synchronized RecipeDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecipeDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recipe (id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE ingredient (id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE recipe_ingredient (recipe_id INTEGER NOT NULL REFERENCES recipe(id),"
                + " ingredient_id INTEGER NOT NULL REFERENCES ingredient(id))");
        // Maps each ingredient name already inserted to its row id, so an ingredient used by
        // several recipes is inserted once. A second insert of the same name would break the
        // UNIQUE constraint, and insertOrThrow would throw.
        Map<String, Long> ingredientIds = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("recipes.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 splits at the first colon only: "Soup: salt, a:b" gives "Soup"
                // and " salt, a:b". A line with no colon, such as a blank one, gives a single part
                // and is skipped.
                String[] parts = line.split(":", 2);
                if (parts.length < 2) {
                    continue;
                }
                ContentValues recipe = new ContentValues();
                recipe.put("name", parts[0].trim());
                long recipeId = db.insertOrThrow("recipe", null, recipe);
                // split drops trailing empty strings, so "salt, pepper," yields two ingredients.
                for (String name : parts[1].split(",")) {
                    name = name.trim();
                    Long ingredientId = ingredientIds.get(name);
                    if (ingredientId == null) {
                        ContentValues ingredient = new ContentValues();
                        ingredient.put("name", name);
                        ingredientId = db.insertOrThrow("ingredient", null, ingredient);
                        ingredientIds.put(name, ingredientId);
                    }
                    ContentValues use = new ContentValues();
                    use.put("recipe_id", recipeId);
                    use.put("ingredient_id", ingredientId);
                    db.insertOrThrow("recipe_ingredient", null, use);
                }
            }
        } catch (IOException ex) {
            // onCreate cannot throw a checked exception, so a read failure escapes as an unchecked
            // one to whoever opened the database.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /** Recipes whose name contains query. */
    public List<Recipe> searchRecipesByName(String query) {
        return findByName("recipe", new String[]{query});
    }

    /** Recipes whose name contains any one word of query. */
    public List<Recipe> suggestRecipesByName(String query) {
        // Trimming first keeps a leading space from producing an empty first word, so "  soup
        // bread " gives "soup" and "bread". A blank query still gives one empty word, which
        // matches every row.
        return findByName("recipe", query.trim().split("\\s+"));
    }

    /** Ingredients, as rows of id and name, whose name contains query. */
    public List<Recipe> searchRecipesByIngredient(String query) {
        return findByName("ingredient", new String[]{query});
    }

    /** Ingredients, as rows of id and name, whose name contains any one word of query. */
    public List<Recipe> suggestRecipesByIngredient(String query) {
        return findByName("ingredient", query.trim().split("\\s+"));
    }

    /**
     * Builds one LIKE term per word, joined by OR, with each argument wrapped in %. For ["soup",
     * "bread"] the clause is "name LIKE ? OR name LIKE ?" with "%soup%" and "%bread%". The words
     * go in as bound arguments, not into the SQL text. SQLite's LIKE ignores ASCII case, and rows
     * come sorted by name.
     */
    private List<Recipe> findByName(String table, String[] words) {
        StringBuilder where = new StringBuilder();
        String[] args = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            where.append(i == 0 ? "name LIKE ?" : " OR name LIKE ?");
            args[i] = "%" + words[i] + "%";
        }
        List<Recipe> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"id", "name"},
                where.toString(), args, null, null, "name")) {
            while (cursor.moveToNext()) {
                rows.add(new Recipe(cursor.getInt(0), cursor.getString(1)));
            }
        }
        return rows;
    }

    /** Ids of the recipes named keyword (byRecipe), or else of those that use the ingredient keyword. */
    public ArrayList<Integer> getRecipeIdsForQuery(boolean byRecipe, String keyword) {
        // Unlike findByName, these queries compare the whole name, with NOCASE so that "pancakes"
        // finds "Pancakes". Ingredient mode joins through recipe_ingredient and returns recipe
        // ids, ordered by id.
        String sql = byRecipe
                ? "SELECT id FROM recipe WHERE name = ? COLLATE NOCASE ORDER BY id"
                : "SELECT ri.recipe_id FROM recipe_ingredient ri JOIN ingredient i ON i.id = ri.ingredient_id"
                        + " WHERE i.name = ? COLLATE NOCASE ORDER BY ri.recipe_id";
        // An ArrayList, the type that RecipeFrom.Builder.setRecipeIds and
        // Bundle.getIntegerArrayList work with.
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{keyword})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    /** The recipe with this id, or null. */
    public Recipe getRecipe(int id) {
        try (Cursor cursor = getReadableDatabase().query("recipe", new String[]{"id", "name"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            // moveToFirst is false for an unknown id, which yields null.
            return cursor.moveToFirst() ? new Recipe(cursor.getInt(0), cursor.getString(1)) : null;
        }
    }
}
