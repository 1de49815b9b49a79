/*
 * Groups TVContent items into lists whose items share one cID, and can send the whole grouping
 * through an Android Parcel. addTV finds the group whose first item matches and appends to it, or
 * starts a new group; setWorldTV appends a ready-made group as it is. The Parcel form is the group
 * count followed by each group written with writeList, and the Parcel constructor reads back that
 * same number of lists.
 */
package de.synomex.contents;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class WorldTVContent implements Parcelable {

    ArrayList<ArrayList<TVContent>> worldWide;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(worldWide.size());
        for (int i = 0; i < worldWide.size(); i++) {
            dest.writeList(worldWide.get(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public WorldTVContent createFromParcel(Parcel in) {
            return new WorldTVContent(in);
        }

        @Override
        public WorldTVContent[] newArray(int size) {
            return new WorldTVContent[size];
        }
    };

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public WorldTVContent(Parcel in) {
        worldWide = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            worldWide.add(in.readArrayList(TVContent.class.getClassLoader()));
        }
    }

    public WorldTVContent() {
        worldWide = new ArrayList<>();
    }

    public ArrayList<TVContent> getWorldTV(int i) {

        // Returns null for an index past the last group.
        return (i < worldWide.size()) ? worldWide.get(i) : null;
    }

    public void setWorldTV(ArrayList<TVContent> contents) {

        // Adds the list as a new group rather than replacing any existing one.
        worldWide.add(contents);
    }

    public int getSize() {

        return worldWide.size();
    }

    /**
     * Linear search comparing each group's first item by cID. Example: adding items with cIDs A,
     * B, A gives groups [A, A] and [B].
     */
    public void addTV(TVContent tv) {

        boolean found = false;
        for (int i = 0; i < worldWide.size(); i++) {
            if (worldWide.get(i).get(0).getcID().equals(tv.getcID())) {
                worldWide.get(i).add(tv);
                found = true;
                break;
            }
        }
        if (!found) {
            worldWide.add(new ArrayList<TVContent>());
            worldWide.get(worldWide.size() - 1).add(tv);
        }
    }
}
