package com.dalsatix.android.earthnc.pro.maps.poi;

import com.nutiteq.components.Place;
import com.nutiteq.components.Placemark;
import com.nutiteq.components.WgsPoint;

/**
 * A place found by a POI search; zooming the map out removes these.
 */
public abstract class AbstractPOIPlace extends Place {

    public AbstractPOIPlace(Placemark placemark, WgsPoint wgs) {
        super(placemark, wgs);
    }
}
