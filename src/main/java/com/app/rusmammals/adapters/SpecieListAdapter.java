/*
 * Lists Specie records in a RecyclerView, with one item_specie row per species showing its Latin
 * and Russian names. The caller supplies the list through setSpecies, which triggers a full
 * rebind, and registers a click listener through setOnItemClickListener. Each row's click handler
 * maps the row's current adapter position back into the species list and passes that Specie to the
 * listener.
 */
package com.app.rusmammals.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rusmammals.R;
import com.app.rusmammals.entities.Specie;

import java.util.ArrayList;
import java.util.List;

public class SpecieListAdapter extends RecyclerView.Adapter<SpecieListAdapter.SpecieListViewHolder> {

    /**
     * Empty by default so the view shows nothing until setSpecies is called; later lists replace
     * this reference without copying.
     */
    private List<Specie> species = new ArrayList<>();

    @NonNull
    @Override
    public SpecieListAdapter.SpecieListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the inflated row to the parent
        // itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_specie, parent, false);
        return new SpecieListAdapter.SpecieListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SpecieListAdapter.SpecieListViewHolder holder, int position) {
        Specie specie = species.get(position);
        // A null element is only logged, and the reused holder keeps the names from its previous
        // binding.
        if (specie == null) {
            Log.e("SpecieListAdapter", "Attempted get access to null item in list");
            return;
        }
        holder.specieNameLatTextView.setText(specie.getLatName());
        holder.specieNameRuTextView.setText(specie.getRuName());
    }

    @Override
    public int getItemCount() {
        return species.size();
    }

    /**
     * notifyDataSetChanged tells RecyclerView that everything may have changed, so all visible
     * rows are rebound.
     */
    public void setSpecies(List<Specie> species) {
        this.species = species;
        notifyDataSetChanged();
    }

    /**
     * Inner class so the click handler can reach species and onItemClickListener of the enclosing
     * adapter.
     */
    public class SpecieListViewHolder extends RecyclerView.ViewHolder {

        private TextView specieNameRuTextView;
        private TextView specieNameLatTextView;

        public SpecieListViewHolder(View itemView) {
            super(itemView);
            specieNameRuTextView = itemView.findViewById(R.id.specie_name_ru);
            specieNameLatTextView = itemView.findViewById(R.id.specie_name_lat);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Both the listener null check and the NO_POSITION check are needed, since a
                    // click can arrive while the row is being removed.
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(species.get(position));
                    }
                }
            });
        }
    }

    /**
     * Clicks are ignored until a listener is set here.
     */
    private SpecieListAdapter.OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(Specie specie);
    }

    public void setOnItemClickListener(SpecieListAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
