/*
 * Displays a list of SpecieEntry observations in a RecyclerView, with one item_entry row per entry
 * showing the place, the date, the Russian and Latin names, and a marker that appears only when
 * the entry is loaded. A caller replaces the whole list through setEntries, and every row is then
 * redrawn. When a row is clicked, its current adapter position is looked up in the same list
 * field, and the entry found there goes to the listener registered through setOnItemClickListener.
 */
package com.app.rusmammals.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.R;
import com.app.rusmammals.entities.SpecieEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class EntryListAdapter extends RecyclerView.Adapter<EntryListAdapter.EntryListViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before setEntries is called; setEntries only
     * reassigns this reference, so later changes the caller makes to its list are seen on the next
     * bind.
     */
    private List<SpecieEntry> entries = new ArrayList<>();

    @NonNull
    @Override
    public EntryListAdapter.EntryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent gives the row its layout params, and attachToRoot is false because
        // RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_entry, parent, false);
        return new EntryListAdapter.EntryListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryListAdapter.EntryListViewHolder holder, int position) {
        SpecieEntry specieEntry = entries.get(position);
        // A null element is logged and skipped, so the recycled holder keeps the texts it showed
        // for its previous entry.
        if (specieEntry == null) {
            Log.e("EntryListAdapter", "Attempted get access to null item in list");
            return;
        }
         holder.entryPlaceTextView.setText(specieEntry.getPlaceDescription());
        // The date is formatted as two-digit day, two-digit month and four-digit year,
        // dot-separated; a missing date is cleared explicitly so a reused row never shows another
        // entry's date.
        if (specieEntry.getDateOfObservation() != null) {
            holder.entryDateTextView.setText(specieEntry.getDateOfObservation().toString("dd.MM.yyyy"));
        } else {
            holder.entryDateTextView.setText("");
        }
        holder.specieNameRuTextView.setText(specieEntry.getRuName());
        holder.specieNameLatTextView.setText(specieEntry.getLatName());
        // GONE rather than INVISIBLE, so an entry that is not loaded leaves no empty space for the
        // marker.
        holder.entryIsLoadedView.setVisibility(specieEntry.getLoaded() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * There is no diffing here; notifyDataSetChanged rebinds every visible row and drops item
     * animations.
     */
    public void setEntries(List<SpecieEntry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Non-static inner class so the click handler can read the adapter's current entries and
     * onItemClickListener at click time.
     */
    public class EntryListViewHolder extends RecyclerView.ViewHolder {

        private final TextView specieNameRuTextView;
        private final TextView entryDateTextView;
        private final TextView specieNameLatTextView;
        private final TextView entryPlaceTextView;
        private final ImageView entryIsLoadedView;

        public EntryListViewHolder(final View itemView) {
            super(itemView);
            specieNameRuTextView = itemView.findViewById(R.id.specie_name_ru);
            entryDateTextView = itemView.findViewById(R.id.entry_date);
            specieNameLatTextView = itemView.findViewById(R.id.specie_name_lat);
            entryPlaceTextView =  itemView.findViewById(R.id.entry_place);
            entryIsLoadedView =  itemView.findViewById(R.id.entry_is_loaded);
            itemView.setOnClickListener((v) -> {
                int position = getAdapterPosition();
                // getAdapterPosition yields NO_POSITION while the row is being removed or awaiting
                // layout, and passing that to get would throw.
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(entries.get(position));
                    // After notifying the listener, the clicked entry is also serialized with
                    // pretty-printed Gson and written to the log.
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    String json = gson.toJson(entries.get(position));
                    Log.e("----------->", json);
                }
            });
        }
    }

    /**
     * Stays null until setOnItemClickListener is called, and clicks do nothing while it is null.
     */
    private EntryListAdapter.OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(SpecieEntry specie);
    }

    public void setOnItemClickListener(EntryListAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
