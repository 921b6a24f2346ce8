/*
 * Lists favorites held as ContentValues with contact_id, name, type and num_type, and reuses rows
 * through a FavoritesViewHolder kept as the view tag. getView picks one of three looks. When
 * contact_id is -1 and name is null, it shows an empty slot. When contact_id is -1 with a name, it
 * shows a bare number entry. Otherwise it shows a full contact entry. Rows are recycled, so each
 * branch sets the visibility of all four text and icon views it touches.
 */
package com.belrino.gvphone.ui.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.contacts.ContactsHelper;

import java.util.List;

public class FavoritesAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List favorites;
    private String avatarPath;
    
    public FavoritesAdapter(Context context, List favorites)
    {
        inflater = LayoutInflater.from(context);
        PrefsStore prefs = new PrefsStore(context);
        // The avatar path is read once and passed to status icon updates for contact entries.
        avatarPath = prefs.getString("avatar");
        this.favorites = favorites;
    }

    public void setFavorites(List favorites)
    {
        // Only swaps the backing list; rows are rebuilt from it the next time the list view asks
        // the adapter for data.
        this.favorites = favorites;
    }
    
    @Override
    public int getCount()
    {
        return favorites.size();
    }

    @Override
    public Object getItem(int position)
    {
        return favorites.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	FavoritesViewHolder viewHolder = null;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.favorites_item, null);
            viewHolder  = new FavoritesViewHolder(this);
            viewHolder.avatarIcon = (ImageView) convertView.findViewById(R.id.iv_contact_icon);
            viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_show_sta);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_favorites_name);
            viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_show_type);
            viewHolder.numberTypeView = (TextView) convertView.findViewById(R.id.tv_number_type);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (FavoritesViewHolder) convertView.getTag();
        }
        
        ContentValues values = (ContentValues) favorites.get(position);
        // contact_id must be present, because the Long is unboxed here; -1 marks an entry with no
        // linked contact.
        long contactId = values.getAsLong("contact_id");
        if (contactId == -1)
        {
            String name = values.getAsString("name");
            // An unlinked entry with no name draws the favorite-plus image, with its text and
            // icons hidden.
            if (name == null)
            {
                viewHolder.numberTypeView.setVisibility(View.INVISIBLE);
                viewHolder.statusIcon.setVisibility(View.INVISIBLE);
                viewHolder.nameView.setVisibility(View.INVISIBLE);
                viewHolder.typeIcon.setVisibility(View.INVISIBLE);
                viewHolder.avatarIcon.setImageResource(R.drawable.monkey_android_icon_favorite_plus);
            }
            else
            {
                viewHolder.numberTypeView.setVisibility(View.VISIBLE);
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.typeIcon.setVisibility(View.VISIBLE);
                // type 1 shows the call icon and type 2 the message icon.
                int type = values.getAsInteger("type");
                if (type == 1)
                {
                    viewHolder.typeIcon.setImageResource(R.drawable.monkey_favorite_type_call);
                }
                else if (type == 2)
                {
                    viewHolder.typeIcon.setImageResource(R.drawable.monkey_favorite_type_message);
                }
                // Clears any avatar left by a recycled contact row.
                viewHolder.avatarIcon.setImageBitmap(null);
                viewHolder.nameView.setText(name);
                String numberTypeLabel = values.getAsString("num_type");
                viewHolder.numberTypeView.setText(numberTypeLabel);
                // Unlinked numbers have no presence, so the status icon stays hidden.
                viewHolder.statusIcon.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
        	// Linked contacts show all four views, since the recycled row may have been an empty
        	// slot before.
        	int type = values.getAsInteger("type");
            if (type == 1)
            {
                viewHolder.typeIcon.setImageResource(R.drawable.monkey_favorite_type_call);
            }
            else if (type == 2)
            {
                viewHolder.typeIcon.setImageResource(R.drawable.monkey_favorite_type_message);
            }
            viewHolder.numberTypeView.setVisibility(View.VISIBLE);
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.typeIcon.setVisibility(View.VISIBLE);
            // name must be non-null here, because endsWith is called on it. A name ending in .com
            // is labeled GTalk instead of with its num_type.
            String name = values.getAsString("name");
            // When the contact's current display name is found, it is shown instead of the stored
            // name.
            String displayName = ContactsHelper.getDisplayNameById(contactId);
            if (name.endsWith(".com") && contactId != -1)
            {
                viewHolder.numberTypeView.setText("GTalk");
            }
            else
            {
                if (contactId != -1)
                {
                    String numberTypeLabel = values.getAsString("num_type");
                    viewHolder.numberTypeView.setText(numberTypeLabel);
                }

            }
            // Presence is looked up by the stored name, not by the display name.
            AlertHelper.updateContactStatusIcon(viewHolder.statusIcon, name, avatarPath);
            if (displayName != null)
            {
            	viewHolder.nameView.setText(displayName);
            }
            else
            {
                viewHolder.nameView.setText(name);
            }
            AlertHelper.loadAvatar(viewHolder.avatarIcon, GVoiceSettings.favoritesAvatarOption, contactId);
        }
        
        return convertView;
    }

}
