/*
 * Loads albums from a fixed endpoint with a Volley POST whose form body carries the current sort
 * order, parses the string answer as a JSON array of Album objects and shows them in a two-column
 * grid. The first load starts in onCreateView. A pull to refresh, the reload menu item and the
 * snackbar's Retry action go through reload(), which does not start a load while the loading flag
 * is set. The albums list, the loading flag, retryCount and sortOrder are shared by those callers,
 * the request's listeners and its getParams override. After each answer the sort label is set from
 * sortOrder. onDestroy cancels the last queued request.
 */
package best.hd.uhd.amoled.wallpapers.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.adapters.AlbumAdapter;
import best.hd.uhd.amoled.wallpapers.models.Album;
import best.hd.uhd.amoled.wallpapers.network.VolleySingleton;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    Context context;
    AlbumAdapter adapter;
    /**
     * Filled by the response listener and handed to each new AlbumAdapter; it is emptied before
     * every load because the listener only appends.
     */
    ArrayList<Album> albums = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Sent as the "sort" form field on each request and read by updateSortLabel to choose the
     * label's text and visibility.
     */
    private String sortOrder = "random";
    SharedPreferences prefs;
    /**
     * True from the start of a load until its response or error arrives; while it is set, reload()
     * only stops the spinner.
     */
    boolean loading = false;
    /**
     * Counts failed requests over the fragment's life; neither a success nor reload() sets it
     * back, so after ten failures in total each later error goes straight to the snackbar.
     */
    int retryCount = 0;
    TextView sortLabel;
    /**
     * Kept only so onDestroy can cancel whichever request was queued last.
     */
    StringRequest albumsRequest;

    public GalleryFragment() {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        context = getActivity();

        // initViews must run before loadAlbums, which switches on the swipeRefresh spinner that
        // initViews looks up.
        initViews();
        // A view made again for the same fragment starts from an empty list, not the last one.
        albums.clear();
        loadAlbums();

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gallery_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.options_reload:
                reload();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    public void updateSortLabel() {
        // Only "latest" and "random" are handled; any other value leaves the label's text and
        // visibility unchanged. For "random" the text is set but the label is hidden.
        switch (sortOrder) {
            case "latest":
                sortLabel.setText("LATEST");
                sortLabel.setVisibility(View.VISIBLE);
                break;
            case "random":
                sortLabel.setText("RECOMMENDED");
                sortLabel.setVisibility(View.GONE);
                break;
        }
    }

    public void reload() {

        if (!loading) {
            // The count is read before clear(); emptying first would report zero removed rows. The
            // adapter exists only once albums has items, so the size check also keeps it from
            // being touched before the first successful load.
            if (albums.size() != 0) {
                adapter.notifyItemRangeRemoved(0, albums.size());
            }

            loading = true;
            albums.clear();
            loadAlbums();
        } else {
            // A load is already running, so the spinner that a pull just turned on is stopped and
            // no second request is queued.
            swipeRefresh.setRefreshing(false);
        }
    }

    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        sortLabel = (TextView) rootView.findViewById(R.id.trend_sortname_cat_name);

        // Both branches open the same private preferences file. onCreateView sets context from
        // getActivity() just before it calls initViews, so on either path the file comes from the
        // hosting activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            prefs = getActivity().getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        } else {
            prefs = context.getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.view_refresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

    }

    /**
     * Callers must empty albums first, because the response listener only appends to it.
     */
    public void loadAlbums() {
        loading = true;
        swipeRefresh.setRefreshing(true);

        // A POST, so the map from getParams() is sent as a form-encoded body.
        albumsRequest = new StringRequest(Request.Method.POST, "http://api.example/script/get_gallery_array.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The whole body must be a JSON array. Any other body throws here and is
                    // caught by the outer handler, so the answer adds no albums but still resets
                    // the spinner, the flag and the label.
                    JSONArray galleries = new JSONArray(response);
                    for (int i = 0; i < galleries.length(); i++) {
                        try {

                            JSONObject galobj = galleries.getJSONObject(i);

                            // Objects without an id are skipped. A missing catname becomes "", a
                            // missing viewcount "1000" and a missing uhd "". For example,
                            // {"id":"3","uhd":"1"} yields Album("3", "", "1000", "1").
                            if (galobj.has("id")) {

                                if (galobj.has("catname")) {

                                    if (galobj.has("viewcount")) {

                                        if (galobj.has("uhd"))
                                            albums.add(new Album(galobj.getString("id"), galobj.getString("catname"), galobj.getString("viewcount"), galobj.getString("uhd")));
                                        else
                                            albums.add(new Album(galobj.getString("id"), galobj.getString("catname"), galobj.getString("viewcount"), ""));

                                    } else {

                                        if (galobj.has("uhd"))
                                            albums.add(new Album(galobj.getString("id"), galobj.getString("catname"), "1000", galobj.getString("uhd")));
                                        else
                                            albums.add(new Album(galobj.getString("id"), galobj.getString("catname"), "1000", ""));

                                    }

                                } else {

                                    if (galobj.has("viewcount")) {

                                        if (galobj.has("uhd"))
                                            albums.add(new Album(galobj.getString("id"), "", galobj.getString("viewcount"), galobj.getString("uhd")));
                                        else
                                            albums.add(new Album(galobj.getString("id"), "", galobj.getString("viewcount"), ""));

                                    } else {

                                        if (galobj.has("uhd"))
                                            albums.add(new Album(galobj.getString("id"), "", "1000", galobj.getString("uhd")));
                                        else
                                            albums.add(new Album(galobj.getString("id"), "", "1000", ""));

                                    }

                                }

                            }
                        } catch (JSONException e) {
                            // A failing element is dropped on its own; the loop goes on with the
                            // rest of the array.
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Views are rebuilt only when at least one album was parsed; the spinner, loading
                // and the sort label are updated after every answer.
                if (albums.size() != 0) {

                    try {
                        // Each successful answer installs a new two-column grid and adapter
                        // instead of updating the old adapter. If nothing was parsed, the grid
                        // stays empty and no message appears.
                        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
                        adapter = new AlbumAdapter(context, albums);
                        recyclerView.setAdapter(adapter);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                swipeRefresh.setRefreshing(false);
                loading = false;
                // Runs after every answer, including an empty or unparsable one, so the label
                // always reflects sortOrder once a response has arrived.
                updateSortLabel();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Both are reset here. loadAlbums turns them back on for a retry. Before the final
                // snackbar they must be off, or the loading flag would make its Retry action do
                // nothing.
                swipeRefresh.setRefreshing(false);
                loading = false;

                // retry silently up to 10 times before telling the user
                if (retryCount < 10) {
                    retryCount = retryCount + 1;
                    try {
                        // Failures seen with retryCount 0 through 9 each queue a new request, so
                        // the eleventh failure is the first one the user sees.
                        loadAlbums();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // The instanceof checks run in order and the first match picks the message;
                    // each snackbar is anchored on the RecyclerView and its Retry action goes
                    // through reload().
                    Snackbar snackbar;

                    if (error instanceof NetworkError) {
                        snackbar = Snackbar.make(recyclerView, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG);

                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });

                        snackbar.show();
                    } else if (error instanceof ServerError) {
                        snackbar = Snackbar.make(recyclerView, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG);

                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });

                        snackbar.show();
                    } else if (error instanceof ParseError) {
                        snackbar = Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG);

                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });

                        snackbar.show();
                    } else if (error instanceof NoConnectionError) {
                        snackbar = Snackbar.make(recyclerView, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG);

                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });

                        snackbar.show();
                    } else if (error instanceof TimeoutError) {
                        snackbar = Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG);

                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });

                        snackbar.show();
                    }
                }
            }
        }) {

            // Volley calls this when it builds the POST body, so sortOrder is read at send time,
            // retries included. With the default value the body is sort=random.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("sort", sortOrder);

                return params;
            }
        };

        // Turns off Volley's response cache for this request, so each load asks the server again.
        albumsRequest.setShouldCache(false);
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(albumsRequest);
    }

    @Override
    public void onDestroy() {

        // After a cancel, Volley does not deliver the response or error to the listeners, which
        // would otherwise run against a destroyed fragment.
        if ((albumsRequest != null) && (!albumsRequest.isCanceled())) {
            albumsRequest.cancel();
        }

        super.onDestroy();
    }
}
