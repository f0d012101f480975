/*
 * Builds list rows from a caller-owned list of Song objects. getView reuses or inflates the
 * song_item layout, fills in the title, artist and time, and passes the image URL to an
 * ImageLoader along with R.drawable.avatar.
 */
package com.calteto.ma3d6d7365;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Song> objects;
    public ImageLoader  imageLoader;
	
	SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
		ctx = context;
		// The caller's list is kept by reference, so later changes show up on the next refresh.
		objects = songs;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so they shift when songs are inserted or removed.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is, so every field must be overwritten below.
		if (view == null) {
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}

        if(position<getCount()) {
            Song song = getSong(position);
            // A null song leaves the recycled row showing whatever song it held before.
            if (song!= null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                imageLoader.DisplayImage(
                        song.imageUrl,
                        (ImageView) view.findViewById(R.id.songImage),
                        R.drawable.avatar);
            }
        }

		return view;
	}
	
	Song getSong(int position) {
		return ((Song) getItem(position));
	}
}
