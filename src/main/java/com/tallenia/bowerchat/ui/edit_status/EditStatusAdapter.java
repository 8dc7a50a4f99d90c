/*
 * Shows a list of status choices in a RecyclerView, with an icon marking the selected row. The
 * adapter and its view holders share the caller's ArrayList. A tap clears every item's selected
 * flag, marks the tapped item, redraws the whole list and then reports the chosen status name to
 * the ListItemClickListener. Changes the caller makes to the list appear only after the adapter is
 * notified.
 */
package com.tallenia.bowerchat.ui.edit_status;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallenia.bowerchat.R;

import java.util.ArrayList;

public class EditStatusAdapter extends RecyclerView.Adapter<EditStatusAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so selection flags set in onClick are seen by the caller too.
     */
    private ArrayList<EditStatus> editStatusArrayList;
    private Context context;
    private ListItemClickListener listItemClickListener;

    public EditStatusAdapter(Context context, ArrayList<EditStatus> editStatusArrayList, ListItemClickListener listItemClickListener) {
        this.context = context;
        this.editStatusArrayList = editStatusArrayList;
        this.listItemClickListener = listItemClickListener;
    }

    @Override
    public EditStatusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, not the context passed to the constructor.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the layout
        View view = inflater.inflate(R.layout.edit_profile_row_layout, parent, false);
        EditStatusAdapter.ViewHolder viewHolder = new EditStatusAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(EditStatusAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        EditStatus editStatus = editStatusArrayList.get(position);
        // Set values to title
        holder.titleTextView.setText(editStatus.getStatusName());
        if (editStatus.isSelected()) {
            holder.iconImageView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so unselected rows leave no space for the icon.
            holder.iconImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return editStatusArrayList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconImageView;

        TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            iconImageView = (ImageView) itemView.findViewById(R.id.editIconImageView);
            titleTextView = (TextView) itemView.findViewById(R.id.editTitleTextView);
        }

        @Override
        public void onClick(View v) {
            // Clears all flags first, so exactly one item is selected after the tap, whatever the
            // list held before.
            for (int i = 0; i < editStatusArrayList.size(); i++) {
                editStatusArrayList.get(i).setSelected(false);
            }
            int position = getAdapterPosition();
            editStatusArrayList.get(position).setSelected(true);
            // Redraws every row, since the previously selected row's icon must be hidden as well
            // as the new one shown.
            EditStatusAdapter.this.notifyDataSetChanged();

            // The listener gets only the status name, read after the flags are updated.
            listItemClickListener.onListItemClick(editStatusArrayList.get(position).getStatusName());
        }
    }

    public interface ListItemClickListener {
        void onListItemClick(String text);
    }
}
