/*
 * Shows the user's entry list in a fragment and makes sure a species list exists locally. When the
 * local names list is empty, or the Intent carries the update flag, it asks whether to download
 * species. On confirmation the list is fetched with the stored token and handed, together with a
 * progress dialog, to UpdateSpeciesAsyncTask, which runs on the thread-pool executor. Storage
 * write permission is also checked at the end of each onCreate.
 */
package com.app.rusmammals;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.app.rusmammals.asynctasks.UpdateSpeciesAsyncTask;
import com.app.rusmammals.dtos.SpecieDTO;
import com.app.rusmammals.fragments.EntryListFragment;
import com.app.rusmammals.repositories.EntryRepository;
import com.app.rusmammals.services.InternetClient;
import com.app.rusmammals.viewmodels.SpecieViewModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EntryListActivity extends BaseActivity {
    private EntryRepository entryRepository;

    /**
     * Returns true if storage writing is already allowed. Otherwise it requests the permission
     * with code 1 and returns false without waiting for the answer.
     */
    public boolean isStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("TAG","Permission is granted");
            return true;
        } else {
            Log.v("TAG","Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_entries_list);

        setTitle("Мои Записи");
        setCurrentActivity(this);

        showRecyclerView();

        if (entryRepository == null) {
            entryRepository = new EntryRepository(this);
        }
        final ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        final SpecieViewModel specieViewModel = viewModelProvider.get(SpecieViewModel.class);

        // Read when the screen is created; an empty list of names triggers the download prompt
        // below.
        List<String> list = specieViewModel.getAllNames();
        if (getIntent().hasExtra("com.app.rusmammals.EXTRA_NEED_UPDATE_SPECIES") || list.size() == 0) {
            needUpdateSpecies();
        }

        isStoragePermissionGranted();
    }

    /**
     * Choosing "Позже" does nothing, and the prompt appears again the next time onCreate finds the
     * list empty.
     */
    public void needUpdateSpecies() {
        final InternetClient internetClient = getInternetClientInstance();

        Context context = this;

        new AlertDialog.Builder(this)
                .setTitle("Добро пожаловать!")
                .setMessage(getString(R.string.download_species_before))
                .setCancelable(true)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a connection the dialog closes and nothing is fetched.
                        if (isNoInternetConnection()) {
                            return;
                        }
                        // Passed to the async task on success and dismissed in onFailure on a
                        // network error.
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("Загрузка списка...");

                        internetClient.getSpecies(getTokenOrThrowNotAuth()).enqueue(new Callback<SpecieDTO[]>() {
                            @Override
                            public void onResponse(Call<SpecieDTO[]> call, Response<SpecieDTO[]> response) {
                                if (response.isSuccessful()) {
                                    // A new SpecieViewModel bound to the Application receives the
                                    // array. Running the task on the thread-pool executor keeps
                                    // the write off the main thread and lets it run alongside
                                    // other AsyncTasks.
                                    final SpecieViewModel specieViewModel = new SpecieViewModel(getApplication());
                                    final UpdateSpeciesAsyncTask updateSpeciesAsyncTask = new UpdateSpeciesAsyncTask(specieViewModel, progressDialog);
                                    updateSpeciesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response.body());
                                } else {
                                    // An HTTP error status is passed to showErrorFromServer.
                                    showErrorFromServer(response);
                                }
                            }

                            @Override
                            public void onFailure(Call<SpecieDTO[]> call, Throwable t) {
                                // On a network failure the dialog is dismissed, the stack trace
                                // is printed and the user is told.
                                progressDialog.dismiss();
                                t.printStackTrace();
                                showToast("Не удалось загрузить список видов");
                            }
                        });
                    }
                })
                .setNegativeButton("Позже", null)
                .show();
    }

    /**
     * Replaces whatever is in activity_content with a new list fragment that receives this
     * activity in its constructor.
     */
    private void showRecyclerView() {
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final EntryListFragment entryListFragment = new EntryListFragment(this);
        fragmentManager.beginTransaction().replace(R.id.activity_content, entryListFragment).commit();
    }
}
