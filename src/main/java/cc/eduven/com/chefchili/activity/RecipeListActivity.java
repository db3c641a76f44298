/*
 * Lists the recipes that a RecipeFrom names. The title extra becomes the screen title, each id in
 * the parcelled RecipeFrom is looked up in RecipeDatabase, and RecipeListAdapter shows the names
 * in a ListView that fills the screen.
 */
package cc.eduven.com.chefchili.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import cc.eduven.com.chefchili.database.RecipeDatabase;
import cc.eduven.com.chefchili.dto.RecipeFrom;

import l1.RecipeListAdapter;

import r1.Recipe;

/**
 * Shows the title and the recipes whose ids the RecipeFrom holds.
 */
public class RecipeListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        RecipeFrom recipeFrom = getIntent().getParcelableExtra("recipe_from_parcelable");
        RecipeDatabase database = RecipeDatabase.getInstance(this);
        List<Recipe> recipes = new ArrayList<>();
        // There is one lookup per id, in the order of the id list, so the rows keep the order the
        // ids were put in.
        for (int recipeId : recipeFrom.getRecipeIds()) {
            recipes.add(database.getRecipe(recipeId));
        }
        ListView list = new ListView(this);
        list.setAdapter(new RecipeListAdapter(this, recipes));
        setContentView(list);
    }
}
