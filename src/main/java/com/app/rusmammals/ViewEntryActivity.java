/*
 * Shows one observation record, passed in the "entry" extra, as read-only fields. It returns
 * results to the caller through update: result 7 with bare ids after a confirmed delete, or
 * RESULT_OK with the refreshed entry. The refresh path runs on a single worker thread. It reads a
 * separate "entry_e" extra, fetches that record from the server with the bearer token, and merges
 * changed fields into the saved copy through compare. It then posts toasts back to the main thread
 * through handler. Display uses "entry" and refresh uses "entry_e", so a caller must supply both
 * for both features to work.
 */
package com.app.rusmammals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;
import com.app.rusmammals.viewmodels.SpecieViewModel;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewEntryActivity extends BaseActivity {

    /**
     * Used only by initFields, to turn the record's species id into a name for display.
     */
    private SpecieViewModel specieViewModel;
    /**
     * Cached Authorization header value, "Bearer " plus the stored token. It stays null until
     * getTokenOrThrowNotAuth finds a token.
     */
    private String token;
    /**
     * Single worker thread, so refresh requests queue and run one after another.
     */
    private ExecutorService service;
    private Gson gson;
    /**
     * Bound to the main looper, so code posted from the worker thread may touch views and show
     * toasts.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_entry);

        setCurrentActivity(this);

        specieViewModel = new SpecieViewModel(getApplication());
        // With one thread, tapping refresh twice runs two fetches in sequence, never in parallel.
        service = Executors.newFixedThreadPool(1);
        gson = new Gson();
        handler = new Handler(getMainLooper());
        initFields();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A refresh already queued still runs; the worker thread ends after it.
        service.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.entry_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("Удаление")
                    .setMessage("Удалить запись?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion returns result code 7 with an Entry that carries only the
                            // server id and the local id from the "entry" extra, or no ids if that
                            // extra is absent.
                            update(7, null);
                        }
                    })
                    .setNegativeButton("Нет", null)
                    .show();
        }
        if (item.getItemId() == R.id.action_refresh) {
            // Network access is moved off the main thread because Android rejects network calls
            // made on it.
            service.execute(new Runnable() {
                @Override
                public void run() {
                    Entry savedEntry = null;
                    try {
                        // The extra "entry_e" is an Entry, not the SpecieEntry under "entry". If
                        // it is absent, the next line throws and the catch block reports the
                        // failure.
                        savedEntry = getIntent().getExtras().getParcelable("entry_e");
                        URL url = new URL(SERVER_PREFIX + "api/v1/data/" + savedEntry.getId());
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.addRequestProperty("Accept", "application/json");
                        urlConnection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // If no token is stored, the helper shows a dialog and returns null
                        // instead of a header value.
                        urlConnection.addRequestProperty("Authorization", getTokenOrThrowNotAuth());
                        urlConnection.connect();
                        BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        // Reads in 256-byte chunks; count holds the bytes read per call and is -1
                        // at end of stream.
                        int size = 256;
                        int count = 0;
                        byte[] buffer = new byte[size];
                        // collect raw bytes first so multi-byte characters are not split between reads
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        while ((count = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                        inputStream.close();
                        // Decoding happens only after the whole body is buffered, as UTF-8.
                        String response = outputStream.toString("UTF-8");
                        Log.e("POST update", response);
                        // Gson returns null for an empty body; compare then returns false and the
                        // "no changes" toast is shown.
                        Entry updatedEntry = gson.fromJson(response, Entry.class);
                        ArrayList<String> updationList = new ArrayList<>();
                        // compare both detects differences and writes the server values into
                        // savedEntry, so the entry returned below already holds the merged values.
                        if (!compare(savedEntry, updatedEntry, updationList)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toasty.info(getApplicationContext(), "Нет изменений.", Toast.LENGTH_LONG, true).show();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = "Пост обновлен.\n";
                                    StringBuilder builder = new StringBuilder(msg);
                                    // For example, a changed longitude and comment give "Пост
                                    // обновлен.\nИзменена долгота.\nИзменен комментарий.\n".
                                    for (String v : updationList) {
                                        builder.append(v + "\n");
                                    }
                                    Toasty.info(getApplicationContext(), builder.toString(), Toast.LENGTH_LONG, true).show();
                                }
                            });
                            // The toast uses the application context, so it is still shown after
                            // this call finishes the activity.
                            update(RESULT_OK, savedEntry);
                        }
                    } catch (Exception e) {
                        // Any failure (missing extra, network, JSON) is printed and told in a
                        // toast; the screen stays open.
                        e.printStackTrace();
                        handler.post(() -> showToast("Не удалось обновить запись"));
                    }
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks six fields: longitude, latitude, comment, author, species id and place description.
     * For each one, the server value is copied into savedEntry and a message is added when the
     * server value is non-null and either differs or the saved value is null. A null server value
     * never clears a saved one. Example: saved latitude 55.7 and server 55.8 add "Изменена
     * широта." and set 55.8. A saved comment null and server comment "x" add "Изменен
     * комментарий.". Other fields, such as animal count, are not compared.
     */
    private boolean compare(Entry savedEntry, Entry updatedEntry, ArrayList<String> updationList) {
        // With either side missing, nothing is merged and no change is reported.
        if (updatedEntry == null || savedEntry == null) return false;
        if (savedEntry.getLongitude() != null && updatedEntry.getLongitude() != null) {
            if (savedEntry.getLongitude().compareTo(updatedEntry.getLongitude()) != 0) {
                updationList.add("Изменена долгота.");
                savedEntry.setLongitude(updatedEntry.getLongitude());
            }
        } else if (updatedEntry.getLongitude() != null) {
            updationList.add("Изменена долгота.");
            savedEntry.setLongitude(updatedEntry.getLongitude());
        }
        if (savedEntry.getLatitude() != null && updatedEntry.getLatitude() != null) {
            if (savedEntry.getLatitude().compareTo(updatedEntry.getLatitude()) != 0) {
                updationList.add("Изменена широта.");
                savedEntry.setLatitude(updatedEntry.getLatitude());
            }
        } else if (updatedEntry.getLatitude() != null) {
            updationList.add("Изменена широта.");
            savedEntry.setLatitude(updatedEntry.getLatitude());
        }
        if (savedEntry.getComment() != null && updatedEntry.getComment() != null) {
            if (savedEntry.getComment().compareTo(updatedEntry.getComment()) != 0) {
                updationList.add("Изменен комментарий.");
                savedEntry.setComment(updatedEntry.getComment());
            }
        } else if (updatedEntry.getComment() != null) {
            updationList.add("Изменен комментарий.");
            savedEntry.setComment(updatedEntry.getComment());
        }
        if (savedEntry.getAuthor() != null && updatedEntry.getAuthor() != null) {
            if (savedEntry.getAuthor().compareTo(updatedEntry.getAuthor()) != 0) {
                updationList.add("Изменен автор.");
                savedEntry.setAuthor(updatedEntry.getAuthor());
            }
        } else if (updatedEntry.getAuthor() != null) {
            updationList.add("Изменен автор.");
            savedEntry.setAuthor(updatedEntry.getAuthor());
        }
        if (savedEntry.getSpecieId() != null && updatedEntry.getSpecieId() != null) {
            if (savedEntry.getSpecieId().compareTo(updatedEntry.getSpecieId()) != 0) {
                updationList.add("Изменен вид.");
                savedEntry.setSpecieId(updatedEntry.getSpecieId());
            }
        } else if (updatedEntry.getSpecieId() != null) {
            updationList.add("Изменен вид.");
            savedEntry.setSpecieId(updatedEntry.getSpecieId());
        }
        if (savedEntry.getPlaceDescription() != null && updatedEntry.getPlaceDescription() != null) {
            if (savedEntry.getPlaceDescription().compareTo(updatedEntry.getPlaceDescription()) != 0) {
                updationList.add("Описание места, вкл. биотоп.");
                savedEntry.setPlaceDescription(updatedEntry.getPlaceDescription());
            }
        } else if (updatedEntry.getPlaceDescription() != null) {
            updationList.add("Описание места, вкл. биотоп.");
            savedEntry.setPlaceDescription(updatedEntry.getPlaceDescription());
        }
        // True when at least one of the six fields was updated.
        return updationList.size() > 0;
    }

    /**
     * Looks up the token only while the cache is empty. When no token exists, it shows a dialog
     * and returns null, leaving the cache empty so the next call checks again.
     */
    @Override
    protected String getTokenOrThrowNotAuth() {
        if (token == null) {
            if (!isTokenExists()) {
                showDialogOk("Ошибка", "Вы не вошли в систему!");
            } else {
                // For example, a stored token "abc" is cached as "Bearer abc".
                token = "Bearer " + getTokenViewModel().getLastToken().getToken();
            }
        }
        return this.token;
    }

    /**
     * Always finishes the activity. A null entry returns only the ids, and a non-null entry is
     * returned whole.
     */
    private void update(int resultCode, Entry updatedEntry) {
        final Intent intent = new Intent();
        // Starts empty. It gets ids only when the "entry" extra has a non-null server id, and then
        // the local id is copied with it.
        Entry en = new Entry();
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            SpecieEntry entry = bundle.getParcelable("entry");
            if (entry != null && entry.getId() != null) {
                en.setId(entry.getId());
                en.setLocalId(entry.getLocalId());
            }
        }
        if (updatedEntry == null)
            intent.putExtra("entry", en);
        else {
            // Logs the returned entry as JSON.
            Log.e("UPDATE_RESULT_CODE", new Gson().toJson(updatedEntry));
            intent.putExtra("entry", updatedEntry);
        }
        // The result is set before finish so it reaches the caller with the finished activity.
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Fills the views from the SpecieEntry in "entry". Without extras or that entry, it returns
     * and the views keep their layout defaults.
     */
    private void initFields() {
        if (getIntent().getExtras() == null) return;
        Bundle bundle = getIntent().getExtras();
        final SpecieEntry entry = bundle.getParcelable("entry");

        if (entry != null) {

            ((TextView) findViewById(R.id.view_entry_id)).setText(String.valueOf(entry.getId()));
            ((TextView) findViewById(R.id.view_entry_longitude)).setText(String.valueOf(entry.getLongitude()));
            ((TextView) findViewById(R.id.view_entry_latitude)).setText(String.valueOf(entry.getLatitude()));
            // The species name comes from the local species data by id, not from the record
            // itself.
            String specieName = specieViewModel.findNameById(entry.getSpecieId());
            ((TextView) findViewById(R.id.view_entry_specie_name)).setText(specieName);
            ((TextView) findViewById(R.id.view_entry_place_desc)).setText(entry.getPlaceDescription());
            ((TextView) findViewById(R.id.view_entry_comment)).setText(entry.getComment());
            ((TextView) findViewById(R.id.view_entry_animal_count)).setText(String.valueOf(entry.getAnimalCount()));
            ((TextView) findViewById(R.id.view_entry_author)).setText(entry.getCreator());
            // Accuracy is shown with a metre suffix, for example 15 becomes "15 м".
            String text = entry.getAccuracy() + " м";
            ((TextView) findViewById(R.id.view_entry_accuracy)).setText(text);
            ((TextView) findViewById(R.id.view_entry_date)).setText(entry.getDateOfObservation().toString("dd.MM.yyyy"));
            // Descriptions of the data source and determination method are shown rather than their
            // ids.
            String dataSourceDescription = entry.getDataSource().getDescription();
            String dmDescription = entry.getDeterminationMethod().getDescription();
            ((TextView) findViewById(R.id.view_entry_data_source)).setText(dataSourceDescription);
            ((TextView) findViewById(R.id.view_entry_method)).setText(dmDescription);

            // The two character-data rows become visible only when character data is present;
            // otherwise they keep the visibility the layout gives them.
            if (entry.getCharacterData() != null) {
                TableRow charDataLabelRow = findViewById(R.id.view_entry_character_data_label_row);
                TableRow charDataValueRow = findViewById(R.id.view_entry_character_data_value_row);
                TextView charDataView = findViewById(R.id.view_entry_character_data);
                charDataLabelRow.setVisibility(View.VISIBLE);
                charDataValueRow.setVisibility(View.VISIBLE);
                charDataView.setText(entry.getCharacterData().getDescription());
            }

            // The photos string is passed as is to insertPhotos, which fills the pictures
            // container.
            String photos = entry.getPhotos();
            if (photos != null) {
                insertPhotos(photos, R.id.view_entry_pictures);
            }
        }
    }

}
