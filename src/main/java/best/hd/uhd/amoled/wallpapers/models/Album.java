package best.hd.uhd.amoled.wallpapers.models;

import java.io.Serializable;

/**
 * One wallpaper as the server lists it. It travels between screens inside a Bundle, so it is
 * Serializable.
 */
public class Album implements Serializable {

    private String id;
    private String catname;
    private String viewcount;
    private String uhd;

    public Album(String id, String catname, String viewcount, String uhd) {
        this.id = id;
        this.catname = catname;
        this.viewcount = viewcount;
        this.uhd = uhd;
    }

    /**
     * The id, which names the image files on the server.
     */
    public String getImageName() {
        return id;
    }

    /**
     * "yes" when a 4K version of the image exists.
     */
    public String getUhdAvailable() {
        return uhd;
    }
}
