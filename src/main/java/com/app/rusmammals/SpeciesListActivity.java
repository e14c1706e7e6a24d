package com.app.rusmammals;

import android.os.Bundle;

import com.app.rusmammals.fragments.SpeciesListFragment;

/**
 * Hosts SpeciesListFragment.
 */
public class SpeciesListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Список видов");
        setCurrentActivity(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SpeciesListFragment()).commit();
        }
    }
}
