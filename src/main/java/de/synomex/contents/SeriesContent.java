/*
 * Holds one series: text metadata, three images, and seasons numbered from 1 that each hold
 * episodes numbered from 1. addEpisode is the main entry point. It creates any missing seasons,
 * then asks the season for the episode, which creates any missing episodes, and finally stores the
 * ContentInfo on that episode. Season n always sits at list index n - 1 and episode n at index n -
 * 1, because both lists are only padded in order. For example, addEpisode(3, 2, "5", info) on an
 * empty series creates seasons 1 and 2, then episodes 1 to 3 in season 2, and sets media on
 * episode 3.
 */
package de.synomex.contents;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class SeriesContent extends Content {

    /**
     * Backs the title, story and other text getters and setters; every field starts as an empty
     * string, so a getter returns null only after a setter stored null.
     */
    private MetaData metaData = new MetaData();
    /**
     * The three images start as empty ContentInfo objects, so their getters return an object until
     * a setter replaces it.
     */
    private ContentInfo posterImage = new ContentInfo();
    private ContentInfo verticalImage = new ContentInfo();
    private ContentInfo horizontalImage = new ContentInfo();
    private ArrayList<Seasons> mSeasons = new ArrayList<>();

    public SeriesContent() { }

    /**
     * Pads the list up to seasonNum, numbering each new season by its position; a number at or
     * below the current size adds nothing. Example: with one season and seasonNum 3, the loop adds
     * seasons 2 and 3.
     */
    private void addSeason(int seasonNum) {
        int lastSeason;
        if (getSize() < seasonNum) {
            lastSeason = getSize();
            while (++lastSeason <= seasonNum) {
                mSeasons.add(new Seasons(lastSeason));
            }
        }
    }

    public int getSize() {
        return mSeasons.size();
    }

    /**
     * Takes a 1-based season number; a number past the end yields null, which addEpisode uses as
     * its cue to create seasons.
     */
    public Seasons getSeason(int seasonNum) {
        seasonNum -= 1;
        return (seasonNum < getSize()) ? mSeasons.get(seasonNum) : null;
    }

    public ContentInfo getPosterImage() {
        return posterImage;
    }

    public void addEpisode(int epNum, int ssnNum, String epType, ContentInfo contentInfo) {

        // After this line the season exists, so the getSeason calls below return it.
        if (getSeason(ssnNum) == null) addSeason(ssnNum);

        // Code "1" stores the episode image and "5" its media; any other code stores nothing and
        // creates no episodes, though missing seasons were already added above.
        switch (epType) {
            case "1":
                getSeason(ssnNum).getEpisode(epNum).setImage(contentInfo);
                break;
            case "5":
                getSeason(ssnNum).getEpisode(epNum).setMedia(contentInfo);
                break;
        }
    }

    public void setPosterImage(ContentInfo posterImage) {
        this.posterImage = posterImage;
    }

    public ContentInfo getVerticalImage() {
        return verticalImage;
    }

    public void setVerticalImage(ContentInfo verticalImage) {
        this.verticalImage = verticalImage;
    }

    public ContentInfo getHorizontalImage() {
        return horizontalImage;
    }

    public void setHorizontalImage(ContentInfo horizontalImage) {
        this.horizontalImage = horizontalImage;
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

    public String getGenre() {
        return metaData.genre;
    }

    public void setGenre(String genre) {
        metaData.genre = genre;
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

    /**
     * Plain holder for the series text fields; only the enclosing class reads and writes them,
     * through its getters and setters.
     */
    private static class MetaData {

        private String mainTitle = "";
        private String latinTitle = "";
        private String story = "";
        private String director = "";
        private String genre = "";
        private String year = "";
        private String imdbRate = "";
        private String country = "";
        private String language = "";
    }

    /**
     * One season's episodes in list order; getEpisode takes a 1-based episode number while
     * get(int) takes a 0-based index.
     */
    public static class Seasons {

        private int seasonNo;
        private ArrayList<Episode> episodes;

        Seasons(int seasonNum) {
            seasonNo = seasonNum;
            episodes = new ArrayList<>();
        }

        /**
         * Grows the list so episode epNum exists, numbering new episodes by position, then returns
         * it; an epNum of zero or below maps to the first entry. Example: with two episodes,
         * getEpisode(4) adds episodes 3 and 4 and returns index 3.
         */
        public Episode getEpisode(int epNum) {
            int lastEpisode;
            if (episodes.size() < epNum) {
                lastEpisode = episodes.size();
                while (++lastEpisode <= epNum) {
                    episodes.add(new Episode(lastEpisode));
                }
            }
            return (epNum > 0) ? episodes.get(epNum - 1) : episodes.get(0);
        }

        public int getSeasonNo() {
            return seasonNo;
        }

        public int getSeasonSize() {
            return episodes.size();
        }

        /**
         * Returns the season's own list, so changes made through it change the season.
         */
        public ArrayList<Episode> getAllEpisodes() {
            return episodes;
        }

        /**
         * Appends ep at the end without checking its number against its position.
         */
        public void add(Episode ep) {
            episodes.add(ep);
        }

        public Episode get(int i) {
            return episodes.get(i);
        }
    }
}
