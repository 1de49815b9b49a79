package de.synomex.tests;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Some Utility methods
 */
public class Utils {

    private Utils(){

    }

    public static Point getDisplaySize(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // getSize fills the passed Point with width and height in pixels.
        display.getSize(point);
        return point;
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15 px.
     */
    public static int convertDpToPixel(Context context, int dp){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /**
     * Shrinks the video to 95% of the screen with a 2.5% margin on every side, so size plus
     * margins fill 100%. For example, 1920x1080 gives 1824x1026 with 48 px left and right and 27
     * px top and bottom.
     */
    public static void overScan(Activity activity, VideoView videoView){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // overscan of TV
        int width = (int) (metrics.widthPixels * MediaDimensions.MEDIA_WIDTH);
        int height = (int) (metrics.heightPixels * MediaDimensions.MEDIA_HEIGHT);
        int marginLeft = (int) (metrics.widthPixels * MediaDimensions.MEDIA_LEFT_MARGIN);
        int marginTop = (int) (metrics.heightPixels * MediaDimensions.MEDIA_TOP_MARGIN);
        int marginRight = (int) (metrics.widthPixels * MediaDimensions.MEDIA_RIGHT_MARGIN);
        int marginBottom = (int) (metrics.heightPixels * MediaDimensions.MEDIA_BOTTOM_MARGIN);

        FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(width, height);
        videoViewLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        videoView.setLayoutParams(videoViewLayoutParams);
    }

    public interface MediaDimensions {
        double MEDIA_WIDTH = 0.95d;
        double MEDIA_HEIGHT = 0.95d;
        double MEDIA_LEFT_MARGIN = 0.025d;
        double MEDIA_TOP_MARGIN = 0.025d;
        double MEDIA_RIGHT_MARGIN = 0.025d;
        double MEDIA_BOTTOM_MARGIN = 0.025d;
    }


    /**
     * Make Icons to transparency
     * @param bitmap bitmap to be transparent
     * @return transparent bitmap
     */
    public static Bitmap getTransparentImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // calculate step for the alpha (alpha is 0 for first x and reaches full alpha after 22% of the width)
        final float step = steps(width, .22f);
        final int color = 0xffffff;

        for(int x = 0; x < width; x++){
            // calculate alpha for the pixels of a x line
            final int alpha = getAlphaMask(x, step);
            for(int y = 0; y < height; y++){
                // The AND keeps RGB untouched and combines the source alpha bit by bit with the
                // ramp, so a pixel never gets more opaque than the source.
                resultBitmap.setPixel(x, y, bitmap.getPixel(x, y) & (alpha | color));
            }
        }

        return resultBitmap;
    }

    private static int getAlphaMask(int x, float step) {
        // mid below 256 casts to 0..255 and fills only the alpha byte. The low 24 bits stay zero,
        // and the caller ORs the colour in.
        final float mid = x * step;
        // we can not overflow the alpha value --> return full mask to keep value
        if(mid >= 256)
            return 0xffffffff;
        return ((int)(mid) << 24);
    }

    private static float steps(int width, float detailLevel) {
        // find the right step for the full alpha width
        return 256f / (width * detailLevel);
    }

}
