/*
 * Checks the reply rules of JSONParser against hand-built JSON strings: each unpack call's boolean
 * result, the values it leaves readable through the parser's getters, and what it writes into the
 * list, map or plan object passed in. The first test reuses one parser across several calls and
 * calls reset before the version checks. The series tests assemble replies from the series and
 * file helpers.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.synomex.activities.HomeActivity;
import de.synomex.contents.AppContent;
import de.synomex.contents.SeriesContent;
import de.synomex.fragments.PlanFragment;
import de.synomex.network.JSONParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TreeMap;

/** The reply rules of JSONParser that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void unpackReadsEachRequestKind() {
        JSONParser parser = new JSONParser();
        // A false status makes unpack return false and exposes the ErrorCode string through
        // getError.
        assertFalse(parser.unpack("{\"Status\":false,\"ErrorCode\":\"-32\"}", JSONParser.CHECK));
        assertEquals("-32", parser.getError());

        // A sign-in reply gives the token from Value and the name from AddInfoMessage; with
        // AddInfoValue null the time is -1.
        assertTrue(parser.unpack("{\"Status\":true,\"Value\":\"tok\",\"AddInfo\":{\"AddInfoMessage\":\"Ben\",\"AddInfoValue\":null}}", JSONParser.SIGNIN));
        assertEquals("tok", parser.getToken());
        assertEquals("Ben", parser.getValue());
        assertEquals(-1, parser.getTime());

        // GET_TIME scales Value by 1000, so 60 becomes 60000; a null Value fails the call even
        // though Status is true.
        assertTrue(parser.unpack("{\"Status\":true,\"Value\":60}", JSONParser.GET_TIME));
        assertEquals(60000, parser.getTime());
        assertFalse(parser.unpack("{\"Status\":true,\"Value\":null}", JSONParser.GET_TIME));

        parser.reset();
        // With Version -1 and no ForceUpdate or URL, isForce is false and getUrl empty; with
        // ForceUpdate 1 isForce turns true.
        assertTrue(parser.unpack("{\"Status\":true,\"Value\":{\"Version\":\"-1\"}}", JSONParser.CHECK_VERSION));
        assertFalse(parser.isForce());
        assertEquals("", parser.getUrl());
        assertTrue(parser.unpack("{\"Status\":true,\"Value\":{\"Version\":\"2.0\",\"ForceUpdate\":\"1\",\"URL\":\"u\"}}", JSONParser.CHECK_VERSION));
        assertTrue(parser.isForce());

        // An empty search result still succeeds, and getError then reads the text null.
        assertTrue(parser.unpack("{\"Status\":true,\"Value\":[]}", JSONParser.CHECK_SEARCH));
        assertEquals("null", parser.getError());
        // An unknown kind such as 5 and a body that is not JSON both make unpack return false.
        assertFalse(parser.unpack("{\"Status\":true}", 5));
        assertFalse(parser.unpack("not json", JSONParser.CHECK));
    }

    @Test
    public void planDetailsGiveTheAccessLevels() {
        HomeActivity.Plan plan = new HomeActivity.Plan();
        // Category 2 with IsFree 1 is asserted as free-only VOD access, category 5 with IsFree 0
        // as full TV access, and apps, with no entry at all, are denied.
        assertTrue(new JSONParser().unpackCurrentPlan("{\"Status\":true,\"Value\":{\"SalePlanID\":\"1\",\"SalePlanTitle\":\"M\","
                + "\"ExpiresOn\":\"2030-01-01\",\"SalePlanDetails\":[{\"ContentCategoryID\":\"2\",\"IsFree\":\"1\"},"
                + "{\"ContentCategoryID\":\"5\",\"IsFree\":\"0\"}]}}", plan));
        assertEquals(HomeActivity.Plan.ACCESS_FREE_ONLY, plan.vodAllowed);
        assertEquals(HomeActivity.Plan.ACCESS_ALL, plan.tvAllowed);
        assertEquals(HomeActivity.Plan.ACCESS_DENIED, plan.appsAllowed);
        assertEquals("M", plan.planTitle);

        JSONParser expired = new JSONParser();
        // A false status returns false and leaves the code -56 in getError.
        assertFalse(expired.unpackCurrentPlan("{\"Status\":false,\"ErrorCode\":\"-56\"}", new HomeActivity.Plan()));
        assertEquals("-56", expired.getError());
    }

    @Test
    public void seriesFilesBecomeSeasonsAndKnownIdsAreReused() {
        // A type 1 file becomes the tile image; the two type 5 files take season and episode from
        // GroupPartTitle and PartNumber and are listed season 2 first.
        String body = "{\"Status\":true,\"PagesCount\":1,\"Value\":[{\"ContentInfo\":{\"ContentID\":\"s1\",\"ContentTitle\":\"S\","
                + "\"IsBought\":false,\"IsFavorite\":true,\"Price\":\"0\"},\"ContentFileInfo\":["
                + file("1", "img", "", "") + "," + file("5", "s2e2", "2", "2") + "," + file("5", "s1e1", "1", "1") + "],"
                + "\"ContentMetaData\":[{\"MetadataID\":\"10\",\"Value\":\"2015\"}]}]}";
        TreeMap<String, SeriesContent> known = new TreeMap<>();
        ArrayList<SeriesContent> list = new ArrayList<>();
        assertTrue(new JSONParser().unpackSeries(body, list, known));
        SeriesContent series = list.get(0);
        assertEquals("img", series.getTileImage().getPath());
        assertEquals(2, series.getSize());
        assertEquals("s1e1", series.getSeason(1).getEpisode(1).getMedia().getPath());
        // Season 2 holds only episode 2, yet its size is 2 and index 0 carries number 1, so
        // episodes are placed by their number with the slot below filled.
        assertEquals(2, series.getSeason(2).getSeasonSize());
        assertEquals(1, series.getSeason(2).get(0).getNumber());
        assertEquals("s2e2", series.getSeason(2).get(1).getMedia().getPath());
        assertEquals("2015", series.getYear());
        assertTrue(series.isFave());

        ArrayList<SeriesContent> again = new ArrayList<>();
        // Same ContentID with a different title: the known map hands back the existing object,
        // which is why identity is compared with ==.
        assertTrue(new JSONParser().unpackSeries(body.replace("\"S\"", "\"Other\""), again, known));
        assertTrue(again.get(0) == series);
    }

    @Test
    public void eachSeriesInAReplyKeepsItsOwnImagesAndEpisodes() {
        // Two series in one reply; the second carries types 1, 2 and 4 as tile, vertical and
        // poster images, checking that each series keeps its own images and episodes rather than
        // taking the first one's.
        String body = "{\"Status\":true,\"Value\":[" + series("a", file("5", "a1", "1", "1") + "," + file("5", "a2", "2", "1"))
                + "," + series("b", file("1", "tile", "", "") + "," + file("2", "vertical", "", "") + ","
                + file("4", "poster", "", "") + "," + file("5", "b1", "1", "1") + "," + file("5", "b2", "1", "2")) + "]}";
        ArrayList<SeriesContent> list = new ArrayList<>();
        assertTrue(new JSONParser().unpackSeries(body, list, new TreeMap<String, SeriesContent>()));
        SeriesContent second = list.get(1);
        assertEquals("tile", second.getTileImage().getPath());
        assertEquals("vertical", second.getVerticalImage().getPath());
        assertEquals("poster", second.getPosterImage().getPath());
        assertEquals(1, second.getSize());
        assertEquals(2, second.getSeason(1).getSeasonSize());
        assertEquals("b2", second.getSeason(1).getEpisode(2).getMedia().getPath());
    }

    /**
     * Builds one series entry with fixed title, price and flags and no metadata; files is placed
     * inside ContentFileInfo unchanged.
     */
    private static String series(String id, String files) {
        return "{\"ContentInfo\":{\"ContentID\":\"" + id + "\",\"ContentTitle\":\"T\",\"IsBought\":false,\"IsFavorite\":false,"
                + "\"Price\":\"0\"},\"ContentFileInfo\":[" + files + "],\"ContentMetaData\":[]}";
    }

    /**
     * Builds one file entry; season and episode go into GroupPartTitle and PartNumber and are left
     * empty for images.
     */
    private static String file(String type, String path, String season, String episode) {
        return "{\"ContentTypeID\":\"" + type + "\",\"VodAddress\":\"" + path + "\",\"ContentFileTitle\":\"f\",\"ID\":\"1\","
                + "\"UsageID\":\"1\",\"GroupPartTitle\":\"" + season + "\",\"PartNumber\":\"" + episode + "\"}";
    }

    @Test
    public void appsGetTheirPackageAndAKodiSettingsEntry() {
        ArrayList<AppContent> apps = new ArrayList<>();
        // The type 15 file gives the APK path and metadata 28 the package name; a kodi settings
        // entry is appended after the served apps, not bought and with an asset image.
        assertTrue(new JSONParser().unpackApps("{\"Status\":true,\"Value\":[{\"ContentInfo\":{\"ContentID\":\"a\",\"ContentTitle\":\"A\","
                + "\"IsBought\":false,\"IsFavorite\":false,\"Price\":\"0\"},\"ContentFileInfo\":[{\"ContentTypeID\":\"15\","
                + "\"VodAddress\":\"a.apk\"}],\"ContentMetaData\":[{\"MetadataID\":\"28\",\"Value\":\"org.a\"}]}]}", apps));
        assertEquals("org.a", apps.get(0).getPackageName());
        assertEquals("a.apk", apps.get(0).getFile().getPath());
        assertEquals("kodi settings", apps.get(1).getTitle());
        assertFalse(apps.get(1).isBought());
        assertEquals("file:///android_asset/kodi.png", apps.get(1).getTileImage().getPath());

        ArrayList<AppContent> withKodi = new ArrayList<>();
        // When the reply already has an app titled Kodi Settings, no second entry is appended and
        // that one is marked bought despite IsBought false.
        assertTrue(new JSONParser().unpackApps("{\"Status\":true,\"Value\":[{\"ContentInfo\":{\"ContentID\":\"k\",\"ContentTitle\":"
                + "\"Kodi Settings\",\"IsBought\":false,\"IsFavorite\":false,\"Price\":\"0\"},\"ContentFileInfo\":[]}]}", withKodi));
        assertEquals(1, withKodi.size());
        assertTrue(withKodi.get(0).isBought());
    }

    @Test
    public void aPlanMissingAFieldFailsAndKeepsTheEarlierOnes() {
        ArrayList<PlanFragment.PlanData> plans = new ArrayList<>();
        // The second plan lacks Price, Duration and ID, so the call fails, while the complete
        // first plan stays in the list.
        assertFalse(new JSONParser().unpackPlans("{\"Status\":true,\"Value\":[{\"URL\":\"u\",\"Price\":\"1\",\"Duration\":\"2\","
                + "\"ID\":\"3\"},{\"URL\":\"u\"}]}", plans));
        assertEquals(1, plans.size());
        assertEquals("3", plans.get(0).id);
    }

    @Test
    public void adsNeedShowAdvertisement() {
        JSONParser parser = new JSONParser();
        // ShowAdvertisement false makes unpackAds return false; when true, AdvertisementType is
        // read back through getUrl.
        assertFalse(parser.unpackAds("{\"Status\":true,\"Value\":{\"ShowAdvertisement\":false}}"));
        assertTrue(parser.unpackAds("{\"Status\":true,\"Value\":{\"ShowAdvertisement\":true,\"AdvertisementType\":\"rewarded\"}}"));
        assertEquals("rewarded", parser.getUrl());
    }
}
