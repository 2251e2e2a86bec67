/*
 * Loads the category list from a fixed endpoint with a Volley GET, turns each JSON object into a
 * Category and shows them in a vertical RecyclerView. The first load starts in onCreateView. A
 * pull on the SwipeRefreshLayout, the reload menu item and the snackbar's Retry action go through
 * reload(), which does not start a load while the loading flag is set. The response and error
 * listeners share the categories list, the loading flag and retryCount with these callers. A
 * failed request quietly queues a new one until ten failures have been counted. The last queued
 * request is kept so onDestroy can cancel it.
 */
package best.hd.uhd.amoled.wallpapers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.adapters.CategoryAdapter;
import best.hd.uhd.amoled.wallpapers.models.Category;
import best.hd.uhd.amoled.wallpapers.network.VolleySingleton;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    Context context;
    CategoryAdapter adapter;
    /**
     * Filled by the response listener and handed to each new CategoryAdapter; reload() and
     * onCreateView empty it before a new load because the listener only appends.
     */
    ArrayList<Category> categories = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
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
    /**
     * Kept only so onDestroy can cancel whichever request was queued last.
     */
    JsonArrayRequest categoriesRequest;

    public CategoriesFragment() {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        context = getActivity();

        // initViews must run before loadCategories, which switches on the swipeRefresh spinner
        // that initViews looks up.
        initViews();
        // A view made again for the same fragment starts from an empty list, not the last one.
        categories.clear();
        loadCategories();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cat_sec_menu, menu);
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

    public void reload() {

        if (!loading) {
            // The count is read before clear(); emptying the list first would report zero removed
            // rows. The adapter is only created once the list has items, so the size check also
            // keeps it from being touched before the first successful load.
            if (categories.size() != 0) {
                adapter.notifyItemRangeRemoved(0, categories.size());
            }

            loading = true;
            categories.clear();
            loadCategories();
        } else {
            // A load is already running, so the spinner that a pull just turned on is stopped and
            // no second request is queued.
            swipeRefresh.setRefreshing(false);
        }
    }

    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.view_refresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });


    }

    public void loadCategories() {
        loading = true;
        swipeRefresh.setRefreshing(true);

        // The response is read as a JSON array of objects.
        categoriesRequest = new JsonArrayRequest(Request.Method.GET, "http://api.example/script/get_categories.php", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                for (int i = 0; i < response.length(); i++) {
                    try {

                        JSONObject catobj = response.getJSONObject(i);

                        // Objects without an id are skipped. A missing name falls back to the id
                        // and a missing package_name to an empty string, so {"id":"7"} becomes
                        // Category("7", "7", "").
                        if (catobj.has("id")) {

                            if (catobj.has("name")) {

                                if (catobj.has("package_name"))
                                    categories.add(new Category(catobj.getString("id"), catobj.getString("name"), catobj.getString("package_name")));
                                else
                                    categories.add(new Category(catobj.getString("id"), catobj.getString("name"), ""));

                            } else {

                                if (catobj.has("package_name"))
                                    categories.add(new Category(catobj.getString("id"), catobj.getString("id"), catobj.getString("package_name")));
                                else
                                    categories.add(new Category(catobj.getString("id"), catobj.getString("id"), ""));

                            }

                        }
                    } catch (JSONException e) {
                        // A failing element is dropped on its own; the loop goes on with the rest
                        // of the array.
                        e.printStackTrace();
                    }
                }

                // Views are rebuilt only when at least one category was parsed; the spinner and
                // loading are reset after every answer.
                if (categories.size() != 0) {

                    try {
                        // Each successful answer installs a new layout manager and adapter over
                        // the same list instead of updating the old adapter. If nothing was
                        // parsed, the list stays empty and no message is shown.
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        adapter = new CategoryAdapter(context, categories, "categories");
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                swipeRefresh.setRefreshing(false);
                loading = false;
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Both are reset here. loadCategories turns them back on for a retry. Before the
                // final snackbar they must be off, or the loading flag would make its Retry action
                // do nothing.
                swipeRefresh.setRefreshing(false);
                loading = false;

                // retry silently up to 10 times before telling the user
                if (retryCount < 10) {
                    retryCount = retryCount + 1;
                    try {
                        // Failures seen with retryCount 0 through 9 each queue a new request, so
                        // the eleventh failure is the first one the user sees.
                        loadCategories();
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
        });

        // Turns off Volley's response cache for this request, so each load asks the server again.
        categoriesRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(categoriesRequest);

    }

    @Override
    public void onDestroy() {

        // After a cancel, Volley does not deliver the response or error to the listeners, which
        // would otherwise run against a destroyed fragment.
        if ((categoriesRequest != null) && (!categoriesRequest.isCanceled())) {
            categoriesRequest.cancel();
        }

        super.onDestroy();
    }
}
