package data;

import android.database.Cursor;

import androidx.room.Dao;

import app.dravaza.map.Placemark;

/** Queries on the lunar feature names of StaticDatabase; PlacemarkDaoImpl holds the SQL. */
@Dao
public interface PlacemarkDao {
    Placemark findByName(String name);

    Cursor searchSuggestions(String pattern);

    Placemark[] findNearby(double lat, double lon, float zoom);

    Placemark[] findInRegion(float zoom, float minLat, float maxLat, float minLon, float maxLon);

    Placemark findById(int id);

    Placemark[] findInBox(float zoom, float minLat, float maxLat, float minLon, float maxLon);
}
