/*
 * Supplies ViewPager pages that each show one album image, with its name hidden until long presses
 * unlock it. instantiateItem inflates image_swipe_layout and wires the long-press handlers. It
 * then starts a Glide load that tries the same URL up to three times, adds the page to the
 * container and returns the view itself as the page key. destroyItem and isViewFromObject cast
 * that key to HackyDrawerLayout, so the layout's root must be one. longClickCount is shared by
 * every page of one adapter.
 */
package best.hd.uhd.amoled.wallpapers.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.hacky.HackyDrawerLayout;
import best.hd.uhd.amoled.wallpapers.models.Album;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Album> albums = new ArrayList<>();
    /**
     * Counts long presses across all pages. Once it is above 1, the name shows on a pressed page
     * and on any page built afterwards. Example: presses one and two raise it to 2, and the third
     * press shows the name.
     */
    private int longClickCount = 0;

    public ImagePagerAdapter(ArrayList<Album> albums, Context context){
        this.albums = albums;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((HackyDrawerLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key and the page view are the same object, because instantiateItem returns
        // itemView.
        return view == ((HackyDrawerLayout) object);
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View itemView = inflater.inflate(R.layout.image_swipe_layout, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.view_pager_image_method2);

        // Pages load from the thumb path, a different folder from the small images used in the
        // grid.
        final String  imageUrl = "http://cdn.example/images/thumb/" + albums.get(position).getImageName() + ".jpg";

        final TextView nameView = (TextView) itemView.findViewById(R.id.imagename_txview);

        nameView.setText(albums.get(position).getImageName());

        // Pages built after the unlock start with the name visible. Pages already built keep it
        // hidden until they are long-pressed again.
        if(longClickCount > 1)
        {
            nameView.setVisibility(View.VISIBLE);
        }
        else {
            nameView.setVisibility(View.GONE);
        }

        // The image name is only shown after a few long presses on an image
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // The count is checked before it is incremented, so the press that reaches 2 does
                // not show the name yet. The counter never goes past 2.
                if(longClickCount > 1)
                {
                    nameView.setVisibility(View.VISIBLE);


                }
                else {

                    longClickCount++;
                }

                return true;
            }
        });

        // Long-pressing the name copies it to the clipboard as plain text labelled IMAGENAME. This
        // also works while the name is hidden and cannot be pressed.
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("IMAGENAME", nameView.getText());
                clipboard.setPrimaryClip(clip);

                return true;
            }
        });

        // thumbnail(0.3f) shows a 30 percent version first. The listener handles the first
        // failure, so ic_launcher is not applied and a retry starts instead.
        Glide.with(context).load(imageUrl).error(R.mipmap.ic_launcher).placeholder(R.drawable.placeholder).skipMemoryCache(true).thumbnail(0.3f).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {


                Glide.with(context).load(imageUrl).error(R.drawable.error_holder).placeholder(R.drawable.placeholder).skipMemoryCache(true).thumbnail(0.3f).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {


                        // The last attempt has no listener, so if it fails Glide shows
                        // error_holder and stops.
                        Glide.with(context).load(imageUrl).error(R.drawable.error_holder).placeholder(R.drawable.placeholder).skipMemoryCache(true).thumbnail(0.3f).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
                        return true;
                    }
                }).into(imageView);

                return true;
            }
        }).into(imageView);

        // The page must be added to the container here, because ViewPager does not add it from the
        // returned object.
        container.addView(itemView);
        return itemView;
    }
}
