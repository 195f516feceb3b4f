/*
 * An empty open DialogFragment subclass that other dialog fragments can extend.
 */
package unnamed

import androidx.fragment.app.DialogFragment

open class BaseFragment : DialogFragment()
