/*
 * Shows recently played tracks in a ListView. Each onResume starts a background thread that
 * fetches "History" through APIManager and turns each track into a Song, using the same " - "
 * split as the now-playing poll. The new list then replaces the old one on the UI thread. The
 * songs list is the same instance the adapter holds, so it is changed only on the UI thread and
 * followed by notifyDataSetChanged.
 */
package com.calteto.ma3d6d7365;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    Activity activity;
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;
    View v;

    /**
     * Kept so the fetch thread can call runOnUiThread; it stays null if the context is not an
     * Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        v = inflater.inflate(R.layout.song_history, group, false);

        initListView();
        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        getHistory();
        super.onResume();
    }

    private void initListView() {
        // The adapter holds the same songs instance, so changes to it appear after
        // notifyDataSetChanged.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

        ListView lv = (ListView) v.findViewById(R.id.lvMain);
        lv.setAdapter(songHistoryListAdapter);
    }

    /**
     * Runs on every resume, so each return to this screen fetches the list again.
     */
    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                JSONObject data = APIManager.getDataFromServer("History");

                ConfigSingleton configSingleton = ConfigSingleton.getInstance();

                if (data != null) {
                    try {
                        JSONArray history = data.getJSONArray("tracks");

                        // Filled apart and swapped in on the UI thread only after every track
                        // parses, so a null response or missing key keeps the previous list.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < history.length(); i++) {
                            JSONObject track = history.getJSONObject(i);

                            String title = "";
                            String subtitle = "";

                            // "Artist - Title" gives title "Title" and artist "Artist"; a title
                            // without " - " is used whole with an empty artist.
                            if (track.getString("title").contains(" - ")) {
                                String[] parts = track.getString("title").split(" - ");

                                if (parts.length == 0) {
                                    title = "";
                                    subtitle = "";
                                } else {
                                    if (parts.length == 1) {
                                        title = parts[0];
                                        subtitle = "";
                                    } else {
                                        title = parts[1];
                                        subtitle = parts[0];
                                    }
                                }
                            } else {
                                title = track.getString("title");
                                subtitle = "";
                            }

                            // Only live mode shows artwork; the large-image and time fields are
                            // always empty strings here.
                            if (configSingleton.getLive()) {
                                fetched.add(new Song(title, subtitle, track.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, subtitle, "", "", ""));
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            songs.clear();
                            songs.addAll(fetched);
                            songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
