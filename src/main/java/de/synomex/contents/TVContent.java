/*
 * Describes one TV entry: a media ContentInfo, a genre and a world flag on top of the base Content
 * fields. It carries all of them through an Android Parcel, and the Parcel constructor reads back
 * exactly what writeToParcel writes, in the same order: base fields, media, genre, then the flag
 * as one byte.
 */
package de.synomex.contents;

import android.os.Parcel;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class TVContent extends Content {

    private ContentInfo media;
    private boolean isWorld = false;
    private String genre = "";

    public void setMedia(ContentInfo contentInfo) {
        this.media = contentInfo;
    }

    public boolean isWorld() {
        return isWorld;
    }

    public void setWorld(boolean world) {
        isWorld = world;
    }

    public ContentInfo getMedia() {
        return media;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public TVContent(Parcel in) {
        super(in);
        media = in.readParcelable(ContentInfo.class.getClassLoader());
        genre = in.readString();
        isWorld = in.readByte() != 0;
    }

    /**
     * Starts with an empty media object so getMedia returns one until setMedia replaces it.
     */
    public TVContent () {

        media = new ContentInfo();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TVContent createFromParcel(Parcel in) {
            return new TVContent(in);
        }

        @Override
        public TVContent[] newArray(int size) {
            return new TVContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(media, flags);
        parcel.writeString(genre);
        // Written as 1 for true and 0 for false; the reader treats any non-zero byte as true.
        parcel.writeByte((byte) (isWorld ? 1 : 0));
    }

    /**
     * Holds one genre's TV list together with paging counters and status flags; a new instance
     * starts with zero pages and an empty list.
     */
    public static class TVGenres {

        public int pageCount = 0;
        public int pages = -1;
        public boolean isEmpty = false;
        public boolean hasError = false;
        public String genreName = "";
        public ArrayList<TVContent> tv;


        public TVGenres () {

            pages = 0;
            pageCount = 0;
            tv = new ArrayList<>();
        }
    }
}
