package br.cdn.tv.br.stbnative

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.channel.CategoryAdapter
import br.cdn.tv.br.stbnative.channel.ChannelAdapter
import br.cdn.tv.br.stbnative.channel.ChannelData
import br.cdn.tv.br.stbnative.channel.ChildClickListener
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.channel.RememberFocusedChannel
import br.cdn.tv.br.stbnative.channel.data.Categories
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.data.repositories.split
import br.cdn.tv.br.stbnative.databinding.ActivityMainBinding
import br.cdn.tv.br.stbnative.util.Config
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * The launcher: the player in fragment_container and the channel menu in the drawer.
 */
@AndroidEntryPoint
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()
    var config: Config? = null

    lateinit var categoryAdapter: CategoryAdapter
    lateinit var channelAdapter: ChannelAdapter

    // A channel was picked from the list on screen; pickedChannels is that list
    var channelPicked: Boolean = false
    var pickedChannels: StateFlow<List<ChannelData>>? = null
    var allChannels = MutableStateFlow<List<ChannelData>>(emptyList())

    // Menu level (0 = live channels); focused category position, old category position and name
    var menuLevel: Int = 0
    var focusedCategory: Int = 0
    var oldCategoryPosition: Int = 0
    var oldCategoryName: String = ""

    // Focused channel position in the list
    var focusedChannel: Int = 0

    // The playing channel's name, marked in the channel list
    var playing: String = ""
        private set

    // The player is showing: key events go to it
    var playerShowing: Boolean = false

    var vodSplitsData: MutableList<split> = mutableListOf()

    /**
     * Bound to the main looper because MutableLiveData.value may only be set on the main thread.
     */
    private val idleHandler = Handler(Looper.getMainLooper())
    private val stoppedFocus = Runnable { viewModel.focusStopped.value = true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.channelList.layoutManager = LinearLayoutManager(this)
        // The idle timer runs only while the drawer is open. Closing it cancels the pending
        // report.
        binding.root.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) = waitForKeys()

            override fun onDrawerClosed(drawerView: View) = idleHandler.removeCallbacks(stoppedFocus)
        })
        config = Config(this, preferences())
        // On recreation the FragmentManager restores the shown fragment, so it is not replaced
        // again.
        if (savedInstanceState == null) {
            // Both the refresh token and the user data must be stored. If either is missing, the
            // user signs in first.
            if (preferences().getString("rtoken", null) != null && preferences().getString("userData", null) != null) {
                startPlayer()
            } else {
                show(LoginFragment())
            }
        }
    }

    // Loads the channels and categories, then shows the player
    fun startPlayer() {
        lifecycleScope.launch {
            // A failed channel call leaves an empty list instead of stopping the start.
            viewModel.channels.value = try {
                AppModule.provideChannelApi(preferences(), this@MainActivity).channels()
            } catch (e: Exception) {
                emptyList()
            }
            // Null category data becomes an empty list.
            viewModel.categories.value = AppModule.provideCategoryRepository(
                AppModule.provideCategoryApi(AppModule.provideBaseUrl(preferences(), this@MainActivity)),
            ).getCategories().data.orEmpty()
            // Copies the list held at this moment. Later changes to viewModel.channels do not
            // reach allChannels.
            allChannels.value = viewModel.channels.value
            // Runs only after both loads finish. lifecycleScope drops it if the activity is
            // destroyed first.
            show(PlayerFragment())
        }
    }

    private fun show(fragment: Fragment) {
        // The container holds one fragment at a time, so this removes the login screen or the old
        // player.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    fun mainViewModel(): MainViewModel = viewModel

    fun preferences(): SharedPreferences = AppModule.provideSharedPreferences(this)

    /**
     * false closes without animation. openDrawer does the same.
     */
    fun closeDrawer() = binding.root.closeDrawer(GravityCompat.START, false)

    fun openDrawer() = binding.root.openDrawer(GravityCompat.START, false)

    fun isDrawerOpen(): Boolean = binding.root.isDrawerOpen(GravityCompat.START)

    fun isPlayerOnScreen(): Boolean = supportFragmentManager.findFragmentById(R.id.fragment_container) is PlayerFragment

    // Opens the menu with the focus on the categories (true) or the channels (false)
    fun openMenu(focusCategories: Boolean) {
        openDrawer()
        if (focusCategories) binding.categoryList.requestFocus() else binding.channelList.requestFocus()
    }

    // Shows channels in the channel list under the category's name, position selected
    fun showChannels(category: Categories, position: Int, channels: List<ChannelData>, listener: ChildClickListener) {
        // A new adapter is built for every category. RememberFocusedChannel writes the focused row
        // into focusedChannel.
        channelAdapter = ChannelAdapter(channels, this, config?.get(PropertiesEnum.BASE_URL).orEmpty(), RememberFocusedChannel(this))
        channelAdapter.clickListener = listener
        binding.channelList.adapter = channelAdapter
        setMenuTitle(category.name)
        // Only records and scrolls. Focus itself is moved by FocusChannelList.
        select(position)
    }

    fun keepPickedChannels(name: String, channels: List<ChannelData>) {
        // Replaces pickedChannels with a new flow holding channels.
        pickedChannels = MutableStateFlow(channels)
    }

    // Marks the playing channel in the list
    fun markPlaying(name: String) {
        // Set before the rebind, because ChannelAdapter reads playing while binding.
        playing = name
        // Rebinds every row so the mark leaves the old channel and lands on the new one.
        binding.channelList.adapter?.notifyDataSetChanged()
    }

    // Selects the channel of that name in the list
    fun selectChannel(name: String) {
        // Does nothing when the list has no ChannelAdapter.
        val list = binding.channelList.adapter as? ChannelAdapter ?: return
        val position = list.channels.indexOfFirst { it.name == name }
        // An unknown name leaves the selection as it is.
        if (position >= 0) select(position)
    }

    private fun select(position: Int) {
        focusedChannel = position
        // Scrolls only. No row takes focus here.
        binding.channelList.scrollToPosition(position)
    }

    fun setMenuTitle(title: String) {
        binding.menuTitle.text = title
    }

    // Lists the VOD splits' names in the drawer
    fun initVodData() = runOnUiThread {
        binding.vodList.text = vodSplitsData.joinToString("\n") { it.name }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any key while the menu is open restarts the idle timer. The key is still dispatched as
        // usual.
        if (isDrawerOpen()) waitForKeys()
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Key codes reach the EventBus only while the player is showing, and super still handles
        // the key.
        if (playerShowing) EventBus.getDefault().post(Event(keyCode))
        return super.onKeyUp(keyCode, event)
    }

    // The open menu reports stopped focus once no key has come for IDLE_MS
    private fun waitForKeys() {
        // Removing first keeps at most one report pending.
        idleHandler.removeCallbacks(stoppedFocus)
        idleHandler.postDelayed(stoppedFocus, IDLE_MS)
    }

    companion object {
        /**
         * 15000 ms = 15 s without a key.
         */
        const val IDLE_MS = 15000L
    }
}
