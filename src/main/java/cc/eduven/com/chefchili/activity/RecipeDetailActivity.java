/*
 * Opens one recipe out of a list of recipe ids. The intent's recipe_id_list and selectedRecipePos
 * pick the id, RecipeDatabase looks the recipe up, and its name becomes the whole screen as a
 * single TextView.
 */
package cc.eduven.com.chefchili.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import cc.eduven.com.chefchili.database.RecipeDatabase;

/**
 * Shows the name of the recipe whose id stands at selectedRecipePos in recipe_id_list.
 */
public class RecipeDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        List<Integer> recipeIds = extras.getIntegerArrayList("recipe_id_list");
        // With recipe_id_list [4, 2, 7] and selectedRecipePos 1, the recipe shown is id 2.
        int recipeId = recipeIds.get(extras.getInt("selectedRecipePos"));
        TextView name = new TextView(this);
        name.setText(RecipeDatabase.getInstance(this).getRecipe(recipeId).getName());
        setContentView(name);
    }
}
