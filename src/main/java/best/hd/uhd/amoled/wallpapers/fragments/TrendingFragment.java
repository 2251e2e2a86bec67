/*
 * Shows a two-column grid of wallpapers fetched from a trending endpoint in a server-side sort
 * order chosen from the options menu. onCreateView inflates the layout, runs initViews (which may
 * replace the default order at random) and starts fetchTrending. The menu, the swipe gesture and
 * the snackbar Retry buttons all go through reload. The fields loading, request and requestedOrder
 * track the fetch in flight: reload uses them to skip a fetch or to cancel and replace it, and
 * onDestroy cancels it. Each answer with albums installs a new AlbumAdapter, every answer updates
 * the sort label, and errors retry up to ten times before a snackbar appears.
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends Fragment{

    View view;
    Context context;

    RecyclerView recyclerView;
    /**
     * Filled by each response; only onCreateView and reload clear it, and it is handed to every
     * AlbumAdapter created.
     */
    ArrayList<Album> albums = new ArrayList<Album>();
    AlbumAdapter adapter;
    /**
     * The fetch queued last; reload and onDestroy cancel it.
     */
    StringRequest request;
    /**
     * True from fetchTrending until that fetch's response or error is handled; reload reads it so
     * it does not start a second fetch of the same order.
     */
    boolean loading = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    SharedPreferences prefs;
    TextView sortNameText;

    /**
     * Sent as the "sort" parameter. Starts as todays and is changed by the menu and sometimes by
     * initViews.
     */
    private String sortOrder = "todays";
    /** The sortOrder of the last fetch queued. */
    private String requestedOrder;
    /**
     * Counts automatic retries after errors. Nothing here lowers it, so every fetch of this
     * fragment instance draws on the same ten retries.
     */
    int retryCount = 0;

    public TrendingFragment() {
        // Without this the fragment gets no options-menu callbacks, and the sort menu never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_trending, container, false);
        context = getActivity();
        // Must run before fetchTrending, which uses the swipeRefreshLayout that initViews looks
        // up.
        initViews();
        // A view made again for the same fragment starts from an empty list, not the last one.
        albums.clear();
        fetchTrending();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The items of this menu are mapped to sort values in onOptionsItemSelected.
        inflater.inflate(R.menu.trending_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each item stores the server's sort value and reloads, while options_reload keeps the
        // current order. Example: most_favorite sets "favorites", which updateSortName later
        // labels Most Favorited.
        switch (item.getItemId()) {
            case R.id.todays_hit:
                sortOrder = "todays";
                reload();
                break;
            case R.id.weekly_hit:
                sortOrder = "weekly";
                reload();
                break;
            case R.id.monthly_hit:
                sortOrder = "monthly";
                reload();
                break;
            case R.id.sixmonths_hit:
                sortOrder = "6months";
                reload();
                break;
            case R.id.yearly_hit:
                sortOrder = "yearly";
                reload();
                break;
            case R.id.most_viewed:
                sortOrder = "views";
                reload();
                break;
            case R.id.most_favorite:
                sortOrder = "favorites";
                reload();
                break;
            case R.id.latest_old:
                sortOrder = "latest";
                reload();
                break;
            case R.id.old_latest:
                sortOrder = "old";
                reload();
                break;
            case R.id.most_download:
                sortOrder = "downloads";
                reload();
                break;
            case R.id.options_reload: {
                reload();
                break;
            }
        }

        // Returns the superclass result for every item, whether it was handled here or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the list and fetches again, unless a fetch of the same order is in flight. In that
     * case it only stops the spinner that the swipe gesture started. A fetch of another order is
     * cancelled, so the order chosen last is the one fetched and labelled.
     */
    public void reload(){
        // Example: a todays fetch is in flight and the user picks weekly, so the todays request is
        // cancelled, loading drops to false, and the branch below starts the weekly fetch.
        if (loading && !sortOrder.equals(requestedOrder)){
            request.cancel();
            loading = false;
        }
        if (!loading){
            if (albums.size()!=0){
                // The removal is announced before clear(), while size() still counts the old rows.
                adapter.notifyItemRangeRemoved(0, albums.size());
            }
            loading = true;
            albums.clear();
            fetchTrending();
        }else{
            // Only the spinner stops; the fetch in flight continues and resets loading when it
            // answers.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Labels the current sortOrder. Any other value keeps the previous text but still makes it
     * visible.
     */
    public void updateSortName(){

        sortNameText.setVisibility(TextView.VISIBLE);

        // Runs after each answer, so the label shows the order current at that moment.
        switch (sortOrder){
            case "todays":
                sortNameText.setText("Todays Hit");
                break;
            case "weekly":
                sortNameText.setText("Weekly Hit");
                break;
            case "monthly":
                sortNameText.setText("Monthly Hit");
                break;
            case "yearly":
                sortNameText.setText("Yearly Hit");
                break;
            case "6months":
                sortNameText.setText("Six Months Hit");
                break;
            case "views":
                sortNameText.setText("Most Viewed");
                break;
            case "favorites":
                sortNameText.setText("Most Favorited");
                break;
            case "downloads":
                sortNameText.setText("Most Downloaded");
                break;
            case "latest":
                sortNameText.setText("RECENT");
                break;
            case "old":
                sortNameText.setText("OLDEST");
                break;
            default:
                break;
        }

    }

    public void initViews(){

        // Needs view and context, which onCreateView sets before calling this.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            prefs = context.getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        }else{
            prefs = context.getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        }

        sortNameText = (TextView) view.findViewById(R.id.trend_sortname_cat_name);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.view_refresh);
        // A swipe goes through reload, so swiping during a fetch of the same order only stops the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                reload();

            }
        });

        int[] random = {1, 2, 3, 4, 5};

        int filNum = random[new Random().nextInt(random.length)];

        // One time in five, start with a randomly chosen sort order
        switch(filNum){
            case 1:
                String[] trendSortOrders = {"todays", "weekly", "favorites", "downloads"};
                // Only four of the ten menu orders can be drawn, each with chance 1/4, so todays
                // ends up chosen with chance 4/5 + 1/20 = 17/20 and each of the other three with
                // 1/20.
                sortOrder = trendSortOrders[new Random().nextInt(trendSortOrders.length)];
                break;
            default:
                break;

        }

    }

    /**
     * Shows the spinner, sets loading, and queues a POST for the current order. Results are
     * appended to albums and nothing here clears the list, so onCreateView and reload clear it
     * first.
     */
    public void fetchTrending(){
        // The spinner and loading are set here too, so the first fetch from onCreateView is
        // guarded the same way as one started by reload.
        swipeRefreshLayout.setRefreshing(true);
        loading = true;
        // Recorded when the fetch is queued, so reload can tell whether the fetch in flight
        // matches the order selected now.
        requestedOrder = sortOrder;
        request = new StringRequest(Request.Method.POST, "http://api.example/script/get_trending_order.php" ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        try{
                            // A response that is not a JSON array is caught below and adds nothing
                            // to albums.
                            JSONArray jsonArrayImages = new JSONArray(response);
                            for (int i = 0; i < jsonArrayImages.length(); i++) {
                                try {

                                    JSONObject jsonObject = jsonArrayImages.getJSONObject(i);
                                    // Entries without "id" are skipped. A missing catname or uhd
                                    // becomes "" and a missing viewcount becomes "1000".
                                    if (jsonObject.has("id")) {
                                        if (jsonObject.has("catname")) {
                                            if (jsonObject.has("viewcount")) {
                                                if (jsonObject.has("uhd")) {
                                                    albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), jsonObject.getString("viewcount"), jsonObject.getString("uhd")));
                                                }else{
                                                    albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), jsonObject.getString("viewcount"), ""));
                                                }
                                            }else{

                                                if (jsonObject.has("uhd")) {
                                                    albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), "1000", jsonObject.getString("uhd")));
                                                }else{
                                                    albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), "1000", ""));
                                                }
                                            }
                                        } else {
                                            if (jsonObject.has("viewcount")) {
                                                if (jsonObject.has("uhd")) {
                                                    albums.add(new Album(jsonObject.getString("id"), "", jsonObject.getString("viewcount"), jsonObject.getString("uhd")));
                                                }else{
                                                    albums.add(new Album(jsonObject.getString("id"), "", jsonObject.getString("viewcount"), ""));
                                                }
                                            }else{

                                                if (jsonObject.has("uhd")) {
                                                    albums.add(new Album(jsonObject.getString("id"), "", "1000", jsonObject.getString("uhd")));
                                                }else{
                                                    albums.add(new Album(jsonObject.getString("id"), "", "1000", ""));
                                                }
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // On every fetch that returns albums a fresh 2-column grid and a new adapter
                        // are installed. The spinner, loading and the sort name are reset after
                        // every answer.
                        if (albums.size()!=0){

                            try {
                                // An empty answer installs nothing here, so the grid keeps its
                                // current adapter, which reload has already told to remove its
                                // rows.
                                recyclerView.setLayoutManager(new GridLayoutManager(context, 2));

                                adapter = new AlbumAdapter(context, albums);
                                recyclerView.setAdapter(adapter);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        loading = false;
                        updateSortName();

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // loading is cleared before the retry so that fetchTrending can run again;
                        // the retry is queued at once, with no delay.
                        swipeRefreshLayout.setRefreshing(false);
                        loading = false;

                        // The first ten errors in this fragment's life each trigger a retry, and
                        // the eleventh and any later error show a snackbar instead.
                        if (retryCount< 10){
                            retryCount++;
                            try {
                                fetchTrending();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else {

                            // The first matching error type picks the message, and types not
                            // listed show no snackbar. Each Retry action calls reload, which
                            // clears the list and fetches again because loading is false by then.
                            if (error instanceof NetworkError) {
                                Snackbar snackbar = Snackbar.make(recyclerView, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        reload();
                                    }
                                });
                                snackbar.show();
                            } else if (error instanceof ServerError) {
                                Snackbar snackbar = Snackbar.make(recyclerView, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        reload();
                                    }
                                });
                                snackbar.show();
                            } else if (error instanceof ParseError) {
                                Snackbar snackbar = Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        reload();
                                    }
                                });
                                snackbar.show();
                            } else if (error instanceof NoConnectionError) {
                                Snackbar snackbar = Snackbar.make(recyclerView, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        reload();
                                    }
                                });
                                snackbar.show();
                            } else if (error instanceof TimeoutError) {
                                Snackbar snackbar = Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        reload();
                                    }
                                });
                                snackbar.show();
                            }

                        }

                    }
                }) {

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                // Read when Volley builds the body, so it sends the field's value at that time;
                // reload cancels any fetch whose order has since changed.
                params.put("sort", sortOrder);
                return params;
            }

        };
        // Bypasses Volley's response cache, so every fetch goes to the server.
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(request);

    }

    @Override
    public void onDestroy() {
        // After cancel(), Volley delivers neither callback, so no handler touches this fragment's
        // views once it is destroyed.
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
        super.onDestroy();
    }

}
