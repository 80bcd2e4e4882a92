/*
 * Renders each authenticator Choice as a list row with a decoded icon, a title and a description,
 * reusing recycled row views.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorrotro.android.client.utils.ViewWrapper;
import com.dorrotro.android.mfac.uaf.R;

import java.util.ArrayList;

public class ArrayAdapterItem extends ArrayAdapter<SelectAuthenticatorActivity.Choice> {
    private final Context context;
    private final int layoutResourceId;
    private final ArrayList<SelectAuthenticatorActivity.Choice> choices;

    public ArrayAdapterItem(Context context, int layoutResourceId, ArrayList<SelectAuthenticatorActivity.Choice> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.choices = data;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            // The context must be an Activity because its layout inflater is taken by cast;
            // ViewWrapper's onShow runs only for newly inflated rows, not for recycled ones.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            new ViewWrapper(row).onShow();
        }

        SelectAuthenticatorActivity.Choice choice = choices.get(position);

        ImageView imageViewIcon = (ImageView)row.findViewById(R.id.item_icon);
        // The first 22 characters of the icon string are dropped before Base64 decoding, so the
        // icon must be at least that long or substring throws.
        byte[] decodedString = Base64.decode(choice.getIcon().substring(22), Base64.DEFAULT);
        // decodeByteArray returns null for bytes it cannot decode, which leaves the image view
        // empty.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        imageViewIcon.setImageBitmap(decodedByte);

        TextView textViewItemTitle = (TextView)row.findViewById(R.id.item_title);
        textViewItemTitle.setText(choice.getTitle());

        TextView textViewItemDescription = (TextView)row.findViewById(R.id.item_description);
        textViewItemDescription.setText(choice.getDescription());

        return row;
    }
}
