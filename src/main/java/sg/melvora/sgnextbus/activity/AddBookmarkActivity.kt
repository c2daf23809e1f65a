/*
 * Shows a bookmark dialog for one bus service at one stop and saves the chosen entry into a stored
 * group. onCreate reads the service, stop and optional current group from the intent, works out
 * which group to preselect and shows AddBookmarkDialog; the four listener objects then drive the
 * rest. Picking a group writes the entry back through GroupDatabase and returns the group and its
 * index as RESULT_OK. Adding a group refreshes the dialog's list, and dismissing the dialog
 * finishes the activity.
 */
package sg.melvora.sgnextbus.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import ads.AnalyticsHelper
import ads.AppConfig
import ads.AppLog

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import database.GroupDatabase

import dialogs.AddBookmarkDialog

import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop

class AddBookmarkActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Service and stop must be present in the intent, because the dialog construction below
        // dereferences them with !!. The group extra may be absent.
        val service = intent.getParcelableExtra<Service>(AppConfig.BundleKeys.serviceKey)
        val stop = intent.getParcelableExtra<Stop>(AppConfig.BundleKeys.stopKey)
        val group = intent.getParcelableExtra<Group>(AppConfig.BundleKeys.groupKey)
        val groups = GroupDatabase.get(this).loadGroups()
        var selectedIndex: Int? = null
        if (groups != null) {
            // If the group is null or not in the list, indexOf gives -1. The check below turns
            // that, or a null group list, into index 0.
            selectedIndex = groups.indexOf(group)
        }
        if (selectedIndex == null || selectedIndex == -1) {
            selectedIndex = 0
        }
        // The names array is what the dialog displays, so its positions must match loadGroups()
        // for the index passed back on selection to address the same group.
        var groupNames = GroupDatabase.get(this).groupNames
        if (groupNames == null) {
            groupNames = emptyArray()
        }
        val addBookmarkDialog =
            AddBookmarkDialog(
                service!!,
                stop!!,
                groupNames,
                selectedIndex
            )
        addBookmarkDialog.show(supportFragmentManager, "ADD A BOOKMARK")
        // Listeners are attached after show(); each holds the dialog so it can dismiss it or
        // update its selection.
        addBookmarkDialog.setOnNewGroupListener(NewGroupAction(addBookmarkDialog, selectedIndex))
        addBookmarkDialog.setOnGroupSelectedListener(GroupSelectedAction(addBookmarkDialog, service, stop))
        addBookmarkDialog.setOnCancelListener(CancelAction(addBookmarkDialog))
        addBookmarkDialog.setOnDismissListener(DismissAction())
    }

    override fun onBackPressed() {
        // An empty intent with RESULT_CANCELED tells the caller that no bookmark was added.
        setResult(RESULT_CANCELED, Intent())
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Passing zero animations removes the exit transition when the activity pauses.
        overridePendingTransition(0, 0)
    }

    override fun onResume() {
        AppLog.log(logTag, "View")
        super.onResume()
    }

    private inner class GroupSelectedAction (private val dialog: AddBookmarkDialog, private val service: Service?, private val stop: Stop?) : (Int) -> Unit {

        override fun invoke(i: Int) {
            onGroupSelected(i)
        }

        private fun onGroupSelected(i: Int) {
            // The groups are reloaded here, so index i refers to the current stored order. If i is
            // outside that list, the lookup throws.
            val group = GroupDatabase.get(this@AddBookmarkActivity).loadGroups()!![i]
            group.addEntry(service!!, stop!!)
            val groupIndex = i
            // The modified group is written back at the same index it was read from.
            GroupDatabase.get(this@AddBookmarkActivity).set(group, groupIndex)
            dialog.dismiss()
            val data = Intent()
            data.putExtra("group", group)
            data.putExtra("groupIndex", groupIndex)
            setResult(RESULT_OK, data)
            // finish() does not stop this method, so analytics and the toast below still run.
            finish()
            AnalyticsHelper.instance.logAddBookmark()
            val snackbarText = getString(R.string.new_bookmark_added)
            val s = String.format(
                snackbarText, service!!.name,
                stop!!.name, group.name
            )
            Toast.makeText(this@AddBookmarkActivity, s, Toast.LENGTH_LONG).show()
        }
    }


    /**
     * selectedIndex is the preselection from onCreate, which is restored when the new-group prompt
     * is cancelled.
     */
    private inner class NewGroupAction(private val dialog: AddBookmarkDialog, private val selectedIndex: Int) : () -> Unit {
        override fun invoke() {
            showAddGroupDialog()
        }

        fun showAddGroupDialog() {
            val addNewGrpDialog = MaterialDialog.Builder(this@AddBookmarkActivity)
                .title(R.string.add_new_group)
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT)
            // The `false` argument makes empty input not allowed, so onNewGroupInput only receives
            // a non-empty name.
            addNewGrpDialog.input(
                getString(R.string.add_new_group_hint), "", false,
                MaterialDialog.InputCallback { dialog, input ->
                    onNewGroupInput(
                        dialog,
                        input
                    )
                })
                .positiveText(R.string.add_new_group)
                .negativeText(R.string.cancel)
                .onNegative(MaterialDialog.SingleButtonCallback { f, action ->
                    onNewGroupDismissed(
                        f,
                        action
                    )
                })
                .show()
        }

        private fun onNewGroupInput(f: MaterialDialog, input: CharSequence) {
            val newGroup = Group(input.toString())

            GroupDatabase.get(this@AddBookmarkActivity).addGroup(newGroup)
            // Update Main Activity
            MainActivity.refreshPager()
            val groups =
                GroupDatabase.get(this@AddBookmarkActivity).groupNames ?: emptyArray()
            // Selects the last entry of the reloaded names. For example, with three names it
            // selects index 2.
            dialog.updateGroups(groups, groups.size - 1)
            AnalyticsHelper.instance.logAddGroup()
            val snackbarText = getString(R.string.new_group_added)
            val s = String.format(snackbarText, newGroup.name)
            Toast.makeText(this@AddBookmarkActivity, s, Toast.LENGTH_LONG).show()
        }

        private fun onNewGroupDismissed(f: MaterialDialog, action: DialogAction) {
            f.cancel()
            AnalyticsHelper.instance.logAddGroupCancelled()
            // Cancelling the prompt puts the dialog's selection back to the original preselected
            // group.
            dialog.selectGroup(selectedIndex)
        }
    }

    /**
     * Not an inner class, because it only needs the dialog. It dismisses the dialog but does not
     * finish the activity itself.
     */
    private class CancelAction(private val dialog: AddBookmarkDialog) : () -> Unit {
        override fun invoke() {
            onBtnCancelClick()
        }

        private fun onBtnCancelClick() {
            AnalyticsHelper.instance
                .logAddBookmarkCancelled()
            dialog.dismiss()
        }

    }

    private inner class DismissAction : () -> Unit {
        override fun invoke() {
            onDismiss()
        }

        private fun onDismiss() {
            // The activity exists only to host the dialog, so any dismissal ends it.
            finish()
        }

    }

    companion object {
        private const val logTag = "AddBookmarkActivity"
    }

}
