package cc.eduven.com.chefchili.activity;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import search.SearchFragment;

/**
 * The launcher screen. It shows SearchFragment and hands it the answer to the permission request
 * that the fragment made through this activity.
 */
public class SearchActivity extends FragmentActivity {

    private int pendingPermissionAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SearchFragment())
                    .commit();
        }
    }

    public void setPendingPermissionAction(int action) {
        pendingPermissionAction = action;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the voice search's action and 2022 its request code.
        if (requestCode == 2022 && pendingPermissionAction == 101) {
            pendingPermissionAction = 0;
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /** The action bar is hidden while the keyboard shows. */
    public void onKeyboardVisibilityChanged(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        if (visible) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
