/*
 * Computes the moon's phase at one instant from the moon's and sun's longitudes, then turns it
 * into text, an illuminated fraction, a display rotation and bitmaps of the lit disc. A table of
 * principal phase times is copied from yearly text assets into a SQLite table on demand by
 * ensurePhasesLoaded, under a class lock and an in-memory set of loaded years. findPhaseTimes
 * reads that table and fills gaps with quarter-month estimates. Most instance methods work from
 * the phase fixed at construction, while the static helpers take their phase or time as arguments.
 */
package app.moonphase;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.bitmap.MiscUtils;
import app.time.TimeFormatter;
import com.alrovik.moon.android.R;
import dev.raltelio.BaseApplication;
import dev.raltelio.geo.LocationUtils;
import globe.graphics.ShadowRenderer;

/**
 * The moon's phase at a given time: illumination, descriptions, rotation, pictures of the phase,
 * and a table of principal phase times loaded from the app's assets.
 */

public class MoonPhase {

  private final static BaseApplication.LoggingConfig debug = BaseApplication.debugState;

  /**
   * Prints and parses the occurs_at column as minutes in UTC, with no seconds. The fixed-width
   * yyyy-MM-dd HH:mm text sorts in time order, so the SQL string comparisons in findPhaseTimes and
   * the LIKE 'YYYY%' test in ensurePhasesLoaded both depend on this pattern.
   */
  static final DateTimeFormatter timestampFormat =
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZoneUTC().withLocale(Locale.US);

  /**
   * Anchor for the quarter-month estimates in findPhaseTimes, taken in Almanac.zone.
   */
  public static long referenceNewMoon = new DateTime(2009, 1, 26, 7, 55, Almanac.zone).getMillis();

  /**
   * Fraction of a synodic cycle in [0, 1) as set by the constructor. It is public and not final,
   * and timeOfPhase shifts it by -1 on its working models.
   */
  public double phase;
  /**
   * Pi minus the angle between moon and sun, found from their longitude difference and the moon's
   * latitude. It is 0 when the moon is opposite the sun and pi when they share a longitude at zero
   * latitude.
   */
  public final double positionAngle;
  public final long timeMillis;
  private final Almanac.Moon observer;
  /**
   * Mean synodic month in milliseconds, about 29.53 days. timeOfPhase uses it for its first step.
   */
  public long synodicMonth = 2551442876L;

  /**
   * Which end of the lunar orbit timeOfApsis should find.
   */
  public enum Apsis { APOGEE, PERIGEE };

  /**
   * Layouts formatIllumination can produce, from the phase name alone to a sentence with a
   * percentage.
   */
  public enum DisplayMode {
    TEXT_ONLY,
    TEXT_AND_PERCENTAGE,
    JUST_PERCENTAGE,
    PRECISE_PERCENTAGE,
    FULL_PERCENTAGE,
    FULL_SENTENCE,
    MULTI_LINE
  }

  public MoonPhase() {
    // Uses the current time with no location.
    this(System.currentTimeMillis());
  }

  public MoonPhase(long when) {
    this(when, null);
  }

  /**
   * Both bodies are computed for the same instant. The sun gets no location, and the moon gets the
   * caller's location, which may be null.
   */
  public MoonPhase(long when, Location where) {
    if (debug.enabled) Log.v("MoonPhase", "MoonPhase constructor: when = " + new Date(when)
        + ", where = " + where);
    timeMillis = when;
    observer = new Almanac.Moon(when, where);
    Almanac.Body sun = new Almanac.Sun(when, null);

    // Example: a longitude difference of pi at zero latitude gives acos(-1) = pi, so positionAngle
    // is 0. A difference of 0 gives pi.
    positionAngle = Math.PI - Math.acos(Math.cos(observer.longitude - sun.longitude) * Math.cos
        (observer.latitude));

    // Phase as a fraction of a cycle: 0 at new moon, 0.5 at full moon.
    phase = MiscUtils.normalizeRadians(observer.longitude - sun.longitude) / (Math.PI * 2);
  }

  /**
   * Formats and returns a string describing this phase.
   */
  public String describe(Context context, DisplayMode mode) {
    // Only delegates, so the result is formatIllumination's output for this instance's phase.
    String phasePercentage = formatIllumination(context, phase, mode);
    return phasePercentage;
  }

  /**
   * Shades a picture of the moon through ShadowRenderer at the FINAL stage. The northern case
   * shades the LIGHT_SIDE with an overlay that pulse() dims near new moon; any other case uses
   * side NONE at full opacity.
   */
  public Bitmap renderIcon(Bitmap toShade, boolean isNorthern, float rotateDegrees, float
      heightInPixels) {

    // A height of 0 means pick one: half the bitmap's longer side, so a 200x100 image gets 100.
    if (heightInPixels == 0)
      heightInPixels = Math.max(toShade.getHeight(), toShade.getWidth()) / 2f;

    ShadowRenderer.ShadowSide shadeSide;
    int overlayAlpha;
    if (isNorthern) {
      shadeSide = ShadowRenderer.ShadowSide.LIGHT_SIDE;
      // pulse is 1 at new moon and 0 from the quarters through full. Alpha is therefore 230 at new
      // moon and 255 for half the cycle.
      overlayAlpha = (int) (255f - (pulse(phase) * 25f));
    } else {
      shadeSide = ShadowRenderer.ShadowSide.NONE;
      overlayAlpha = 255;
    }

    // Large renders ask the runtime for a collection before ShadowRenderer allocates its output.
    if (heightInPixels > 150) System.gc();
    Bitmap shadedBitmap = ShadowRenderer.drawShadow
        (toShade, heightInPixels, shadeSide, ShadowRenderer.RenderStage.FINAL, rotateDegrees, phase,
            overlayAlpha);

    return shadedBitmap;
  }

  @Override
  public Object clone() {
    // note, not actually <i>cloning</i>, but creating an object that reports the same values as
    // this instance.
    return new MoonPhase(timeMillis);
  }

  /**
   * Draws the phase as a white disc with the dark part cut away.
   *
   * @param diameterInPixels   Width and height of the Bitmap to be returned.
   * @param rotationDegrees    Amount you want the image rotated, in degrees.
   * @param backgroundAlpha    Alpha of a full disc drawn behind the phase, or 0 for none.
   * @param ringStrokeWidth    Width of the ring drawn instead near new moon, when backgroundAlpha is 0.
   */

  public Bitmap drawMoon(int diameterInPixels, float rotationDegrees, int backgroundAlpha, float
      ringStrokeWidth) {

    // The output is square, so the height always equals the diameter.
    final int heightInPixels = diameterInPixels;

    Bitmap returnBitmap = Bitmap.createBitmap(diameterInPixels, heightInPixels, Bitmap.Config
        .ARGB_8888);
    Canvas returnBitmapCanvas = new Canvas(returnBitmap);

    // For new moon, return nothing but a subtle ring around the edge.
    if (ringStrokeWidth > 0f && backgroundAlpha == 0x00000000 && illuminatedFraction(phase) < .03d) {
      // The circle's radius is reduced by half the stroke width so the whole stroke stays inside
      // the bitmap. For example, diameter 100 and stroke 4 give radius 48, and the stroke spans 46
      // to 50 from the centre. The ring is round, so no rotation is applied here.
      Paint newMoonRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      newMoonRingPaint.setColor(-1);
      newMoonRingPaint.setStyle(Paint.Style.STROKE);
      newMoonRingPaint.setStrokeWidth(ringStrokeWidth);

      float halfRadius = diameterInPixels / 2f;

      returnBitmapCanvas.drawCircle
          (halfRadius, heightInPixels / 2f,
              (diameterInPixels - ringStrokeWidth) / 2, newMoonRingPaint);

      return returnBitmap;
    }

    else {

      float halfDiameter = diameterInPixels / 2f;

      Paint moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      moonPaint.setStyle(Paint.Style.FILL);
      // SRC replaces pixels outright. Redrawing with this paint restores the lit disc exactly
      // inside any shape it covers.
      moonPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

      // first paint the moon against a transparent backdrop, for all the phases.
      moonPaint.setColor(-1);
      // The rotation comes before any drawing, so the half-disc rectangles and the terminator oval
      // below are all in the rotated frame around the centre.
      returnBitmapCanvas.rotate(rotationDegrees, halfDiameter, halfDiameter);
      returnBitmapCanvas.drawCircle(halfDiameter, halfDiameter, halfDiameter, moonPaint);

      Paint wellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      wellPaint.setStyle(Paint.Style.FILL);
      // DST_OUT clears the destination wherever this paint draws, whatever its colour.
      wellPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
      wellPaint.setColor(0xFF000000);

      // Cut out the shadow: half the disc, then an ellipse for the terminator, whose paint
      // depends on the phase.
      float radiusEquivalent = 0f;
      // Shifts the phase to [-0.5, 0.5): -0.5 at new moon, 0 at full. Each branch below covers a
      // quarter of the cycle.
      double halfPhase = phase - .5;

      // Waxing crescent (phase below 0.25): clear the top half, then clear an oval whose
      // half-height runs from 1 at new moon to 0 at first quarter. The sine argument (halfPhase -
      // .25) * 2pi runs from -1.5pi to -pi. For example, phase 0.125 gives sin(-1.25pi) = 0.707.
      if (halfPhase < -.25) {
        radiusEquivalent = (float) Math.sin((halfPhase - .25) * .5 * Math.PI / .25);
        returnBitmapCanvas.drawRect(0, 0, diameterInPixels, halfDiameter, wellPaint);
      } else if (halfPhase < 0d) {
        radiusEquivalent = (float) Math.cos(halfPhase * .5 * Math.PI / .25);
        returnBitmapCanvas.drawRect(0, 0, diameterInPixels, halfDiameter, wellPaint);
        wellPaint = moonPaint;
      } else if (halfPhase < .25) {
        radiusEquivalent = (float) Math.cos(halfPhase * .5 * Math.PI / .25);
        returnBitmapCanvas.drawRect(0, halfDiameter, diameterInPixels, heightInPixels, wellPaint);
        wellPaint = moonPaint;
      } else {
        radiusEquivalent = (float) Math.sin((halfPhase - .25) * .5 * Math.PI / .25);
        returnBitmapCanvas.drawRect(0, halfDiameter, diameterInPixels, heightInPixels, wellPaint);
      }

      // must multiple the radius-equivalent leg of the triangle by the radius of a circle the
      // size of the moon (its diameter, divided by two) to get the value of the height of the ellipse.
      float ellipseHeight = radiusEquivalent * halfDiameter;
      // The oval spans halfDiameter - r*halfDiameter to halfDiameter + r*halfDiameter, centred
      // vertically, with the full width. For example, r = 0.5 with diameter 100 gives the band
      // from 25 to 75.
      ellipseHeight = halfDiameter + ellipseHeight;

      returnBitmapCanvas.drawOval(new RectF(0, halfDiameter - radiusEquivalent * halfDiameter,
          diameterInPixels, ellipseHeight), wellPaint);

      // draw the translucent full disc behind the phase, if requested.
      if (backgroundAlpha > 0) {
        // DST_OVER draws only beneath existing pixels, so the translucent disc fills the cleared
        // shadow and leaves the lit part as it is. In the gibbous branches this also changes
        // wellPaint, which is the same object, after its last use.
        moonPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        moonPaint.setAlpha(backgroundAlpha);
        returnBitmapCanvas.drawCircle(halfDiameter, halfDiameter, halfDiameter, moonPaint);
      }

      return returnBitmap;
    }
  }

  /**
   * Like renderIcon, but at the TRANSPARENT stage, with the shadow side chosen by the caller. The
   * pulse-based overlay alpha applies whatever the side.
   */
  public Bitmap renderShaded(Bitmap source, float rotateDegrees, float heightInPixels,
      ShadowRenderer.ShadowSide side) {

    // Same default as renderIcon: half the longer side of the source.
    if (heightInPixels == 0)
      heightInPixels = Math.max(source.getHeight(), source.getWidth()) / 2f;

    final double overlayOpacity = 255f - (pulse(phase) * 25f);
    final int overlayAlpha = (int) overlayOpacity;

    if (heightInPixels > 150) System.gc();

    Bitmap toDraw = ShadowRenderer.drawShadow(source, heightInPixels, side, ShadowRenderer
        .RenderStage.TRANSPARENT, rotateDegrees, phase, overlayAlpha);

    return toDraw;
  }

  /**
   * The moon body computed at construction for this instance's time and location.
   */
  public Almanac.Moon getObserver() {
    return observer;
  }

  // String resource ids of the events found for a phase, with the eclipse, if any.
  public static class PhaseList extends ArrayList<Integer> {
    /**
     * True only for the five eclipse string ids, so a caller can tell eclipse entries from blue,
     * black and super moon entries.
     */
    public static boolean isPhaseEvent(int stringResourceIndex) {
      return stringResourceIndex == R.string.penumbral_eclipse
        || stringResourceIndex == R.string.eclipse
        || stringResourceIndex == R.string.partial_lunar_eclipse
        || stringResourceIndex == R.string.ECLIPSE_CLOSE
        || stringResourceIndex == R.string.total_lunar_eclipse;
    }

    /**
     * The eclipse found by listEvents near full moon. It stays null if none was found or the moon
     * was not near full.
     */
    public Eclipse phaseType = null;

    public boolean hasPhaseType() {
      return phaseType != null;
    }
  }

  /**
   * Collects string ids for notable events at this phase, in priority order: an eclipse, then a
   * blue or black moon, then a supermoon. If bit 1 of passesBack is set, the method returns as
   * soon as an eclipse, blue moon or black moon is added. Bit 2 becomes the boolean passed to
   * Eclipse.findEclipse.
   */
  public PhaseList listEvents(Context context, int passesBack) {
    PhaseList returnList = new PhaseList();

    double percentage = illuminatedFraction(this.phase);
    // Thresholds on the illuminated fraction: above 0.995 counts as full and below 0.005 counts as
    // new.
    boolean top = percentage > .995;
    boolean nearNew = (percentage < .005);
    Almanac.Body candidateMoon = null;

    // Look for eclipses -- highest priority
    if (top) {
      candidateMoon = new Almanac.Moon(this.timeMillis, null);

      // The eclipse is recorded in phaseType even when it is null, so hasPhaseType reports whether
      // the search found one.
      Eclipse eclipse = Eclipse.findEclipse(this, (passesBack & 2) > 0);
      returnList.phaseType = eclipse;

      if (eclipse != null) {
        // The eclipse is classed at its own time, not at this phase's time: central gives total,
        // partial gives partial, and anything else gives penumbral.
        if (eclipse.isCentralAt(eclipse.timeMillis))
          returnList.add(R.string.total_lunar_eclipse);
        else if (returnList.phaseType.isPartialAt(returnList.phaseType.timeMillis))
          returnList.add(R.string.partial_lunar_eclipse);
        else
          returnList.add(R.string.penumbral_eclipse);

        if ((passesBack & 1) > 0)
          return returnList;
      }
    }

    // Uses the default time zone, unlike ensurePhasesLoaded, which uses Almanac.zone, so month
    // boundaries follow the device zone here.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeMillis);
    int monthOfThePhase = calendar.get(Calendar.MONTH);

    // Late in the month, a full or new moon whose preceding principal phase (found from twenty
    // days earlier) fell in the same month is the second of that kind this month.
    if (calendar.get(Calendar.DAY_OF_MONTH) > 25) {
      // 60*60*24*2*10000 is 1,728,000,000 ms, which is exactly 20 days and still fits in an int.
      MoonPhase nextNearestNew = new MoonPhase(timeMillis - (60 * 60 * 24 * 2 * 10000));
      MoonPhase2 nextNearestNewM2 = new MoonPhase2(context, nextNearestNew, -1);
      calendar.setTimeInMillis(nextNearestNewM2.getTimeMillis());

      if (monthOfThePhase == calendar.get(Calendar.MONTH)) {
        // The phase reported for the principal phase found must match this moon's kind: 0.5f for a
        // full moon when this one is full, 0f for a new moon when this one is new.
        if (top && nextNearestNewM2.getPhase() == 0.5f) {
          returnList.add(R.string.blue_moon);

          if ((passesBack & 1) > 0)
            return returnList;
        }

        else if (nearNew && nextNearestNewM2.getPhase() == 0f) {
          returnList.add(R.string.black_moon);

          if ((passesBack & 1) > 0)
            return returnList;
        }
      }
    }

    // candidateMoon is set only when top is true, so top must stay first; the && keeps distance
    // from being read on null. Distance times 6371 must come under 361000 for R.string.supermoon.
    if (top && candidateMoon.distance * 6371.0 < 361000.0) {
      returnList.add(R.string.supermoon);
    }

    return returnList;
  }

  /**
   * With no location, one is made from the hemisphere preference: latitude 45 for north, -30 for
   * south and 0 for the equator, with 45 for an unknown value. Its provider "denied" tells
   * computeRotation to skip the hour-angle swing.
   */
  public float rotationFor(Context context, Location whereAreWe) {
    if (whereAreWe == null) {
      String hemisphereText = BaseApplication.getPreferences(context).getString("hemisphere", "north");
      float defaultBias;
      switch(hemisphereText) {
        case "north":
          defaultBias = 45;
          break;
        case "south":
          defaultBias = -30;
          break;
        case "equator":
          defaultBias = 0;
          break;
        default:
          defaultBias = 45;
          break;
      }
      whereAreWe = LocationUtils.createLocationNoAltitude(defaultBias, 0.0, "denied");
    }

    // Reuses the stored moon when the location matches, to avoid computing another body for the
    // same time.
    Almanac.Moon observer = LocationUtils.isSameLocation(whereAreWe, this.observer.getLocation())?
        this.observer
        : new Almanac.Moon(this.timeMillis, whereAreWe);

    return computeRotation(context, observer);
  }

  /**
   * Builds the angle from the moon's own rotation at this phase, a quarter turn that depends on
   * the hemisphere, and, for a real location, a swing by hour angle. The result is normalized to a
   * range of degrees. At latitude exactly 0 no quarter turn is applied.
   */
  public float computeRotation(Context context, Almanac.Moon observer) {
    Location whereAreWe = observer.getLocation();
    // A moon without a location falls back to the hemisphere preference through rotationFor.
    if (whereAreWe == null)
      return rotationFor(context, null);

    double rotateDegrees = -observer.rotationAt(this.phase);

    // turn a quarter one way in the northern hemisphere, the other way in the southern.
    if (whereAreWe.getLatitude() > 0)
      rotateDegrees -= 90;
    else if (whereAreWe.getLatitude() < 0)
      rotateDegrees += 90;

    // If we know where we were found (a location other than the default), correct for the local
    // direction of down, using the hour angle.
    if (!"denied".equals(whereAreWe.getProvider())) {

      double hourAngle = observer.getHourAngle();
      // North: sin(H) * (lat - 90), so at latitude 45 with H = pi/2 the swing is -45 degrees.
      // South: sin(H - pi) * (-lat - 90), which for latitude -30 is +60 * sin(H).
      double swingDegrees = whereAreWe.getLatitude() > 0?
          Math.sin(hourAngle) * (whereAreWe.getLatitude() - 90)
          : Math.sin(hourAngle - Math.PI) * (-whereAreWe.getLatitude() - 90);

      rotateDegrees += swingDegrees;
    }

    return (float) MiscUtils.normalizeDegrees(rotateDegrees);
  }

  public float illumination() {
    return (float) illuminatedFraction(this.phase);
  }

  @Override
  public String toString() {
    // For example, phase 0.25 prints as "50% full at " followed by the date and time in %tc form.
    return String.format("%1.0f%% full at %tc", illuminatedFraction(phase) * 100.0, timeMillis);
  }

  // Column of each phase within a line of a phase asset, month abbreviations, and the years
  // already loaded into the phase table.
  private static Map phaseOffsets = new HashMap<String, Integer>(4, 1);
  /**
   * Month abbreviations mapped to Calendar month numbers, 0 to 11, for parsing asset lines.
   */
  private static Map monthIndices = new HashMap<String, Integer>(12, 1);
  /**
   * Years known to be in the table for this process. Checked before any database work so each year
   * is only queried or loaded once.
   */
  private static Set<String> loadedYears = new HashSet<String>();

  /**
   * Loads the phase times for the year of the given time, and for the neighbouring year in
   * January or December, from the text assets into SQLite. Returns false if the phase table
   * can't be opened or read, or if a needed year has no asset.
   */
  static boolean ensurePhasesLoaded(Context context, long queryServiceMillis) {

    // The class lock guards the three static collections and keeps two callers from loading the
    // same year at once.
    synchronized (MoonPhase.class) {
      PhaseDbHelper phaseHelper = new PhaseDbHelper(context);

      Calendar cal = Calendar.getInstance(Almanac.zone.toTimeZone());
      cal.setTimeInMillis(queryServiceMillis);

      int currentYear = cal.get(Calendar.YEAR);
      // In January the previous year is also needed, and in December the next one. For example, a
      // time in January 2020 loads 2019 and 2020.
      boolean needBeforeYear = (cal.get(Calendar.MONTH) == Calendar.JANUARY);
      boolean needAfterYear = (cal.get(Calendar.MONTH) == Calendar.DECEMBER);

      // Set false when a needed year has no asset.
      boolean beenThisYear = true;
      SQLiteDatabase db = null;

      for (int j = needBeforeYear ? - 1 : 0; j <=
          (needAfterYear ? 1 : 0); j++) {

        String YYYY = String.valueOf(currentYear + j);
        if (!loadedYears.contains(YYYY)) {
          // The database is opened only once some year is missing from loadedYears, so calls for
          // cached years touch no files.
          if (db == null) {
            try {
              db = phaseHelper.getWritableDatabase();
            } catch (Exception e) {
              Log.w("MoonPhase", "initPhases: unable to open phase db");
              return false;
            }
          }

          Cursor cursor = null;
          try {
            try {
              // occurs_at text starts with the year, so any row matching YYYY% means the year was
              // loaded by an earlier run. The year is then cached and its asset is not read again.
              cursor = db.rawQuery("select 1 from moon_phase where occurs_at like ?",
                  new String[]{YYYY + "%"});
              if (cursor.moveToNext()) {
                loadedYears.add(YYYY);
                continue;
              }
            } finally {
              if (cursor != null && !cursor.isClosed()) cursor.close();
            }
          } catch (Exception e) {
            // The database is closed before returning false, so a failed query does not leave it
            // open.
            db.close();
            Log.w("MoonPhase", "initPhases: unable to select from phase table");
            return false;
          }

          if (phaseOffsets.isEmpty()) {
            phaseOffsets.put("new", 4);
            phaseOffsets.put("first", 20);
            phaseOffsets.put("full", 36);
            phaseOffsets.put("last", 52);
          }

          if (monthIndices.isEmpty()) {
            monthIndices.put("Jan", 0);
            monthIndices.put("Feb", 1);
            monthIndices.put("Mar", 2);
            monthIndices.put("Apr", 3);
            monthIndices.put("May", 4);
            monthIndices.put("Jun", 5);
            monthIndices.put("Jul", 6);
            monthIndices.put("Aug", 7);
            monthIndices.put("Sep", 8);
            monthIndices.put("Oct", 9);
            monthIndices.put("Nov", 10);
            monthIndices.put("Dec", 11);
          }

          // Every insert for one year shares this transaction. If an IOException skips
          // setTransactionSuccessful, endTransaction rolls them all back.
          db.beginTransaction();

          AssetManager assetManager = context.getAssets();
          try {
            Calendar phaseCalendar = Calendar.getInstance(Almanac.zone.toTimeZone());

            String files[] = assetManager.list("");
            // YYYY is reused as an anchored pattern, for example "^phases_2020\.txt$", and the
            // plain year is rebuilt at the end of the loop.
            YYYY = "^phases_" + YYYY + "\\.txt$";
            boolean foundFile = false;
            for (int i = 0; i < files.length; i++) {
              if (files[i].matches(YYYY)) {
                InputStream fileIs = assetManager.open(files[i]);
                // The asset is read in one call into a buffer sized by available(). A read of 0
                // bytes inserts nothing but still counts as the file being found.
                byte[] fileBody = new byte[fileIs.available()];
                int bytes = fileIs.read(fileBody);
                fileIs.close();

                if (bytes > 0) {
                  // "phases_" is 7 characters, so characters 7 to 10 are the year digits of the
                  // file name.
                  int yearNum = Integer.valueOf(files[i].substring(7, 11));

                  phaseCalendar.set(Calendar.YEAR, yearNum);

                  String payload = new String(fileBody);
                  String phaseLines[] = payload.split("\n");

                  for (int k = 0; k < phaseLines.length; k++) {
                    // Each line can hold up to four phases in fixed columns. A blank or short
                    // field is skipped by insertPhase.
                    insertPhase(db, "new", phaseCalendar, phaseLines[k]);
                    insertPhase(db, "first", phaseCalendar, phaseLines[k]);
                    insertPhase(db, "full", phaseCalendar, phaseLines[k]);
                    insertPhase(db, "last", phaseCalendar, phaseLines[k]);
                  }
                }
                foundFile = true;
              }
            }
            // A missing asset still commits an empty transaction and marks the year loaded, but
            // makes this call return false.
            if (!foundFile) beenThisYear = false;

            db.setTransactionSuccessful();
          } catch (IOException e) {
            e.printStackTrace();
            beenThisYear = false;
            // After an IOException the year is not added to loadedYears, so a later call tries it
            // again.
            continue;
          } finally {
            db.endTransaction();
          }
          loadedYears.add(String.valueOf(currentYear + j));
        }
      }

      if (db != null) db.close();
      return beenThisYear;
    }
  }

  /**
   * Opens the phase table in a local SQLite file at schema version 3.
   */
  static class PhaseDbHelper extends SQLiteOpenHelper {
    PhaseDbHelper(Context context) {
      super(context, "astrocalc.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

      // occurs_at is the primary key, so two phases at the same minute cannot both be stored, and
      // reloading a year cannot duplicate rows.
      String createStatement =
          "create table moon_phase (" +
              "phase       char(5) not null," +
              "occurs_at   char(16) not null," +
              "primary key (occurs_at)" +
              ");";
      database.execSQL(createStatement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change drops the table. The years are then reloaded from the assets on the
      // next ensurePhasesLoaded call in a new process.
      Log.w("MoonPhase", "Upgrading database from version " + oldVersion + " to " + newVersion +
          ", " +
          "which will destroy all old data");
      db.execSQL("DROP TABLE IF EXISTS moon_phase");
      onCreate(db);
    }
  }

  /**
   * Parses one fixed-width field such as "Jan 15 07:30": month at offset 0, day at 4 to 5, hour at
   * 7 to 8 and minute at 10 to 11 from phaseStart. It then inserts the time as a UTC minute
   * string. The year comes from the caller's calendar.
   */
  private static void insertPhase(SQLiteDatabase db, String phaseName, Calendar phaseCal, String
      line) {
    int phaseStart = (Integer) phaseOffsets.get(phaseName);
    // A field needs all 12 characters and at least one non-space character, otherwise nothing is
    // inserted for this phase on this line.
    if (phaseStart + 12 <= line.length() && !line.substring(phaseStart, phaseStart + 12).trim()
        .equals("")) {
      // The month is read before spaces become zeros, since the abbreviation must match a key
      // exactly.
      phaseCal.set(Calendar.MONTH, (Integer) monthIndices.get(line.substring(phaseStart,
          phaseStart + 3)));

      // replaces time spaces with zeros so they'll parse
      line = line.replace(' ', '0');

      // The replacement applies only to this method's copy of the line, so each of the caller's
      // four calls starts from the original text.
      phaseCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(line.substring(phaseStart + 4,
          phaseStart + 6)));
      phaseCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(line.substring(phaseStart + 7,
          phaseStart + 9)));
      phaseCal.set(Calendar.MINUTE, Integer.valueOf(line.substring(phaseStart + 10,
          phaseStart + 12)));

      ContentValues phaseValues = new ContentValues();
      phaseValues.put("phase", phaseName);
      // The calendar's seconds and milliseconds are never reset, but the minute-precision format
      // drops them.
      phaseValues.put("occurs_at", timestampFormat.print(phaseCal.getTimeInMillis()));

      // insert reports a failure instead of throwing, so a time already in the table under the
      // primary key is skipped.
      db.insert("moon_phase", "", phaseValues);
    }
  }

  /**
   * Returns the times of the principal phases between two times, keyed by day. Times come from
   * the phase table; when it has too few, estimates a quarter month apart fill the gaps.
   */
  public static SparseArray<Long> findPhaseTimes(Context context, long from, long to,
      DateTimeZone zone, int limit) {
    // Keys are day numbers from TimeFormatter in the given zone. Two phases on the same day keep
    // only the later one written.
    SparseArray<Long> phaseTimes = new SparseArray<>();
    MutableDateTime time = new MutableDateTime(zone);
    // Both ends are loaded so that a range crossing into another year has that year's rows too.
    ensurePhasesLoaded(context, from);
    ensurePhasesLoaded(context, to);

    try (SQLiteDatabase db = new PhaseDbHelper(context).getReadableDatabase()) {
      // Both bounds are exclusive, and the fixed-width UTC text compares in time order.
      String query = "select occurs_at, phase from moon_phase where (occurs_at > '"
          + timestampFormat.print(from) + "')   and (occurs_at < '" + timestampFormat.print(to)
          + "') order by occurs_at asc limit " + limit;
      try (Cursor cursor = db.rawQuery(query, null)) {
        if (cursor.moveToFirst()) {
          do {
            long occursAt = timestampFormat.parseMillis(cursor.getString(0));
            time.setMillis(occursAt);
            phaseTimes.put(TimeFormatter.dateKeyFromDateTime(time), occursAt);
          } while (cursor.moveToNext());
        }
      } catch (SQLiteException e) {
        // fall back to the estimates below
      }
    }

    // Roughly one phase per week is expected. For example, a 30-day range gives 30 / 7 - 1 = 3,
    // capped by limit. Fewer rows than that triggers the estimates.
    long expected = Math.min(limit, (to - from) / DateUtils.WEEK_IN_MILLIS - 1L);
    if (phaseTimes.size() < expected) {
      // Step a quarter month at a time from the reference new moon, skipping estimates within
      // two days of a known phase.
      long offset = (from - referenceNewMoon) % 2551442876L;
      for (long estimate = from - (offset < 0L ? offset + 2551442876L : offset); estimate <= to;
          estimate += 637860719L) {
        // Estimates before from are stepped over without being stored. An estimate within
        // 172800000 ms (two days) of a stored time is dropped, so a table time wins over an
        // estimate.
        if (estimate >= from) {
          boolean nearKnown = false;
          for (int n = phaseTimes.size() - 1; n >= 0; n--) {
            if (Math.abs(phaseTimes.get(phaseTimes.keyAt(n)) - estimate) < 172800000L) {
              nearKnown = true;
              break;
            }
          }
          if (!nearKnown) {
            time.setMillis(estimate);
            phaseTimes.put(TimeFormatter.dateKeyFromDateTime(time), estimate);
          }
        }
      }
    }
    return phaseTimes;
  }

  /**
   * Returns a running phase count: the whole synodic months since the reference time, plus the
   * given phase rounded to the nearest quarter.
   *
   * @param queryServiceMillis  The time being queried.
   */
  public static float phaseFromTime(long queryServiceMillis, float moonVisibleFraction) {
    // Example: fraction 0.6 gives round(2.4) = 2, which is 0.5 of a cycle.
    double roundedUp = Math.round(moonVisibleFraction * 4f);
    double rollingPhases = roundedUp / 4d;
    long millisOffset = queryServiceMillis - 947182440346L;

    // Whole cycles of 2.5514428768992E09 ms, the same month length as synodicMonth, since a fixed
    // reference time. Dividing by a double keeps a negative offset working, and floor rounds it
    // down.
    double possibleCycleBase = Math.floor(millisOffset / 2.5514428768992E09);
    return (float) (possibleCycleBase + rollingPhases);
  }

  /**
   * Seeks the time near when at which the phase equals floorPhase by secant steps, and returns
   * that time plus 30 seconds. For target 0, a phase above one half is shifted by -1 so the search
   * heads forward to the next new moon; for example, phase 0.9 becomes -0.1 and the first step is
   * +0.1 month.
   */
  public static long timeOfPhase(float floorPhase, long when) {
    MoonPhase oldModel = null, estimateModel = new MoonPhase(when);
    double distance = Double.MAX_VALUE;
    double delta;
    int iterations = 0;
    int maxIterations = 16;
    // Secant steps toward the requested phase, stopping when they no longer shrink.
    while (true) {
      if (floorPhase == 0 && estimateModel.phase > .5) {
        estimateModel.phase -= 1;
      }
      if (oldModel != null) {
        long partialMonth = oldModel.timeMillis - estimateModel.timeMillis;
        delta = partialMonth * (floorPhase - estimateModel.phase) / (oldModel.phase -
            estimateModel.phase);
      } else {
        // The first step assumes a uniform phase rate. For example, target 0.5 from phase 0.4
        // steps 0.1 of 2551442876 ms, about 2.95 days.
        delta = estimateModel.synodicMonth * (floorPhase - estimateModel.phase);
      }
      // A step no smaller than the last one means the search has stopped converging, so the
      // current estimate is kept.
      if (Math.abs(delta) >= Math.abs(distance)) break;

      MoonPhase nextModel = new MoonPhase(estimateModel.timeMillis + (long) delta);
      iterations++;
      // Under 6000 ms (6 seconds), or after 16 steps, the last step is taken and the loop ends.
      if (Math.abs(delta) < 6000 || iterations >= maxIterations) {
        estimateModel = nextModel;
        break;
      }

      distance = delta;
      oldModel = estimateModel;
      estimateModel = nextModel;
    }

    // A step exactly opposite the previous one means the estimate is bouncing between two times,
    // so the result is the point halfway between them.
    long answer = delta == -distance ? estimateModel.timeMillis - (long) delta / 2 :
        estimateModel.timeMillis;

    return answer + 30000;
  }

  /**
   * Returns the time of the lunar apogee or perigee nearest the given date, from the periodic
   * terms for the apsides.
   */
  public static long timeOfApsis(Apsis apsis, Calendar calendar) {
    // k counts apsides from about 1999.97 at 13.2555 a year. Apogees sit at half-integer k and
    // perigees at whole k, which is why the rounding differs by apsis.
    double approximateK = (calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_YEAR) / 365.0F
        - 1999.97) * 13.2555;
    double k;
    if (apsis == Apsis.APOGEE) {
      k = Math.floor(approximateK) + 0.5;
    } else {
      k = Math.round(approximateK);
    }
    // t is k converted to centuries, since 1325.55 is 100 times 13.2555.
    double t = k / 1325.55;
    double t2 = t * t;
    double t3 = t2 * t;
    double t4 = t3 * t;
    // Mean apsis time as a Julian ephemeris day, before the periodic corrections.
    double meanJde = 27.55454989 * k + 2.4515346698E06 - 0.0006691 * t2 - 1.098e-06 * t3
        + 5.2e-09 * t4;
    double sunAnomalyDegrees = 27.1577721 * k + 347.3477 - 0.000813 * t2 - 1e-06 * t3;
    double argLatitudeDegrees = k * 364.5287911 + 316.6109 - t2 * 0.0125053 - t3 * 1.48e-05;
    // Only the elongation is normalized before conversion. The other angles go into sin, which
    // does not need it.
    double meanElongation = Math.toRadians(MiscUtils.normalizeDegrees(335.9106046 * k + 171.9179
        - 0.0100383 * t2 - 1.156e-05 * t3 + t4 * 5.5e-08));
    double sunAnomaly = Math.toRadians(sunAnomalyDegrees);
    double argLatitude = Math.toRadians(argLatitudeDegrees);
    double correction;
    double lastTerm;
    if (apsis == Apsis.APOGEE) {
      double twoD = meanElongation * 2.0;
      double sum = Math.sin(twoD) * 0.4392;
      double fourD = 4.0 * meanElongation;
      sum = sum + Math.sin(fourD) * 0.0684;
      double sinM = Math.sin(sunAnomaly);
      double tTerm = t * 0.00011;
      sum = sum + sinM * (0.0456 - tTerm) + Math.sin(twoD - sunAnomaly) * (0.0426 - tTerm);
      double twoF = argLatitude * 2.0;
      sum = sum + Math.sin(twoF) * 0.0212 + Math.sin(meanElongation) * -0.0189;
      double sixD = 6.0 * meanElongation;
      sum = sum + Math.sin(sixD) * 0.0144 + Math.sin(fourD - sunAnomaly) * 0.0113;
      double twoDPlusTwoF = twoD + twoF;
      sum = sum + Math.sin(twoDPlusTwoF) * 0.0047 + Math.sin(meanElongation + sunAnomaly) * 0.0036;
      double eightD = 8.0 * meanElongation;
      sum = sum + Math.sin(eightD) * 0.0035 + Math.sin(sixD - sunAnomaly) * 0.0034
          + Math.sin(twoD - twoF) * -0.0034;
      double twoM = 2.0 * sunAnomaly;
      sum = sum + Math.sin(twoD - twoM) * 0.0022;
      double threeD = 3.0 * meanElongation;
      sum = sum + Math.sin(threeD) * -0.0017 + Math.sin(fourD + twoF) * 0.0013
          + Math.sin(eightD - sunAnomaly) * 0.0011 + Math.sin(fourD - twoM) * 0.001;
      double tenD = 10.0 * meanElongation;
      correction = sum + Math.sin(tenD) * 0.0009 + Math.sin(threeD + sunAnomaly) * 0.0007
          + Math.sin(twoM) * 0.0006 + Math.sin(twoD + sunAnomaly) * 0.0005
          + Math.sin(twoD + twoM) * 0.0005 + Math.sin(sixD + twoF) * 0.0004
          + Math.sin(sixD - twoM) * 0.0004 + Math.sin(tenD - sunAnomaly) * 0.0004
          + Math.sin(5.0 * meanElongation) * -0.0004 + Math.sin(fourD - twoF) * -0.0004
          + Math.sin(twoF + sunAnomaly) * 0.0003 + Math.sin(12.0 * meanElongation) * 0.0003
          + Math.sin(twoDPlusTwoF - sunAnomaly) * 0.0003;
      // The apogee series ends with this term; its sum, in days, is added to the mean time.
      lastTerm = Math.sin(meanElongation - sunAnomaly) * -0.0003;
    } else {
      // The perigee series has larger terms, led by the 2D term at -1.6769 days, and some
      // coefficients change with t.
      double twoD = meanElongation * 2.0;
      double sum = Math.sin(twoD) * -1.6769;
      double fourD = meanElongation * 4.0;
      sum = sum + Math.sin(fourD) * 0.4589;
      double sixD = 6.0 * meanElongation;
      sum = sum + Math.sin(sixD) * -0.1856;
      double eightD = 8.0 * meanElongation;
      sum = sum + Math.sin(eightD) * 0.0883 + Math.sin(twoD - sunAnomaly) * (-0.0773 + 0.00019 * t)
          + Math.sin(sunAnomaly) * (0.0502 - 0.00013 * t);
      double tenD = 10.0 * meanElongation;
      sum = sum + Math.sin(tenD) * -0.046 + Math.sin(fourD - sunAnomaly) * (0.0422 - t * 0.00011)
          + Math.sin(sixD - sunAnomaly) * -0.0256;
      double twelveD = 12.0 * meanElongation;
      sum = sum + Math.sin(twelveD) * 0.0253 + Math.sin(meanElongation) * 0.0237
          + Math.sin(eightD - sunAnomaly) * 0.0162;
      double fourteenD = 14.0 * meanElongation;
      sum = sum + Math.sin(fourteenD) * -0.0145;
      double twoF = argLatitude * 2.0;
      sum = sum + Math.sin(twoF) * 0.0129;
      double threeD = 3.0 * meanElongation;
      sum = sum + Math.sin(threeD) * -0.0112 + Math.sin(tenD - sunAnomaly) * -0.0104;
      double sixteenD = 16.0 * meanElongation;
      sum = sum + Math.sin(sixteenD) * 0.0086 + Math.sin(twelveD - sunAnomaly) * 0.0069;
      double fiveD = 5.0 * meanElongation;
      sum = sum + Math.sin(fiveD) * 0.0066 + Math.sin(twoD + twoF) * -0.0053;
      double eighteenD = 18.0 * meanElongation;
      sum = sum + Math.sin(eighteenD) * -0.0052 + Math.sin(fourteenD - sunAnomaly) * -0.0046
          + Math.sin(7.0 * meanElongation) * -0.0041 + Math.sin(twoD + sunAnomaly) * 0.004;
      double twentyD = 20.0 * meanElongation;
      sum = sum + Math.sin(twentyD) * 0.0032 + Math.sin(meanElongation + sunAnomaly) * -0.0032
          + Math.sin(sixteenD - sunAnomaly) * 0.0031 + Math.sin(fourD + sunAnomaly) * -0.0029
          + Math.sin(9.0 * meanElongation) * 0.0027;
      double fourDPlusTwoF = fourD + twoF;
      sum = sum + Math.sin(fourDPlusTwoF) * 0.0027;
      double twoM = 2.0 * sunAnomaly;
      sum = sum + Math.sin(twoD - twoM) * -0.0027 + Math.sin(fourD - twoM) * 0.0024
          + Math.sin(sixD - twoM) * -0.0021;
      double twentyTwoD = 22.0 * meanElongation;
      sum = sum + Math.sin(twentyTwoD) * -0.0021 + Math.sin(eighteenD - sunAnomaly) * -0.0021
          + Math.sin(sixD + sunAnomaly) * 0.0019 + Math.sin(11.0 * meanElongation) * -0.0018
          + Math.sin(eightD + sunAnomaly) * -0.0014 + Math.sin(fourD - twoF) * -0.0014
          + Math.sin(sixD + twoF) * -0.0014 + Math.sin(threeD + sunAnomaly) * 0.0014
          + Math.sin(fiveD + sunAnomaly) * -0.0014 + Math.sin(13.0 * meanElongation) * 0.0013
          + Math.sin(twentyD - sunAnomaly) * 0.0013 + Math.sin(threeD + twoM) * 0.0011
          + Math.sin(fourDPlusTwoF - twoM) * -0.0011
          + Math.sin(meanElongation + twoM) * -0.001 + Math.sin(twentyTwoD - sunAnomaly) * -0.0009
          + Math.sin(4.0 * argLatitude) * -0.0008 + Math.sin(sixD - twoF) * 0.0008;
      double twoDMinusTwoF = twoD - twoF;
      sum = sum + Math.sin(twoDMinusTwoF + sunAnomaly) * 0.0008 + Math.sin(twoM) * 0.0007
          + Math.sin(twoF - sunAnomaly) * 0.0007;
      double fourF = argLatitude * 4.0;
      correction = sum + Math.sin(twoD + fourF) * 0.0007 + Math.sin(twoF - twoM) * -0.0006
          + Math.sin(twoDMinusTwoF + twoM) * -0.0006 + Math.sin(24.0 * meanElongation) * 0.0006
          + Math.sin(fourD - fourF) * 0.0005 + Math.sin(twoD + twoM) * 0.0005;
      lastTerm = Math.sin(meanElongation - sunAnomaly) * -0.0004;
    }
    // The corrected Julian day is converted to epoch milliseconds by Almanac.
    return Almanac.millisFromJulianDay(meanJde + (correction + lastTerm));
  }

  /**
   * Threshold is on the illuminated fraction: formatIllumination passes the fraction, not the
   * phase.
   */
  public static boolean isNew(double phase) {
    return phase < .005F;
  }

  /**
   * The float literal .995F is widened to double, so the comparison is not against exactly 0.995.
   */
  public static boolean isFull(double phase) {
    return phase > .995F;
  }

  /**
   * Cosine of the phase angle, clamped at zero: 1 at new moon, falling to 0 at the quarters and
   * staying there through full moon.
   */

  public static float pulse(double impendingPi) {
    // Example: 0.125 gives cos(pi/4) = 0.707, and 0.5 gives cos(pi) = -1, which is clamped to 0.
    float brightness = (float) Math.cos(impendingPi * Math.PI * 2);
    return Math.max(0f, brightness);
  }

  // Illuminated fraction of the disc for a phase: 0 at new moon, 1 at full moon (phase 1/2).
  public static double illuminatedFraction(double phase) {
    // Example: phase 0.25 gives cos(pi/2) = 0 and fraction 0.5, and phase 0.3 gives about 0.655.
    // abs does not change the result, since cosine is even.
    return
        (Math.cos(
            Math.abs((0.5 - phase) * 2 * Math.PI)
        ) + 1) / 2;
  }

  /**
   * Formats and returns a string describing the moon's phase.
   *
   * @return String like "88% full"
   */
  public static String formatIllumination(Context context, double phase, DisplayMode displayMode) {
    // Only the fractional part of the phase is used, so 1.3 is described like 0.3.
    double ceilingPhase = phase % 1;
    double visibleFraction = illuminatedFraction(ceilingPhase);

    String percentageLabel;

    // PRECISE passes the unrounded percentage to its format string, and the other modes pass it
    // rounded to a whole number. TEXT_ONLY has no label.
    if (displayMode == DisplayMode.PRECISE_PERCENTAGE)
      percentageLabel = context.getString(R.string.PRECISE_PERCENTAGE_FORMAT, visibleFraction * 100);

    else if (displayMode != DisplayMode.TEXT_ONLY)
      percentageLabel = context.getString(R.string.PERCENTAGE_FORMAT, Math.round(visibleFraction * 100));

    else
      percentageLabel = null;

    StringBuilder target;

    switch (displayMode) {
      case JUST_PERCENTAGE:
      case PRECISE_PERCENTAGE:
        return new StringBuilder(percentageLabel).append(' ').append(context.getString
            (R.string.PERCENT_SIGN)).toString();

      // Builds the percentage, a space, the percent sign and " (", ready for the phase name and
      // ")" below.
      case TEXT_AND_PERCENTAGE:
        target = new StringBuilder(percentageLabel);
        target.append(' ');
        target.append(context.getString(R.string.PERCENT_SIGN));
        target.append(" (");
        break;

      // All three modes start from the sentence format. MULTI_LINE puts the phase name on a new
      // line, and FULL_PERCENTAGE gets no phase name at all.
      case FULL_PERCENTAGE:
      case FULL_SENTENCE:
      case MULTI_LINE:
        target = new StringBuilder(context.getString(R.string.FULL_SENTENCE_FORMAT, percentageLabel));
        if (displayMode == DisplayMode.MULTI_LINE)
          target.append("\n");
        if (displayMode != DisplayMode.FULL_PERCENTAGE)
          target.append(" (");
        break;

      case TEXT_ONLY:
      default:
        target = new StringBuilder();
        break;
    }

    if (displayMode != DisplayMode.FULL_PERCENTAGE) {

      // Bands on the illuminated fraction: below 0.005 new, below 0.485 crescent, below 0.515
      // quarter, below 0.995 gibbous, otherwise full. A phase under 0.5 means waxing or first. For
      // example, phase 0.3 at 0.655 lit reads as waxing gibbous.
      if (isNew(visibleFraction)) {
        target.append(context.getString(R.string.new_moon));

      } else if (visibleFraction < .485) {

        if (ceilingPhase < .5) {
          target.append(context.getString(R.string.WAXING_CRESCENT));
        } else {
          target.append(context.getString(R.string.WANING_CRESCENT));
        }
      }

      else if (visibleFraction < .515) {

        if (ceilingPhase < .5) {
          target.append(context.getString(R.string.first_quarter));
        } else {
          target.append(context.getString(R.string.last_quarter));
        }

      } else if (visibleFraction < .995) {
        if (ceilingPhase < .5) {
          target.append(context.getString(R.string.WAXING_GIBBOUS));
        } else {
          target.append(context.getString(R.string.WANING_GIBBOUS));
        }

      } else {
        target.append(context.getString(R.string.full_moon));
      }

      // Closes the parenthesis opened above. TEXT_ONLY opened none, so it returns only the name.
      if (displayMode != DisplayMode.TEXT_ONLY) target.append(')');
    }

    return target.toString();
  }

}
