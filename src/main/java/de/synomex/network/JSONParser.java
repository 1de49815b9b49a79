/*
 * Turns the server's JSON replies into the app's content, plan and setting objects, and builds
 * flat JSON request bodies. For a request, addPair calls add keys to object and getJSON serializes
 * it. For a reply, each unpack method parses the whole body and checks its boolean Status. When
 * Status is false it copies ErrorCode into error and returns false. Otherwise it fills the
 * caller's lists or plan, or this instance's fields, which are read back through the getters.
 * Every unpack overwrites object and jsonArray, so build and read a request with addPair and
 * getJSON before any unpack on the same instance, or after reset().
 */
package de.synomex.network;

import de.synomex.activities.HomeActivity;
import de.synomex.contents.AppContent;
import de.synomex.contents.Content;
import de.synomex.contents.MovieContent;
import de.synomex.contents.SeriesContent;
import de.synomex.contents.TVContent;
import de.synomex.fragments.PlanFragment;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds both the request being built and the results of the last reply parsed. Its
 * fields are plain instance state with no locking, and each unpack call changes them.
 */
public class JSONParser {
    /**
     * State codes passed to unpack(String, int) to choose which part of a reply to read. No
     * constant has the value 5, so passing 5 takes the switch's fall-through path and unpack
     * returns false.
     */
    public static final int SIGNIN = 1;
    public static final int REGISTER = 2;
    public static final int CHECK = 3;
    public static final int CHECK_VERSION = 4;
    public static final int CHECK_TOKEN = 6;
    public static final int BALANCE = 7;
    public static final int CHECK_SEARCH = 8;
    public static final int GET_TIME = 9;

    /**
     * Scratch holder for whichever array the last unpack call was walking. It is replaced on every
     * call and only read back inside the method that set it.
     */
    private JSONArray jsonArray;
    /**
     * Holds the request under construction until the first unpack. After that it holds whatever
     * reply object or sub-object the last unpack parsed, which is what getJSON then serializes.
     */
    private JSONObject object ;
    /**
     * Set to the server's ErrorCode when Status is false. It can also be "1", the literal text
     * "null" for an empty search, or an exception's text. Successful calls never clear it.
     */
    private String error;
    /**
     * Its meaning depends on the last call: the sign-in message, a registration value, the version
     * string, the balance, or the ad key from unpackAds.
     */
    private String value;
    /**
     * The constructor leaves this null, so getToken returns null until a SIGNIN unpack or reset()
     * sets it.
     */
    private String token;
    /**
     * Holds the update download URL after CHECK_VERSION, the stream address after unpackWorldTV,
     * or the advertisement type after unpackAds.
     */
    private String url;
    private boolean isForce;
    /**
     * Updated only when a reply carries a non-null PagesCount. Otherwise it keeps the count from
     * an earlier reply.
     */
    private int pageCount;
    /**
     * After SIGNIN this is AddInfoValue, or -1 when that is null. After GET_TIME it is the reply
     * value multiplied by 1000.
     */
    private long time;

    public JSONParser() {
        jsonArray = new JSONArray();
        object = new JSONObject();
        error = "";
        value = "";
        url = "";
        isForce = false;
        pageCount = 0;
        time = 0;
    }

    /**
     * Serializes whatever object holds now. Once any unpack has run, this is the last parsed reply
     * or one of its sub-objects, not the request built with addPair.
     */
    public String getJSON() {
        return object.toString();
    }

    /**
     * Clears every field so that a new request or reply starts empty. Unlike the constructor, it
     * sets token to "" rather than leaving it null.
     */
    public void reset() {
        object = new JSONObject();
        jsonArray = new JSONArray();
        token = "";
        error = "";
        value = "";
        isForce = false;
        url = "";
        pageCount = 0;
        time = 0;
    }

    public long getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }

    public boolean isForce() {
        return isForce;
    }

    /**
     * JSONObject.put replaces an existing key, so a second call with the same key keeps only the
     * last value. A JSONException from put is swallowed, so the pair is dropped without notice.
     * The int and boolean overloads below behave the same way.
     */
    public void addPair(String first, String second) {
        try {
            object.put(first, second);
        } catch (JSONException e) {
            return;
        }
    }

    public void addPair(String first, int second) {
        try {
            object.put(first, second);
        } catch (JSONException e) {
            return;
        }
    }

    public void addPair(String first, boolean second) {
        try {
            object.put(first, second);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Appends one AppContent per entry of the Value array and returns false on Status false or any
     * missing required key. Entries added before a failure stay in list. After the loop, it makes
     * sure exactly one entry titled "kodi settings" is handled specially: a matched entry is
     * marked bought, and if no entry matched, an unbought placeholder is appended at the end.
     */
    public boolean unpackApps(String jsonBody, ArrayList<AppContent> list) {
        boolean hasKodi = false;

        try {
            object = new JSONObject(jsonBody);

            if (object.getBoolean("Status")) {
                if (!object.isNull("PagesCount")) {
                    pageCount = object.getInt("PagesCount");
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }

            jsonArray = object.getJSONArray("Value");
            if (jsonArray == null) {
                error = "1";
                return true;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // object now points at this entry's ContentInfo. This is why the root reply is not
                // available after the loop.
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");

                String contentID = object.getString("ContentID");
                AppContent app = new AppContent();

                app.setTitle(object.getString("ContentTitle"));
                app.setcID(contentID);
                app.setBought(object.getBoolean("IsBought"));
                app.setFave(object.getBoolean("IsFavorite"));
                app.setPrice(object.getString("Price"));

                JSONArray files = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");

                for (int j = 0; j < files.length(); j++) {
                    Content.ContentInfo fileInfo = new Content.ContentInfo();

                    // Every file key except ContentTypeID is optional here. An absent or null key
                    // leaves that ContentInfo field unset instead of failing the whole reply.
                    if (!files.getJSONObject(j).isNull("VodAddress"))
                        fileInfo.setPath(files.getJSONObject(j).getString("VodAddress"));
                    if (!files.getJSONObject(j).isNull("ContentFileTitle"))
                        fileInfo.setFileName(files.getJSONObject(j).getString("ContentFileTitle"));
                    if (!files.getJSONObject(j).isNull("ID"))
                        fileInfo.setId(files.getJSONObject(j).getString("ID"));
                    if (!files.getJSONObject(j).isNull("UsageID"))
                        fileInfo.setUsageID(files.getJSONObject(j).getString("UsageID"));

                    // A type with no matching case is ignored. When two files share a type, the
                    // later one overwrites the earlier one on app.
                    switch (files.getJSONObject(j).getString("ContentTypeID")) {
                        case "3": //image tile
                            app.setTileImage(fileInfo);
                            break;

                        case "5":
                        case "15":
                            app.setFile(fileInfo);
                            break;
                    }
                }

                // Defaults to an empty array so that an entry without ContentMetaData skips the
                // loop below instead of throwing.
                JSONArray metaData = new JSONArray();
                if (!jsonArray.getJSONObject(i).isNull("ContentMetaData"))
                    metaData = jsonArray.getJSONObject(i).getJSONArray("ContentMetaData");

                if (metaData.length() > 0) {
                    for (int j = 0; j < metaData.length(); j++) {
                        // Each matching entry overwrites the package name, so the last entry with
                        // this MetadataID wins.
                        if (metaData.getJSONObject(j).getString("MetadataID").equals("28"))
                            app.setPackageName(metaData.getJSONObject(j).getString("Value"));
                    }
                }

                // The comparison ignores the title's case, so for example "Kodi Settings" matches.
                // Any match is forced to bought. If several entries match, each is marked bought.
                if (app.getTitle().toLowerCase().equals("kodi settings")) {
                    app.setBought(true);
                    hasKodi = true;
                }
                list.add(app);
            }

            if (!hasKodi) {
                AppContent app = new AppContent();
                app.setTitle("kodi settings");
                app.setBought(false);
                list.add(app);

                // The placeholder is already in list. Because the list holds the same object,
                // setting its tile after add still shows up in the list. The placeholder has no
                // content ID, price or file.
                Content.ContentInfo fileInfo = new Content.ContentInfo();
                fileInfo.setPath("file:///android_asset/kodi.png");
                app.setTileImage(fileInfo);
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Fills plan from the Value object. Each SalePlanDetails row sets one access field:
     * ACCESS_FREE_ONLY when IsFree is exactly "1", and ACCESS_ALL otherwise. Categories missing
     * from the reply leave the matching plan fields untouched. Rows with an unlisted
     * ContentCategoryID are skipped. Any exception, not only JSONException, makes it return false.
     */
    public boolean unpackCurrentPlan(String jsonBody, HomeActivity.Plan plan) {
        try {
            object = new JSONObject(jsonBody);

            if (object.getBoolean("Status")) {
                object = object.getJSONObject("Value");

                plan.planID = object.getString("SalePlanID");
                plan.planTitle = object.getString("SalePlanTitle");
                plan.expireDate = object.getString("ExpiresOn");

                jsonArray = object.getJSONArray("SalePlanDetails");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String categoryID = jsonArray.getJSONObject(i).getString("ContentCategoryID");
                    // Any other IsFree text, such as "0" or "", counts as not free and grants
                    // ACCESS_ALL.
                    boolean isFree = jsonArray.getJSONObject(i).getString("IsFree").equals("1");
                    switch(categoryID) {
                        case "2": //vod
                            if (isFree) //if free
                                plan.vodAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                            else
                                plan.vodAllowed = HomeActivity.Plan.ACCESS_ALL;
                            break;

                        case "5": //tv
                            if (isFree)
                                plan.tvAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                            else
                                plan.tvAllowed = HomeActivity.Plan.ACCESS_ALL;
                            break;

                        case "6": //worldtv
                            if (isFree)
                                plan.worldTVAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                            else
                                plan.worldTVAllowed = HomeActivity.Plan.ACCESS_ALL;
                            break;

                        case "7": //app
                            if (isFree)
                                plan.appsAllowed = HomeActivity.Plan.ACCESS_FREE_ONLY;
                            else
                                plan.appsAllowed = HomeActivity.Plan.ACCESS_ALL;
                            break;

                        case "8":
                            if (isFree)
                                plan.freeWorldTV = HomeActivity.Plan.ACCESS_FREE_ONLY;
                            else
                                plan.freeWorldTV = HomeActivity.Plan.ACCESS_ALL;
                            break;
                    }
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Appends one genre per Value entry whose Title is neither empty nor the literal text null.
     * For example, titles "Drama", "" and "null" produce a single genre. A missing Title key
     * throws and returns false, but earlier genres stay in the list.
     */
    public boolean unpackMovieGenres(String body, ArrayList<MovieContent.MovieGenres> listGenres) {
        try {
            object = new JSONObject(body);

            if (object.getBoolean("Status")) {
                jsonArray = object.getJSONArray("Value");

                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.getJSONObject(i);

                    String genreName = object.getString("Title");

                    if (genreName != null && !genreName.equals("") && !genreName.equals("null")) {
                        MovieContent.MovieGenres genre = new MovieContent.MovieGenres();
                        genre.genreName = genreName;

                        listGenres.add(genre);
                    }
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Same filtering as unpackMovieGenres, but produces TV genres.
     */
    public boolean unpackTVGenres(String body, ArrayList<TVContent.TVGenres> listTVGenres) {
        try {
            object = new JSONObject(body);

            if (object.getBoolean("Status")) {
                jsonArray = object.getJSONArray("Value");

                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.getJSONObject(i);

                    String genreName = object.getString("Title");

                    if (genreName != null && !genreName.equals("") && !genreName.equals("null")) {
                        TVContent.TVGenres genre = new TVContent.TVGenres();
                        genre.genreName = genreName;

                        listTVGenres.add(genre);
                    }
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * All four keys, URL, Price, Duration and ID, are required for each plan. A missing one ends
     * parsing with false, and the plans added before it are kept.
     */
    public boolean unpackPlans(String body, ArrayList<PlanFragment.PlanData> listPlans) {
        try {
            object = new JSONObject(body);

            if (object.getBoolean("Status")) {
                jsonArray = object.getJSONArray("Value");

                for (int i = 0; i < jsonArray.length(); i++) {
                    PlanFragment.PlanData plan = new PlanFragment.PlanData();

                    plan.path = jsonArray.getJSONObject(i).getString("URL");
                    plan.price = jsonArray.getJSONObject(i).getString("Price");
                    plan.duration = jsonArray.getJSONObject(i).getString("Duration");
                    plan.id = jsonArray.getJSONObject(i).getString("ID");
                    listPlans.add(plan);
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Searches the Value entries in order for the first file whose ContentTypeID is "14" or "5".
     * It stores that file's VodAddress in url and returns true at once. Unlike the list methods, a
     * reply with no such file falls through to false while error stays unchanged.
     */
    public boolean unpackWorldTV(String body) {
        try {
            object = new JSONObject(body);

            if (object.getBoolean("Status")) {
                jsonArray = object.getJSONArray("Value");
                if (jsonArray == null) {
                    error = "1";
                    return false;
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray files = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");

                    for (int j = 0; j < files.length(); j++) {
                        if (files.getJSONObject(j).getString("ContentTypeID").equals("14") || files.getJSONObject(j).getString("ContentTypeID").equals("5")) {
                            url = files.getJSONObject(j).getString("VodAddress");
                            return true;
                        }
                    }
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }

        } catch (JSONException e) {
            return false;
        }

        // Reached when Status is true but no entry had a matching file, including when Value is
        // empty.
        return false;
    }

    /**
     * Appends exactly four strings in a fixed order: Title, AboutInfo, Rules, Logo. Callers can
     * read them by position. If a later key is missing, the strings added before it remain and the
     * method returns false.
     */
    public boolean unpackInfo(String body, ArrayList<String> list) {
        try {
            object = new JSONObject(body);

            if (object.getBoolean("Status")) {
                object = object.getJSONObject("Value");

                list.add(object.getString("Title"));
                list.add(object.getString("AboutInfo"));
                list.add(object.getString("Rules"));
                list.add(object.getString("Logo"));
            } else {
                error = object.getString("ErrorCode");
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Reads the Photo string array inside Value and wraps each string in a Slides. It expects
     * Value to be an object, the same shape as the home reply that unpackHome passes in.
     */
    public boolean unpackPosters(String jsonBody, ArrayList<HomeActivity.Slides> posters) {
        try {
            object = new JSONObject(jsonBody);

            if (object.getBoolean("Status")) {
                object = object.getJSONObject("Value");

                jsonArray = object.getJSONArray("Photo");
                for (int i = 0; i < jsonArray.length(); i++) {
                    posters.add(new HomeActivity.Slides(jsonArray.getString(i)));
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Builds or reuses one SeriesContent per Value entry. On a new ID it reads images and episodes
     * from ContentFileInfo and the listed metadata. A non-numeric GroupPartTitle or PartNumber
     * makes Integer.parseInt throw NumberFormatException. The JSONException handler does not catch
     * it, so it reaches the caller.
     */
    public boolean unpackSeries(String jsonBody, ArrayList<SeriesContent> list, TreeMap<String, SeriesContent> knownContents) {
        try {
            object = new JSONObject(jsonBody);

            if (object.getBoolean("Status")) {
                if (!object.isNull("PagesCount")) {
                    pageCount = object.getInt("PagesCount");
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }

            jsonArray = object.getJSONArray("Value");
            if (jsonArray == null) {
                error = "1";
                return true;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");

                String contentID = object.getString("ContentID");
                // knownContents maps ContentID to the instance built on first sight. A known ID
                // reuses that same object, adds it to list again, and ignores the fields in this
                // reply. So the same instance can appear in several lists or pages.
                SeriesContent series = knownContents.get(contentID);

                if (series == null) {
                    series = new SeriesContent();

                    series.setTitle(object.getString("ContentTitle"));
                    series.setcID(contentID);
                    series.setBought(object.getBoolean("IsBought"));
                    series.setFave(object.getBoolean("IsFavorite"));
                    series.setPrice(object.getString("Price"));

                    JSONArray files = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");
                    for (int j = 0; j < files.length(); j++) {
                        Content.ContentInfo fileInfo = new Content.ContentInfo();
                        int partNumber = 0;
                        int groupPartNumber = 0;

                        // VodAddress, ContentFileTitle, ID and UsageID are required for each
                        // series file, and only PlayTime may be absent. This is stricter than
                        // unpackApps.
                        fileInfo.setPath(files.getJSONObject(j).getString("VodAddress"));
                        fileInfo.setFileName(files.getJSONObject(j).getString("ContentFileTitle"));
                        fileInfo.setId(files.getJSONObject(j).getString("ID"));
                        if (!files.getJSONObject(j).isNull("PlayTime"))
                            fileInfo.setPlayTime(files.getJSONObject(j).getLong("PlayTime"));

                        fileInfo.setUsageID(files.getJSONObject(j).getString("UsageID"));

                        if (!files.getJSONObject(j).isNull("GroupPartTitle") &&
                                !files.getJSONObject(j).isNull("GroupPartTitle") &&
                                !files.getJSONObject(j).getString("GroupPartTitle").equals("")) {
                            // Example: GroupPartTitle "2" with PartNumber "5" calls addEpisode(5,
                            // 2, type, fileInfo). GroupPartTitle "" keeps groupPartNumber at 0, so
                            // the file is treated as an image and chosen by type.
                            groupPartNumber = Integer.parseInt(files.getJSONObject(j).getString("GroupPartTitle"));
                        }
                        if (!files.getJSONObject(j).isNull("PartNumber") && !files.getJSONObject(j).getString("PartNumber").equals("")) {
                            partNumber = Integer.parseInt(files.getJSONObject(j).getString("PartNumber"));
                        }

                        // Images are assigned only while groupPartNumber is 0. Otherwise the entry is
                        // added as an episode, but only when partNumber is also nonzero.
                        if (groupPartNumber == 0) {
                            switch (files.getJSONObject(j).getString("ContentTypeID")) {
                                case "1":
                                    // The same ContentInfo object serves as both the horizontal
                                    // image and the tile, so changing one changes the other.
                                    series.setHorizontalImage(fileInfo);
                                    series.setTileImage(fileInfo);
                                    break;
                                case "2":
                                    series.setVerticalImage(fileInfo);
                                    break;
                                case "4":
                                    series.setPosterImage(fileInfo);
                                    break;
                            }
                        } else {
                            if (partNumber != 0)
                                series.addEpisode(partNumber, groupPartNumber, files.getJSONObject(j).getString("ContentTypeID"), fileInfo);
                        }
                    }

                    JSONArray metaData = jsonArray.getJSONObject(i).getJSONArray("ContentMetaData");
                    for (int j = 0; j < metaData.length(); j++) {
                        // MetadataIDs without a case are ignored. A repeated ID overwrites the
                        // earlier value.
                        switch (metaData.getJSONObject(j).getString("MetadataID")) {
                            case "1": //main title
                                series.setMainTitle(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "2": //latin title
                                series.setLatinTitle(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "3": //story
                                series.setStory(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "4": //director
                                series.setDirector(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "8": //genre
                                series.setGenre(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "10": //year
                                series.setYear(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "11": //rate imdb
                                series.setImdbRate(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "24": //language
                                series.setLanguage(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "25": //country
                                series.setCountry(metaData.getJSONObject(j).getString("Value"));
                                break;
                        }
                    }

                    // The new series is cached only after all of its files and metadata have
                    // parsed. An exception part-way through leaves it out of both knownContents
                    // and list.
                    knownContents.put(series.getcID(), series);
                    list.add(series);
                } else {
                    list.add(series);
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Parses the same body three times in order: movies from Value.Movies, live TV from
     * Value.LiveTvs, then posters from Value.Photo. The && stops at the first failure, so later
     * lists stay unfilled.
     */
    public boolean unpackHome(String jsonBody, ArrayList<MovieContent> movies, ArrayList<TVContent> tvs, ArrayList<HomeActivity.Slides> posters,
                              TreeMap<String, MovieContent> moviesCollection, TreeMap<String, TVContent> tvCollection) {
        return unpackMovie(jsonBody, movies, true, moviesCollection) && unpackTV(jsonBody, tvs, true, tvCollection) && unpackPosters(jsonBody, posters);
    }

    /**
     * isHome chooses where the entries live. True reads the Movies array inside the Value object,
     * and false reads Value itself as the array. Both paths share the ContentID cache, so a movie
     * already seen on the home screen is reused as is, and the fields in this reply are ignored.
     */
    public boolean unpackMovie(String jsonBody, ArrayList<MovieContent> list, boolean isHome, TreeMap<String, MovieContent> knownContents) {
        try {
            object = new JSONObject(jsonBody);

            if (object.getBoolean("Status")) {
                if (!object.isNull("PagesCount")) {
                    pageCount = object.getInt("PagesCount");
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }

            if (isHome) {
                object = object.getJSONObject("Value");
                jsonArray = object.getJSONArray("Movies");
            } else {
                jsonArray = object.getJSONArray("Value");
            }

            if (jsonArray == null) {
                error = "1";
                return true;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");

                String contentID = object.getString("ContentID");
                // Same reuse rule as in unpackSeries: a cached movie is appended again unchanged
                // and keeps the details from when it was first built.
                MovieContent movie = knownContents.get(contentID);

                if (movie == null) {
                    movie = new MovieContent();

                    movie.setTitle(object.getString("ContentTitle"));
                    movie.setcID(contentID);
                    movie.setBought(object.getBoolean("IsBought"));
                    movie.setFave(object.getBoolean("IsFavorite"));
                    movie.setPrice(object.getString("Price"));

                    JSONArray files = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");

                    for (int j = 0; j < files.length(); j++) {
                        Content.ContentInfo fileInfo = new Content.ContentInfo();

                        fileInfo.setPath(files.getJSONObject(j).getString("VodAddress"));
                        fileInfo.setFileName(files.getJSONObject(j).getString("ContentFileTitle"));
                        fileInfo.setId(files.getJSONObject(j).getString("ID"));
                        // PlayTime is the only optional file key. Null or absent leaves the play
                        // time unset, and a non-numeric value throws JSONException.
                        if (!files.getJSONObject(j).isNull("PlayTime"))
                            fileInfo.setPlayTime(files.getJSONObject(j).getLong("PlayTime"));

                        fileInfo.setUsageID(files.getJSONObject(j).getString("UsageID"));

                        // Type "1" stores one ContentInfo as both the horizontal image and the
                        // tile. Unlisted types are skipped, and later files of the same type
                        // overwrite earlier ones.
                        switch (files.getJSONObject(j).getString("ContentTypeID")) {
                            case "1": //image horizontal
                                movie.setHorizontalImage(fileInfo);
                                movie.setTileImage(fileInfo);
                                break;

                            case "2": //image vertical
                                movie.setVerticalImage(fileInfo);
                                break;

                            case "4": //image poster
                                movie.setPosterImage(fileInfo);
                                break;

                            case "5": //media
                                movie.setMedia(fileInfo);
                                break;
                        }
                    }

                    JSONArray metaData = jsonArray.getJSONObject(i).getJSONArray("ContentMetaData");
                    for (int j = 0; j < metaData.length(); j++) {
                        switch (metaData.getJSONObject(j).getString("MetadataID")) {
                            case "1": //main title
                                movie.setMainTitle(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "2": //latin title
                                movie.setLatinTitle(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "3": //story
                                movie.setStory(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "4": //director
                                movie.setDirector(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "5": //producer
                                movie.setProducer(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "6": //cast
                                movie.setCast(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "7": //about
                                movie.setAbout(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "8": //genre
                                movie.setGenre(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "9": //writer
                                movie.setWriter(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "10": //year
                                movie.setYear(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "11": //rate imdb
                                movie.setImdbRate(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "13": //quality
                                movie.setQuality(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "14": //length
                                movie.setLength(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "24": //language
                                movie.setLanguage(metaData.getJSONObject(j).getString("Value"));
                                break;

                            case "25": //country
                                movie.setCountry(metaData.getJSONObject(j).getString("Value"));
                                break;
                        }
                    }

                    knownContents.put(movie.getcID(), movie);
                    list.add(movie);
                } else {
                    list.add(movie);
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Works like unpackMovie, but with the LiveTvs array on the home path. Files of type "14"
     * become the channel media and type "3" the tile. The only metadata read is the genre.
     * PlayTime is never read here.
     */
    public boolean unpackTV(String jsonBody, ArrayList<TVContent> list, boolean isHome, TreeMap<String, TVContent> knownContents) {
        try {
            object = new JSONObject(jsonBody);

            if (object.getBoolean("Status")) {
                if (!object.isNull("PagesCount")) {
                    pageCount = object.getInt("PagesCount");
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }

            if (isHome) {
                object = object.getJSONObject("Value");
                jsonArray = object.getJSONArray("LiveTvs");
            } else {
                jsonArray = object.getJSONArray("Value");
            }
            if (jsonArray == null) {
                error = "1";
                return true;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                object = jsonArray.getJSONObject(i).getJSONObject("ContentInfo");

                String contentID = object.getString("ContentID");
                TVContent tv = knownContents.get(contentID);

                if (tv == null) {
                    tv = new TVContent();

                    tv.setTitle(object.getString("ContentTitle"));
                    tv.setcID(contentID);
                    tv.setBought(object.getBoolean("IsBought"));
                    tv.setFave(object.getBoolean("IsFavorite"));
                    tv.setPrice(object.getString("Price"));

                    JSONArray files = jsonArray.getJSONObject(i).getJSONArray("ContentFileInfo");

                    for (int j = 0; j < files.length(); j++) {
                        Content.ContentInfo fileInfo = new Content.ContentInfo();

                        fileInfo.setPath(files.getJSONObject(j).getString("VodAddress"));
                        fileInfo.setFileName(files.getJSONObject(j).getString("ContentFileTitle"));
                        fileInfo.setId(files.getJSONObject(j).getString("ID"));

                        fileInfo.setUsageID(files.getJSONObject(j).getString("UsageID"));

                        switch (files.getJSONObject(j).getString("ContentTypeID")) {
                            case "14": //media
                                tv.setMedia(fileInfo);
                                break;

                            case "3": //image
                                tv.setTileImage(fileInfo);
                                break;
                        }
                    }

                    JSONArray metaData = jsonArray.getJSONObject(i).getJSONArray("ContentMetaData");
                    for (int j = 0; j < metaData.length(); j++) {
                        switch (metaData.getJSONObject(j).getString("MetadataID")) {
                            case "27": //genre
                                tv.setGenre(metaData.getJSONObject(j).getString("Value"));
                                // Setting j to the length ends the loop after the first genre. So
                                // with entries "27":"News" then "27":"Sport", the genre stays
                                // "News".
                                j = metaData.length();
                                break;
                        }
                    }

                    knownContents.put(tv.getcID(), tv);
                    list.add(tv);
                } else {
                    list.add(tv);
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Parses a short reply for the given state. On Status false it stores ErrorCode and returns
     * false. On a JSONException it stores the exception text in error instead. Each state writes
     * only the fields listed under it, so other fields keep values from earlier calls.
     */
    public boolean unpack(String jsonBody, int state) {
        try {
            object = new JSONObject(jsonBody);

            if (object.getBoolean("Status")) {
                switch (state) {
                    case SIGNIN:
                        // The session token is the top-level Value. AddInfo must be present as an
                        // object, or getJSONObject throws and sign-in returns false.
                        token = object.getString("Value");

                        object = object.getJSONObject("AddInfo");

                        // When AddInfoMessage is null, value keeps whatever an earlier call left
                        // there.
                        if (!object.isNull("AddInfoMessage"))
                            value = object.getString("AddInfoMessage");
                        if (object.isNull("AddInfoValue"))
                            time = -1;
                        else
                            time = object.getLong("AddInfoValue");

                        return true;

                    case REGISTER:
                        value = object.getString("Value");
                        return true;

                    case CHECK:
                        return true;

                    case CHECK_VERSION:
                        object = object.getJSONObject("Value");

                        value = object.getString("Version");
                        // A Version of "-1" skips ForceUpdate and URL, so isForce and url keep
                        // their previous values. Otherwise isForce is true only when ForceUpdate
                        // is exactly "1".
                        if (!value.equals("-1")) {
                            isForce = object.getString("ForceUpdate").equals("1");
                            url = object.getString("URL");
                        }
                        return true;

                    case CHECK_TOKEN: //check token
                        return true;

                    case BALANCE:
                        value = object.getString("Value");
                        return true;

                    // An empty Value array still returns true, but error is set to the text
                    // "null". Callers must check getError to tell "no results" from success. A
                    // non-empty result does not clear an earlier error.
                    case CHECK_SEARCH:
                        if (object.getJSONArray("Value").length() == 0)
                            error = "null";

                        return true;

                    case GET_TIME:
                        if (!object.isNull("Value")) {
                            time = object.getLong("Value");
                            // Scales the reply by 1000, so a Value of 42 gives a time of 42000.
                            time *= 1000;

                            return true;
                        } else
                            return false;
                }
            } else {
                error = object.getString("ErrorCode");
                return false;
            }

        } catch (JSONException e) {
            error = e.toString();
            return false;
        }

        // Reached only for a state with no case, such as 5.
        return false;
    }

    /**
     * Reads advertisement settings without checking Status. If Value is present and non-null, it
     * reads from that object; otherwise it reads from the root. It returns true only when
     * ShowAdvertisement is present and true. Then value gets the ad key and url gets the
     * advertisement type, each "" when null. On false, both keep their earlier values.
     */
    public boolean unpackAds(String jsonBody) {
        try {
            object = new JSONObject(jsonBody);

            // If Value exists but is not an object, getJSONObject throws. The catch then stores
            // the exception text in error.
            if (!object.isNull("Value")) {
                object = object.getJSONObject("Value");
            }

            if (!object.isNull("ShowAdvertisement") && object.getBoolean("ShowAdvertisement")) {
                if (!object.isNull("GoogleAdvertisementKey"))
                    value = object.getString("GoogleAdvertisementKey");
                else
                    value = "";

                if (!object.isNull("AdvertisementType"))
                    url = object.getString("AdvertisementType");
                else
                    url = "";

                return true;
            } else
                return false;
        } catch (JSONException e) {
            error = e.toString();
            return false;
        }
    }

    /**
     * Null on a new instance until a SIGNIN reply or reset() sets it.
     */
    public String getToken() {
        return token;
    }

    public String getValue() {
        return value;
    }

    /**
     * Keeps the last error until reset(). Successful calls do not clear it, except where
     * CHECK_SEARCH sets it to "null".
     */
    public String getError() {
        return error;
    }

    /**
     * Shows the PagesCount of the last reply that carried one. It is 0 only on a new or reset
     * instance.
     */
    public int getPageCount() {
        return pageCount;
    }
}
