// Stand-in for the shadowsocks core library: an AlertDialog in a fragment; the button pressed goes
// back as a fragment result ("which") under the key that key() names.
package com.github.shadowsocks.plugin.fragment

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf

abstract class AlertDialogFragment<Arg, Ret> : AppCompatDialogFragment(), DialogInterface.OnClickListener {
    protected abstract fun AlertDialog.Builder.prepare(listener: DialogInterface.OnClickListener)

    fun key(resultKey: String = javaClass.name) {
        arguments = bundleOf("key" to resultKey)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) =
        AlertDialog.Builder(requireContext()).apply { prepare(this@AlertDialogFragment) }.create()

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Only the button goes back; the library's result also carries a Ret value.
        parentFragmentManager.setFragmentResult(requireArguments().getString("key")!!, bundleOf("which" to which))
    }
}
