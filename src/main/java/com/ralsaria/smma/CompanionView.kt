/*
 * Draws a vertical timetable of the route entries held by the RouteOverlay controller and turns
 * touches on its rows into map and dialog actions. onDraw lays out each entry as a fixed-height
 * row with a time label, an icon, text, pause markers and weather tokens. It also writes each
 * row's top and bottom back into the entry as starty and endy. onTouchEvent later hit-tests those
 * stored bounds, so rows can only be selected after at least one draw. The height computed while
 * drawing is kept and reported by onMeasure, so a height change causes another layout and draw
 * before the view scrolls the controller to the current row.
 */
package com.ralsaria.smma

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.search.RouteOverlay
import app.ui.PoiDetailFragment
import app.ui.TrackEditFragment
import com.ralsaria.mapslibrary.CompanionEntry
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.PointObject
import com.ralsaria.mapslibrary.PointObjectFull
import kotlin.math.roundToInt

class CompanionView : View {
    var controller: RouteOverlay? = null
    /**
     * Row hit by the last ACTION_DOWN; when set, onDraw highlights it instead of the first
     * non-negative row, and performClick acts on it.
     */
    private var selectedStop: CompanionEntry? = null
    /**
     * True from ACTION_MOVE until UP or cancel; while set, onDraw does not scroll to the current
     * row.
     */
    private var dragging = false
    private var paint = Paint()
    private val path = Path()
    /**
     * Height in pixels from the most recent draw, reported by onMeasure; it is 100 until the first
     * draw.
     */
    private var height = 100
    /**
     * Pixels per dp, set in onMeasure; every drawing offset below is a dp value multiplied by
     * this.
     */
    var scale: Float = 1.0f
    private val handler = Handler(Looper.getMainLooper())
    private var downTime: Long = 0
    private var longPressRunnable: Runnable? = null
    /**
     * POI found on ACTION_DOWN and cleared on UP or cancel, so the long-press callback only sees
     * it while the finger is still down.
     */
    private var pendingTarget: PointObjectFull?=null
    /**
     * Starts true; every completed UP outside the right strip and every cancel set it false, and
     * flushPending sets it true again. While it is true, a short press skips performClick and
     * flushPending does nothing.
     */
    private var idle: Boolean=true

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }
    /**
     * The field is cleared before the dialog is shown, so the dialog keeps its own reference to
     * the POI.
     */
    private fun flushPending() {
        if(!idle) {
            idle=true
            val dialogFragment = PoiDetailFragment()
            dialogFragment.poi = pendingTarget
            pendingTarget=null
            controller!!.activity.showFragment(dialogFragment)
        }
    }
    /**
     * Runs 500 ms after ACTION_DOWN on the main looper.
     */
    private fun onLongPressTimeout(ds: CompanionView) {
        if (ds.pendingTarget != null) {
            ds.flushPending()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (controller == null) return
        if (controller!!.entries.size == 0) return
        // A snapshot copy, so index lookups like routeList[i+1] stay consistent during this pass.
        val routeList: List<CompanionEntry> =controller!!.entries.toList()
        // Row times are shown relative to this elapsed value, in seconds.
        val startTime=controller!!.elapsedSeconds

        // PDF mode uses fixed white, black and gray in place of theme colors.
        var drawColor = if (controller!!.activity.mapView.adjustImagesForPDF) Color.WHITE else
            ContextCompat.getColor(controller!!.activity,R.color.card_background)
        var textColor = if (controller!!.activity.mapView.adjustImagesForPDF) Color.BLACK else
            ContextCompat.getColor(controller!!.activity,R.color.text_primary)
        var lineColor= if (controller!!.activity.mapView.adjustImagesForPDF) Color.GRAY else
            ContextCompat.getColor(controller!!.activity,R.color.divider)

        canvas.drawColor(drawColor)

        // d is the top y of the current row in pixels, starting 4 px down; h is the 36 dp row
        // height.
        var d = 4
        var h = (36*scale).toInt()
        val w: Int = this.width
        // lasth is the index of the last row that drew weather; current is the highlighted row, -1
        // until found.
        var lasth:Int=-999
        var current:Int=-1
        // top of the current time label
        var dh=4f
        // only the first weather row gets the extra offset
        var firstWeather=true
        for (i in routeList.indices) {
                val rs = routeList[i]
            // Type 1 entries without a positive time get no row and no updated bounds.
            if (rs.time<=0 && rs.type==1) continue
                val t=controller!!.track!!
                // Example: 3725 s becomes " 1h 02"; -20 s would read "-0h 00" and is changed to
                // "-0h 01".
                var time = t.getPauseAdjustedTime(controller!!.activity,rs.trackIndex,rs.time - startTime)
                var neg=time<0
                if(neg) time = -time
                var timetext = (if (neg) "-" else " ") +time.div(3600.0).toInt()+"h "+
                        (time.div(60.0)).toInt().rem(60).toString().padStart(2, '0')
                if(timetext=="-0h 00") timetext="-0h 01"  // gerundet
                // With a route date, the label becomes a clock time: the absolute pause-adjusted
                // time in rounded minutes is the offset, and a null result keeps the elapsed text.
                if(controller!!.activity.mapView.routeDate!=null) {
                    val routeDate = controller!!.activity.mapView.routeDate
                    if (routeDate != null)
                        timetext=GeoUtils.formatTimeWithOffset(routeDate, (t.getPauseAdjustedTime(controller!!.activity,rs.trackIndex,rs.time)/60).roundToInt()) ?: timetext
                }
                // time becomes absolute so it can be compared with the next entry; the last row
                // gets next = time + 1, which never counts as a pause.
                time=t.getPauseAdjustedTime(controller!!.activity,rs.trackIndex,rs.time)
                val next=if(i!=routeList.size-1) t.getPauseAdjustedTime(controller!!.activity,routeList[i+1].trackIndex,routeList[i+1].time) else time+1
                // This if guards the next one, so only the first qualifying row is highlighted. In
                // PDF mode no bar is drawn and current stays -1, so no auto-scroll happens.
                if(current<0)
                if((selectedStop==null && !neg) || selectedStop==rs) {
                    if(!controller!!.activity.mapView.adjustImagesForPDF) {
                        paint.reset()
                        paint.strokeCap = Paint.Cap.ROUND
                        paint.strokeWidth= h - 2f
                        paint.color=lineColor
                        canvas.drawLine(1f * 66 * scale,(d+h / 2 - 2).toFloat(),(w - h / 2).toFloat(),(d+h / 2 - 2).toFloat(),paint)

                        current=i
                    }
                }
                // One label per minute: it is drawn on the last row of a run in the same minute
                // and spans from dh to this row's bottom. Example: times 120, 150 and 200 s give
                // minutes 2, 2 and 3, so the first two rows share one label drawn at the second.
                if (    (next/60).toInt()!=(time/60).toInt()||i==routeList.size-1) {
                    paint.reset()
                    paint.color = Color.argb(102, 180, 180, 180)
                    paint.style = Paint.Style.FILL
                    path.reset()
                    path.fillType = Path.FillType.EVEN_ODD
                    path.moveTo(3f * scale, dh - scale * 1)
                    // The notch at the top only appears after the first label, since dh starts at
                    // 4.
                    if (dh > 4) path.lineTo(25f * scale, dh + 6 * scale)
                    path.lineTo(47f * scale, dh - 1f * scale)
                    path.lineTo(47f * scale, (d + h - 5 * scale).toFloat())
                    path.lineTo(25f * scale, (d + h + 2 * scale).toFloat())
                    path.lineTo(3f * scale, (d + h - 5 * scale).toFloat())
                    path.close()
                    canvas.drawPath(path, paint)
                    paint.reset()
                    paint.color =
                        if (controller!!.activity.mapView.adjustImagesForPDF) Color.BLACK else
                        ContextCompat.getColor(this.context,R.color.text_primary)
                    paint.textSize = 12f * scale
                    canvas.drawText(timetext, 6f * scale, dh + 22 * scale, paint)
                    // d is still this row's top here, so dh becomes this row's bottom.
                    dh = (d + h).toFloat()
                }
                paint.reset()


                // The icon is scaled into a 30 dp box between x = 50 and 80 dp.
                if (rs.icon != null) {
                    val rSrc = Rect(0, 0, rs.icon!!.width - 1, rs.icon!!.height - 1)
                    val rDst = Rect(
                        (50 * scale).toInt(),
                        (d + 1 * scale).toInt(),
                        (80*scale).toInt(),
                        (d + 1 + 30 * scale).toInt()
                    )
                    canvas.drawBitmap(rs.icon!!, rSrc, rDst, paint)
                }
                    paint.color = textColor;
                paint.textSize = 15f * scale
                // Without detail text the title sits lower in the row.
                val textY = d + (if (rs.textdetail == "") 23 else 15) * scale
                canvas.drawText(
                    rs.text,
                    85f * scale,
                    textY,
                    paint
                )
                paint.color= Color.argb(255, 128, 128, 128);
                paint.textSize = 12f * scale
                canvas.drawText(rs.textdetail, 85f * scale, (d + 30 * scale).toFloat(), paint)
                // These bounds are what onTouchEvent hit-tests; a pause gap after endy belongs to
                // no row.
                rs.starty=d.toFloat()
                d += h
                rs.endy=d.toFloat()
                // A gap over 600 s adds three dots and 24 dp to both d and dh, so the next label
                // starts below the gap.
                if(next-time>600) { // Pausen
                    paint.color = Color.argb(102,180,180,180)
                    canvas.drawCircle(24f*scale,d+5f*scale,3f * scale,paint)
                    canvas.drawCircle(24f*scale,d+15f*scale,3f * scale,paint)
                    canvas.drawCircle(24f*scale,d+25f*scale,3f * scale,paint)
                    d+=(24*scale).toInt()
                    dh+=(24*scale).toInt()
                }
                val wx=rs.weather

                // A row right after one that showed weather shows none, so in a run of weather
                // rows at most every other one is drawn.
                if ((wx != null) && !controller!!.activity.mapView.adjustImagesForPDF && i!=lasth+1) {
                    // Tokens: "[n]" is a drawable resource id, "#n" a color int that may be
                    // negative, "$text" text up to the next $, [, ], # or |, and "|" a line break.
                    val pattern = "\\[\\d+]|#-?\\d+|\\$[^$\\[\\]#|]+|[|]".toRegex()
                    // tokens are laid out from right to left
                    val words = pattern.findAll(wx).map {it.value}.toList().reversed()
                    val right=w-10f*scale
                    // j is the baseline, 40 dp below the title; each "|" moves it up 16 dp and
                    // resets x to the right edge, so the string's last line is drawn lowest.
                    var j=textY+40*scale
                    val jr=16*scale
                    var rightj=right
                    val shown=ArrayList<Int>()
                    var colorActive=textColor
                    // Only the first weather block is pushed down by 30 dp.
                    val shift=if(firstWeather) 30 else 0
                    for (token in words) {
                        if(token =="|") {
                            j -= jr
                            rightj = right
                            continue
                        } else if (token.contains("#")) {
                            val ai=token.substringAfter("#")
                            val cc=ai.toIntOrNull()
                            if(cc!=null) colorActive=cc
                            else colorActive=textColor
                        } else if (token.contains("$")) {
                            paint.reset()
                            val onlyText=token.substringAfter("$")
                            paint.color=colorActive
                            paint.textSize = 12f * scale
                            val lw=paint.measureText(onlyText)
                            canvas.drawText(onlyText, rightj-lw, j+shift*scale, paint)
                            rightj-=lw
                            colorActive=textColor
                        } else if (token.contains("[")) {
                            val codeschick=token.substringAfter("[")
                            val code=codeschick.substringBefore("]").toIntOrNull()
                            // Each resource id is drawn at most once per entry.
                            if(code!=null && !shown.contains(code)) {
                                shown.add(code)
                                var dr = ContextCompat.getDrawable(controller!!.activity,code)
                                if (dr != null) {
                                    // The 20 dp square icon is right-aligned at rightj with its
                                    // bottom on the baseline.
                                    val ice=(20*scale).toInt()
                                    dr.setBounds(0, 0, ice, ice)
                                    rightj-=ice
                                    canvas.save()
                                    canvas.translate(rightj.toFloat(), j-ice+shift*scale)
                                    dr.draw(canvas)
                                    canvas.restore()
                                }
                            }
                        }

                    }
                    lasth=i
                    firstWeather=false
                }
            }
        // A new height triggers a layout, and scrolling waits for a later draw whose height
        // matches.
        val newheight = d + (6 * scale).toInt()
            if (newheight != height) {
                height = newheight
                requestLayout()
            } else {
                if (current>=0 && !dragging) this.controller!!.scrollToEntry(current,routeList.toMutableList())
            }
        }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY)
        // Set here, before onDraw uses it.
        scale = GeoUtils.dpToPx(1f, this.context)
        if (controller == null) {
            setMeasuredDimension(100, height)
        } else {
            var w: Int = controller!!.activity.mapView.width
            // Width is capped at 500 dp: with scale 2, a 1200 px map is 600 dp, so 1000 px is
            // used; an 800 px map keeps 800 px.
            val widthPx = if (w / scale > 500) (500 * scale).toInt() else w
            setMeasuredDimension(widthPx, height)
            controller!!.activity.mapView.requestLayout()
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis()
            // Prüfen, ob nach LONG_PRESS_TIMEOUT keine UP-Event kam
            longPressRunnable = Runnable{onLongPressTimeout(this)}
            // The callback is posted before the null check below, so it is also posted without a
            // controller; it only acts when pendingTarget is set.
            handler.postDelayed(longPressRunnable!!,500)
        }
        if (ev == null || controller == null) {
            return true
        }
        if (ev.action == MotionEvent.ACTION_DOWN) {
            var y0 = ev.y
            var pOnMap:PointObject?
            neu@ for(d in controller!!.entries) {
                if(y0>d.starty && y0<d.endy) {
                    selectedStop=d
                    // pendingTarget comes from the first map object collection holding a label
                    // with the entry's pointObjectID.
                    alle@ for(dd in controller!!.activity.mapView.mapObjectsList) {
                        pOnMap=null
                        for (l in dd.value.labels) {
                            if (l.id == d.pointObjectID) {
                                pOnMap=l
                                break
                            }
                        }
                        if(pOnMap!=null) {
                            pendingTarget=dd.value.getPoi(pOnMap.id)
                            break@alle
                        }
                    }
                }
            }


            return true
        }
        if (ev.action == MotionEvent.ACTION_MOVE) {
            // Lets an enclosing scroll container take over the gesture.
            parent.requestDisallowInterceptTouchEvent(false)
            dragging=true
            return true
        }

        if(ev.action == MotionEvent.ACTION_UP) {
            // Cleared first so a long-press callback that is already due cannot open the POI
            // dialog after release.
            pendingTarget = null
            dragging=false
            if (System.currentTimeMillis() - downTime <=500) { // Nur bei Short Press
                if(!idle) performClick()

            }
            longPressRunnable?.let {
                handler.removeCallbacks(it)
                longPressRunnable = null
                pendingTarget = null
            }
            val parent=controller!!.activity
            parent.onCompanionTouchReleased()
            // Releases within 70 dp of the right edge return before the selection is cleared and
            // before idle changes.
            if (ev.x > width-70*scale) {
                return true
            }
            if(!idle) {
                selectedStop = null
            }
        // Later presses can now reach performClick and the long-press dialog.
        idle=false
            return true
        }
        // Same reset as UP, but without a click or the activity notification.
        if(ev.action == MotionEvent.ACTION_CANCEL || ev.action == MotionEvent.ACTION_OUTSIDE) {
            dragging=false
            if(!idle) {
                selectedStop = null
            }
            idle=false
            longPressRunnable?.let {
                handler.removeCallbacks(it)
                longPressRunnable = null
                pendingTarget = null
            }
        }
        return true
    }
    override fun performClick(): Boolean {
            // Without a selection only the base click handling runs.
            if (selectedStop!=null) {
                val pagerAdapter=controller!!
                pagerAdapter.activity.mapView.center = selectedStop!!.coor
                val dialogFragment = TrackEditFragment()
                dialogFragment.track = pagerAdapter.track!!
                dialogFragment.companionShown = true
                dialogFragment.routeOptionIndex = selectedStop!!.trackIndex
                // The editor is not opened again when the container already holds a
                // TrackEditFragment, though the map is still centered.
                if(pagerAdapter.activity.supportFragmentManager.findFragmentById(R.id.flowMessageListFragment) !is TrackEditFragment)
                    pagerAdapter.activity.showFragment(dialogFragment)

            }
            super.performClick()
            return true
    }
}
