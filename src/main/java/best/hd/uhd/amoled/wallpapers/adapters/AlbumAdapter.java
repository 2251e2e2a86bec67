/*
 * Feeds a RecyclerView grid of album images from a list the caller supplies, and opens
 * ImageDisplayActivity when an album is tapped. onCreateViewHolder and onBindViewHolder hand off
 * to createHolder and bindViewHolder. Those inflate grid_image_view and load each small image with
 * Glide, retrying the same URL once if the load fails. Each view holder's click listener reads the
 * shared albums list and passes the clicked position, the image name and a slice of the list in a
 * Bundle.
 */
package best.hd.uhd.amoled.wallpapers.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.amoled.wallpapers.models.Album;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter  {

   private Context context;
   /**
    * The constructor replaces this empty list with the caller's own list, not a copy. Both the
    * click handler and bindViewHolder index into it.
    */
   private ArrayList<Album> albums = new ArrayList<>();
   private LayoutInflater inflater;


    public AlbumAdapter(Context context, ArrayList<Album> albums){

        this.context = context;
        this.albums = albums;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder{
        public ImageView imageView;
        public RelativeLayout mainLayout;
        public AlbumViewHolder(View view){
            super(view);

            imageView = (ImageView)view.findViewById(R.id.grid_image_small);
            mainLayout = (RelativeLayout)view.findViewById(R.id.main_relative);
            view.setOnClickListener(new View.OnClickListener() { //THIS HANDLES ONCLICK
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reflects pending adapter updates, so it can differ from
                    // the position last bound; NO_POSITION drops the tap.
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION) {
                        Intent i = new Intent(context, ImageDisplayActivity.class);
                        Bundle b = new Bundle();
                        // IMAGENUM is the clicked index in this adapter's full list, not an index
                        // inside the slice put under ARRAY.
                        b.putInt("IMAGENUM", position);
                        b.putString("IMAGEID", albums.get(position).getImageName());

                        // Only a slice of the list around the clicked album is passed on
                        if(position - 50 < 0) {
                            // This branch is for a click near the start of a list that ends within
                            // 1000 of the click, and it sends the whole list. Example: position 30
                            // of 900 gives 1030 > 900, so all 900 albums go.
                            if(position + 1000 > albums.size()) {
                                b.putSerializable("ARRAY", albums);
                            }
                            else {
                                // subList is only a view of albums, so it is copied into a new
                                // ArrayList before it is stored as a Serializable. The branch test
                                // keeps position + 990 below size. Example: position 30 of 2000
                                // gives indices 0..1019, which is 1020 albums.
                                ArrayList<Album> al = new ArrayList<>(albums.subList(0, position + 990));
                                b.putSerializable("ARRAY", al);
                            }
                        }
                        else {
                            if(position + 1000 > albums.size()) {
                                // The slice runs from 40 before the click to the end of the list.
                                // Position is at least 50 here, so the start is never negative.
                                // Example: position 100 of 500 gives indices 60..499, which is 440
                                // albums.
                                ArrayList<Album> al = new ArrayList<>(albums.subList(position - 40, albums.size()));
                                b.putSerializable("ARRAY", al);
                            }
                            else {
                                // The slice runs from 20 before the click to 990 after it.
                                // Example: position 200 of 5000 gives indices 180..1189, which is
                                // 1010 albums.
                                ArrayList<Album> al = new ArrayList<>(albums.subList(position - 20, position + 990));
                                b.putSerializable("ARRAY", al);
                            }
                        }

                        i.putExtras(b);
                        context.startActivity(i);
                    }
                }
            });
        }
    }

    public AlbumViewHolder createHolder(ViewGroup viewGroup, int viewType){
        View view = inflater.inflate(R.layout.grid_image_view, viewGroup, false);

        return new AlbumViewHolder(view);
    }

    public void bindViewHolder(final AlbumViewHolder viewHolder, int position){
        // The album is looked up by getAdapterPosition rather than the position argument. Its
        // image name goes under the small-image path with .jpg appended.
        final String imageUrl = "http://cdn.example/images/small/" + albums.get(viewHolder.getAdapterPosition()).getImageName() + ".jpg";
        // skipMemoryCache plus DiskCacheStrategy.SOURCE keeps only the downloaded source data, on
        // disk. thumbnail(0.1f) shows a one-tenth-size version first. onResourceReady returning
        // false lets Glide set the image itself.
        Glide.with(context).load(imageUrl).error(R.mipmap.ic_launcher).placeholder(R.drawable.placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true).thumbnail(0.1f).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {


                // Retries the same URL once, with error_holder as its error drawable. Returning
                // true tells Glide the listener handled the failure, so the first request's
                // ic_launcher error image is not applied.
                Glide.with(context).load(imageUrl).error(R.drawable.error_holder).placeholder(R.drawable.placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.1f).skipMemoryCache(true).dontAnimate().into(viewHolder.imageView);
                return true;
            }
        }).into(viewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder returns an AlbumViewHolder for every viewType.
        bindViewHolder((AlbumViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}
