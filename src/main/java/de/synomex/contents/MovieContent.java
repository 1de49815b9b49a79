/*
 * Extends Content with poster, horizontal, vertical and media file descriptors plus descriptive
 * metadata kept in a private MetaData holder and reached through flat getters and setters.
 * MovieGenres collects a paged list of movies for one genre. MovieContent does not override
 * writeToParcel or CREATOR, so parcelling it uses Content's versions and carries only the base
 * fields.
 */
package de.synomex.contents;

import java.util.ArrayList;

public class MovieContent extends Content {

    private Content.ContentInfo
            posterImage = new Content.ContentInfo(),
            horizontalImage = new Content.ContentInfo(),
            verticalImage = new Content.ContentInfo(),
            media = new Content.ContentInfo();

    /**
     * Every metadata getter and setter reads or writes this single holder.
     */
    private MetaData metaData = new MetaData();

    /**
     * Each field defaults to an empty string, so getters on a new movie return "" rather than
     * null.
     */
    private static class MetaData {
        private String mainTitle = "",
                latinTitle = "",
                story = "",
                director = "",
                producer = "",
                cast = "",
                about = "",
                genre = "",
                writer = "",
                year = "",
                imdbRate = "",
                quality = "",
                length = "",
                country = "",
                language = "";
    }

    /**
     * One genre's paged movie list, with flags for an empty result or an error.
     */
    public static class MovieGenres {
        public ArrayList<MovieContent> movies;
        public int pageCount = 0;
        public int pages = -1;
        public boolean isEmpty = false;
        public boolean hasError = false;
        public String genreName = "";

        public MovieGenres() {
            // The field initialisers run first, so pages goes from -1 to 0 here; a new instance
            // always starts with zero pages.
            pages = 0;
            pageCount = 0;
            movies = new ArrayList<>();
        }
    }

    public Content.ContentInfo getPosterImage() {
        return posterImage;
    }

    public void setPosterImage(Content.ContentInfo posterImage) {
        this.posterImage = posterImage;
    }

    public Content.ContentInfo getVerticalImage() {
        return verticalImage;
    }

    public void setVerticalImage(Content.ContentInfo verticalImage) {
        this.verticalImage = verticalImage;
    }

    public Content.ContentInfo getHorizontalImage() {
        return horizontalImage;
    }

    public void setHorizontalImage(Content.ContentInfo horizontalImage) {
        this.horizontalImage = horizontalImage;
    }

    public Content.ContentInfo getMedia() {
        return media;
    }

    public void setMedia(Content.ContentInfo media) {
        this.media = media;
    }

    public String getMainTitle() {
        return metaData.mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        metaData.mainTitle = mainTitle;
    }

    public String getLatinTitle() {
        return metaData.latinTitle;
    }

    public void setLatinTitle(String latinTitle) {
        metaData.latinTitle = latinTitle;
    }

    public String getStory() {
        return metaData.story;
    }

    public void setStory(String story) {
        metaData.story = story;
    }

    public String getDirector() {
        return metaData.director;
    }

    public void setDirector(String director) {
        metaData.director = director;
    }

    public String getProducer() {
        return metaData.producer;
    }

    public void setProducer(String producer) {
        metaData.producer = producer;
    }

    public String getCast() {
        return metaData.cast;
    }

    public void setCast(String cast) {
        metaData.cast = cast;
    }

    public String getAbout() {
        return metaData.about;
    }

    public void setAbout(String about) {
        metaData.about = about;
    }

    public String getGenre() {
        return metaData.genre;
    }

    public void setGenre(String genre) {
        metaData.genre = genre;
    }

    public String getWriter() {
        return metaData.writer;
    }

    public void setWriter(String writer) {
        metaData.writer = writer;
    }

    public String getYear() {
        return metaData.year;
    }

    public void setYear(String year) {
        metaData.year = year;
    }

    public String getImdbRate() {
        return metaData.imdbRate;
    }

    public void setImdbRate(String imdbRate) {
        metaData.imdbRate = imdbRate;
    }

    public String getQuality() {
        return metaData.quality;
    }

    public void setQuality(String quality) {
        metaData.quality = quality;
    }

    public String getLength() {
        return metaData.length;
    }

    public void setLength(String length) {
        metaData.length = length;
    }

    public String getCountry() {
        return metaData.country;
    }

    public void setCountry(String country) {
        metaData.country = country;
    }

    public String getLanguage() {
        return metaData.language;
    }

    public void setLanguage(String language) {
        metaData.language = language;
    }
}
