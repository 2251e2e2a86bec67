package best.hd.uhd.amoled.wallpapers.models;

/**
 * A wallpaper category, or an entry of the more-apps list. A non-empty package name marks another
 * app.
 */
public class Category {

    private String id;
    private String title;
    private String packageName;

    public Category(String id, String title, String packageName) {
        this.id = id;
        this.title = title;
        this.packageName = packageName;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }
}
