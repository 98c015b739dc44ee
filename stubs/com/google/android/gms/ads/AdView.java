/*
 * Stand-in for Google Play services' AdView (the ads SDK and its ad server can't be had here): a
 * plain view of the banner's size that keeps its ad unit and the request it was given, and fetches
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
        // The real AdView paints no background of its own; the grey only marks where the banner
        // sits.
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        loadedRequest = request;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
    }
}
