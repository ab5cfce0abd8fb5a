/*
 * Shows ItemRecyclerView entries as text rows that can be searched and can mark a selection.
 * itemRecyclerViewList stays the full source, and rows are drawn from itemRecyclerViewListFiltre,
 * which starts as that same list and is replaced whenever the Filter publishes. When isMultiple is
 * "1", a row gets the accent background if it is in the caller's itemRecyclerViewListSelected.
 * With any other value, only the row at selectedPosition is marked selected, with grey text.
 * setOnItemClickListener must be called before the first tap, because the click handler calls the
 * listener without checking it.
 */
package com.sydarex.prismalogistique.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.models.ItemListener;
import com.sydarex.prismalogistique.models.ItemRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Le modèle de l'adapter du recyclcerView des details
 */

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * -1 means no row has been tapped yet; after a tap it holds that row's adapter position.
     */
    private int selectedPosition = -1;
    private Context context;
    /**
     * Unfiltered source that every search runs against.
     */
    public List<ItemRecyclerView> itemRecyclerViewList;
    /**
     * Only read here, through contains, so membership depends on ItemRecyclerView's equals; this
     * adapter never adds to or removes from it.
     */
    public List<ItemRecyclerView> itemRecyclerViewListSelected;
    /**
     * The list actually displayed; it is the same reference as itemRecyclerViewList until a filter
     * result is published.
     */
    public List<ItemRecyclerView> itemRecyclerViewListFiltre;
    ItemListener itemListener;
    /**
     * Compared with "1" on every bind, so a null value would throw; any other string gives the
     * single-selection display.
     */
    String isMultiple;

    public MyRecyclerViewAdapter(Context context,List<ItemRecyclerView> itemRecyclerViewList,List<ItemRecyclerView> itemRecyclerViewListSelected,String isMultiple) {
        this.context = context;
        this.itemRecyclerViewList = itemRecyclerViewList;
        this.itemRecyclerViewListFiltre = itemRecyclerViewList;
        this.itemRecyclerViewListSelected = itemRecyclerViewListSelected;
        this.isMultiple = isMultiple;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview,parent,false);
        return new ViewHolderList(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)  {
        // The cast holds because onCreateViewHolder creates only ViewHolderList.
        ViewHolderList holderList = (ViewHolderList) holder;
        holderList.textItem.setText(itemRecyclerViewListFiltre.get(position).getDisplayMember());

        /* pour la sélection par défaut */
        if(isMultiple.equals("1")){

            // In multiple mode a tap does not alter this list, so a row's background changes only
            // when the list changes and the row is bound again.
            if (itemRecyclerViewListSelected.contains(itemRecyclerViewListFiltre.get(position))){
                holderList.layoutItem.setBackgroundColor(ContextCompat.getColor(holderList.layoutItem.getContext(),R.color.colorAccent));
            }else {
                holderList.layoutItem.setBackgroundColor(ContextCompat.getColor(holderList.layoutItem.getContext(),android.R.color.white));
            }
        }else {
            // Both branches set the state and colour explicitly, because a recycled holder keeps
            // whatever the previous row left on it.
            if(selectedPosition == position){
                holderList.itemView.setSelected(true);
                holderList.textItem.setTextColor(ContextCompat.getColor(holderList.textItem.getContext(),android.R.color.darker_gray));
            }else {
                holderList.itemView.setSelected(false);
                holderList.textItem.setTextColor(ContextCompat.getColor(holderList.textItem.getContext(),android.R.color.black));
            }
        }

        /* en cas de clic sur l'item */
        holderList.itemView.setOnClickListener(view -> {
            // Update the selected position
            if (selectedPosition >= 0)
                notifyItemChanged(selectedPosition);
            // Read at click time. For example, with row 1 selected and row 3 tapped, row 1 was
            // just rebound as unselected, then selectedPosition becomes 3 and row 3 is rebound
            // with grey text.
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(selectedPosition);
            // Throws if no listener has been set; the listener receives the position captured when
            // this row was bound.
            itemListener.onItemClick(position);
        });

    }

    @Override
    public int getItemCount() {
        // Follows the filtered list, so a search with no match shows no rows.
        return itemRecyclerViewListFiltre.size();
    }

    /**
     * Click positions index into this filtered list.
     */
    public List<ItemRecyclerView> getItemRecyclerViewListFiltre() {
        return itemRecyclerViewListFiltre;
    }

    public class ViewHolderList extends RecyclerView.ViewHolder{

        private TextView textItem;
        private LinearLayout layoutItem;

        public ViewHolderList(@NonNull View itemView) {
            super(itemView);
            layoutItem = itemView.findViewById(R.id.ll_recyclerview);
            textItem = itemView.findViewById(R.id.txt_recyclerview);
        }
    }

    /**
     * Must be called before any row is tapped.
     */
    public void setOnItemClickListener (ItemListener itemListener){
        this.itemListener = itemListener;
    }

    // filtre de la réponse
    @Override
    public Filter getFilter() {
        // Each call builds a new Filter, and every one of them searches itemRecyclerViewList, so
        // successive queries do not narrow earlier results.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Matching is a case-insensitive substring test on displayMember. For example,
                // "ab" keeps "Cabine" and "TABLE". An empty query restores the full list.
                // This runs on a worker thread, so the result is handed to publishResults and the
                // shown list is replaced only there, on the UI thread.
                String valeurRecherche = charSequence.toString();
                List<ItemRecyclerView> listeFiltree;

                if (valeurRecherche.isEmpty()){
                    // The source reference itself is published, so afterwards the displayed list
                    // and the full list are the same object again.
                    listeFiltree = itemRecyclerViewList;
                }else {
                    List<ItemRecyclerView> filtreListe = new ArrayList<>();

                    for (ItemRecyclerView item : itemRecyclerViewList){
                        // Both sides use toLowerCase() with the default locale; getDisplayMember
                        // must be non-null for every item.
                        if (item.getDisplayMember().toLowerCase().contains(valeurRecherche.toLowerCase())){
                            filtreListe.add(item);
                        }
                    }
                    listeFiltree = filtreListe;
                }

                FilterResults results = new FilterResults();
                results.values = listeFiltree;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // values is either a new ArrayList or itemRecyclerViewList itself, so the cast
                // needs the source list to be an ArrayList as well.
                itemRecyclerViewListFiltre = (ArrayList<ItemRecyclerView>) filterResults.values;
                // A full refresh is needed because the filtered set can change in any way, not
                // just at one position.
                notifyDataSetChanged();
            }
        };
    }
}
