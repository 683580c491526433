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
import br.cdn.tv.br.stbnative.channel.ChannelData
import br.cdn.tv.br.stbnative.channel.ChildClickListener
import br.cdn.tv.br.stbnative.channel.PlayerFragment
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
import y.d_2
import y.j_2

/**
 * The launcher: the player in fragment_container and the channel menu in the drawer. Short member
 * names are those the player screen calls.
 */
@AndroidEntryPoint
class MainActivity : AppCompatActivity() {
    lateinit var k: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()
    var t: Config? = null

    lateinit var p: d_2
    lateinit var q: j_2

    // A channel was picked from the list on screen; w is that list
    var z: Boolean = false
    var w: StateFlow<List<ChannelData>>? = null
    var v = MutableStateFlow<List<ChannelData>>(emptyList())

    // Menu level (0 = live channels); focused category position, old category position and name
    var A: Int = 0
    var y: Int = 0
    var s: Int = 0
    var B: String = ""

    // Focused channel position in the list
    var x: Int = 0

    // The playing channel's name, marked in the channel list
    var playing: String = ""
        private set

    // The player is showing: key events go to it
    var C: Boolean = false

    var vodSplitsData: MutableList<split> = mutableListOf()

    private val idleHandler = Handler(Looper.getMainLooper())
    private val stoppedFocus = Runnable { viewModel.a.value = true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        k = ActivityMainBinding.inflate(layoutInflater)
        setContentView(k.root)
        k.j.layoutManager = LinearLayoutManager(this)
        k.m.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) = waitForKeys()

            override fun onDrawerClosed(drawerView: View) = idleHandler.removeCallbacks(stoppedFocus)
        })
        t = Config(this, n())
        if (savedInstanceState == null) {
            if (n().getString("rtoken", null) != null && n().getString("userData", null) != null) {
                startPlayer()
            } else {
                show(LoginFragment())
            }
        }
    }

    // Loads the channels and categories, then shows the player
    fun startPlayer() {
        lifecycleScope.launch {
            viewModel.c.value = try {
                AppModule.provideChannelApi(n(), this@MainActivity).channels()
            } catch (e: Exception) {
                emptyList()
            }
            viewModel.e.value = AppModule.provideCategoryRepository(
                AppModule.provideCategoryApi(AppModule.provideBaseUrl(n(), this@MainActivity)),
            ).getCategories().data.orEmpty()
            v.value = viewModel.c.value
            show(PlayerFragment())
        }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    fun l(): MainViewModel = viewModel

    fun n(): SharedPreferences = AppModule.provideSharedPreferences(this)

    fun k() = k.m.closeDrawer(GravityCompat.START, false)

    fun u() = k.m.openDrawer(GravityCompat.START, false)

    fun p(): Boolean = k.m.isDrawerOpen(GravityCompat.START)

    fun o(): Boolean = supportFragmentManager.findFragmentById(R.id.fragment_container) is PlayerFragment

    // Opens the menu with the focus on the categories (true) or the channels (false)
    fun t(b: Boolean) {
        u()
        if (b) k.n.requestFocus() else k.j.requestFocus()
    }

    // Shows channels in the channel list under the category's name, position selected
    fun q(category: Categories, position: Int, channels: List<ChannelData>, listener: ChildClickListener) {
        q = j_2(channels, this, t?.get(PropertiesEnum.BASE_URL).orEmpty(), o.n(this, 1))
        q.i = listener
        k.j.adapter = q
        C(category.name)
        select(position)
    }

    fun z(name: String, channels: List<ChannelData>) {
        w = MutableStateFlow(channels)
    }

    // Marks the playing channel in the list
    fun A(name: String) {
        playing = name
        k.j.adapter?.notifyDataSetChanged()
    }

    // Selects the channel of that name in the list
    fun y(name: String) {
        val list = k.j.adapter as? j_2 ?: return
        val position = list.channels.indexOfFirst { it.name == name }
        if (position >= 0) select(position)
    }

    private fun select(position: Int) {
        x = position
        k.j.scrollToPosition(position)
    }

    fun C(title: String) {
        k.menuTitle.text = title
    }

    // Lists the VOD splits' names in the drawer
    fun initVodData() = runOnUiThread {
        k.vodList.text = vodSplitsData.joinToString("\n") { it.name }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (p()) waitForKeys()
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (C) EventBus.getDefault().post(Event(keyCode))
        return super.onKeyUp(keyCode, event)
    }

    // The open menu reports stopped focus once no key has come for IDLE_MS
    private fun waitForKeys() {
        idleHandler.removeCallbacks(stoppedFocus)
        idleHandler.postDelayed(stoppedFocus, IDLE_MS)
    }

    companion object {
        const val IDLE_MS = 15000L
    }
}
