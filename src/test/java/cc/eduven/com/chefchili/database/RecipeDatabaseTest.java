/*
 * Checks RecipeDatabase's search and id queries against the recipes filled from the shipped asset
 * file. It compares lists of names, so the order of the results is checked too.
 */
package cc.eduven.com.chefchili.database;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import r1.Recipe;

/** The queries that the search screen rests on, over the shipped data file. */
@RunWith(RobolectricTestRunner.class)
public class RecipeDatabaseTest {
    /**
     * Calls getInstance on the Robolectric application; the tables are built and filled on the
     * first query.
     */
    private final RecipeDatabase database = RecipeDatabase.getInstance(RuntimeEnvironment.getApplication());

    private static List<String> names(List<Recipe> rows) {
        List<String> names = new ArrayList<>();
        for (Recipe row : rows) {
            names.add(row.getName());
        }
        return names;
    }

    /**
     * Turns ids back into names through getRecipe, keeping the id order.
     */
    private List<String> recipeNames(List<Integer> ids) {
        List<Recipe> recipes = new ArrayList<>();
        for (int id : ids) {
            recipes.add(database.getRecipe(id));
        }
        return names(recipes);
    }

    @Test
    public void searchMatchesTheWholeQueryAndSuggestMatchesAnyOneWord() {
        assertEquals(Arrays.asList("Banana Bread", "Garlic Bread"), names(database.searchRecipesByName("BREAD")));
        // The whole query is one substring, and no name contains "soup bread".
        assertEquals(0, database.searchRecipesByName("soup bread").size());
        // The query is trimmed and split on runs of spaces into "soup" and "bread"; names
        // containing either one match, sorted by name.
        assertEquals(Arrays.asList("Banana Bread", "Garlic Bread", "Lentil Soup", "Tomato Soup"),
                names(database.suggestRecipesByName(" soup  bread ")));
        assertEquals(Arrays.asList("coconut milk", "milk"), names(database.searchRecipesByIngredient("milk")));
        assertEquals(0, database.searchRecipesByIngredient("goat milk").size());
        // "goat" matches nothing, but "milk" alone finds both ingredients.
        assertEquals(Arrays.asList("coconut milk", "milk"), names(database.suggestRecipesByIngredient("goat milk")));
    }

    @Test
    public void recipeIdsForAQueryAreThoseNamedSoOrUsingThatIngredient() {
        assertEquals(Arrays.asList("Pancakes"), recipeNames(database.getRecipeIdsForQuery(true, "pancakes")));
        // An exact, case-insensitive ingredient match; the recipes come in id order, which is the
        // order they were inserted.
        assertEquals(Arrays.asList("Tomato Soup", "Chicken Curry", "Garlic Bread", "Vegetable Stir Fry"),
                recipeNames(database.getRecipeIdsForQuery(false, "Garlic")));
        // The exact match keeps "milk" out, so only recipes that use "coconut milk" come back.
        assertEquals(Arrays.asList("Chicken Curry"), recipeNames(database.getRecipeIdsForQuery(false, "coconut milk")));
        assertEquals(0, database.getRecipeIdsForQuery(false, "saffron").size());
    }
}
