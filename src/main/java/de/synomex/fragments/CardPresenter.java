/*
 * Builds and fills the leanback image cards for two kinds of items: Content (apps, movies, series)
 * and Episode. onCreateViewHolder makes a focusable ImageCardView and stores its context in a
 * static field that the view holder and the image loads read afterwards. onBindViewHolder sets the
 * title, the year text and the image size, and clears any earlier image to a plain color tile.
 * When the item has a non-empty image path, it then hands the path to Glide through
 * ViewHolder.updateCardViewImage. Items of any other type leave the card as it was.
 */
package de.synomex.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.synomex.R;
import de.synomex.contents.AppContent;
import de.synomex.contents.Content;
import de.synomex.contents.Episode;
import de.synomex.contents.MovieContent;
import de.synomex.contents.SeriesContent;
import de.synomex.interfaces.InterfaceHomeFrag;

public class CardPresenter extends Presenter {
    private static final String TAG = CardPresenter.class.getSimpleName();

    private static int CARD_WIDTH = 320;
    private static int CARD_HEIGHT = 180;

    /**
     * Static and set on each onCreateViewHolder call, so it holds the context of the most recent
     * parent; the ViewHolder constructor reads it, so a holder can only be built after it is set.
     */
    private static Context mContext;
    private InterfaceHomeFrag mListener;


    CardPresenter(InterfaceHomeFrag listener) {
        mListener = listener;
    }

    /**
     * Holds the card view and whichever of the content or the episode was last bound to it;
     * binding one kind does not clear the reference to the other when a card is reused.
     */
    static class ViewHolder extends Presenter.ViewHolder {
        private Content mContent;
        private Episode episode;
        private ImageCardView mCardView;
        private Drawable mDefaultCardImage;

        public ViewHolder(View view) {
            super(view);
            mCardView = (ImageCardView) view;
            mDefaultCardImage = mContext.getResources().getDrawable(R.color.noPhoto);
        }

        // fromHost: load the path directly and scale to card size; otherwise load it as a parsed Uri
        protected void updateCardViewImage(String uri, boolean fromHost) {

            // Paths for non-app content and for episodes come this way as plain strings and are
            // decoded at the fixed 320 by 180 card size; both branches show the default drawable
            // while loading, show a color tile on failure and cache both source and result on
            // disk.
            if (fromHost) {
                Glide.with(mContext).
                        load(uri).
                        fitCenter().
                        override(CARD_WIDTH, CARD_HEIGHT).
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        placeholder(mDefaultCardImage).
                        error(new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto))).
                        into(mCardView.getMainImageView());

            }else {
                // App tiles arrive as Uri strings, so they are parsed here, and they are loaded
                // without a size override.
                Glide.with(mContext).
                        load(Uri.parse(uri)).
                        fitCenter().
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        placeholder(mDefaultCardImage).
                        error(new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto))).
                        into(mCardView.getMainImageView());
            }
        }

        public void setContent(Content content) { mContent = content; }
        public Content getContent() {return mContent; }
        public Episode getEpisode() { return this.episode; }
        public void setEpisode(Episode episode) { this.episode = episode; }
        public ImageCardView getCardView() { return mCardView; }
        public Drawable getDefaultCardImage() { return mDefaultCardImage; }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The parent's context is stored before the holder is created because the holder
        // constructor needs it for the default image.
        mContext = parent.getContext();
        ImageCardView cardView = new ImageCardView(mContext);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(
                mContext.getResources().getColor(R.color.lb_basic_card_info_bg_color));

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        if (item instanceof Content) {
            Content content = (Content) item;
            CardPresenter.ViewHolder cardVHolder = (CardPresenter.ViewHolder) viewHolder;

            // save reference
            cardVHolder.setContent(content);

            // refocus on homeview-button by pressing UP on list
            cardVHolder.getCardView().setNextFocusUpId(R.id.homeButton);

            // set Title
            cardVHolder.mCardView.setTitleText(content.getTitle());

            // set Year as content text
            if (content instanceof MovieContent) {
                cardVHolder.mCardView.setContentText(((MovieContent) content).getYear());
            } else if (content instanceof SeriesContent) {
                cardVHolder.mCardView.setContentText(((SeriesContent) content).getYear());
            } else {
                // Content without a year, such as apps, gets null, so a reused card does not keep
                // the year of an earlier movie or series.
                cardVHolder.mCardView.setContentText(null);
            }

            cardVHolder.mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
            cardVHolder.mCardView.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The plain color tile is set first so a reused card shows no earlier image while
            // loading or when there is no path; a load still running for the earlier item is
            // cancelled.
            Glide.clear(cardVHolder.getCardView().getMainImageView());
            cardVHolder.getCardView().setMainImage(new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto)));

            // An empty path skips Glide, so the color tile stays; apps go through the Uri branch
            // and all other content through the plain path branch.
            if (content.getTileImage().getPath().length() > 0) {
                if (content instanceof AppContent) {
                    cardVHolder.updateCardViewImage(content.getTileImage().getPath(), false);

                }else{
                    cardVHolder.updateCardViewImage(content.getTileImage().getPath(), true);
                }
            }

        }else if (item instanceof Episode) {

            // Episode cards are titled with the localized episode label, a space and the episode
            // number, and this branch sets no content text.
            Episode episode = (Episode) item;
            CardPresenter.ViewHolder cardVHolder = (CardPresenter.ViewHolder) viewHolder;

            // save reference
            cardVHolder.setEpisode(episode);

            // refocus on homeview-button by pressing UP on list
            cardVHolder.getCardView().setNextFocusUpId(R.id.homeButton);

            // set Title
            cardVHolder.mCardView.setTitleText(mContext.getString(R.string.episodeTitle) + " " + episode.getNumber());
            cardVHolder.mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

            Glide.clear(cardVHolder.getCardView().getMainImageView());
            cardVHolder.getCardView().setMainImage(new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto)));

            // Episode images always load through the plain path branch, scaled to card size; with
            // an empty path the color tile remains.
            if (episode.getImage().getPath().length() > 0) {
                cardVHolder.updateCardViewImage(episode.getImage().getPath(), true);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder holder) {
    }
}
