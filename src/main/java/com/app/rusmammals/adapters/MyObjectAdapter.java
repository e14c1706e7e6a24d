/*
 * Shows a list of MyObject items in a RecyclerView, with one fragment_my_object_item row per
 * object showing an icon, a description and a creation timestamp. setMyObjects swaps in a new list
 * and triggers a full rebind. A click on a row is resolved through the row's current adapter
 * position against that same list and forwarded to the listener set by setOnItemClickListener.
 * While no listener is set, clicks are ignored.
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
import com.app.rusmammals.entities.MyObject;

import java.util.ArrayList;
import java.util.List;

public class MyObjectAdapter extends RecyclerView.Adapter<MyObjectAdapter.MyObjectViewHolder> {

    /**
     * Empty until setMyObjects runs, so the list shows no rows; replaced by reference, never
     * copied.
     */
    private List<MyObject> myObjects = new ArrayList<>();

    @Override
    public MyObjectAdapter.MyObjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_my_object_item, parent, false);
        return new MyObjectAdapter.MyObjectViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyObjectAdapter.MyObjectViewHolder holder, final int position) {
        MyObject myObject = myObjects.get(position);
        // Null items are logged and left unbound, so the holder keeps its previous icon and texts.
        if (myObject == null) {
            Log.e("MyObjectAdapter", "Attempted get access to null item in list");
            return;
        }
        // getIcon must be a drawable resource id, because setImageResource resolves it as one.
        holder.imgView.setImageResource(myObject.getIcon());
        holder.descriptionView.setText(myObject.getDescription());
        // The timestamp is shown as 24-hour hours and minutes followed by day.month.year; a null
        // date clears the text so recycled rows stay consistent.
        if (myObject.getCreated() != null) {
            holder.created.setText(myObject.getCreated().toString("HH:mm dd.MM.yyyy"));
        } else {
            holder.created.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return myObjects.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Reassigns the list and calls notifyDataSetChanged, which redraws every row rather than
     * animating individual changes.
     */
    public void setMyObjects(List<MyObject> myObjects) {
        this.myObjects = myObjects;
        notifyDataSetChanged();
    }

    /**
     * Inner class so its click handler reaches myObjects and onItemClickListener of the enclosing
     * adapter.
     */
    public class MyObjectViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgView;
        private final TextView descriptionView;
        private final TextView created;

        public MyObjectViewHolder(View view) {
            super(view);
            this.imgView = view.findViewById(R.id.icon);
            this.descriptionView = view.findViewById(R.id.description_obj);
            this.created = view.findViewById(R.id.created_date);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION appears while the row is mid-removal or the layout is pending;
                    // skipping it avoids an out-of-range get.
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(myObjects.get(position));
                    }
                }
            });
        }

    }

    /**
     * Null until setOnItemClickListener is called, and clicks are silently dropped until then.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(MyObject myObject);
    }
}
