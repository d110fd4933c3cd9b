/*
 * Feeds EMV UI events into TransactionViewModel or Compose state; only RequestAidSelect events are
 * acted on, and all other events are dropped without effect.
 */
package com.zendania.pospresentation.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zendania.posfactory.IEmvUiBindingImpl
import com.zendania.pospresentation.viewmodel.TransactionViewModel
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles AID selection requests: an AID starting with "maal" is picked automatically,
 * otherwise the selection sheet is shown when there is more than one AID.
 */
internal class AidSelectCollector(
    private val viewModel: TransactionViewModel,
    private val aidList: MutableState<List<String>>,
    private val showBottomSheet: MutableState<Boolean>
) : FlowCollector<IEmvUiBindingImpl.EmvUiEvent> {

    override suspend fun emit(event: IEmvUiBindingImpl.EmvUiEvent) {
        if (event is IEmvUiBindingImpl.EmvUiEvent.RequestAidSelect) {
            Log.d("PresentCardScreen", "Select AID: " + event.aids)
            for (aid in event.aids) {
                if (aid.lowercase(Locale.getDefault()).startsWith("maal")) {
                    // indexOf returns the first matching position, so with duplicate AID strings
                    // the earliest index is reported; the return skips the bottom sheet logic
                    // below.
                    viewModel.importAidSelectResults(event.aids.indexOf(aid), true)
                    return
                }
            }
            if (event.aids.size > 1) {
                aidList.value = event.aids
                showBottomSheet.value = true
            } else {
                // An empty AID list also lands here, so index 0 is reported even then.
                viewModel.importAidSelectResults(0, true)
            }
        }
    }
}
