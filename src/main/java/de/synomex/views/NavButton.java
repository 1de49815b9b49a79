/*
 * Builds a vertical navigation button by inflating a layout into itself, then, once inflation
 * finishes, looking up its image and text views and scaling its padding to the screen density.
 * setImage and setText use those looked-up views, so they work only after onFinishInflate has run.
 */
package de.synomex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synomex.R;

/**
 * Navigation button with an image and a text
 *
 *
 * Overwrites a LinearLayout
 */
public class NavButton extends LinearLayout {

    private LinearLayout view;
    private ImageView image;
    private TextView text;
    int padding = 4;

    public NavButton(Context context) {
        super(context);
        init(context);
        // built in code, not inflated, so onFinishInflate is run here
        onFinishInflate();
    }

    public NavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the root attaches the layout's children here and returns this, so
        // view is the button itself.
        view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.navigation_buttons_layout, this);
        view.setPadding(padding,padding,padding,padding);
        view.setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        image = view.findViewById(R.id.navButtonImage);
        text = view.findViewById(R.id.navButtonText);

        // convert the padding from dp to pixels
        final float scale = getResources().getDisplayMetrics().density;
        // With a density of 2.0, the padding of 4 becomes (int) 8.5 = 8 pixels, and the added 0.5
        // rounds to the nearest pixel.
        padding = (int) (padding * scale + 0.5f);
        view.setPadding(padding,padding,padding,padding);
    }

    public void setImage(int src){
        image.setImageResource(src);
    }

    public void setText(String label){
        text.setText(label);
    }
}
