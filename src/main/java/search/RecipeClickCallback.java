/*
 * On the click animation's prepare and accept steps, disables the tapped row. On accept it asks
 * the fragment to open the result at the stored position, passing that recipe's name as the
 * keyword.
 */
package search;

import android.view.View;

import v1.ActionCallback;

class RecipeClickCallback implements ActionCallback {

    final SearchFragment fragment;
    final View view;
    final int position;

    RecipeClickCallback(SearchFragment fragment, View view, int position) {
        this.fragment = fragment;
        this.view = view;
        this.position = position;

    }

    @Override
    public void onPrepare() {
        view.setEnabled(false);
    }

    @Override
    public void onAccept() {
        view.setEnabled(false);
        fragment.openSearchResult(fragment.results.get(position).getName(), position);
    }
}
