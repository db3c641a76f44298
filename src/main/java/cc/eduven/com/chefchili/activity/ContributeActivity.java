package cc.eduven.com.chefchili.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

/**
 * The screen to contribute a recipe: a name field, filled with recipe_name when it is given.
 */
public class ContributeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText name = new EditText(this);
        name.setText(getIntent().getStringExtra("recipe_name"));
        setContentView(name);
    }
}
