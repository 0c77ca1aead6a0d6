package app.ui

import androidx.fragment.app.Fragment

/**
 * Base of content pages that TipController shows no tip for.
 */
open class ContentFragment : Fragment()
