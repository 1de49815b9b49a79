/*
 * A parcelable media item with a title, id, price, favourite and bought flags, plus a ContentInfo
 * describing its tile image. The tile bitmap is only weakly referenced and is never written to a
 * parcel, so it is empty after unparcelling and may vanish once memory is reclaimed. The nested
 * ContentInfo describes one file by path, id, file name, usage id and play time. The Parcel
 * constructors read fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package de.synomex.contents;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

public class Content implements Parcelable {

    private String title;
    private String cID;
    private String price;
    private boolean isFave = false;
    private boolean isBought;
    private ContentInfo tileImage;
    /**
     * A weak reference lets the bitmap be garbage-collected when memory is short; callers must
     * cope with a null bitmap.
     */
    private WeakReference<Bitmap> tileImageReference;

    public Content() {
        tileImage = new ContentInfo();
        tileImageReference = new WeakReference<>(null);
    }

    /**
     * Reads in the same order as writeToParcel; the bitmap reference starts empty because bitmaps
     * are not parcelled.
     */
    public Content(Parcel in) {
        title = in.readString();
        cID = in.readString();
        price = in.readString();
        // Booleans travel as single bytes, and any nonzero byte reads as true.
        isFave = in.readByte() != 0;
        isBought = in.readByte() != 0;
        tileImage = in.readParcelable(ContentInfo.class.getClassLoader());
        tileImageReference = new WeakReference<>(null);
    }

    /**
     * Parcelable requires this static CREATOR for unparcelling.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(cID);
        dest.writeString(price);
        dest.writeByte((byte) (isFave ? 1 : 0));
        dest.writeByte((byte) (isBought ? 1 : 0));
        // writeParcelable records the class name, which readParcelable resolves through the given
        // class loader.
        dest.writeParcelable(tileImage, flags);
    }

    public ContentInfo getTileImage() {
        return tileImage;
    }

    public void setTileImage(ContentInfo tileImage) {
        this.tileImage = tileImage;
    }

    public void setTileImageReference(Bitmap image) {
        tileImageReference = new WeakReference<>(image);
    }

    /**
     * Returns null when no bitmap was set or the bitmap has been collected.
     */
    public Bitmap getTileImageReference() {
        return tileImageReference.get();
    }

    public boolean isFave() {
        return isFave;
    }

    public void setFave(boolean fave) {
        this.isFave = fave;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getcID() {
        return cID;
    }

    public void setcID(String cID) {
        this.cID = cID;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isBought() {
        return isBought;
    }

    public void setBought(boolean bought) {
        this.isBought = bought;
    }

    /**
     * Describes one file with a server path, id, file name, usage id and play time; all serialise
     * in the same fixed order.
     */
    public static class ContentInfo implements Parcelable {

        /**
         * New instances start with empty strings and zero rather than null.
         */
        private String path = "";
        private String id = "";
        private String fileName = "";
        private String usageID = "";
        private long playTime = 0;

        public ContentInfo() {
        }

        public ContentInfo(Parcel in) {
            path = in.readString();
            id = in.readString();
            fileName = in.readString();
            usageID = in.readString();
            playTime = in.readLong();
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public ContentInfo createFromParcel(Parcel in) {
                return new ContentInfo(in);
            }

            @Override
            public ContentInfo[] newArray(int size) {
                return new ContentInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeString(id);
            dest.writeString(fileName);
            dest.writeString(usageID);
            dest.writeLong(playTime);
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getUsageID() {
            return usageID;
        }

        public void setUsageID(String usageID) {
            this.usageID = usageID;
        }

        public long getPlayTime() {
            return playTime;
        }

        public void setPlayTime(long playTime) {
            this.playTime = playTime;
        }
    }
}
