/*
 * Holds an episode number with descriptors for its media file and image; both start as empty
 * ContentInfo objects, so the getters return non-null values until replaced.
 */
package de.synomex.contents;

public class Episode {

    private int number;
    private Content.ContentInfo
            media = new Content.ContentInfo(),
            image = new Content.ContentInfo();

    public Episode(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Content.ContentInfo getMedia() {
        return media;
    }

    public void setMedia(Content.ContentInfo media) {
        this.media = media;
    }

    public Content.ContentInfo getImage() {
        return image;
    }

    public void setImage(Content.ContentInfo image) {
        this.image = image;
    }
}
