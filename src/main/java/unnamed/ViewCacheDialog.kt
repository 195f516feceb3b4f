package unnamed

import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

open class ViewCacheDialog : BaseFragment() {

    /**
     * Emptied in onDestroyView, so cached views never outlive the fragment's view.
     */
    val views = mutableMapOf<Int, View>()

    override fun show(manager: FragmentManager, tag: String?) {
        val ft: FragmentTransaction = manager.beginTransaction()
        // Adds only when no fragment holds this tag, so repeated calls do not stack duplicates.
        if (manager.findFragmentByTag(tag) == null) {
            ft.add(this, tag)
            ft.commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    open fun clearViews() {
        views.clear()
    }
}
