/*
 * A process-wide singleton holding the item currently being viewed for each content type, the
 * favourites list and world TV data. addToFaves and removeFromFaves act on the current item of the
 * given type, so the matching setter must run first. World TV favourites are also mirrored by
 * title into worldTVFaveCache, which must be set before those calls. reset clears everything
 * except the current episode.
 */
package de.synomex.contents;

import java.util.ArrayList;

/**
 * App Cache class
 * Singleton class
 */

public class ContentCache {

    /**
     * Created eagerly when the class loads, so getCache never returns null.
     */
    private static final ContentCache CACHE = new ContentCache();
    private MovieContent movie = null;
    private SeriesContent series = null;
    private TVContent tv = null;
    private Episode episode;
    /**
     * A wildcard list lets callers supply a list of any Content subtype; additions cast it to the
     * needed element type without a check.
     */
    private ArrayList<? extends Content> faves = new ArrayList<>();
    private WorldTVContent worldTV = null;
    /**
     * Null until setWorldTVFaveCache is called or after reset.
     */
    private ArrayList<String> worldTVFaveCache = null;
    private ArrayList<TVContent> worldTVSearch;
    private AppContent app;
    /**
     * Type codes accepted by addToFaves and removeFromFaves; any other value does nothing.
     */
    public static final int MOVIE = 1;
    public static final int TV = 2;
    public static final int SERIES = 3;

    public static ContentCache getCache() {
        return CACHE;
    }

    private ContentCache() {
    }

    public void setWorldTVFaveCache(ArrayList<String> faves) {
        this.worldTVFaveCache = faves;
    }

    public ArrayList<TVContent> getWorldTVSearch() {
        return worldTVSearch;
    }

    public void setWorldTVSearch(ArrayList<TVContent> worldTVSearch) {
        this.worldTVSearch = worldTVSearch;
    }

    public AppContent getApp() {
        return app;
    }

    public void setApp(AppContent app) {
        this.app = app;
    }

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public SeriesContent getSeries() {
        return series;
    }

    public void setSeries(SeriesContent series) {
        this.series = series;
    }

    public MovieContent getMovie() {
        return movie;
    }

    public void setMovie(MovieContent movie) {
        this.movie = movie;
    }

    public TVContent getTv() {
        return tv;
    }

    public void setTv(TVContent tv) {
        this.tv = tv;
    }

    public WorldTVContent getWorldTVArray() {
        return worldTV;
    }

    public void setWorldTVArray(WorldTVContent worldTV) {
        this.worldTV = worldTV;
    }

    /**
     * The current episode is not cleared here.
     */
    public void reset() {
        movie = null;
        tv = null;
        series = null;
        faves = new ArrayList<>();
        worldTV = null;
        worldTVSearch = null;
        worldTVFaveCache = null;
        app = null;
    }

    public void addToFaves(int type) {
        if (type == MOVIE) {
            //noinspection unchecked
            ((ArrayList<MovieContent>) faves).add(movie);
            movie.setFave(true);
        } else if (type == TV) {
            // World items are compared by title, so a title already present in faves is not added
            // again and the mirror cache is left unchanged.
            if (tv.isWorld()) {
                boolean found = false;
                for (Content fave : faves) {
                    if (fave.getTitle().equals(tv.getTitle())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    worldTVFaveCache.add(tv.getTitle());
                    //noinspection unchecked
                    ((ArrayList<TVContent>) faves).add(tv);
                    tv.setFave(true);
                }
            } else {
                //noinspection unchecked
                ((ArrayList<TVContent>) faves).add(tv);
                tv.setFave(true);
            }
        } else if (type == SERIES) {
            //noinspection unchecked
            ((ArrayList<SeriesContent>) faves).add(series);
            series.setFave(true);
        }
    }

    public void removeFromFaves(int type) {
        if (type == MOVIE) {
            // Removes only the first entry whose cID matches, then stops, so the shifting indices
            // never matter.
            for (int i = 0; i < faves.size(); i++) {
                if (movie.getcID().equals(faves.get(i).getcID())) {
                    faves.remove(i);
                    movie.setFave(false);
                    break;
                }
            }
        } else if (type == TV) {
            for (int i = 0; i < faves.size(); i++) {
                if (tv.getcID().equals(faves.get(i).getcID())) {
                    faves.remove(i);
                    tv.setFave(false);
                    break;
                }
            }
            // For world items, the mirror cache entry is removed by title, independent of whether
            // faves held a match.
            if (tv.isWorld()) {
                for (int i = 0; i < worldTVFaveCache.size(); i++) {
                    if (worldTVFaveCache.get(i).equals(tv.getTitle())) {
                        worldTVFaveCache.remove(i);
                        tv.setFave(false);
                        break;
                    }
                }
            }
        } else if (type == SERIES) {
            for (int i = 0; i < faves.size(); i++) {
                if (series.getcID().equals(faves.get(i).getcID())) {
                    faves.remove(i);
                    series.setFave(false);
                    break;
                }
            }
        }
    }

    /**
     * Stores the passed list itself, so later adds and removes change the caller's list.
     */
    public void setFaves(ArrayList<? extends Content> faves) {
        this.faves = faves;
    }
}
