/*
 * Shows each Menu entry as an items_menu card with its label and an image decoded from the entry's
 * base64 string, and sends a tap to one of two places. An entry whose action id is null opens a
 * SousMenuFragment that receives the entry's id as "idParent" and its label as "name". That
 * fragment replaces the frameLayout container and is pushed on the back stack. Any other entry
 * starts DynamicActivity with the entry's xml, action id and label. The context must be an
 * AppCompatActivity, because the submenu branch casts it to reach the fragment manager.
 */
package com.sydarex.prismalogistique.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarex.prismalogistique.R;
import com.sydarex.prismalogistique.controlers.DynamicActivity;
import com.sydarex.prismalogistique.controlers.SousMenuFragment;
import com.sydarex.prismalogistique.models.Menu;
import com.sydarex.prismalogistique.others.FonctionUtils;

import java.util.List;

/**
 * le modèle du menu principal ainsi que ses fonction
 */

public class MenuFragmentAdapter extends RecyclerView.Adapter<MenuFragmentAdapter.ViewHolder> {

    /**
     * Stored by reference; getItemCount and every bind read it directly, so adapter positions
     * index this list.
     */
    private List<Menu> menuList;
    /**
     * Serves both to start DynamicActivity and, once cast to AppCompatActivity, to reach the
     * support fragment manager.
     */
    private Context context;

    public MenuFragmentAdapter(Context context, List<Menu> menuList) {
        this.context = context;
        this.menuList = menuList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_menu,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Base64 string turned into a bitmap by FonctionUtils.getB64ToBitmap in the try block
        // below.
        String img = menuList.get(position).getImageMenu();
        holder.textMenu.setText(menuList.get(position).getLibelle());
       // If decoding throws NullPointerException, the image view is cleared so that a recycled
       // row does not keep the previous entry's bitmap.
       try{
           holder.imageView.setImageBitmap(FonctionUtils.getB64ToBitmap(img));
       }catch (NullPointerException e){
           holder.imageView.setImageBitmap(null);
       }

       // En cadant clic sur le menu
        holder.cardView.setOnClickListener((View v)->{
            // The listener uses the position captured at bind time. A null action id sends the tap
            // to a submenu keyed by this entry's id; any non-null id opens DynamicActivity.
            if (menuList.get(position).getIdAction() == null){
                Bundle bundle = new Bundle();
                bundle.putString("idParent",menuList.get(position).getIdMenu());
                bundle.putString("name",menuList.get(position).getLibelle());

                // Arguments are set before the transaction commits, so the fragment can read
                // idParent and name when it is created.
                SousMenuFragment sousMenuFragment = new SousMenuFragment();
                sousMenuFragment.setArguments(bundle);

                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout,sousMenuFragment).addToBackStack("sousMenuFragment").commit();

            }else {
                Intent intent = new Intent(context, DynamicActivity.class);
                intent.putExtra("xml",menuList.get(position).getXml());
                intent.putExtra("idAction" ,menuList.get(position).getIdAction());
                // Here "name" is a fixed file name, whereas in the submenu branch the same key
                // carries the entry's label.
                intent.putExtra("name","myData.xml");
                intent.putExtra("isPrincipal",1);
                intent.putExtra("nomModule",menuList.get(position).getLibelle());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size; an empty list shows no cards.
        return menuList.size();
    }

    /**
     * Holds the three views of items_menu so that binding does not repeat findViewById lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textMenu;
        private CardView cardView;
        private ImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textMenu = itemView.findViewById(R.id.text_menu);
            cardView = itemView.findViewById(R.id.carview_menu);
            imageView = itemView.findViewById(R.id.image_menu);
        }
    }
}
