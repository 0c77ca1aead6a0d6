/*
 * A ConstraintLayout that keeps a queue of status messages and shows only the one at its head,
 * with delete, done, close, menu and date buttons that call that message's own callbacks. Each
 * public mutator posts its work to the main looper, finds the message by id, swaps in a data-class
 * copy at the same index and calls refreshView, which redraws from the head alone. The queue is
 * re-sorted by descending priority only when showMessage adds a new entry. A bottom-sheet date and
 * time picker can either write the chosen time into the map buffer's sun date and redraw the
 * shadows, or hand it to a caller. The messageBarRefresher runnable is posted on the shared
 * handler when the view is attached and removed when it is detached.
 */
package app.ui

import androidx.core.graphics.drawable.DrawableCompat
import app.weather.LoadingOverlay
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.R
import app.util.ColorResolver
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.sql.Timestamp
import java.util.Calendar
import java.util.Date

class StatusMessageBar(context: Context, mapView: com.ralsaria.mapslibrary.MapView) : ConstraintLayout(context) {

    /**
     * Index 0 is the message on screen and the one every button acts on; after each insertion it
     * is kept in descending priority order.
     */
    val statusMessageQueue = mutableListOf<StatusMessage>()

    private lateinit var mapView: MapView

    /**
     * Kotlin runs initializers in the order they appear, so this block runs before handler and
     * messageBarRefresher exist; initViews must not use either of them.
     */
    init {
        this.mapView = mapView
        initViews(context)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val messageBarRefresher = MessageBarRefresher(this, handler)

    /**
     * -100 means "not yet measured"; getHeightOfMessageBar swaps it for the measured height plus
     * 30 after the first layout pass.
     */
    var messageBarHeight = -100

    lateinit var msgConstraint: ConstraintLayout

    /**
     * Because the layout is inflated with this as its root, inflate returns this view itself, so
     * msgView is the bar.
     */
    lateinit var msgView: View
    private lateinit var msgText: TextView
    private lateinit var msgDelete: ImageButton
    private lateinit var msgClose: ImageButton
    private lateinit var msgDone: ImageButton
    private lateinit var msgMenu: ImageButton
    lateinit var msgDatePicker: TextView

    /**
     * Immutable; a field is changed by replacing the queued entry with copy(), which keeps its
     * place in the queue.
     */
    data class StatusMessage(

        val id: String, // Unique message identifier
        val priority: Int, // Message priority: higher value = higher precedence
        val text: String,  // Message text to display
        val subText: String? = null, // Message sub text to display
        val deleteCallback: (() -> Unit)? = null, // Callback to delete message
        val closeCallback: (() -> Unit)? = null, // Callback to close message
        val doneCallback: (() -> Unit)? = null, // Callback for save / done
        val menuCallback: (() -> Unit)? = null,   // Optional callback action
        val datePickerCallback: ((Date) -> Unit)? = null,   // Optional callback action
        val showSpinner: Boolean = false, // Whether to show a loading spinner for this message
        val expiry: Timestamp = Timestamp(0L) // Expiry time of the message

    )

    class PriorityComparator : Comparator<StatusMessage> {
        override fun compare(a: StatusMessage, b: StatusMessage): Int {
            // Reversed arguments give descending order, so priorities 1, 5, 3 sort to 5, 3, 1; the
            // stable sort leaves equal priorities in insertion order.
            return b.priority.compareTo(a.priority)
        }
    }

    /**
     * Posted to the main looper so the queue is only touched on the UI thread; an unknown id is
     * ignored and nothing is redrawn.
     */
    fun setMenuCallback(
        id: String,
        callback: (() -> Unit)?
    ) {

        Handler(Looper.getMainLooper()).post {
            val index = statusMessageQueue.indexOfFirst { it.id == id }
            if (index != -1) {
                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(menuCallback = callback)
                refreshView()
            }
        }

    }

    /**
     * With reset the picker starts from the map buffer's sun date and the result is written back
     * into the map; otherwise it starts at targetDate, or at now when that is null, and the result
     * goes only to onTimePicked.
     */
    fun showDateTimePicker(
        mapView: MapView,
        reset: Boolean = false,
        targetDate: Date? = null,
        enableLivePreview: Boolean = true,
        onTimePicked: ((Date) -> Unit)? = null
    ) {

        var dialog = BottomSheetDialog(context)

        val view = View.inflate(context, R.layout.date_time_picker, null)
        dialog.setContentView(view)

        val btnLive = view.findViewById<Button>(R.id.btn_live)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)

        btnConfirm.setTextColor(ColorResolver.resolve(context, R.color.button_text))
        btnLive.setTextColor(ColorResolver.resolve(context, R.color.button_text))

        // Configure the pickers from the initial date
        if (reset) {

            // Mode 0 reads mapBuffer!!.computeSunDate, so reset needs a non-null map buffer.
            configureDateTimePicker(mapView, view, 0, null, enableLivePreview)

        } else {

            if (targetDate != null) {

                configureDateTimePicker(mapView, view, 2, targetDate, enableLivePreview)

            } else {

                configureDateTimePicker(mapView, view, 3, null, enableLivePreview)

            }

        }

        // Live ignores whatever the pickers show and loads the current time, rounded down to five
        // minutes.
        btnLive.setOnClickListener {

            val calendar = configureDateTimePicker(mapView, view, 3, null, enableLivePreview)

            if (reset) {

                mapView.mapBuffer!!.computeSunDate = calendar.timeInMillis
                msgDatePicker.text = GeoUtils.formatDateTime(Date(mapView.mapBuffer!!.computeSunDate))

                // Both shadow overlays are cleared before the redraw so it does not reuse shadows
                // worked out for the old time.
                mapView.mapBuffer!!.temporaryshadowOverlay.clear()
                mapView.mapBuffer!!.shadowOverlay.clear()
                mapView.redrawMapBuffer(reason = "ShadowCalc set time to: ${GeoUtils.formatDateTime(Date(mapView.mapBuffer!!.computeSunDate))}")

            } else {

                onTimePicked?.invoke(calendar.time)

            }

            dialog.dismiss()

        }

        btnConfirm.setOnClickListener {

            // Mode 1 reads the date and time the user has set on the pickers.
            val calendar = configureDateTimePicker(mapView, view, 1, null, enableLivePreview)

            if (reset) {

                mapView.mapBuffer!!.computeSunDate = calendar.timeInMillis
                msgDatePicker.text = GeoUtils.formatDateTime(Date(mapView.mapBuffer!!.computeSunDate))

                mapView.mapBuffer!!.temporaryshadowOverlay.clear()
                mapView.mapBuffer!!.shadowOverlay.clear()
                mapView.redrawMapBuffer(reason = "ShadowCalc set time to: ${GeoUtils.formatDateTime(Date(mapView.mapBuffer!!.computeSunDate))}")

            } else {

                onTimePicked?.invoke(calendar.time)

            }

            dialog.dismiss()

        }

        dialog.show()

    }

    //Mode 0: map buffer sun date, 1: Picker, 2: Set Date, other: Now
    private fun configureDateTimePicker(
        mapView: MapView,
        view: View, mode: Int, targetDate: Date?,
        enableLivePreview: Boolean
    ): Calendar {

        // Every mode writes its time into the pickers and then reads it back, so the returned time
        // always matches what is shown, apart from the past-time clamp below.
        val dp = view.findViewById<DatePicker>(R.id.date_picker)
        val tpHour = view.findViewById<NumberPicker>(R.id.hour_picker)
        val tpMinute = view.findViewById<NumberPicker>(R.id.minute_picker)

        val calendar = Calendar.getInstance()

        when (mode) {

            // The minute picker holds an index from 0 to 11, so index 7 becomes minute 35.
            1 -> {

                val hour = tpHour.value
                val minuteIndex = tpMinute.value
                val minute = minuteIndex * 5

                val day = dp.dayOfMonth
                val month = dp.month
                val year = dp.year

                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)

            }

            // A null targetDate leaves the calendar at the current time from getInstance.
            2 -> {

                targetDate?.let {
                    calendar.timeInMillis = it.time
                }

            }

            // computeSunDate is milliseconds since the epoch.
            0 -> {

                val day = mapView.mapBuffer!!.computeSunDate
                calendar.timeInMillis = day

            }

            else -> {

                calendar.timeInMillis = System.currentTimeMillis()

            }

        }

        var dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        var monthOfYear = calendar.get(Calendar.MONTH)
        var year = calendar.get(Calendar.YEAR)
        var hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        var minuteOfHour = calendar.get(Calendar.MINUTE)

        dp.updateDate(year, monthOfYear, dayOfMonth)

        tpHour.minValue = 0
        tpHour.maxValue = 23
        tpHour.value = hourOfDay

        // Twelve labels, 00, 05 through 55, one for each index from 0 to 11.
        val minuteTexts = (0 until 60 step 5).map {it.toString().padStart(2, '0') }

        tpMinute.minValue = 0
        tpMinute.maxValue = 11
        tpMinute.displayedValues = minuteTexts.toTypedArray()
        // Integer division rounds down to the step, so 14:37 shows as index 7, label 35.
        tpMinute.value = minuteOfHour / 5

        // Reading the pickers back picks up the rounding, so 14:37 comes back as 14:35.
        dayOfMonth = dp.dayOfMonth
        monthOfYear = dp.month
        year = dp.year

        hourOfDay = tpHour.value

        val minuteIndex = tpMinute.value
        minuteOfHour = minuteIndex * 5

        // Without live preview no past time is allowed: the date picker's minimum becomes now.
        if (enableLivePreview == false) {

            val minDate = Calendar.getInstance()

            dp.minDate = minDate.timeInMillis

            val pickedTime = Calendar.getInstance()
            pickedTime.set(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour)

            // An earlier pick is replaced with the current time, minutes not rounded; the clamped
            // value goes only into the returned calendar and the pickers keep their old display.
            if (pickedTime.before(minDate)) {

                year = minDate.get(Calendar.YEAR)
                monthOfYear = minDate.get(Calendar.MONTH)
                dayOfMonth = minDate.get(Calendar.DAY_OF_MONTH)
                hourOfDay = minDate.get(Calendar.HOUR_OF_DAY)
                minuteOfHour = minDate.get(Calendar.MINUTE)

            }

        }

        val currentCalendar = Calendar.getInstance()
        currentCalendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour)
        // Seconds and milliseconds are zeroed so the result falls exactly on the picked minute.
        currentCalendar.set(Calendar.SECOND, 0)
        currentCalendar.set(Calendar.MILLISECOND, 0)

        return currentCalendar

    }

    private fun initViews(
        context: Context?
    ) {

        val msgView = inflate(context, R.layout.status_message_bar, this)
        this.msgView = msgView

        msgConstraint = msgView.findViewById(R.id.msg_constraint)

        msgText = msgView.findViewById(R.id.msg_text)
        msgDelete = msgView.findViewById(R.id.msg_delete)
        msgClose = msgView.findViewById(R.id.msg_close)
        msgDone = msgView.findViewById(R.id.msg_done)
        msgMenu = msgView.findViewById(R.id.msg_menu)
        msgDatePicker = msgView.findViewById(R.id.msg_date_picker)

        // Each button acts on whatever message is at the head when it is clicked; with an empty
        // queue a click does nothing.
        msgDelete.setOnClickListener {

            if (statusMessageQueue.isNotEmpty()) {

                statusMessageQueue[0].deleteCallback?.invoke()

            }

        }

        msgClose.setOnClickListener {

            if (statusMessageQueue.isNotEmpty()) {

                statusMessageQueue[0].closeCallback?.invoke()

            }

        }

        msgDone.setOnClickListener {

            if (statusMessageQueue.isNotEmpty()) {

                statusMessageQueue[0].doneCallback?.invoke()

            }

        }

        msgMenu.setOnClickListener {

            if (statusMessageQueue.isNotEmpty()) {

                statusMessageQueue[0].menuCallback?.invoke()

            }

        }

        // The callback is passed the time of the click, not the time shown on the label.
        msgDatePicker.setOnClickListener {

            if (statusMessageQueue.isNotEmpty()) {

                statusMessageQueue[0].datePickerCallback?.invoke(Date())

            }

        }

    }

    /**
     * A duration of 5000 gives a timestamp five seconds after the call.
     */
    private fun createExpiry(durationMillis: Long): Timestamp {
        return Timestamp(System.currentTimeMillis() + durationMillis)
    }

    /**
     * An existing id is never re-added or re-prioritised; only its text is updated, through
     * another posted runnable, so the change shows one main-loop turn later.
     */
    fun showMessage(id: String, priority: Int, text: String) {

        Handler(Looper.getMainLooper()).post {

            val existingMessage = statusMessageQueue.find { it.id == id }

            if (existingMessage != null) {

                if (existingMessage.text != text) {

                    setMessageText(id, text)

                }

                return@post

            }

            val newMessage = StatusMessage(id = id, priority = priority, text = text)

            statusMessageQueue.add(newMessage)

            // Sorting after the add lets a higher-priority message replace the one on screen at
            // once.
            if (statusMessageQueue.size > 1) {

                statusMessageQueue.sortWith(PriorityComparator())

            }

            refreshView()

        }

    }

    /**
     * True when any queued message has this id, whether or not it is the one shown.
     */
    fun hasMessage(id: String): Boolean {

        return statusMessageQueue.isNotEmpty() && statusMessageQueue.any { it.id == id }

    }

    fun isFirstMessage(id: String): Boolean {
        return statusMessageQueue.firstOrNull()?.id == id
    }

    /**
     * Returns an empty string when no message is queued.
     */
    fun getFirstIdOfMessageBar(): String {
        return if (statusMessageQueue.isEmpty()) "" else statusMessageQueue[0].id
    }

    /**
     * The first call, before any layout, returns -100 and only registers a listener; later calls
     * get the measured height plus 30.
     */
    fun getHeightOfMessageBar(): Int {

        if (messageBarHeight != -100) {

            return messageBarHeight

        }

        msgView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {

                val height = msgView.getHeight() // Get the measured height
                // The 30 is added to the measured height of the bar.
                messageBarHeight = height + 30

                // The listener runs once; afterwards the cached value short-circuits every call.
                msgView.viewTreeObserver.removeOnGlobalLayoutListener(this) // Remove listener after getting height

            }

        })

        return messageBarHeight

    }

    /**
     * Only the first message with the given id is removed; if none matches, the view is not
     * refreshed.
     */
    fun removeMessage(id: String) {

        Handler(Looper.getMainLooper()).post {

            val iterator = statusMessageQueue.iterator()

            var index = 0

            while (iterator.hasNext()) {

                val message = iterator.next()

                if (message.id == id) {

                    // index counts the iterator's position, so it points at the matched element.
                    statusMessageQueue.removeAt(index)

                    refreshView()

                    // Leaving the loop right after removeAt keeps the iterator from being advanced
                    // on a list that has changed.
                    break

                }

                index++

            }

        }

    }

    /**
     * As with the other setters, a null callback is allowed and hides the matching button on the
     * next refresh.
     */
    fun setDeleteCallback(
        id: String,
        callback: (() -> Unit)?
    ) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {

                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(deleteCallback = callback)

                refreshView()

            }

        }

    }

    fun setDoneCallback(
        id: String,
        callback: (() -> Unit)?
    ) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {

                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(doneCallback = callback)

                refreshView()

            }

        }

    }

    fun setCloseCallback(
        id: String,
        callback: (() -> Unit)?
    ) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {

                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(closeCallback = callback)

                refreshView()

            }

        }

    }

    fun setDatePickerCallback(
        id: String,
        callback: ((Date) -> Unit)?
        ) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {

                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(datePickerCallback = callback)

                // A sun date of 0 leaves the label as it was; a null mapBuffer throws here.
                if (mapView.mapBuffer!!.computeSunDate != 0L) {

                    msgDatePicker.text = GeoUtils.formatDateTime(Date(mapView.mapBuffer!!.computeSunDate))

                }

                refreshView()

            }

        }

    }

    /**
     * The expiry is measured from the moment the runnable runs, not from the call.
     */
    fun setMessageExpiry(
        id: String,
        durationMillis: Long
    ) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {

                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(expiry = createExpiry(durationMillis))

                refreshView()

            }

        }

    }

    fun setMessageText(id: String, text: String) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {

                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(text = text)

                refreshView()

            }

        }

    }

    /**
     * A non-null subText switches refreshView to the two-line layout, even when text is empty.
     */
    fun setMessageAndSubText(id: String, text: String, subText: String?) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {

                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(text = text, subText = subText)

                refreshView()

            }

        }

    }

    /**
     * Only takes effect while the message has no menu callback; a menu callback takes precedence
     * over the spinner.
     */
    fun setShowSpinner(id: String, show: Boolean) {

        Handler(Looper.getMainLooper()).post {

            val index = statusMessageQueue.indexOfFirst { it.id == id }

            if (index != -1) {
                val msg = statusMessageQueue[index]
                statusMessageQueue[index] = msg.copy(showSpinner = show)

                refreshView()

            }

        }

    }

    override fun onAttachedToWindow() {

        super.onAttachedToWindow()

        // The refresher runs only while the bar is attached to a window.
        handler.post(messageBarRefresher)

    }

    override fun onDetachedFromWindow() {

        super.onDetachedFromWindow()

        handler.removeCallbacks(messageBarRefresher)

    }

    /**
     * Only the head message is drawn; the others wait until it is removed or outranked.
     */
    private fun refreshView() {

        if (statusMessageQueue.size == 0) {

            msgConstraint.visibility = View.GONE

        } else {

            val message = statusMessageQueue[0]

            // The spinner takes the menu button's place.
            if (message.menuCallback == null && message.showSpinner) {

                // The drawable is replaced only if it is not already animating, so refreshing
                // again does not restart the spinner.
                if ((msgMenu.drawable is Animatable) == false) {

                    msgMenu.setImageDrawable(LoadingOverlay.getProgressDrawable(msgMenu.context))

                    DrawableCompat.setTint(msgMenu.drawable, Color.BLACK)

                    (msgMenu.drawable as? Animatable)?.start()

                    msgMenu.visibility = VISIBLE

                }

            } else {

                // When a spinner is requested alongside a menu callback, neither branch runs and
                // the menu button keeps its current drawable.
                if (!message.showSpinner) {

                    msgMenu.setImageDrawable(ColorResolver.getDrawable(context, R.drawable.ic_menu))
                    // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                    // shift.
                    msgMenu.visibility = if (message.menuCallback != null) VISIBLE else INVISIBLE

                }

            }

            msgConstraint.visibility = View.VISIBLE

            // Single-line mode shrinks the font one step for every 8 characters: 30 characters
            // fall past 24 and get 17, 50 get 14, and 8 or fewer get 20.
            if (message.text.isNotEmpty() && message.subText == null) {

                msgText.visibility = VISIBLE
                msgText.setLines(1)

                msgText.text = message.text

                msgText.textSize = if (message.text.length > 48) 14f else
                    if (message.text.length > 40) 15f else
                        if (message.text.length > 32) 16f else
                            if (message.text.length > 24) 17f else
                                if (message.text.length > 16) 18f else
                                    if (message.text.length > 8) 19f else
                                        20f

            } else if (message.subText != null) {

                // Two lines: the text, a newline, then the subText, at a fixed 14.
                msgText.visibility = VISIBLE
                msgText.setLines(2)

                val spannable = SpannableStringBuilder()
                spannable.append(message.text)
                spannable.append("\n")
                spannable.append(message.subText)

                msgText.text = spannable

                msgText.textSize = 14f

            } else {

                // Empty text with no subText hides the text view entirely.
                msgText.visibility = GONE

            }

            msgDatePicker.visibility = if (message.datePickerCallback != null) VISIBLE else GONE

            // Only one action button is shown, with delete first, then done, then close.
            if (message.deleteCallback != null) {

                msgDelete.visibility = VISIBLE
                msgDone.visibility = GONE
                msgClose.visibility = GONE

            } else if (message.doneCallback != null) {

                msgDelete.visibility = GONE
                msgDone.visibility = VISIBLE
                msgClose.visibility = GONE

            } else if (message.closeCallback != null) {

                msgDelete.visibility = GONE
                msgDone.visibility = GONE
                msgClose.visibility = VISIBLE

            } else {

                msgDelete.visibility = GONE
                msgDone.visibility = GONE
                // With no callback the close slot stays INVISIBLE so the other views keep their
                // positions.
                msgClose.visibility = INVISIBLE

            }

        }

        // Requests a redraw of the bar after the visibility and text changes above.
        invalidate()

    }

}
