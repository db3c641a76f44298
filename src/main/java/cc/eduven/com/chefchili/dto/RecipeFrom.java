/*
 * Carries a list of recipe ids and an origin label between screens as a Parcelable. The Builder
 * collects the values, and CREATOR rebuilds an equal object on the receiving side.
 */
package cc.eduven.com.chefchili.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Which recipes a recipe list shows, and where the list was opened from.
 */
public class RecipeFrom implements Parcelable {

    private final String from;
    private final ArrayList<Integer> recipeIds;

    /**
     * Private, so instances come only from Builder.build or CREATOR.
     */
    private RecipeFrom(String from, ArrayList<Integer> recipeIds) {
        this.from = from;
        this.recipeIds = recipeIds;
    }

    public ArrayList<Integer> getRecipeIds() {
        return recipeIds;
    }

    public static class Builder {
        private final String from;
        /**
         * Starts empty, so calling build without setRecipeIds gives an empty list rather than
         * null.
         */
        private ArrayList<Integer> recipeIds = new ArrayList<>();

        public Builder(String from) {
            this.from = from;
        }

        public Builder setRecipeIds(ArrayList<Integer> recipeIds) {
            this.recipeIds = recipeIds;
            return this;
        }

        public RecipeFrom build() {
            return new RecipeFrom(from, recipeIds);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads in this same order, the string first and then the list; changing
        // one order without the other scrambles the fields.
        dest.writeString(from);
        dest.writeList(recipeIds);
    }

    public static final Creator<RecipeFrom> CREATOR = new Creator<RecipeFrom>() {
        @Override
        public RecipeFrom createFromParcel(Parcel in) {
            String from = in.readString();
            ArrayList<Integer> recipeIds = new ArrayList<>();
            // The Integer class loader lets readList rebuild the boxed ids.
            in.readList(recipeIds, Integer.class.getClassLoader());
            return new RecipeFrom(from, recipeIds);
        }

        @Override
        public RecipeFrom[] newArray(int size) {
            return new RecipeFrom[size];
        }
    };
}
