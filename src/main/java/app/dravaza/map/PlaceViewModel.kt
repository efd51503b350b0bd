/*
 * Builds the display text and actions for one placemark. The name and coordinates are formatted
 * once, when the object is created. The feature type and distance are read from resources and
 * preferences on each call. updateLanguage drives the translation LiveData: English shows the
 * origin text directly, while other languages show a loading string and then either the Cloud
 * Translation result or a fallback. The open methods start activities from the application
 * context, so each of them needs a new-task flag.
 */
package app.dravaza.map

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.text.HtmlCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper
import app.dravaza.WebActivity
import com.alrovik.moon.android.R
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions
import dev.raltelio.Loggable
import dev.raltelio.geo.LocationUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * ViewModel for a single [Placemark]. Formats the place name, coordinates, feature type,
 * distance, support for translation, and functions to trigger external search.
 *
 * @param app         The application object to relay access to string resources.
 * @param place       The placemark to display.
 */
class PlaceViewModel(
    val app: Application, val place: Placemark
) : AndroidViewModel(app) {

    companion object : Loggable()

    /**
     * Line breaks in the name become spaces so it fits on one line.
     */
    val placeName = place.name.replace('\n', ' ')

    val coordinates = LocationUtils.formatCoordinates(
        app.resources, place.centerLat.toDouble(), place.centerLon.toDouble(), 3
    )

    /**
     * Stays null until updateLanguage first runs; only this class can set it.
     */
    var translation = MutableLiveData<String?>(null)
        private set

    fun getFeatureTypeName(): String {
        app.resources.run {
            val featureName =
                "feature_type_" + place.code.lowercase(Locale.US)
            // For example, code "AA" looks up feature_type_aa. A missing string gives id 0, which
            // falls back to unknown.
            val id = getIdentifier(featureName, "string", app.packageName)
            return if (id == 0) getString(R.string.unknown) else getString(id)
        }
    }

    fun getDistanceText(): String? {
        // Places under 0.05 in diameter have no distance, so callers must handle null.
        if (place.diameter < 0.05f) {
            return null
        } else {
            app.resources.run {
                // Any code other than km or miles falls through to the auto unit.
                val unitCode = PrefsWrapper(app).getStringOrResource(
                    "distance_unit", R.string.pref_distance_unit_default
                )
                val unitName: String
                val divisor: Int
                if (unitCode == "km") {
                    unitName = getString(R.string.distance_unit_km)
                    divisor = getInteger(R.integer.distance_coefficient_km)
                } else if (unitCode == "miles") {
                    unitName = getString(R.string.distance_unit_miles)
                    divisor = getInteger(R.integer.distance_coefficient_miles)
                } else {
                    unitName = getString(R.string.distance_unit_auto)
                    divisor = getInteger(R.integer.distance_coefficient_auto)
                }

                // The divisor is scaled down by a million, so a divisor of 2,000,000 turns a
                // diameter of 10 into "5.0" plus the unit name. The decimal separator follows the
                // default locale.
                return String.format("%1.1f %s", place.diameter / (divisor / 1e6f), unitName)
            }
        }
    }

    /**
     * Stores the last requested language so a repeated call does not restart translation.
     */
    private var lastLanguage: String? = null

    private var translateJob: Job? = null

    /**
     * Returns the given text translated into the given language, or the original text
     * with a "translation not available" note if the translation fails.
     *
     * @param origin  The placemark origin text to translate.
     * @param locale  The target language code.
     */
    private suspend fun translateName(origin: String, locale: String) = try {
        withContext(Dispatchers.IO) {
            // The credentials are read from a raw resource on every call, and the stream is closed
            // after parsing.
            val credentialsInput = app.resources.openRawResource(R.raw.translate_credentials)
            val credentials = credentialsInput.use { GoogleCredentials.fromStream(it) }
            val translate = TranslateOptions.newBuilder().setCredentials(credentials).build()
                .service

            val translation = translate.translate(origin,
                Translate.TranslateOption.targetLanguage(locale),
                Translate.TranslateOption.model("base")
            )

            // The translated text can contain HTML entities, which are decoded to plain text here.
            HtmlCompat.fromHtml(
                translation.translatedText, HtmlCompat.FROM_HTML_MODE_LEGACY
            ).toString()
        }
    } catch (e: Throwable) {
        // Any error, including coroutine cancellation, lands here and returns the origin with a
        // not-available note on a new line.
        Log.e(tag, "Error translating name origin", e)
        "$origin\n[ ${app.getString(R.string.translation_na)} ]"
    }

    /** Translates the selected placemark's origin into the given language. */
    fun updateLanguage(language: String) {
        if (lastLanguage != language) {
            // Cancels the earlier request so a late reply for the old language cannot overwrite
            // the new one.
            translateJob?.cancel()
            if (language == Locale.ENGLISH.language) {
                translation.value = place.origin
            } else {
                translation.value = app.getString(R.string.loading_translation)
                translateJob = viewModelScope.launch {
                    val result = translateName(place.origin, language)
                    // Needed because a cancelled translateName returns fallback text instead of
                    // throwing.
                    if (isActive) translation.value = result
                }
            }
            lastLanguage = language
        }
    }

    fun openGoogleSearch() {
        // Crater codes AA and SF append a space and the localized crater word to cleanName.
        val searchTerm = "https://www.google.com/search?q=" + place.cleanName.run {
            if (place.code == "AA" || place.code == "SF")
                plus(" ").plus(app.resources.getString(R.string.crater))
            else this
        }
        // hl asks for results in the device's language.
        app.startActivity(
            Intent(app, WebActivity::class.java).setData(
                Uri.parse("$searchTerm&hl=${Locale.getDefault().language}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun openSearchForName() {
        // AA and SF open a fixed crater URL. Otherwise the query is the capitalized lunar string
        // plus "+" (left out for AL), followed by the feature type name for AL and LF, or else the
        // first word of the name, so "Mare Imbrium" gives "Mare".
        val url =
            if (place.code == "AA" || place.code == "SF") app.getString(R.string.crater_url)
            else "https://www.google.com/search?q=${
                if (place.code == "AL") ""
                else "${
                    MiscUtils.capitalize(app.getString(R.string.lunar))
                }+"
            }${
                if (place.code == "AL" || place.code == "LF") getFeatureTypeName()
                else place.name.split(' ')[0]
            }"

        app.startActivity(
            Intent(app, WebActivity::class.java).setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun openMoonView() {
        // The application is not an Activity, so launchMoonView adds the new-task flag.
        PlaceSearchAdapter.launchMoonView(app, place)
    }
}
