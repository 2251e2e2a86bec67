/*
 * Backs two kinds of RecyclerView list, chosen by the type string. When type equals "categories",
 * each row is a category cover that opens CatGridViewActivity or another app. Otherwise each row
 * is an app entry that opens that app or its store page. type is read at holder creation, holder
 * construction and binding, so one adapter instance builds only one kind of row. createHolder
 * picks the layout, the view holder picks the click listener, and bindViewHolder sets the title
 * and loads the picture with Glide, trying the same URL up to three times.
 */
package best.hd.uhd.amoled.wallpapers.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.activities.CatGridViewActivity;
import best.hd.uhd.amoled.wallpapers.models.Category;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Category> categories = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Only an exact match with "categories" selects category mode; any other value selects
     * app-list mode. A null type throws on the first equals call in the view holder.
     */
    private String type;

    public CategoryAdapter(Context context, ArrayList<Category> categories, String type){
        this.context = context;
        this.categories = categories;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = type;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder{
        public ImageView imageView;
        public TextView title;
        /**
         * Assigned only in categories mode and left null otherwise, so only the categories branch
         * of bindViewHolder touches it.
         */
        public RelativeLayout redirectIcon;
        public CategoryViewHolder(View view){
            super(view);

            imageView = (ImageView)view.findViewById(R.id.grid_image_small);
            title = (TextView) view.findViewById(R.id.tx_cat_title);
            // The listener is fixed once per view holder from type, so the click path never checks
            // the mode again.
            view.setOnClickListener(type.equals("categories") ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // NO_POSITION is seen when the item was removed or a layout is pending. The
                    // click is ignored then.
                    if(position != RecyclerView.NO_POSITION) {
                        Intent i;
                        // An empty package name marks a plain category that opens the in-app grid.
                        // A null package name would throw here.
                        if(categories.get(position).getPackageName().equals("")) {
                            i = new Intent(context, CatGridViewActivity.class);
                            Bundle b =  new Bundle();
                            // CAT carries the category id and TITLE its display title for the grid
                            // activity.
                            b.putString("CAT", categories.get(position).getId());
                            b.putString("TITLE", categories.get(position).getTitle());
                            i.putExtras(b);
                        }
                        else {
                            // Entries with a package name open that app, or its store page
                            String appPackageName = categories.get(position).getPackageName();
                            // getLaunchIntentForPackage returns null when that package has no
                            // launchable activity installed, which leads to the store fallback.
                            i = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
                            if(i == null) {
                                try {
                                    // market: links need a store app. If none handles them,
                                    // ActivityNotFoundException is thrown and the web store page
                                    // opens instead.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                // Returns early because i is still null and the store page was
                                // already started; falling through would pass null to
                                // startActivity.
                                return;
                            }
                            // FLAG_ACTIVITY_NEW_TASK starts the other app in its own task; Android
                            // also requires this flag when context is not an Activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(i);
                    }
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION) {
                        // In app-list mode, every entry's package name is tried as an app to
                        // launch, with no plain-category case.
                        String appPackageName = categories.get(position).getPackageName();
                        Intent i = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
                        if (i != null) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } else {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    }
                }
            });

            if(type.equals("categories")) {
                redirectIcon = (RelativeLayout)view.findViewById(R.id.redirect_icon);
            }
        }
    }

    public CategoryViewHolder createHolder(ViewGroup viewGroup, int viewType){
        View view;
        // viewType is ignored and the layout depends only on type. The view holder then looks up
        // ids in that layout, and redirect_icon is looked up only for cat_image_view.
        if(type.equals("categories")) {
            view = inflater.inflate(R.layout.cat_image_view, viewGroup, false);
        }
        else {
            view = inflater.inflate(R.layout.more_apps_view, viewGroup, false);
        }

        return new CategoryViewHolder(view);
    }

    public void bindViewHolder(CategoryViewHolder viewHolder, int position){
        // Rows are indexed by getAdapterPosition instead of the position argument, in both modes.
        viewHolder.title.setText(categories.get(viewHolder.getAdapterPosition()).getTitle());
        if(type.equals("categories")) {
            // The cover URL is the category id under the coverImages path with .jpg appended.
            final String imageUrl = "http://cdn.example/coverImages/" + categories.get(viewHolder.getAdapterPosition()).getId() + ".jpg";
            // No error drawable is set, so cat_placeholder shows during each attempt. Each
            // onException returns true to mark the failure as handled by the listener.
            Glide.with(context).load(imageUrl).placeholder(R.drawable.cat_placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true).thumbnail(0.1f).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Second attempt at the same URL, started from the first request's failure
                    // callback; its own failure starts a third and last attempt.
                    Glide.with(context).load(imageUrl).placeholder(R.drawable.cat_placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.1f).skipMemoryCache(true).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // The third attempt has no listener, so if it fails Glide handles the
                            // failure itself and no further retry happens.
                            Glide.with(context).load(imageUrl).placeholder(R.drawable.cat_placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.1f).skipMemoryCache(true).dontAnimate().into(viewHolder.imageView);
                            return true;
                        }
                    }).into(viewHolder.imageView);

                    return true;
                }
            }).into(viewHolder.imageView);

            // Shown only for entries with a package name, the same test the click listener uses.
            // It is set on every bind because recycled holders keep the previous row's visibility.
            viewHolder.redirectIcon.setVisibility(categories.get(viewHolder.getAdapterPosition()).getPackageName().equals("") ? View.GONE : View.VISIBLE);
        }
        else {
            // The app icon URL is the entry id under the more_apps path with .png appended. It
            // follows the same three-attempt chain, with more_apps_placeholder.
            final String imageUrl = "http://cdn.example/more_apps/" + categories.get(viewHolder.getAdapterPosition()).getId() + ".png";
            Glide.with(context).load(imageUrl).placeholder(R.drawable.more_apps_placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true).thumbnail(0.1f).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    Glide.with(context).load(imageUrl).placeholder(R.drawable.more_apps_placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.1f).skipMemoryCache(true).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Glide.with(context).load(imageUrl).placeholder(R.drawable.more_apps_placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.1f).skipMemoryCache(true).dontAnimate().into(viewHolder.imageView);
                            return true;
                        }
                    }).into(viewHolder.imageView);

                    return true;
                }
            }).into(viewHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder returns a CategoryViewHolder in both modes.
        bindViewHolder((CategoryViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

}
