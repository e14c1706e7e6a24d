/*
 * Shows the user's objects in a RecyclerView kept current by LiveData from MyObjectViewModel. The
 * add button and item taps both open AddEditMyObjectActivity for result; onActivityResult then
 * deletes, inserts or updates the returned object. The request code is ignored there: insert
 * versus update depends only on whether the object already has an id.
 */
package com.app.rusmammals.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.AddEditMyObjectActivity;
import com.app.rusmammals.R;
import com.app.rusmammals.adapters.MyObjectAdapter;
import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.viewmodels.MyObjectViewModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class MyObjectsFragment extends Fragment {

    private View view;
    private MyObjectViewModel myObjectViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_object_list,
                container, false);

        initRecyclerView();

        return view;
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = view.findViewById(R.id.my_objects_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // data changes do not change layout size of RecyclerView
        recyclerView.setHasFixedSize(true);
        // getting the adapter
        MyObjectAdapter recyclerViewAdapter = new MyObjectAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        FloatingActionButton fab = view.findViewById(R.id.fab_my_object);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddEditMyObjectActivity.class);
                // Request code 8 marks a new object, but onActivityResult does not read it.
                startActivityForResult(intent, 8);
            }
        });

        // setting up my object getting with live data
        myObjectViewModel = new ViewModelProvider(this)
                .get(MyObjectViewModel.class);
        // Tied to the view lifecycle, so updates stop once the view is destroyed; each change
        // replaces the adapter's list.
        myObjectViewModel.getAll().observe(getViewLifecycleOwner(), new Observer<List<MyObject>>() {
            @Override
            public void onChanged(List<MyObject> myObjects) {
                recyclerViewAdapter
                        .setMyObjects(myObjects);
            }
        });

        recyclerViewAdapter.setOnItemClickListener(new MyObjectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MyObject myObject) {
                Intent intent = new Intent(getContext(),
                        AddEditMyObjectActivity.class);
                intent.putExtra("my_object", myObject);
                // The tapped object travels under "my_object", the same key onActivityResult reads
                // back.
                startActivityForResult(intent, 9);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without extras, such as a plain back press, changes nothing.
        if (data == null || data.getExtras() == null) return;

        MyObject myObject = data.getExtras().getParcelable("my_object");

        // Extras that lack "my_object" are treated as a broken contract and crash rather than
        // being ignored.
        if (myObject == null) throw new RuntimeException(
                "MyObjectsFragment: on result my object is null");

        // Code 7 means delete; RESULT_OK is -1, so both branches can never run for one result.
        if (resultCode == 7) {
            myObjectViewModel.delete(myObject);
        }

        if (resultCode == Activity.RESULT_OK) {
            // A null id means the object was never stored, so it is inserted; otherwise the stored
            // row is updated.
            if (myObject.getId() == null) {
                myObjectViewModel.insert(myObject);
            } else {
                myObjectViewModel.update(myObject);
            }


        }
    }
}
