/*
 * Shows the user's saved objects by placing a new MyObjectsFragment into the activity_content
 * container of its layout on each onCreate.
 */
package com.app.rusmammals;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.app.rusmammals.fragments.MyObjectsFragment;

public class MyObjectsListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_object_list);
        setTitle("Мои объекты");
        setCurrentActivity(this);

        showRecyclerView();
    }

    private void showRecyclerView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MyObjectsFragment fragment = new MyObjectsFragment();
        // replace removes any fragment already in the container, so only one list is shown.
        fragmentManager.beginTransaction().replace(R.id.activity_content, fragment).commit();
    }
}
