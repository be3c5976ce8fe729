package com.zennerix.musiclight;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position)
    {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Outside [-1,1] only alpha is set; scale and translation keep their last values.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float minScale = 0.85f;
            // Scale shrinks with distance and stops at 0.85 once |position| ≥ 0.15. E.g. position
            // 0.1 gives scale 0.9 and alpha 0.5 + 0.05 / 0.15 × 0.5 ≈ 0.67.
            float scale = Math.max(minScale, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scale) / 2;
            float horzMargin = pageWidth * (1 - scale) / 2;
            // For a 1000×2000 page at scale 0.9, horzMargin 50 and vertMargin 100 give a
            // translation of 0 on both sides.
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between minScale and 1)
            view.setScaleX(scale);
            view.setScaleY(scale);

            // Fade the page relative to its size.
            view.setAlpha(0.5f +
                    (((scale - minScale) / (1 - minScale)) *
                            (1 - 0.5f)));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
