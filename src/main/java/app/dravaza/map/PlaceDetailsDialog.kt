/*
 * Shows a dialog with a placemark's name, distance text, centre coordinates, translated origin and
 * feature type, plus buttons to close, zoom through the view model, or open a search. The
 * companion's show first checks support level, duplicates and NaN coordinates, then queries nearby
 * placemarks on IO under the caller's job. It picks the first one that passes the label filter and
 * distance clamp, and on Main shows the dialog with it as the "place" argument. The view model is
 * built lazily from that argument, so the argument must be set before the view model is first
 * used. onCreateDialog inflates the binding, fills the views once the root is attached and sizes
 * the origin field after layout, while loadDetails checks connectivity off the main thread before
 * styling the feature type.
 */
package app.dravaza.map

import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.dravaza.HandheldApp
import com.alrovik.moon.android.R
import app.ui.binding.PlaceDetailsDialogBinding
import dev.raltelio.geo.LocationUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.MessageDialogBuilder
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper
import app.dravaza.map.PlaceViewModelFactory
import java.util.Locale
import kotlin.math.pow

/**
 * Display details of a placemark near a tapped map location, looked up in the database
 * queried in StaticDatabase.
 */
class PlaceDetailsDialog : DialogFragment() {

    /**
     * Returns the root inflated in onCreateDialog rather than inflating a new one; the translation
     * is observed with viewLifecycleOwner so updates stop once the view is destroyed, and the
     * language passed is the device locale's language code, such as "en".
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel.updateLanguage(Locale.getDefault().language)
        viewModel.translation.observe(viewLifecycleOwner) {
            binding?.origin?.text = it
        }
        return binding?.root
    }

    /**
     * Set in onCreateDialog and cleared in onDestroyView, so it is null outside that window and
     * callbacks reach it through safe calls.
     */
    private var binding: PlaceDetailsDialogBinding? = null

    /** The viewModel holds the placemark and processes the button-presses/actions of the dialog. */
    private val viewModel: PlaceViewModel by viewModels {
        val application = requireContext().applicationContext as Application
        // A missing "place" argument throws IllegalArgumentException the first time the view model
        // is accessed, not when the fragment is created.
        val arg = arguments?.getParcelable<Placemark>("place")
            ?: throw IllegalArgumentException("Missing placemark parameter")
        PlaceViewModelFactory(application, arg)
    }
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The zoom button dismisses the dialog explicitly after calling openMoonView.
        val builder = MessageDialogBuilder(requireActivity()).
            setPositiveButton(R.string.close, null).
            setNegativeButton(R.string.zoom) { dialog, _ ->
                viewModel.openMoonView()
                dialog.dismiss()
            }.
            setNeutralButton(R.string.more_info) { _, _ -> viewModel.openGoogleSearch() }

        // Inflated here because the builder needs the view before the dialog exists; onCreateView
        // later returns this same root.
        binding = PlaceDetailsDialogBinding.inflate(layoutInflater)
        builder.setView(binding!!.root)

        val b = binding!!

        // The views are filled in once the root view is attached to a window
        b.root.run {
            // Filling the views is deferred until the root is attached, either immediately or on
            // the first attach callback.
            if (isAttachedToWindow) {
                b.run {
                    // When getDistanceText returns null, both the value and its label are hidden
                    // and the text is set to null.
                    diameter.text = viewModel.getDistanceText() ?: run {
                        diameter.visibility = View.GONE
                        diameterLabel.visibility = View.GONE
                        null
                    }
                    center.text = viewModel.coordinates
                    val featureTypeText = SpannableString(viewModel.getFeatureTypeName())
                    // The launched work uses the fragment's lifecycle scope context on the IO
                    // dispatcher, so it is cancelled along with that scope.
                    CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO).launch {
                        loadDetails(b, featureTypeText)
                    }
                }
            } else {
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // Removed before doing any work so the views are filled only on the first
                        // attach.
                        removeOnAttachStateChangeListener(this)
                        b.run {
                            diameter.text = viewModel.getDistanceText() ?: run {
                                diameter.visibility = View.GONE
                                diameterLabel.visibility = View.GONE
                                null
                            }
                            center.text = viewModel.coordinates
                            val featureTypeText = SpannableString(viewModel.getFeatureTypeName())
                            CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO).launch {
                                loadDetails(b, featureTypeText)
                            }
                        }
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }

            // A listener that fires once, after layout
            val listener = object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    b.run {
                        // Origin width is the root width minus the centre label and two horizontal
                        // margins; for example, 1000 px root, 200 px label and 32 px margin give
                        // 1000 - 200 - 64 = 736 px.
                        val originWidth = b.root.width - centerLabel.width -
                            this@PlaceDetailsDialog.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin) * 2
                        origin.setWidth(originWidth)
                    }
                }
            }
            // If layout is already complete and none is pending, the listener is invoked directly
            // with dummy zero bounds, which it ignores; otherwise it waits for the next layout.
            if (isLaidOut && !isLayoutRequested)
                listener.onLayoutChange(this, 0, 0, 0, 0, 0, 0, 0, 0)
            else
                addOnLayoutChangeListener(listener)
        }

        // The title goes on the dialog: a title on MessageDialogBuilder replaces the details view.
        return builder.create().apply { setTitle(viewModel.placeName) }
    }

    private suspend fun loadDetails(b: PlaceDetailsDialogBinding,
                                    featureTypeText: SpannableString
    ) {
        // Connectivity is checked on the IO dispatcher, and the views are touched only after
        // switching to Main.
        val online = MiscUtils.isOnline()
        withContext(Dispatchers.Main) {
            // Rehabilitate feature type as a hyperlink, but only if we can get online
            if (online) {
                b.type.movementMethod = LinkMovementMethod.getInstance()
                b.type.setOnClickListener(View.OnClickListener {
                    viewModel.openSearchForName()
                })
            } else {
                // Offline, the whole feature-type text is coloured with the theme's primary text
                // colour, falling back to white if the theme or attribute is unavailable.
                val attrs = context?.theme?.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
                try {
                    val resolvedColor = attrs?.getColor(0, Color.WHITE) ?: Color.WHITE
                    featureTypeText.setSpan(
                        ForegroundColorSpan(
                            resolvedColor
                        ), 0, featureTypeText.length, 0
                    )
                } finally {
                    // Recycled in finally so the typed array is released even if reading the
                    // colour throws.
                    attrs?.recycle()
                }
            }
            @Suppress("SetTextI18n")
            b.type.text = featureTypeText
        }
    }

    companion object {
        /**
         * The lock covers only the synchronous checks and the launch, not the coroutine body, so
         * two lookups can still overlap.
         */
        @Synchronized
        fun show(
            activity: AppCompatActivity,
            tapLoc: Location,
            job: Job
        ) {
            HandheldApp.getMapSupportLevel(activity.resources).let {
                // A map support level of 1 or below shows nothing.
                if (it <= 1) return
            }
            if (activity.supportFragmentManager.findFragmentByTag("PlaceDetailsDialog") != null)
                return
            // A tap without valid coordinates returns without querying the database.
            if (tapLoc.latitude.isNaN() || tapLoc.longitude.isNaN())
                return
            CoroutineScope(job + Dispatchers.IO).launch {
                val database = StaticDatabase.getDatabase(activity)

                // label_density is a percentage defaulting to 100, giving scaling 1.0; for
                // example, 150 gives 1.5, so an altitude of 5 is passed to findNearby as 6.5.
                PrefsWrapper(activity).getInt("label_density", 100).let {
                    it.toFloat() / 100
                }.let { labelScaling ->
                    val results =
                        database.placemarkDao.findNearby(
                            tapLoc.latitude,
                            tapLoc.longitude,
                            tapLoc.altitude.toFloat() + labelScaling
                        )

                    val labelFilter = MoonTileFactory(activity, null)
                    // The order of results from findNearby decides which placemark wins, because
                    // the first one to pass both checks is taken.
                    val target = results.firstOrNull { placemark ->
                        if (!labelFilter.isCodeEnabled(placemark.code)) return@firstOrNull false

                        val naturalPlaceDistance =
                            LocationUtils.createLocationNoAltitude(placemark.centerLat.toDouble(), placemark.centerLon.toDouble(), "placemark").let {
                                // Tap distance in metres is scaled by 0.2725 and divided by 1000
                                // so it can be compared with placemark.diameter; for example, 10,000 m
                                // gives 2.725.
                                tapLoc.distanceTo(it) * 0.2725f / 1000f
                            }
                        // Altitude is truncated to an integer; altitude 7 gives 2^2 = 4.0, and
                        // altitude 12 gives 2^-3 = 0.125.
                        val upperClampForMaybeOriginalSize = 2.0.pow(9 - tapLoc.altitude.toInt()).toFloat()
                        // Uses the larger of the diameter and the altitude bound; a 1.5 diameter
                        // at altitude 7 yields 4.0, so any scaled tap distance up to 4.0 is
                        // accepted.
                        val clamp = maxOf(placemark.diameter, upperClampForMaybeOriginalSize)
                        if (naturalPlaceDistance > clamp) return@firstOrNull false

                        true

                    }
                    // If no placemark passes, nothing is shown.
                    if (target != null) withContext(Dispatchers.Main) {
                        // Checked again on Main, since another lookup may have shown one meanwhile.
                        if (activity.supportFragmentManager.findFragmentByTag("PlaceDetailsDialog") == null) {
                            // showNow commits the transaction synchronously, so later tag lookups
                            // find this dialog at once.
                            PlaceDetailsDialog().apply {
                                arguments = Bundle().also {
                                    it.putParcelable("place", target)
                                }
                            }.showNow(activity.supportFragmentManager, "PlaceDetailsDialog")
                        }
                    }
                }
            }
        }
    }
}
