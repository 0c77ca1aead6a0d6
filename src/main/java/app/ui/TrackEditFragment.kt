package app.ui

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.data.Track
import app.weather.WeatherReport
import com.ralsaria.mapslibrary.GeoUtils
import java.util.Date

class TrackEditFragment {
    /**
     * The callbacks hold a reference to the owner and read its current state only when invoked.
     */
    private class InvalidateTrackAction(private val owner: TrackEditFragment) : () -> Unit {

        override fun invoke() {
            owner.trackGraphView.invalidate()
        }
    }

    private class WeatherUpdateAction(
        private val isFuture: Boolean,
        private val owner: TrackEditFragment
    ) : () -> Unit {

        /**
         * A future track with calibration fetches weather for the track. A past one refreshes only
         * in mode 2. Without calibration the weather icon is hidden. The graph is redrawn in every
         * case.
         */
        override fun invoke() {
            if (isFuture && WeatherReport.isCalibrationActive(owner.mainActivity.prefs)) {
                owner.updateWeatherForTrack(owner.track)
            } else if (!isFuture && WeatherReport.isCalibrationActive(owner.mainActivity.prefs)) {
                if (owner.mainActivity.mode == 2) owner.mainActivity.refreshWeather(true)
            } else owner.weatherIcon.visibility = View.GONE
            owner.trackGraphView.invalidate()
        }
    }

    private class DateSelectedHandler(private val owner: TrackEditFragment) : (Date) -> Unit {

        override fun invoke(selectedDate: Date) {
            owner.track.shiftTimestamps(selectedDate.time)
            owner.clearWeather()
            // Read after shiftTimestamps so the new time is used. Throws NoSuchElementException if
            // the track has no points.
            val isFuture = owner.track.trackPoints.last().timestamp > System.currentTimeMillis()
            owner.track.addShadesInBackground(
                owner.mainActivity, owner.track, WeatherUpdateAction(isFuture, owner)
            )
            owner.mainActivity.mapView.routeDate = selectedDate
            owner.dateDisplay.text = GeoUtils.formatDateTime(selectedDate)
            owner.trackGraphView.invalidate()
            owner.track.modifiedCoors = true
            owner.saveEnabled = true
        }
    }

    private class DelegateAddAction(private val owner: TrackEditFragment, private val track: Track?) : () -> Unit {

        override fun invoke() {
            owner.mainActivity.mapView.delegate.addTrack(track)
        }
    }

    private class DelegateResetAction(private val owner: TrackEditFragment) : () -> Unit {

        override fun invoke() {
            owner.mainActivity.mapView.delegate.reset()
        }
    }

    private class ProgressListener(private val valueLabel: TextView, private val owner: TrackEditFragment) :
        SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // The label shows progress + 1, so 0 displays "1". The track is marked modified even
            // when fromUser is false.
            valueLabel.text = (progress + 1).toString()
            owner.track.modifiedTrack = true
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }
}
