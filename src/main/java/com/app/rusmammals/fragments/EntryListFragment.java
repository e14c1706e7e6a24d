/*
 * Lists stored entries in a RecyclerView fed by LiveData from EntryViewModel and opens a viewer or
 * an editor when an entry is tapped. Both the add button and the tap start an activity for result,
 * and onActivityResult turns the returned entry into an insert, update or delete in the view
 * model. The request code records which screen was opened and the result code records what the
 * user did. Result 13 is passed on to the list activity so it refreshes species.
 */
package com.app.rusmammals.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.AddEditEntryActivity;
import com.app.rusmammals.EntryListActivity;
import com.app.rusmammals.R;
import com.app.rusmammals.ViewEntryActivity;
import com.app.rusmammals.adapters.EntryListAdapter;
import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.viewmodels.EntryViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.List;

import org.joda.time.LocalDateTime;

public class EntryListFragment extends Fragment {

    private View view;
    private EntryViewModel entryViewModel;
    private EntryListActivity entryListActivity;

    public EntryListFragment() {}

    /**
     * The activity given here is the one asked to refresh species on result 13. The no-argument
     * constructor, which the system uses to recreate the fragment, leaves it unset, and the host
     * activity is asked instead.
     */
    public EntryListFragment(EntryListActivity _entryListActivity) {
        entryListActivity = _entryListActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment returns the view and the container adds it
        // itself.
        view = inflater.inflate(R.layout.fragment_entries_list,
                container, false);

        // Must run after view is assigned, since every widget lookup goes through that field.
        initRecyclerView();

        return view;
    }

    private void initRecyclerView() {

        RecyclerView recyclerView = view.findViewById(R.id.entries_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // data changes should not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // getting the adapter
        EntryListAdapter recyclerViewAdapter = new EntryListAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        // add new entry button
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(),
                    AddEditEntryActivity.class);
            // Request code 1 makes onActivityResult insert the returned entry instead of updating
            // it.
            startActivityForResult(intent, 1);
        });

        // setting up entry getting with live data
        entryViewModel = new ViewModelProvider(this)
                .get(EntryViewModel.class);
        // Bound to the view's lifecycle, so the observer stops when the view is destroyed and a
        // fresh one is added when the view is recreated; each emission replaces the adapter's
        // whole list.
        entryViewModel.getAll().observe(getViewLifecycleOwner(),
                entries -> recyclerViewAdapter
                    .setEntries(entries));


        recyclerViewAdapter
                .setOnItemClickListener(entry -> {

                    // Reads the full list directly, so the stored copy matching the tapped entry's
                    // local id can be sent alongside it.
                    List<Entry> entries =  entryViewModel
                            .getAllSync();

                    Intent intent;

                    // Entries flagged as loaded open read-only; the rest open in the editor.
                    if (entry.getLoaded()) {
                        intent = new Intent(getContext(), ViewEntryActivity.class);
                    } else {
                        intent = new Intent(getContext(), AddEditEntryActivity.class);
                    }

                    // compareTo of zero means equal local ids. If several rows match, the last one
                    // wins because each putExtra overwrites "entry_e"; if none match, the extra is
                    // simply absent.
                    for (int i = 0; i < entries.size(); i++) {

                        if (entries.get(i).getLocalId()
                                .compareTo(entry.getLocalId()) == 0) {

                            Log.d("entry_e", entries.get(i).getLocalId().toString());
                            Log.d("entry_e", entries.get(i).getSpecieId().toString());

                            intent.putExtra("entry_e", entries.get(i));
                        }
                    }

                    intent.putExtra("entry", entry);

                    // Request code 15 routes a RESULT_OK result to update.
                    startActivityForResult(intent, 15);
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no extras is dropped entirely, including result code 13, so the species
        // refresh only happens when the closing activity attaches some extra.
        if (data == null || data.getExtras() == null) return;

        Entry entry = data.getExtras().getParcelable("entry");

        // Result code 7 means delete; the toast is shown even when no entry came back.
        if (resultCode == 7) {
            if (entry != null) entryViewModel.delete(entry);
            Toast.makeText(getContext(), "Удалено", Toast.LENGTH_SHORT).show();
        } else if (resultCode == Activity.RESULT_OK) {

            // An entry that already has a created time keeps it.
            if (entry != null && entry.getCreated() == null) {
                // A new entry is stamped now; an updated one keeps the time it was created.
                entry.setCreated(LocalDateTime.now());
            }

            // The request code, not the entry itself, decides between insert and update.
            if (requestCode == 1) {
                entryViewModel.insert(entry);
                Toast.makeText(getContext(), "Сохранено", Toast.LENGTH_SHORT).show();
            } else if (requestCode == 2) {
                entryViewModel.update(entry);
                Toast.makeText(getContext(), "Обновлено", Toast.LENGTH_SHORT).show();
            } else if (requestCode == 15) {
                Log.e("UPDATE_RESULT_CODE", (new Gson()).toJson(entry));
                entryViewModel.update(entry);
            }
        } else if (resultCode == 13) {
            // With no activity passed in, the host must be an EntryListActivity or this cast
            // throws.
            if (entryListActivity == null) entryListActivity = (EntryListActivity) requireActivity();
            entryListActivity.needUpdateSpecies();
        }

    }
}
