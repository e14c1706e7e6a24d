/*
 * Turns an array of SpecieDTO objects into Specie entities on a background thread and hands the
 * complete list to SpecieViewModel.replaceAll. Back on the UI thread, it dismisses the progress
 * dialog and shows a toast reporting either success or the error message. Any exception thrown
 * during conversion or replacement becomes the task's result, and a null result means success. The
 * task sets the dialog's message and dismisses the dialog, but never calls show on it.
 */
package com.app.rusmammals.asynctasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.app.rusmammals.dtos.SpecieDTO;
import com.app.rusmammals.entities.Specie;
import com.app.rusmammals.entities.SpecieBuilder;
import com.app.rusmammals.viewmodels.SpecieViewModel;

import java.util.ArrayList;
import java.util.List;

public class UpdateSpeciesAsyncTask extends AsyncTask<SpecieDTO[], Void, Exception> {

    private static final String TAG = "UpdateSpecies";

    private final SpecieViewModel specieViewModel;
    private final ProgressDialog progressDialog;

    public UpdateSpeciesAsyncTask(SpecieViewModel specieViewModel, ProgressDialog progressDialog) {
        this.specieViewModel = specieViewModel;
        this.progressDialog = progressDialog;
        // The message is set at construction, so the dialog already carries it whenever it is
        // shown.
        this.progressDialog.setMessage("Обновление данных...");
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Exception doInBackground(SpecieDTO[]... params) {
        try {
            List<Specie> species = new ArrayList<>();
            for (SpecieDTO specieDTO: params[0] ) {
                // Order, family and genus arrive as nested objects, and only their titles are
                // kept, with null when a level is absent; order maps to squad, w_emma_frame to
                // isEu, and true_species to trueSpecie.
                species.add(SpecieBuilder.aSpecie().withId(specieDTO.getId())
                        .withSquad(specieDTO.getAnimalOrder() != null ? specieDTO.getAnimalOrder().getTitle() : null)
                        .withFamily(specieDTO.getAnimalFamily() != null ? specieDTO.getAnimalFamily().getTitle() : null)
                        .withGenus(specieDTO.getAnimalGenera() != null ? specieDTO.getAnimalGenera().getTitle() : null)
                        .withLatName(specieDTO.getLat_name()).withRuName(specieDTO.getRus_name()).withIsEu(specieDTO.getW_emma_frame())
                        .withIsAlien(specieDTO.getAlien()).withDescription(specieDTO.getDescription()).withEpid(specieDTO.getEpid())
                        .withAgricultural(specieDTO.getAgricultural()).withRfStatus(specieDTO.getRf_status())
                        .withNomen(specieDTO.getNomen()).withDescYear(specieDTO.getDesc_year()).withAuthor(specieDTO.getAuthor())
                        .withSort(specieDTO.getSort()).withTrueSpecie(specieDTO.getTrue_species())
                        .build());
            }
            // Reached only after every DTO has been converted, so a failure in any element leaves
            // replaceAll uncalled.
            specieViewModel.replaceAll(species);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка обновления списка видов", e);
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception error) {
        // The dialog is dismissed whatever the outcome, before the toast is shown.
        progressDialog.dismiss();
        if (error != null) {
            // The toast takes the dialog's context and appends the exception message; errors use
            // LENGTH_LONG and success uses LENGTH_SHORT.
            Toast.makeText(progressDialog.getContext(), "Ошибка обновления списка видов: " + error.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(progressDialog.getContext(), "Список видов обновлён", Toast.LENGTH_SHORT).show();
        }
    }
}
