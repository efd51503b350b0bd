/*
 * Returns a PlaceViewModel for one placemark whatever class is asked for, so the unchecked cast
 * holds only for PlaceViewModel requests.
 */
package app.dravaza.map

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Makes the [PlaceViewModel] of one placemark. */
class PlaceViewModelFactory(private val app: Application, private val place: Placemark) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PlaceViewModel(app, place) as T
}
