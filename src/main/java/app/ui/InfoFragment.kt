/*
 * Shows mainText and subText in the host MapActivity's bottom sheet; callers set both before the
 * view is created. If mainText is unset the sheet goes to state 5, and otherwise the texts are
 * shown and the sheet goes to state 3.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope

class InfoFragment : Fragment(), CoroutineScope by CoroutineScope(Dispatchers.IO) {


	private lateinit var mainActivity : MapActivity
	lateinit var titleTextView : TextView
	private lateinit var infoTextView : TextView


	lateinit var mainText : String
	lateinit var subText : String


	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		
		mainActivity = activity as MapActivity

		val rootView = inflater.inflate(LayoutIds.fragment_info, container, false)
		// Without mainText the text views are never looked up, so onViewCreated returns before
		// touching them. If mainText is set, subText must be set too, or reading it throws
		// UninitializedPropertyAccessException.
		if (!::mainText.isInitialized) return rootView

		infoTextView = rootView.findViewById(R.id.info_text)
		titleTextView = rootView.findViewById(R.id.title_text)

		titleTextView.visibility = View.GONE

		return rootView;
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		if (!::mainText.isInitialized) {
			mainActivity.bottomSheetBehavior.setState(5)
			return
		}

		titleTextView.text = mainText
		infoTextView.text = subText

		mainActivity.bottomSheetBehavior.setState(3)

	}


}
