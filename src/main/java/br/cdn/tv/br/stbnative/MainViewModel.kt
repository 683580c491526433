package br.cdn.tv.br.stbnative

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import br.cdn.tv.br.stbnative.channel.ChannelData
import br.cdn.tv.br.stbnative.channel.data.Categories
import kotlinx.coroutines.flow.MutableStateFlow

// What the app loaded at start, and whether the open menu has stopped receiving keys
class MainViewModel : ViewModel() {
    /**
     * MainActivity sets this true after IDLE_MS without a key in the open menu.
     */
    val focusStopped = MutableLiveData(false)
    val channels = MutableStateFlow<List<ChannelData>>(emptyList())
    val categories = MutableStateFlow<List<Categories>>(emptyList())
}
