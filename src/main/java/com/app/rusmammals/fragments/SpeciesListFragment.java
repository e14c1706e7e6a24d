/*
 * Displays the species list in a RecyclerView filled from SpecieViewModel through LiveData and
 * opens a detail screen for a tapped species. Data flows one way: the view model pushes lists into
 * the adapter, and a tap only reads from it. No result comes back, so unlike the other lists this
 * fragment never writes to its view model.
 */
package com.app.rusmammals.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.R;
import com.app.rusmammals.SpecieItemActivity;
import com.app.rusmammals.adapters.SpecieListAdapter;
import com.app.rusmammals.entities.Specie;
import com.app.rusmammals.viewmodels.SpecieViewModel;

import java.util.List;

public class SpeciesListFragment extends Fragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_species_list,
                container, false);

        initRecyclerView();

        return view;
    }

    private void initRecyclerView() {
        // initialize RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.species_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // specie data change that does not change size of RecyclerView
        recyclerView.setHasFixedSize(true);
        // getting the adapter
        SpecieListAdapter recyclerViewAdapter = new SpecieListAdapter();
        // setting up specie getting with live data
        SpecieViewModel specieViewModel = new ViewModelProvider(this)
                .get(SpecieViewModel.class);
        // Observing before the adapter is attached is harmless because LiveData delivers only once
        // the view lifecycle has started; each delivery replaces the adapter's whole list.
        specieViewModel.getAll().observe(getViewLifecycleOwner(), new Observer<List<Specie>>() {
            @Override
            public void onChanged(List<Specie> species) {
                recyclerViewAdapter
                        .setSpecies(species);
            }
        });
        recyclerView.setAdapter(recyclerViewAdapter);

        // Uses plain startActivity, since the detail screen returns nothing; the species is passed
        // under the "specie" key.
        recyclerViewAdapter.setOnItemClickListener(specie -> {
            Intent intent = new Intent(getActivity(), SpecieItemActivity.class);
            intent.putExtra("specie", specie);
            startActivity(intent);
        });
    }
}
