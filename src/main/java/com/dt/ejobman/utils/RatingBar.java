package com.dt.ejobman.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dt.ejobman.R;

/**
 * A row of five stars the user slides a finger over. Stars up to the rating are coloured by
 * range (up to low: red, up to high: blue, above: the app colour); the rest are grey.
 * The listener hears touch down (onStartRating, which may refuse the gesture by returning false),
 * every change while sliding (onPendingRating), the lift (onFinalRating) and a cancel
 * (onCancelRating, which restores the previous rating).
 */
public class RatingBar extends LinearLayout {

    public interface OnRatingSliderChangeListener {
        /**
         * Touch down. Returning false ignores the gesture.
         */
        boolean onStartRating();

        /**
         * The star under the finger changed while sliding (1 to 5).
         */
        void onPendingRating(int newRating);

        /**
         * The finger was lifted on finalRating.
         */
        void onFinalRating(int finalRating, boolean stopRating);

        /**
         * The gesture was cancelled; the previous rating is shown again.
         */
        void onCancelRating();
    }

    private static final int STAR_COUNT = 5;
    private static final int UNRATED_COLOR = Color.LTGRAY;

    private final ImageView[] mStars = new ImageView[STAR_COUNT];
    private OnRatingSliderChangeListener mListener;
    private int mLowRange = 2, mHighRange = 4;
    private int mRating = 0, mPendingRating = 0;
    private boolean mIsRating = false;

    public RatingBar(Context context) {
        super(context);
        init(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(context);
            star.setImageResource(R.drawable.ic_action_star_10);
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            star.setAdjustViewBounds(true);
            // The stars fill the bar's height and share any extra width evenly; the touched star
            // follows from x.
            addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
            mStars[i] = star;
        }
        showRating(0);
    }

    /**
     * Ratings up to low are red, up to high blue, above high the app colour.
     */
    public void setRanges(int low, int high) {
        mLowRange = low;
        mHighRange = high;
        showRating(mIsRating ? mPendingRating : mRating);
    }

    public void setOnRatingSliderChangeListener(OnRatingSliderChangeListener listener) {
        mListener = listener;
    }

    private int colorFor(int rating) {
        int colorRes;
        if (rating <= mLowRange)
            colorRes = R.color.holo_red_dark;
        else if (rating <= mHighRange)
            colorRes = R.color.holo_blue_dark;
        else
            colorRes = R.color.app_color;
        return getResources().getColor(colorRes);
    }

    private void showRating(int rating) {
        int color = rating > 0 ? colorFor(rating) : UNRATED_COLOR;
        for (int i = 0; i < STAR_COUNT; i++) {
            mStars[i].setColorFilter(i < rating ? color : UNRATED_COLOR, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The star (1 to 5) under x; left of the first star gives 1, right of the last 5.
     */
    private int ratingAt(float x) {
        for (int i = 0; i < STAR_COUNT; i++) {
            View star = mStars[i];
            if (x < star.getRight())
                return i + 1;
        }
        return STAR_COUNT;
    }

    private void showPending(int rating) {
        mPendingRating = rating;
        showRating(rating);
        if (mListener != null)
            mListener.onPendingRating(rating);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        int rating = ratingAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null && !mListener.onStartRating())
                    return false;
                mIsRating = true;
                // Keeps a scrolling parent from taking the slide.
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                showPending(rating);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsRating)
                    return false;
                if (rating != mPendingRating)
                    showPending(rating);
                return true;
            case MotionEvent.ACTION_UP:
                if (!mIsRating)
                    return false;
                mIsRating = false;
                mRating = rating;
                showRating(rating);
                if (mListener != null)
                    mListener.onFinalRating(rating, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!mIsRating)
                    return false;
                mIsRating = false;
                showRating(mRating);
                if (mListener != null)
                    mListener.onCancelRating();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
