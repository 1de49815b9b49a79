package de.synomex.interfaces;

import android.os.Handler;

import de.synomex.contents.AppContent;
import de.synomex.contents.MovieContent;
import de.synomex.contents.SeriesContent;
import de.synomex.contents.TVContent;
import de.synomex.contents.WorldTVContent;

import java.util.ArrayList;

/**
 * Interface for the HomeFragment implements methods to be callable from the MainActivity
 */
public interface InterfaceHomeFrag {

    ArrayList<SeriesContent> getSearchSeriesArray();
    ArrayList<MovieContent> getSearchMovieArray();
    ArrayList<TVContent> getSearchTVArray();

    ArrayList<TVContent> getFaveTVs();

    ArrayList<SeriesContent> getSeriesArray();

    void prepareHome(boolean b);
    /**
     * isReviewSort picks which ordering of the list is returned.
     */
    ArrayList<MovieContent>getMovieArray(boolean isReviewSort);
    ArrayList<MovieContent> getFaveMovies();
    ArrayList<MovieContent.MovieGenres> getMoviesByGenres();
    ArrayList<String> getWorldTVFavCache();
    ArrayList<SeriesContent> getFaveSeries();
    ArrayList<AppContent> getAppArray();

    WorldTVContent getWorldTVArray();

    ArrayList<TVContent>getTVArray(boolean isReviewSort);
    Handler getHandler();
    void focusSearch(int position);
    /**
     * The overloads with a genre take the same offset and search string plus a genre.
     */
    void getMovieData(int offset, String searchString);
    void getTVData(int offset, String searchString);
    void getMovieData(int offset, String searchString, String genre);
    void getTVData(int offset, String searchString, String genre);

    void getSeriesData(int offset, String searchString);

    void getAppData(int offset, String searchString);

    ArrayList<TVContent.TVGenres> getTVByGenres();

    void updateList(int position, String pageName, String genre);
    void requestFocus();
    void checkView();
    void startEvent(int viewClick);

    void saveWorldTV();
}
