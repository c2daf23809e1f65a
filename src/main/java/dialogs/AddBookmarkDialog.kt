/*
 * Shows a dialog for choosing the group a service at a stop is bookmarked into, with the group
 * names as radio buttons. The host registers callbacks through the setters. While the dialog is
 * shown, the host calls updateGroups or selectGroup to change it, and each rebuilds the buttons
 * from groupNames and selectedIndex. The add button passes the current selectedIndex to the
 * group-selected callback.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop

/**
 * Asks which group a service at a stop is bookmarked to: the groups as a single choice, with
 * buttons for a new group, cancel and add.
 */
class AddBookmarkDialog(private val service: Service,
                        private val stop: Stop,
                        private var groupNames: Array<String>,
                        private var selectedIndex: Int) : DialogFragment() {
    private var onNewGroup: (() -> Unit)? = null
    private var onGroupSelected: ((Int) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    private var groupsRadioGroup: RadioGroup? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_bookmark, null)
        view.findViewById<TextView>(R.id.addBookmarkMessage).text =
            getString(R.string.add_bookmark_message, service.name, stop.name)
        groupsRadioGroup = view.findViewById(R.id.groupsRadioGroup)
        showGroups()
        view.findViewById<Button>(R.id.newGroupButton).setOnClickListener { onNewGroup?.invoke() }
        view.findViewById<Button>(R.id.cancelButton).setOnClickListener { onCancel?.invoke() }
        view.findViewById<Button>(R.id.addButton).setOnClickListener { onGroupSelected?.invoke(selectedIndex) }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_bookmark)
            .setView(view)
            .create()
    }

    private fun showGroups() {
        // Before onCreateDialog sets groupsRadioGroup this returns early, and the stored names and
        // index are applied when the dialog is created.
        val radioGroup = groupsRadioGroup ?: return
        // The listener is detached first, so that rebuilding and re-checking the buttons does not
        // overwrite selectedIndex.
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.removeAllViews()
        groupNames.forEachIndexed { index, name ->
            val button = RadioButton(radioGroup.context)
            // Ids are index + 1, so the third group gets id 3, and the change listener subtracts 1
            // to get back index 2.
            button.id = index + 1
            button.text = name
            radioGroup.addView(button)
        }
        // An index outside the list, such as -1, leaves no button checked but stays in
        // selectedIndex, and the add button still passes it on.
        if (selectedIndex in groupNames.indices) radioGroup.check(selectedIndex + 1)
        radioGroup.setOnCheckedChangeListener { _, checkedId -> selectedIndex = checkedId - 1 }
    }

    fun setOnNewGroupListener(listener: () -> Unit) {
        onNewGroup = listener
    }

    fun setOnGroupSelectedListener(listener: (Int) -> Unit) {
        onGroupSelected = listener
    }

    fun setOnCancelListener(listener: () -> Unit) {
        onCancel = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    fun updateGroups(names: Array<String>, selected: Int) {
        groupNames = names
        selectedIndex = selected
        showGroups()
    }

    fun selectGroup(index: Int) {
        selectedIndex = index
        showGroups()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A cancel of the dialog itself reaches the same callback as the cancel button.
        onCancel?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }
}
