package de.synomex.interfaces;

import android.os.Handler;

import de.synomex.contents.AppContent;
import de.synomex.contents.MovieContent;
import de.synomex.contents.SeriesContent;
import de.synomex.contents.TVContent;
import de.synomex.contents.WorldTVContent;

import java.util.ArrayList;

/**
 * Implemented by HomeActivity so that its fragments can reach the lists and requests it holds
 */
public interface InterfaceHomeFrag {

    ArrayList<SeriesContent> getSearchSeriesArray();
    ArrayList<MovieContent> getSearchMovieArray();
    ArrayList<TVContent> getSearchTVArray();

    ArrayList<TVContent> getFaveTVs();

    ArrayList<SeriesContent> getSeriesArray();

    void prepareHome(boolean shouldShow);
    /**
     * isHomeCall picks the home list instead of the full list.
     */
    ArrayList<MovieContent>getMovieArray(boolean isHomeCall);
    ArrayList<MovieContent> getFaveMovies();
    ArrayList<MovieContent.MovieGenres> getMoviesByGenres();
    ArrayList<String> getWorldTVFavCache();
    ArrayList<SeriesContent> getFaveSeries();
    ArrayList<AppContent> getAppArray();

    WorldTVContent getWorldTVArray();

    ArrayList<TVContent>getTVArray(boolean isHomeCall);
    Handler getHandler();
    void focusSearch(int search);
    /**
     * The overloads with a genre take the same type and page plus a genre.
     */
    void getMovieData(int type, String pageCount);
    void getTVData(int type, String pageCount);
    void getMovieData(int type, String pageCount, String genre);
    void getTVData(int type, String pageCount, String genre);

    void getSeriesData(int type, String pageCount);

    void getAppData(int type, String pageCount);

    ArrayList<TVContent.TVGenres> getTVByGenres();

    void updateList(int size, String tag, String genre);
    void requestFocus();
    void checkView();
    void startEvent(int event);

    void saveWorldTV();
}
