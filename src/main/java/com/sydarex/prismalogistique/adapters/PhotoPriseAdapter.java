/*
 * Lists photos held as base64 strings, each row showing a scaled-down thumbnail, a 1-based label
 * and a delete button. The adapter works directly on the list it is given, so a deletion also
 * changes the caller's list. After each removal the adapter posts its notifications and then tells
 * the SuppressionListener how many photos remain.
 */
package com.sydarex.prismalogistique.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.others.FonctionUtils;

import java.util.List;

/**
 * Adapter pour la liste des vignettes photos prises (base64 en mémoire).
 */
public class PhotoPriseAdapter extends RecyclerView.Adapter<PhotoPriseAdapter.ViewHolder> {

    /**
     * Called after every deletion with the new size, for example 2 after one of three photos is
     * removed.
     */
    public interface SuppressionListener {
        void onSuppression(int nombrePhotosRestantes);
    }

    /**
     * Passed as the size argument of FonctionUtils.getVignetteFromBase64 for every thumbnail.
     */
    private static final int TAILLE_VIGNETTE = 400;

    /**
     * The caller's own list; removals here change it in place.
     */
    private final List<String> photos;
    private final SuppressionListener listener;

    public PhotoPriseAdapter(List<String> photos, SuppressionListener listener) {
        this.photos = photos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.items_photo_prise, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Labels count from 1, so position 0 reads "Photo 1".
        holder.libelle.setText("Photo " + (position + 1));
        holder.vignette.setImageBitmap(
                FonctionUtils.getVignetteFromBase64(photos.get(position), TAILLE_VIGNETTE));

        holder.supprimer.setOnClickListener(v -> {
            // The position is read at click time because rows shift after a removal; NO_POSITION
            // means the row is no longer bound, and the click is ignored.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            photos.remove(pos);
            notifyItemRemoved(pos);
            // Rebinds the rows after the removed one so their labels renumber. Deleting index 1 of
            // 4 photos leaves 3, so 2 rows from index 1 are rebound and read "Photo 2" and "Photo
            // 3".
            notifyItemRangeChanged(pos, photos.size() - pos);
            // The listener is used without a null check, so the constructor must be given one.
            listener.onSuppression(photos.size());
        });
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * Static because a row needs no adapter state; the delete handler reaches the list through the
     * enclosing adapter's lambda.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView   vignette;
        TextView    libelle;
        ImageButton supprimer;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            vignette  = itemView.findViewById(R.id.image_photo_prise);
            libelle   = itemView.findViewById(R.id.text_photo_prise);
            supprimer = itemView.findViewById(R.id.bouton_supprimer_photo);
        }
    }
}
