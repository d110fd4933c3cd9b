/*
 * Shows the fragment_pinpad layout as a Fragment and logs its onCreate, onViewCreated and onResume
 * calls. onViewCreated also forces the root view visible. No pad buttons are wired here;
 * PinEntryScreen inflates the same layout itself and wires its own copy.
 */
package com.zendania.pospresentation.screens

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment

import com.zendania.pospresentation.R

/**
 * The constructor argument inflates fragment_pinpad as this fragment's view.
 */
class PinPadFragment : Fragment(R.layout.fragment_pinpad) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("Zendania", "PinPadFragment onCreate called")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("Zendania", "PinPadFragment onViewCreated called")
        // Forces the root visible whatever visibility the layout declares.
        view.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        Log.d("Zendania", "PinPadFragment onResume called")
    }
}
