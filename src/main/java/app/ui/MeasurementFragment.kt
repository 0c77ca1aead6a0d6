/*
 * Shows measurement text in the host MapActivity's bottom sheet, with pause/resume and stop
 * buttons that call the activity's mapView. showMeasurement writes to a view found in
 * onCreateView, so calling it before the view exists throws UninitializedPropertyAccessException.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R

class MeasurementFragment : Fragment() {


    private var firstParam: String? = null
    private var secondParam: String? = null

    private lateinit var textView : TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional; with none, both params stay null.
        arguments?.let {
            firstParam = it.getString("param1")
            secondParam = it.getString("param2")
        }
        
    }

    fun showMeasurement(measurement : String) {
        textView.text = measurement
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutIds.fragment_measurement, container, false);
        // Each handler casts the host activity when clicked, so the fragment needs a MapActivity
        // host.
        view.findViewById<Button>(R.id.pause_resume_button).setOnClickListener { onPauseResumeClicked(it) }
        view.findViewById<ImageButton>(R.id.stop_button).setOnClickListener { onStopClicked(it) }

        textView = view.findViewById(R.id.measurement_text)

        return view
    }

    companion object

    private fun onPauseResumeClicked(view: View) {
        (activity as MapActivity).mapView.pauseResumeMeasuring()
    }

    /**
     * Only stop changes the sheet state; pause/resume leaves the sheet as it is.
     */
    private fun onStopClicked(view: View) {
        (activity as MapActivity).mapView.stopMeasuring()

        (activity as MapActivity).bottomSheetBehavior.setState(5)

    }
}
