/*
 * Reads bus routes, stops, companies, timetables and map data from a prebuilt SQLite file,
 * returning each row as a HashMap keyed by column name. open() must run before any query, because
 * it sets the database handle every query method uses, and close() releases it. searchBuses and
 * getBusesForStop first reload the in-memory company list, which getCompanyName and
 * getCompanyColor scan to label each bus. getNearbyStops and getStopsInBounds turn their input
 * into a latitude/longitude box and share one query that sorts the hits by distance from the box
 * centre.
 */
package ads;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sg.melvora.sgnextbus.service.DBUpdaterService;

public class BusGuideDB {

  /**
   * Opens "busguides_flat.db" at schema version 1; onCreate and onUpgrade do nothing, so every
   * query relies on tables already present in the file.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(final Context context) {

      // The error handler passed here decides what happens when SQLite reports the file as
      // corrupt.
      super(context, "busguides_flat.db", null, 1, new DatabaseErrorHandler() {

        // Removes the given database file, skipping in-memory and blank paths; any exception is
        // logged and ignored, so a failed delete never reaches the caller.
        private void deleteDatabaseFile(String databaseFilename) {
          if (databaseFilename.equalsIgnoreCase(":memory:") || databaseFilename.trim().length() == 0) {
            return;
          }

          AppLog.debug("BusGuideDB", "deleting the database file: " + databaseFilename);
          try {
            // SQLiteDatabase.deleteDatabase also removes the journal and related side files, not
            // just the main file.
            SQLiteDatabase.deleteDatabase(new File(databaseFilename));
          } catch (Exception e) {
            /* print warning and ignore exception */
            Log.w("BusGuideDB", "delete failed: " + e.getMessage());
          }
        }

        // Just delete the whole DB
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
          AppLog.debug("BusGuideDB", "Corruption reported by sqlite on database: " + dbObj.getPath());
          // if the DB is being updated, just assume that is the cause of corruption
          if (DBUpdaterService.forceReplace) {
            AppLog.debug("BusGuideDB", "DB is corrupted because it is being updated, do nothing");
          } else {
            AppLog.error("BusGuideDB", "Delete the DB");
            // When the static DBUpdaterService.forceReplace flag is false, the corrupt file is
            // deleted; when it is true, the file is left in place.
            deleteDatabaseFile(dbObj.getPath());
          }
        }
      });
    }

    /**
     * No tables are created here; a missing or empty file leaves every query to fail with an
     * SQLiteException.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

  }

  /**
   * Held for the helper, which resolves the database path from it.
   */
  private final Context context;
  private DatabaseHelper helper;
  /**
   * Null until open() succeeds; each query method dereferences it directly.
   */
  private SQLiteDatabase database;
  /**
   * Maps with String "company_id", "company_name" and "color" values; empty until loadCompanies
   * runs, and replaced whole on each load.
   */
  private List companies = new ArrayList();

  /**
   * Only builds the helper; no file is opened until open() is called.
   */
  public BusGuideDB(Context context) {

    this.context = context;
    this.helper = new DatabaseHelper(this.context);
  }

  /**
   * Orders bus maps by the number left after stripping the listed letters and '#', so "2" sorts
   * before "10", unlike a plain string order.
   */
  private static final Comparator busNumberComparator = new Comparator() {
    @Override
    public int compare(Object a, Object b) {

      String sA = (String) ((Map) a).get("bus_number");
      String sB = (String) ((Map) b).get("bus_number");

      // Numerical sorting, pull out number from bus number
      sA = sA.replace("M", "").replace("N", "").replace("R", "").replace("e", "").replace("X", "").replace("E", "");
      sA = sA.replace("R", "").replace("S", "").replace("W", "").replace("A", "").replace("#", "").replace("C", "");
      sA = sA.replace("T", "").replace("B", "").replace("P", "").replace("G", "");
      sB = sB.replace("M", "").replace("N", "").replace("R", "").replace("e", "").replace("X", "").replace("E", "");
      sB = sB.replace("R", "").replace("S", "").replace("W", "").replace("A", "").replace("#", "").replace("C", "");
      sB = sB.replace("T", "").replace("B", "").replace("P", "").replace("G", "");

      // Whatever remains must be digits only: "10e" becomes 10 and "NR7" becomes 7, but any other
      // leftover character makes parseInt throw NumberFormatException.
      int iA = Integer.parseInt(sA);
      int iB = Integer.parseInt(sB);

      if (iA > iB) {
        return 1;
      } else if (iA < iB) {
        return -1;
      }

      // Equal numbers compare as 0; Collections.sort is stable, so ties such as "10" and "10e"
      // keep the order they came in.
      return 0;
    }
  };

  /**
   * Sorts stop maps in ascending order of their "distance" string, parsed as a float in metres.
   */
  private static final Comparator distanceComparator = new Comparator() {
    @Override
    public int compare(Object a, Object b) {

      String sA = (String) ((Map) a).get("distance");
      String sB = (String) ((Map) b).get("distance");

      float distA = Float.parseFloat(sA);
      float distB = Float.parseFloat(sB);

      if (distA > distB) {
        return 1;
      } else if (distA < distB) {
        return -1;
      }

      return 0;

    }
  };

  /**
   * Turns a centre point and radius into a box returned as latitude min, latitude max, longitude
   * min, longitude max, the order the stop query binds them.
   */
  private String[] getSearchRange(double lat, double lon, int radius) {

    String[] ranges = new String[4];

    final double latitudeRad = Math.toRadians(lat);

    // each degree in north/south is approx 110.574235 Km by definition in
    // the metric system
    final double latitudeDegree = 110.574235;
    // each degree in east/west is approx 110.572833 multiplied by cosine of
    // the latitude of where we are
    final double longitudeDegree = Math.cos(latitudeRad) * 110.572833;

    // The radius is divided by 1000 to match the kilometre-per-degree constants, so it is taken as
    // metres.
    double radiusDouble = (double) radius;
    radiusDouble = radiusDouble / 1000;

    // Example: radius 500 at latitude 1.3 gives 0.5 / 110.574235 ≈ 0.004522 degrees; cos(1.3°) ≈
    // 0.99974, so the longitude span is about 0.004523 degrees.
    double latitudeInRange = radiusDouble / latitudeDegree;
    double longitudeInRange = radiusDouble / longitudeDegree;

    double latGreater = lat + latitudeInRange;
    double latSmaller = lat - latitudeInRange;

    // Degrees are passed to SQL as decimal strings because rawQuery binds only String arguments.
    ranges[0] = latSmaller + "";
    ranges[1] = latGreater + "";

    double lonGreater = lon + longitudeInRange;
    double lonSmaller = lon - longitudeInRange;

    ranges[2] = lonSmaller + "";
    ranges[3] = lonGreater + "";

    return ranges;
  }

  /**
   * Converts map bounds into the same four-string layout as getSearchRange, ignoring any radius.
   */
  private String[] getBoundsRange(LatLngBounds bounds) {
    String[] ranges = new String[4];

    LatLng p1 = bounds.southwest;
    LatLng p2 = bounds.northeast;

    double lat1 = p1.latitude;
    double lat2 = p2.latitude;
    double lon1 = p1.longitude;
    double lon2 = p2.longitude;

    // Each pair is swapped if needed so the smaller value always binds to the ">" placeholder and
    // the larger to "<".
    if (lat1 > lat2) {
      ranges[0] = lat2 + "";
      ranges[1] = lat1 + "";
    } else {
      ranges[0] = lat1 + "";
      ranges[1] = lat2 + "";
    }

    if (lon1 > lon2) {
      ranges[2] = lon2 + "";
      ranges[3] = lon1 + "";
    } else {
      ranges[2] = lon1 + "";
      ranges[3] = lon2 + "";
    }

    return ranges;
  }

  /**
   * Finds distinct stops inside the box and returns them nearest first, measured from the box
   * centre.
   */
  private List queryStopsInRange(String[] ranges) {

    List tempStops = new ArrayList();
    // The comparisons are strict, so a stop lying exactly on an edge of the box is excluded.
    String sqlQuery = "SELECT DISTINCT real_stop_id, stop_name, road_name, latitude,"
        + " longitude, stop_type FROM routes WHERE latitude>? AND latitude<?" + " AND longitude>? AND longitude<?";

    try {

      // The four range strings bind in order to latitude>, latitude<, longitude> and longitude<.
      Cursor cursor = database.rawQuery(sqlQuery, ranges);

      while (cursor.moveToNext()) {
        String realStopId = cursor.getString(0);
        String stopName = cursor.getString(1);
        String roadName = cursor.getString(2);
        String lat = cursor.getString(3);
        String lon = cursor.getString(4);
        String stopType = cursor.getString(5);

        // Skip stops whose id starts with "N"
        if (!realStopId.subSequence(0, 1).equals("N")) {

          float[] distResults = new float[2];
          // The centre is the midpoint of each pair; for getNearbyStops this is the original
          // point, and for bounds it is the middle of the visible area.
          double centerLat = (Float.parseFloat(ranges[0]) + Float.parseFloat(ranges[1])) / 2;
          double centerLon = (Float.parseFloat(ranges[2]) + Float.parseFloat(ranges[3])) / 2;
          // distanceBetween writes the distance in metres to distResults[0] and the initial
          // bearing to distResults[1]; only the distance is kept.
          Location.distanceBetween(centerLat, centerLon, Double.parseDouble(lat), Double.parseDouble(lon), distResults);

          // Build map and throw to ArrayList
          Map temp = new HashMap();
          temp.put("real_stop_id", realStopId);
          temp.put("stop_name", stopName);
          temp.put("road_name", roadName);
          temp.put("latitude", lat);
          temp.put("longitude", lon);
          temp.put("stop_type", stopType);
          // Stored as a string so that distanceComparator can parse it back.
          temp.put("distance", "" + distResults[0]);
          tempStops.add(temp);
        }
      }

      if (!cursor.isClosed()) {
        cursor.close();
      }

    } catch (SQLiteException e) {
      // On a query error the stops read so far, possibly none, are still sorted and returned
      // rather than thrown.
      AppLog.debug("BusGuideDB", "Failed to getNearbyStops: " + e.getLocalizedMessage());
    }

    // Sorting happens here rather than in SQL because the distance is computed in Java.
    Collections.sort(tempStops, BusGuideDB.distanceComparator);
    return tempStops;

  }

  /**
   * Reads every company row into a new list and only then swaps it into the field, so lookups
   * between loads see the previous full list.
   */
  private void loadCompanies() {

    List companies = new ArrayList();

    String query = "SELECT company_id, company_name, company_color_red, company_color_green,"
        + " company_color_blue, company_color_alpha FROM company";

    // Unlike the stop query, this is not wrapped in a try, so a failed query propagates to
    // searchBuses or getBusesForStop.
    Cursor cursor = database.rawQuery(query, null);

    while (cursor.moveToNext()) {

      String companyID = cursor.getString(0);
      String companyName = cursor.getString(1);

      int red = Integer.parseInt(cursor.getString(2));
      int green = Integer.parseInt(cursor.getString(3));
      int blue = Integer.parseInt(cursor.getString(4));
      int alpha = Integer.parseInt(cursor.getString(5));

      Map temp = new HashMap();
      temp.put("company_id", companyID);
      temp.put("company_name", companyName);
      // Color.argb packs alpha into the top byte; example alpha 255, red 255, green 0, blue 0
      // gives "FFFF0000", while alpha 0 loses its leading zeros, e.g. "123456".
      String color = Integer.toHexString(Color.argb(alpha, red, green, blue)).toUpperCase();
      temp.put("color", color);

      companies.add(temp);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    this.companies = companies;

    System.out.print(">>>>>>>>>>>>>>>>>>" + companies);
  }

  /**
   * Any failure, including a null handle when open() was never called, is logged instead of
   * thrown.
   */
  public void close() {
    try {
      database.close();
    } catch (Exception e) {
      AppLog.debug("BusGuideDB", "Failed to close db: " + e.getLocalizedMessage());
    }
  }

  /**
   * Linear scan of the loaded companies; the stored string id is parsed for each comparison.
   */
  public String getCompanyColor(int companyID) {
    for (int i = 0; i < companies.size(); i++) {
      HashMap company = (HashMap) companies.get(i);
      int currCompanyID = Integer.parseInt((String) company.get("company_id"));
      if (currCompanyID == companyID) {
        return (String) company.get("color");
      }
    }
    // Returned when no company matches or loadCompanies has not run yet.
    return "000000FF";
  }

  /**
   * Returns the version column from the info table, or an empty string when the table has no rows.
   */
  public String getVersion() {

    String sqlQuery = "SELECT version FROM info";
    String version = "";

    Cursor cursor = database.rawQuery(sqlQuery, null);

    // Every row is read, so with several rows the last one wins.
    while (cursor.moveToNext()) {
      version = cursor.getString(0);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return version;

  }

  /**
   * Returns buses whose number contains the input, each with company id, name and color, ordered
   * numerically.
   */
  public List searchBuses(String inputText) {

    // Filter bus
    loadCompanies();
    // An empty input runs a LIMIT 0 query, which yields no rows, so the result is an empty list.
    if (inputText.equals("")) {

      String sqlQuery = "SELECT bus_number, company_id FROM buses LIMIT 0";
      Cursor cursor = database.rawQuery(sqlQuery, null);

      List tempBuses = new ArrayList();
      while (cursor.moveToNext()) {
        Map temp = new HashMap();
        String busNumber = cursor.getString(0);
        int companyID = cursor.getInt(1);
        temp.put("bus_number", busNumber);
        temp.put("company_id", companyID);
        temp.put("company_name", getCompanyName(companyID));
        temp.put("color", getCompanyColor(companyID));
        tempBuses.add(temp);
      }

      if (!cursor.isClosed()) {
        cursor.close();
      }

      return tempBuses;
    } else {

      // SQLite LIKE matches ASCII letters case-insensitively; % or _ typed by the user act as
      // wildcards.
      String sqlQuery = "SELECT bus_number, company_id FROM buses WHERE bus_number LIKE ?"
          + " ORDER BY bus_number";
      // Wrapping the input in % makes this a substring match, e.g. "7" matches "7", "70" and
      // "167".
      String[] args = { "%" + inputText + "%" };
      Cursor cursor = database.rawQuery(sqlQuery, args);

      List tempBuses = new ArrayList();
      while (cursor.moveToNext()) {
        Map temp = new HashMap();
        String busNumber = cursor.getString(0);
        int companyID = cursor.getInt(1);
        temp.put("bus_number", busNumber);
        temp.put("company_id", companyID);
        temp.put("company_name", getCompanyName(companyID));
        temp.put("color", getCompanyColor(companyID));
        tempBuses.add(temp);
      }

      if (!cursor.isClosed()) {
        cursor.close();
      }

      // The SQL order is a string order, and this stable numeric sort keeps it only among equal
      // numbers.
      Collections.sort(tempBuses, BusGuideDB.busNumberComparator);
      return tempBuses;
    }
  }

  /**
   * Lists the buses calling at the stop with the given real stop id, one entry per bus number,
   * ordered numerically.
   */
  public List getBusesForStop(String stopID) {

    loadCompanies();
    // routes and bus_stops join on stop_id, so the filter is on the bus_stops real stop id while
    // company ids come from buses.
    String sqlQuery = "SELECT DISTINCT B1.bus_number, B2.company_id, B1.order_id, B1.fare_stage, B1.direction"
        + " from routes AS B1, buses AS B2, bus_stops AS B3" + " WHERE B1.bus_number=B2.bus_number"
        + " AND B1.stop_id=B3.stop_id" + " AND B3.real_stop_id=? ";

    List tempBuses = new ArrayList();
    String[] args = { stopID };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    while (cursor.moveToNext()) {

      Map temp = new HashMap();
      String busNumber = cursor.getString(0);
      int companyID = cursor.getInt(1);
      String orderID = cursor.getString(2);
      String fareStage = cursor.getString(3);
      String direction = cursor.getString(4);

      // Both flags are set per row; every row then passes the check below and goes through the
      // duplicate scan.
      boolean noDuplicate = true;
      boolean orderIDZero = orderID.equals("0");

      temp.put("bus_number", busNumber);
      temp.put("company_id", companyID);
      temp.put("order_id", orderID);
      temp.put("fare_stage", fareStage);
      temp.put("direction", direction);
      temp.put("company_name", getCompanyName(companyID));
      temp.put("color", getCompanyColor(companyID));

      if (noDuplicate || orderIDZero) {

        for (int i = 0; i < tempBuses.size(); i++) {
          HashMap tempBus = (HashMap) tempBuses.get(i);
          String tbusNumber = (String) tempBus.get("bus_number");
          String torderID = (String) tempBus.get("order_id");

          // buses could have the same bus number but different order ID
          if (busNumber.equals(tbusNumber)) {
            // A later row with a bus number already listed is never added.
            noDuplicate = false;
            // Example: rows (bus 10, order 5) then (bus 10, order 0) leave one entry for bus 10
            // with order_id "0".
            if (orderIDZero) {
              tempBus.put("order_id", orderID);
            }
            break;
          }
        }

        if (noDuplicate) {
          tempBuses.add(temp);
        }
      }
    }

    // Sorting happens before the cursor is closed; the order does not matter because the list no
    // longer reads from the cursor.
    Collections.sort(tempBuses, BusGuideDB.busNumberComparator);

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return tempBuses;

  }

  /**
   * Returns the direction of the first matching route row, or -1 when the bus does not serve that
   * stop.
   */
  public int getDirection(String busNumber, String realStopID) {

    String sqlQuery = "SELECT direction FROM routes WHERE bus_number=? AND real_stop_id=?";

    String[] args = { busNumber, realStopID };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    int direction = -1;
    if (cursor.moveToNext()) {
      direction = cursor.getInt(0);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return direction;
  }

  /**
   * Returns one map per direction of the bus, with start and end stop and road names; empty if
   * none are stored.
   */
  public List getDirections(String busNumber) {

    List directions = new ArrayList();

    String sqlQuery = "SELECT direction, start_stop_name, start_road_name, end_stop_name," + " end_road_name"
        + " FROM directions" + " WHERE bus_number=?";

    String[] args = { busNumber };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    while (cursor.moveToNext()) {
      int direction = cursor.getInt(0);
      String startStopName = cursor.getString(1);
      String startRoadName = cursor.getString(2);
      String endStopName = cursor.getString(3);
      String endRoadName = cursor.getString(4);

      Map temp = new HashMap();
      temp.put("direction", direction);
      temp.put("start_road_name", startRoadName);
      temp.put("start_stop_name", startStopName);
      temp.put("end_stop_name", endStopName);
      temp.put("end_road_name", endRoadName);
      directions.add(temp);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return directions;

  }

  /**
   * Returns the encoded polyline for the bus and direction, or null when no row matches.
   */
  public String getPolyline(String busNumber, int direction) {

    String polyline = null;

    String sqlQuery = "SELECT encoded_polyline FROM routes_polyline WHERE bus_number=? AND direction=?";

    String[] args = { busNumber, String.valueOf(direction) };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    // With several matching rows, the last one read is returned.
    while (cursor.moveToNext()) {
      polyline = cursor.getString(0);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return polyline;
  }

  /**
   * Returns eight frequency columns as strings for the bus and direction; the map is empty when no
   * row matches.
   */
  public Map getFrequency(String busNumber, int direction) {

    String sqlQuery = "SELECT freq_am_offpeak_min, freq_am_offpeak_max, freq_am_peak_min, freq_am_peak_max,"
        + " freq_pm_offpeak_min, freq_pm_offpeak_max, freq_pm_peak_min, freq_pm_peak_max "
        + " FROM frequency WHERE bus_number=? AND direction=?";

    String[] args = { busNumber, String.valueOf(direction) };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    Map temp = new HashMap();
    // Each row overwrites the same keys, so with several rows the last one wins.
    while (cursor.moveToNext()) {
      String freqAMOffpeakMin = cursor.getString(0);
      String freqAMOffpeakMax = cursor.getString(1);
      String freqAMPeakMin = cursor.getString(2);
      String freqAMPeakMax = cursor.getString(3);
      String freqPMOffpeakMin = cursor.getString(4);
      String freqPMOffpeakMax = cursor.getString(5);
      String freqPMPeakMin = cursor.getString(6);
      String freqPMPeakMax = cursor.getString(7);

      temp.put("freq_am_offpeak_min", freqAMOffpeakMin);
      temp.put("freq_am_offpeak_max", freqAMOffpeakMax);
      temp.put("freq_am_peak_min", freqAMPeakMin);
      temp.put("freq_am_peak_max", freqAMPeakMax);
      temp.put("freq_pm_offpeak_min", freqPMOffpeakMin);
      temp.put("freq_pm_offpeak_max", freqPMOffpeakMax);
      temp.put("freq_pm_peak_min", freqPMPeakMin);
      temp.put("freq_pm_peak_max", freqPMPeakMax);
    }
    if (!cursor.isClosed()) {
      cursor.close();
    }
    return temp;
  }

  /**
   * Radius is in metres; results are sorted by distance from the given point.
   */
  public List getNearbyStops(double lat, double lon, int radius) {

    String ranges[] = getSearchRange(lat, lon, radius);

    return queryStopsInRange(ranges);

  }

  /**
   * Returns the first- and last-bus columns for weekdays, Saturdays and the "sp" set as strings;
   * empty map when no row matches.
   */
  public Map getTimes(String busNumber, int direction) {

    String sqlQuery = "SELECT fbus_wd, lbus_wd, fbus_sat, lbus_sat, fbus_sp, lbus_sp "
        + " FROM time WHERE bus_number=? AND direction=?";

    String[] args = { busNumber, String.valueOf(direction) };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    Map temp = new HashMap();
    while (cursor.moveToNext()) {
      String fbusWD = cursor.getString(0);
      String lbusWD = cursor.getString(1);
      String fbusSat = cursor.getString(2);
      String lbusSat = cursor.getString(3);
      String fbusSP = cursor.getString(4);
      String lbusSP = cursor.getString(5);

      temp.put("fbus_wd", fbusWD);
      temp.put("lbus_wd", lbusWD);
      temp.put("fbus_sat", fbusSat);
      temp.put("lbus_sat", lbusSat);
      temp.put("fbus_sp", fbusSP);
      temp.put("lbus_sp", lbusSP);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return temp;
  }

  /**
   * Returns every stop of the bus in one direction, in route order, each with ids, names, fare
   * stage and coordinates as strings.
   */
  public List getRouteStops(String busNumber, String direction) {

    List buses = new ArrayList();

    String sqlQuery = "SELECT stop_id, fare_stage, order_id, stop_name, real_stop_id, road_name,"
        + " road_id, latitude, longitude, stop_type FROM routes WHERE direction=? AND bus_number=?"
        + " ORDER BY order_id";

    // Direction comes first because it binds to the first placeholder in the WHERE clause.
    String[] args = { direction, busNumber };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    while (cursor.moveToNext()) {

      String stopID = cursor.getString(0);
      String fareStage = cursor.getString(1);
      String orderID = cursor.getString(2);
      String stopName = cursor.getString(3);
      String realStopID = cursor.getString(4);
      String roadName = cursor.getString(5);
      String roadID = cursor.getString(6);
      String latitude = cursor.getString(7);
      String longitude = cursor.getString(8);
      String stopType = cursor.getString(9);

      Map temp = new HashMap();
      temp.put("stop_name", stopName);
      temp.put("real_stop_id", realStopID);
      temp.put("road_name", roadName);
      temp.put("fare_stage", fareStage);
      temp.put("stop_id", stopID);
      temp.put("road_id", roadID);
      temp.put("order_id", orderID);
      temp.put("latitude", latitude);
      temp.put("longitude", longitude);
      temp.put("stop_type", stopType);
      buses.add(temp);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return buses;
  }

  /**
   * Returns the route's stops in route order, each as a map holding real_stop_id and a "services"
   * list with one map per bus serving that stop.
   */
  public List getRouteStopsWithServices(String busNumber, String direction) {

    List stops = new ArrayList();

    // The self-join on real_stop_id produces one row per stop and per bus that also calls there,
    // with R2 supplying the other bus number.
    String sqlQuery = "SELECT DISTINCT R1.real_stop_id, R2.bus_number, R1.stop_id, R1.fare_stage,"
        + " R1.order_id, R1.stop_name, R1.road_name, R1.road_id, R1.latitude, R1.longitude, R1.stop_type"
        + " FROM routes as R1, routes as R2" + " WHERE R1.direction=?" + " AND R1.bus_number=?"
        + " AND R1.real_stop_id=R2.real_stop_id" + " ORDER BY R1.order_id;";

    String[] args = { direction, busNumber };
    Cursor cursor = database.rawQuery(sqlQuery, args);

    while (cursor.moveToNext()) {

      String realStopID = cursor.getString(0);
      String busNum = cursor.getString(1);

      String stopID = cursor.getString(2);
      String fareStage = cursor.getString(3);
      String orderID = cursor.getString(4);
      String stopName = cursor.getString(5);
      String roadName = cursor.getString(6);
      String roadID = cursor.getString(7);
      String latitude = cursor.getString(8);
      String longitude = cursor.getString(9);
      String stopType = cursor.getString(10);

      Map temp = new HashMap();
      temp.put("bus_number", busNum);
      temp.put("stop_name", stopName);
      temp.put("real_stop_id", realStopID);
      temp.put("road_name", roadName);
      temp.put("fare_stage", fareStage);
      temp.put("stop_id", stopID);
      temp.put("road_id", roadID);
      temp.put("order_id", orderID);
      temp.put("latitude", latitude);
      temp.put("longitude", longitude);
      temp.put("stop_type", stopType);

      // Rows are grouped only with the immediately preceding group, so this relies on ORDER BY
      // order_id keeping a stop's rows together.
      if (stops.size() == 0) {
        Map tempStop = new HashMap();
        List tempBuses = new ArrayList();
        tempBuses.add(temp);

        tempStop.put("real_stop_id", realStopID);
        tempStop.put("services", tempBuses);
        stops.add(tempStop);
      } else {
        // Example: stop A served by buses 10 and 12 gives two adjacent rows that fold into one
        // entry; if the route visits A again later, A gets a second entry.
        String lastStopID = (String) ((HashMap) stops.get(stops.size() - 1)).get("real_stop_id");
        if (lastStopID.equals(realStopID)) {

          List tempBuses = (List) ((HashMap) stops.get(stops.size() - 1)).get("services");
          tempBuses.add(temp);
        } else {
          Map tempStop = new HashMap();
          List tempBuses = new ArrayList();
          tempBuses.add(temp);

          tempStop.put("real_stop_id", realStopID);
          tempStop.put("services", tempBuses);
          stops.add(tempStop);
        }
      }
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    return stops;
  }

  /**
   * Merges three searches, namely stop name contains, road name contains and real stop id starts
   * with, into one list of stop maps.
   */
  public List searchStops(String query) {

    Map stopNames = new HashMap();
    String sqlQuery = "SELECT B.stop_name, B.stop_id, B.real_stop_id, R.road_name, R.road_id"
        + " FROM bus_stops AS B, road_names AS R"
        + " WHERE B.stop_name LIKE ? AND B.road_id=R.road_id" + " ORDER BY B.stop_name";
    // Shared by the name and road searches; the id search below uses a prefix pattern instead.
    String[] containsArgs = { "%" + query + "%" };

    Cursor cursor = database.rawQuery(sqlQuery, containsArgs);

    while (cursor.moveToNext()) {
      Map temp = new HashMap();

      String stopName = cursor.getString(0);
      String stopID = cursor.getString(1);
      String realStopID = cursor.getString(2);
      String roadName = cursor.getString(3);
      String roadID = cursor.getString(4);

      temp.put("stop_name", stopName);
      temp.put("stop_id", stopID);
      temp.put("road_id", roadID);
      temp.put("real_stop_id", realStopID);
      temp.put("road_name", roadName);
      // Keyed by stop name, so stops sharing a name collapse into one entry and a later query's
      // row replaces an earlier one.
      stopNames.put(stopName, temp);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    // Road search: every stop on a road whose name contains the query, keyed into the same map.
    sqlQuery = "SELECT B.stop_name, B.stop_id, B.real_stop_id, R.road_name, R.road_id"
        + " FROM bus_stops AS B, road_names AS R" + " WHERE R.road_name LIKE ? AND B.road_id=R.road_id"
        + " ORDER BY B.stop_name";

    cursor = database.rawQuery(sqlQuery, containsArgs);
    while (cursor.moveToNext()) {
      Map temp = new HashMap();

      String stopName = cursor.getString(0);
      String stopID = cursor.getString(1);
      String realStopID = cursor.getString(2);
      String roadName = cursor.getString(3);
      String roadID = cursor.getString(4);

      temp.put("stop_name", stopName);
      temp.put("stop_id", stopID);
      temp.put("road_id", roadID);
      temp.put("real_stop_id", realStopID);
      temp.put("road_name", roadName);
      stopNames.put(stopName, temp);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    sqlQuery = "SELECT B.stop_name, B.stop_id, B.real_stop_id, R.road_name, R.road_id"
        + " FROM bus_stops AS B, road_names AS R" + " WHERE B.real_stop_id LIKE ? AND B.road_id=R.road_id"
        + " ORDER BY B.stop_name";
    // Prefix pattern, so "12" matches ids "12345" and "12" but not "0123".
    String[] prefixArgs = { query + "%" };

    cursor = database.rawQuery(sqlQuery, prefixArgs);
    while (cursor.moveToNext()) {
      Map temp = new HashMap();

      String stopName = cursor.getString(0);
      String stopID = cursor.getString(1);
      String realStopID = cursor.getString(2);
      String roadName = cursor.getString(3);
      String roadID = cursor.getString(4);

      temp.put("stop_name", stopName);
      temp.put("stop_id", stopID);
      temp.put("road_id", roadID);
      temp.put("real_stop_id", realStopID);
      temp.put("road_name", roadName);
      stopNames.put(stopName, temp);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }

    // Order follows HashMap iteration, so the ORDER BY in each query is not kept in the returned
    // list.
    List stopsArray = new ArrayList();
    Iterator itr = stopNames.values().iterator();

    while (itr.hasNext()) {
      stopsArray.add(itr.next());
    }

    return stopsArray;
  }

  /**
   * Distances in the result are measured from the centre of the bounds.
   */
  public List getStopsInBounds(LatLngBounds bounds) {

    String ranges[] = getBoundsRange(bounds);

    return queryStopsInRange(ranges);
  }

  /**
   * Same scan as getCompanyColor but returns the name, or an empty string when no company matches.
   */
  public String getCompanyName(int companyID) {

    for (int i = 0; i < companies.size(); i++) {
      HashMap company = (HashMap) companies.get(i);
      int currCompanyID = Integer.parseInt((String) company.get("company_id"));
      if (currCompanyID == companyID) {
        return (String) company.get("company_name");
      }
    }
    return "";
  }

  /**
   * Must be called before any query; the database is opened read-only through the helper.
   */
  public void open() throws SQLiteException {
    try {
      database = helper.getReadableDatabase();
    } catch (SQLiteException e) {
      AppLog.debug("BusGuideDB", "Failed to open readable db: " + e.getLocalizedMessage());
      // The exception is logged and then rethrown, so the caller still sees the failure and the
      // handle stays unset.
      throw (e);
    }
  }

}
