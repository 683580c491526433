/*
 * Holds the player's state across fragment recreation. This covers the on-screen channel list
 * paired with its category name, the previous list, the categories, the position, the loaded
 * guide, and the adult password and lock. Screens fill lists through the setters and move with
 * nextChannel, previousChannel and setPosition. getGuide, getParpass and refreshToken launch
 * network calls in viewModelScope and publish only successful results.
 */
package br.cdn.tv.br.stbnative.channel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.cdn.tv.br.stbnative.channel.data.Categories
import br.cdn.tv.br.stbnative.channel.data.Epg
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.utils.PrefUtil
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// The player's state: the channel list on screen (named by its category), the position, the guide
class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val pref = AppModule.provideSharedPreferences(application)

    private val _channelList = MutableStateFlow<Pair<String, List<ChannelData>>>("" to emptyList())
    val channelList: StateFlow<Pair<String, List<ChannelData>>> = _channelList
    private val _categories = MutableStateFlow<List<Categories>>(emptyList())
    val categories: StateFlow<List<Categories>> = _categories
    private val _oldChannelList = MutableStateFlow<Pair<String, List<ChannelData>>>("" to emptyList())
    val oldChannelList: StateFlow<Pair<String, List<ChannelData>>> = _oldChannelList
    var oldCategoriesPosition: Int = 0

    var actualPosition: Int = 0
        private set

    private var guideLoad: Job? = null
    private val _currentEPG = MutableStateFlow(Epg(0, emptyList(), 0))
    val currentEPG: StateFlow<Epg> = _currentEPG
    private val _adultPassword = MutableStateFlow("")
    val adultPassword: Flow<String> = _adultPassword
    private val _unlockedAdultContent = MutableStateFlow(false)
    val unlockedAdultContent: StateFlow<Boolean> = _unlockedAdultContent
    val titleCategory: Flow<String> = channelList.map { it.first }

    // The position of the channel stored under "channel", else the first; playing resumes there
    val positionRestoredChannel: Int
        get() {
            val id = pref.getString("channel", null)?.toIntOrNull()
            // indexOfFirst gives -1 for a missing, non-numeric or unknown id, and coerceAtLeast
            // turns that into 0, the first channel; reading this also moves actualPosition.
            actualPosition = channelList.value.second.indexOfFirst { it.id == id }.coerceAtLeast(0)
            return actualPosition
        }
    /**
     * Needs a non-empty list: getChannel indexes directly, so position 0 of an empty list throws.
     */
    val lastNameChannel: String
        get() = getChannel(positionRestoredChannel).name.orEmpty()

    fun setChannels(channels: List<ChannelData>, name: String) {
        _channelList.value = name to channels
    }

    fun setCategories(categories: List<Categories>) {
        _categories.value = categories
    }

    fun setOldChannelList(channels: List<ChannelData>, name: String) {
        _oldChannelList.value = name to channels
    }

    fun setPosition(position: Int) {
        actualPosition = position
    }

    fun nextChannel() {
        // Wraps around: with 5 channels, position 4 goes to 0. An empty list divides by zero and
        // throws ArithmeticException.
        actualPosition = (actualPosition + 1) % channelList.value.second.size
    }

    fun previousChannel() {
        val size = channelList.value.second.size
        // Adding size keeps the result non-negative: with 5 channels, (0 - 1 + 5) % 5 = 4, the
        // last channel.
        actualPosition = (actualPosition - 1 + size) % size
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    fun getChannel(position: Int): ChannelData = channelList.value.second[position]

    /**
     * Throws NoSuchElementException when no channel has that name; among duplicates the first
     * match wins.
     */
    fun getChannelFromName(name: String): ChannelData = channelList.value.second.first { it.name == name }

    // The guide object is shared, so the programme chosen with LEFT/RIGHT stays between calls
    fun returnChannelDTO(position: Int): ChannelDTO =
        getChannel(position).toChannelDTO().apply { epg = currentEPG.value }

    fun clearEPG() {
        _currentEPG.value = Epg(0, emptyList(), 0)
    }

    // A newer request replaces one still loading, so the last channel asked for keeps its guide
    fun getGuide(guide: String, token: String?, start: String, end: String) {
        guideLoad?.cancel()
        guideLoad = viewModelScope.launch {
            val repository = AppModule.provideChannelRepository(
                AppModule.provideChannelApiEpg(AppModule.provideBaseUrl(pref, getApplication())),
            )
            val resource = repository.getGuide(guide, token, start, end)
            if (resource.status == Status.SUCCESS) {
                // The guide id is parsed from the guide string, 0 if not numeric, and the overlay
                // starts at the first programme; a failed load keeps the previous guide.
                _currentEPG.value = Epg(guide.toIntOrNull() ?: 0, resource.data!!, 0)
            }
        }
    }

    fun getParpass(rtoken: String) {
        viewModelScope.launch {
            val resource = AppModule.providePasswordRepository(AppModule.providePassword(pref, getApplication()))
                .getParpass(rtoken)
            // A failed request keeps the previous password.
            if (resource.status == Status.SUCCESS) _adultPassword.value = resource.data!!
        }
    }

    fun setUnlockedAdultContent(unlocked: Boolean) {
        _unlockedAdultContent.value = unlocked
    }

    fun refreshToken(rtoken: String) {
        viewModelScope.launch {
            val resource = AppModule.provideAuthRepository(AppModule.provideAuthApi(pref, getApplication()))
                .renew(rtoken)
            if (resource.status == Status.SUCCESS) {
                // Only session data is stored; the refresh token itself stays as it was.
                PrefUtil.saveObjectToSharedPreferences(pref, "userData", resource.data)
            }
        }
    }

    /**
     * Resets the guide and locks adult content again; lists and position are kept.
     */
    fun clearData() {
        clearEPG()
        setUnlockedAdultContent(false)
    }
}
