/*
 * Shows a list of Recipe rows by name. Each row is the platform's one-line text layout, reused
 * when the ListView passes one back, and each item id is the recipe's own id.
 */
package l1;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import r1.Recipe;

/**
 * Adapter that shows one text row per recipe with its name. A null list shows no rows.
 */
public class RecipeListAdapter extends BaseAdapter {

    private final List<Recipe> recipes;
    private final LayoutInflater inflater;

    public RecipeListAdapter(Activity activity, List<Recipe> recipes) {
        this.recipes = recipes;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the ListView asks for none of them.
        return recipes == null ? 0 : recipes.size();
    }

    @Override
    public Object getItem(int i) {
        return recipes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return recipes.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_list_item_1 is a TextView, which is why the cast below works. A
            // recycled row skips the inflate and only gets its text replaced.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(recipes.get(position).getName());
        return convertView;
    }
}
