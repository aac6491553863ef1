/*
 * Hosts the profile editing screen. The layout holds a ProfileConfigFragment in R.id.content, and
 * menu selections are forwarded to it. The activity itself handles the toolbar, the help result
 * returned by a plugin, and leaving the screen with unsaved edits: while DataStore.dirty is set,
 * back shows a yes/no/cancel prompt instead of closing.
 */
package com.privomex.vpn.app

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.result.component1
import androidx.activity.result.component2
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.plugin.Empty
import com.github.shadowsocks.plugin.fragment.AlertDialogFragment
import com.github.shadowsocks.preference.DataStore
import com.privomex.vpn.app.widget.ListHolderListener

class ProfileConfigActivity : AppCompatActivity() {
    /**
     * Looked up lazily on first use, so the fragment must already be attached to R.id.content when
     * a menu item is first selected.
     */
    private val child by lazy { supportFragmentManager.findFragmentById(R.id.content) as ProfileConfigFragment }

    /**
     * Registered as a property so the launcher exists before the activity starts. On RESULT_OK the
     * help text from the returned intent's extra is shown in a dialog; any other result is
     * ignored.
     */
    val pluginHelp = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { (resultCode, data) ->
        if (resultCode == Activity.RESULT_OK) AlertDialog.Builder(this)
                .setTitle("?")
                .setMessage(data?.getCharSequenceExtra("com.github.shadowsocks.plugin.EXTRA_HELP_MESSAGE"))
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_profile_config)
        ListHolderListener.setup(this)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_navigation_close)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes the screen when the default up navigation reports it did nothing. Returning
        // true marks the event as handled in both cases.
        if (!super.onSupportNavigateUp()) finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = child.onOptionsItemSelected(item)

    override fun onBackPressed() {
        // The prompt appears only while DataStore.dirty is set; otherwise back behaves normally.
        if (DataStore.dirty) UnsavedChangesDialogFragment().apply { key() }.show(supportFragmentManager, null) else {
            super.onBackPressed()
        }
    }

    class UnsavedChangesDialogFragment : AlertDialogFragment<Empty, Empty>() {
        override fun AlertDialog.Builder.prepare(listener: DialogInterface.OnClickListener) {
            setTitle(R.string.unsaved_changes_prompt)
            setPositiveButton(R.string.yes, listener)
            setNegativeButton(R.string.no, listener)
            // Cancel has a null listener, so it only dismisses the dialog and the user stays on
            // the screen.
            setNeutralButton(android.R.string.cancel, null)
        }
    }
}
