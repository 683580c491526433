/*
 * Plays live TV channels in a full-screen ExoPlayer view driven by a remote control, with a
 * channel and guide overlay, channel-number entry, a parental password gate, reconnection prompts
 * and token renewal. onCreate loads the host activity and the stored user data. onCreateView
 * copies the activity view model's channels and categories into PlayerViewModel and builds the
 * player and the overlay views, and onResume plays the restored channel. Every channel start goes
 * through play(): it requests the live stream on the IO dispatcher, then on the main thread
 * releases the old player, builds a new one and hands it a Widevine-configured MediaItem in
 * proceedPlay. Remote keys arrive as EventBus Event objects in onKeyUp and move
 * viewModel.actualPosition, which the play, overlay and guide code all read. Several
 * CountDownTimers (overlay fade, zap delay, number entry, retry) share the overlay views, and each
 * is cancelled and replaced rather than stacked.
 */
package br.cdn.tv.br.stbnative.channel

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.annotation.OptIn
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.leanback.widget.BaseGridView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaItem.DrmConfiguration
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.MainViewModel
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.components.CustomTvAlertDialog
import br.cdn.tv.br.stbnative.channel.data.Categories
import br.cdn.tv.br.stbnative.channel.data.Epg
import br.cdn.tv.br.stbnative.channel.dialog.PositiveButtonCallBack
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.databinding.PlayerBinding
import br.cdn.tv.br.stbnative.presentation.drm.DrmViewModel
import br.cdn.tv.br.stbnative.presentation.profile.language.LocaleHelper
import br.cdn.tv.br.stbnative.util.Config
import br.cdn.tv.br.stbnative.util.ContextUtils
import br.cdn.tv.br.stbnative.util.loadDrawableFromUrl
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.PrefUtil
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import coil.load
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Fragment that owns the player and its listener. It is also the click listener for the activity's
 * channel and category lists and the positive-button callback of a dialog; showHideDropdown and
 * verifyChannelSelected attach it to the adapters.
 */
@UnstableApi
@AndroidEntryPoint
open class PlayerFragment :
    BasePlayerFragment(),
    ChildClickListener,
    CategoryClickListener, PositiveButtonCallBack {
    /**
     * Fragment-scoped state. channelList is a pair of a title and the channels that UP/DOWN and
     * number entry step through. actualPosition indexes into that list, and currentEPG holds the
     * guide last fetched.
     */
    val viewModel: PlayerViewModel by viewModels()
    private val drmViewModel: DrmViewModel by viewModels()
    /**
     * Shared with the activity. Its focusStopped value triggers observeStoppedFocus, while
     * onCreateView reads the channel and category lists through mainActivity.mainViewModel().
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Lazy because requireContext() only works once the fragment is attached. buildMediaItem
     * passes it to both the HLS and the DASH source factories.
     */
    val dataSourceFactory: DefaultDataSource.Factory by lazy {
        DefaultDataSource.Factory(requireContext())
    }

    /**
     * Listens for local "CHANNEL_PLAYER" broadcasts. It is registered in onCreateView and on later
     * resumes, and onPause unregisters it only while subscribed is true.
     */
    private val receiver = ChannelPlayerBroadcastReceiver()
    private var bandwidthMeter: DefaultBandwidthMeter? = null
    private var showingChannelsMenu: Boolean = false

    private var overlayView: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    /**
     * Read when the player becomes ready: true shows the overlay for channelAux, while false is
     * only reset to true. hideOverlay and the end of the overlay countdown set it to false.
     */
    var overlayToShow: Boolean = true
    private var errorText: TextView? = null

    private var authRenewResponseDTO: AuthRenewResponseDTO? = null

    private var doubleBackToExitPressedOnce = false

    private var channelInfo: LinearLayout? = null
    private var programInfo: LinearLayout? = null
    private var programInfoFirst: LinearLayout? = null
    private var programInfoNext: LinearLayout? = null
    private var overlayChannelName: TextView? = null
    private var overlayChannelNumber: TextView? = null
    private var overlayResolutionInfo: TextView? = null
    private var overlayChannelImg: ImageView? = null
    private var overlayProgramStart: TextView? = null
    private var overlayProgramTitle: TextView? = null
    private var overlayProgramStop: TextView? = null
    private var overlayProgramStartNext: TextView? = null
    private var overlayProgramTitleNext: TextView? = null
    private var overlayProgramStopNext: TextView? = null

    /**
     * Id that storeCurrentChannel writes to the "channel" preference; setCurrentChannel reads it
     * back into currentChannel.
     */
    private var lastWatchedChannelId: Int = 0

    /**
     * False until the first onResume. onCreateView does its one-time setup only while it is false,
     * and onResume uses it to choose between first setup and replay.
     */
    private var onResumed = false

    lateinit var mainActivity: MainActivity

    private var focusPositionCategory = 0
    /**
     * beginTime, endTime and diffTime measure the gap between UP/DOWN presses in milliseconds;
     * initChannelsTimer starts them with a zero gap.
     */
    private var beginTime: Long = 0
    private var endTime: Long = 0
    private var diffTime: Long = 0
    /**
     * Chooses how a zap plays: true plays at once through oneChannelChange, false waits for the
     * zap timer in multipleChannelChange. The key gap sets it, and number entry sets it too.
     */
    private var firstChannelChange: Boolean = false
    /**
     * Text of the program-info label with id 1: the live-now or next-programming string, or a
     * program name copied in by observeEPG.
     */
    var programNow: String = ""

    private var categoryFocused: Boolean = false
    private var stillWatchingAlert: AlertDialog? = null

    /**
     * Channel last chosen by play(). The ready callback shows the overlay for it, and play's
     * parental branch passes its name to checkRestrict.
     */
    var channelAux: ChannelDTO? = null
    var lastChannel: Boolean = false
    private var clickedCategoryChannel: Boolean = false
    var userDialog: AlertDialog? = null
    var showDialog: AlertDialog? = null
    private var withinTheCategory: Boolean = false

    var isNetWorkOut = false

    /**
     * Volatile because dialog and timer callbacks write it and the player error callback reads it.
     * When true, onPlayerError skips retryReconnection. stop() sets it; the retry dialog's dismiss
     * handling and its timer clear it.
     */
    @Volatile
    var shouldStopRetry = false
    private var managerUrl: String? = null
    private var retryReconnectionAlert: AlertDialog? = null
    private var retryTimer: CountDownTimer? = null
    private var currentToast: Toast? = null

    /**
     * Parental mode taken from the stored user data. checkRestrict acts on "hide" and "ask" and
     * ignores any other value.
     */
    private var parental: String? = null
    /**
     * The user's age limit: 16 until initChannelsData copies the stored rating. checkRestrict
     * compares it with channel ratings.
     */
    private var userRating: Int = 16
    /**
     * Value that isParentalPassword compares with the SHA-1 result of the typed password;
     * setParpass keeps it in step with viewModel.adultPassword.
     */
    var parpass: String = ""

    private var channelNumberSwitch: TextView? = null
    private var showingChannelsNumberSwitch: Boolean = false
    /**
     * Digits typed so far in number entry, built up as a decimal number; it is 0 when no entry is
     * active.
     */
    private var channelToSwitch: Int = 0
    private var channelNumberSwitchCountDown: CountDownTimer? = null

    /**
     * Tracks the EventBus registration, so onStart and the later-resume path register once and
     * onPause unregisters only what was registered.
     */
    private var subscribed = false
    private var isDemo: Boolean = false
    private var demoExpired: Boolean = false

    /**
     * Gate for token renewal: refreshToken and checkTokenExpire act only while it is true. onStop
     * clears it; onStart and onCreateView set it.
     */
    private var shouldKeepRenew: Boolean = true

    private var userAgent: String = ""
    var onItemClicked = false
    private var overlayCountDown: CountDownTimer? = null
    private var channelDataCurrent: ChannelData? = null

    private var restrictModeAlert: AlertDialog? = null
    private var channelDataList: List<ChannelData> = emptyList()
    private var overlayChangeCountDown: CountDownTimer? = null
    /**
     * Delay in milliseconds before the token refresh in refreshToken and getEpgChannel.
     * initTokenRefresh sets it to a tenth of the time left on the token.
     */
    var tokenRenewTime: Long = 0
    private var allCategories: List<Categories> = emptyList()
    private var allChannels: List<ChannelData> = emptyList()
    var username: String? = ""
    var currentChannelName: String = ""
    private var lastChannelName: String = ""
    /**
     * True until the first ENTER or LEFT press that opens the menu. That first press also restores
     * the remembered channel selection in the drawer.
     */
    private var startedScreen: Boolean = true
    /**
     * Set to true by a channel click and to false by a category click; onChannelSelected stores
     * actualList only while it is true.
     */
    private var channelClicked = true
    private lateinit var playerBinding: PlayerBinding

    private var version: String? = null
    private var versionApp: String? = null

    var economicMode: Boolean = false

    /**
     * Refresh token from the "rtoken" preference, set in onCreate before any use.
     */
    lateinit var rtoken: String
    var token: String? = null
    var expire: Long = 0
    lateinit var exoView: PlayerView
    /**
     * Replaced on each channel start in play(); null until initExoplayer first runs.
     */
    var exoPlayer: ExoPlayer? = null

    private var currentCategory: Categories? = null
    private var currentChannel: Int = 0
    private var currentVolume: Float = 0.0f
    private var currentTokenExpire: Long = 0
    private var changeTokenTime: Long = 0

    /**
     * Category title and channel list of the last clicked channel, or the first category with all
     * channels at start. verifyChannelSelected restores the channel list from it.
     */
    private var actualList: Pair<String, List<ChannelData>> = "" to emptyList()

    /**
     * Builds the player screen, and the order of its steps matters. The view model lists must be
     * filled before the setup block. initExoplayer needs exoView assigned, and initParams reads
     * the user data that onCreate loaded.
     */
    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?,
    ): View {
        playerBinding = PlayerBinding.inflate(layoutInflater, viewGroup, false)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // On the first creation tokenRenewTime is still 0, because initTokenRefresh only runs
        // later in initParams, so this refresh is scheduled with no delay.
        refreshToken(tokenRenewTime)

        // One-time reads of the current values; later changes to the activity's flows are not
        // picked up here.
        channelDataList = mainActivity.mainViewModel().channels.value
        allCategories = mainActivity.mainViewModel().categories.value

        viewModel.setChannels(channelDataList, allCategories.firstOrNull()?.name ?: "")
        viewModel.setCategories(allCategories)

        // Unlike the firstOrNull above, first() needs at least one category; an empty category
        // list throws NoSuchElementException here.
        actualList = allCategories.first().name to channelDataList

        // One-time setup, skipped once onResume has run. A view created after that only gets the
        // title collector and returns the new binding's root.
        if (!onResumed) {
            exoView = playerBinding.playerView
            exoView.requestFocus()
            errorText = playerBinding.errorText
            progressBar = playerBinding.progressBar
            val overlayContainer = playerBinding.overlayContainer

            // initExoplayer must come after the exoView assignment. initParams sets managerUrl and
            // the token, which buildMediaItem reads later.
            initExoplayer()
            initOverlayView(overlayContainer)
            initParams()
            drmViewModel.getLicense()
            shouldKeepRenew = true

            setCurrentChannel()
            updateLanguage(requireContext())

            mainActivity.playerShowing = true

            channelNumberSwitch = playerBinding.channelNumberSwitch
            // The channel at actualPosition gets its guide attached and starts at the guide's
            // first entry.
            val channel = viewModel.returnChannelDTO(viewModel.actualPosition)
            channel.addEpg(getEpgChannel(channel))
            channel.epg!!.currentProgram = 0

            val intentFilter = IntentFilter()
            intentFilter.addAction("CHANNEL_PLAYER")
            LocalBroadcastManager
                .getInstance(requireContext())
                .registerReceiver(receiver, intentFilter)

            // toBoolean gives true only for the text "true" in any letter case; every other value
            // gives false.
            lastChannel = Config(requireContext(), pref).get(PropertiesEnum.LASTCHAN).toBoolean()
            showHideDropdown()
        }
        // Runs on every view creation, outside the one-time block, so the menu title follows
        // viewModel.titleCategory for each view.
        updateTitleCategory()

        return playerBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The drawer is opened and then closed 800 ms later while the menu panel is fully
        // transparent, so the round trip is not visible. The panel becomes opaque again as the
        // drawer closes.
        mainActivity.binding.menuPanel.alpha = 0.0f
        mainActivity.openDrawer()
        Handler().postDelayed({
            mainActivity.closeDrawer()
            mainActivity.binding.menuPanel.alpha = 1.0f
        }, 800)

        // When the activity reports that focus stopped, the last channel list is restored if no
        // channel was picked, and the drawer is closed.
        mainViewModel.focusStopped.observe(viewLifecycleOwner) { stoppedFocus ->
            if (stoppedFocus == true) {
                observeStoppedFocus()
            }
        }

        // The language falls back to "pt" when none is stored.
        val selectedLang = pref.getString("SELECTED_LANGUAGE", "pt")
        LocaleHelper.applyLocale(requireContext().applicationContext, selectedLang ?: "pt")
        verifyVod()
    }

    @OptIn(UnstableApi::class)
    fun buildMediaItem(token: String, source: String): MediaItem {
        val sourceUrl = Uri.parse(managerUrl + source + "&t=" + token)
        val license = getLicense()

        val mediaItem = MediaItem.fromUri(sourceUrl)
        val type = Util.inferContentType(sourceUrl)

        return when (type) {
            C.CONTENT_TYPE_HLS -> {
                val factory = HlsMediaSource
                    .Factory(dataSourceFactory)

                // A missing license becomes an empty license URI here, while the DASH branch
                // passes the nullable value as it is.
                val mediaItemWithDrm = mediaItem
                    .buildUpon()
                    .setDrmConfiguration(
                        DrmConfiguration
                            .Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(license.orEmpty())
                            .setForceDefaultLicenseUri(false)
                            .setMultiSession(true)
                            .build(),
                    ).build()

                // Only the media item is taken from the created source; the player builds its own
                // source from that item when setMediaItem is called.
                factory.createMediaSource(mediaItemWithDrm).mediaItem
            }
            C.CONTENT_TYPE_DASH -> {
                val factory =
                    DashMediaSource.Factory(
                        DefaultDashChunkSource.Factory(dataSourceFactory),
                        dataSourceFactory,
                    )

                val mediaItemWithDrm = mediaItem
                    .buildUpon()
                    .setDrmConfiguration(
                        DrmConfiguration
                            .Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(license)
                            .setForceDefaultLicenseUri(false)
                            .setMultiSession(true)
                            .build(),
                    ).build()
                factory.createMediaSource(mediaItemWithDrm).mediaItem
            }
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    /**
     * Returns null when the DRM_LICENSE preference has never been written.
     */
    private fun getLicense(): String? = pref.getString(LICENSE_KEY, null)

    /**
     * Runs on the main thread because it swaps fragments. It erases every stored preference,
     * including the refresh token and user data, shows LoginFragment, and then calls onDestroy
     * directly, which stops the player and clears the view model data.
     */
    suspend fun clearSession() {
        withContext(Dispatchers.Main) {
            pref.edit().clear().apply()
            parentFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, LoginFragment())
                .commit()
            onDestroy()
        }
    }

    /**
     * With audio, the player view gets 48 dp of padding on each side (96 px at density 2.0) and
     * shows the channel poster as artwork. The poster URL is managerUrl plus channelDTO.poster; a
     * failed load leaves a transparent background. Without audio the padding goes back to 0.
     */
    fun hasPoster(
        channelDTO: ChannelDTO,
        hasAudio: Boolean,
    ) {
        if (hasAudio) {
            val padding = (48 * resources.displayMetrics.density).toInt()
            exoView.setPadding(padding, padding, padding, padding)
            exoView.setArtworkDisplayMode(PlayerView.ARTWORK_DISPLAY_MODE_FIT)

            loadDrawableFromUrl(
                requireContext(),
                managerUrl + channelDTO.poster,
            ) { drawable ->
                if (drawable != null) {
                    exoView.defaultArtwork = drawable
                } else {
                    exoView.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        } else {
            val padding = (0 * resources.displayMetrics.density).toInt()
            exoView.setPadding(padding, padding, padding, padding)
            exoView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Resets the view model to the full channel list, titled with the first category's name, and
     * publishes the same list to the activity. onClickCategory calls it before filtering, so a
     * category filter always starts from every channel.
     */
    private fun initChannels() {
        viewModel.setChannels(
            channelDataList,
            viewModel
                .categories.value
                .firstOrNull()
                ?.name ?: "",
        )
        mainActivity.allChannels =
            MutableStateFlow(
                channelDataList,
            )
        allChannels = channelDataList
    }

    /**
     * [Modo que inicia o exoplayer com n funcionalidades
     * default para o widget]
     */
    private fun initExoplayer() {
        val trackSelectionFactory = DefaultTrackSelector(requireContext())

        // Decoder fallback lets the player try another decoder when the first one fails to
        // initialise; extension renderers stay off.
        val renderersFactory: DefaultRenderersFactory =
            DefaultRenderersFactory(requireContext())
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

        // Passing true with these attributes makes the player handle audio focus itself.
        // setHandleAudioBecomingNoisy pauses playback when audio output becomes noisy, for example
        // when headphones are unplugged.
        val audioAttr =
            AudioAttributes
                .Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()

        bandwidthMeter = DefaultBandwidthMeter.Builder(requireContext()).build()

        exoPlayer =
            ExoPlayer
                .Builder(requireContext(), renderersFactory)
                .setTrackSelector(trackSelectionFactory)
                .setAudioAttributes(audioAttr, true)
                .setHandleAudioBecomingNoisy(true)
                .build()

        // The controller is disabled, so the fragment's key handling and overlay are the only
        // on-screen UI; the starting volume is kept in currentVolume.
        exoView.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        exoView.player = exoPlayer
        exoView.hideController()
        exoView.useController = false
        exoView.controllerAutoShow = false
        currentVolume = exoPlayer!!.volume

        // Each new player built by play() gets this same listener, so errors and state changes
        // keep driving retries and the overlay.
        exoPlayer!!.addListener(playerEventListener)
    }

    // -------------------------------------------------------------------------
    //  Player listener
    // -------------------------------------------------------------------------
    private val playerEventListener = object : Player.Listener {

        @Deprecated("Deprecated in Java")
        override fun onLoadingChanged(isLoading: Boolean) {}

        // Any playback error opens the reconnection prompt unless retries are stopped.
        // retryReconnection calls stop(), which sets shouldStopRetry, so further errors while the
        // prompt is up open no second prompt. Exceptions thrown while building the prompt are
        // printed.
        override fun onPlayerError(error: PlaybackException) {
            try {
                if (!shouldStopRetry) {
                    retryReconnection()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        // Uses the older combined callback. The progress bar shows only in STATE_BUFFERING. When
        // the player is ready and meant to play, the screen is kept on and the overlay is shown
        // for channelAux; if overlayToShow was cleared, only the flag is reset instead. While
        // meant to play but not ready, the screen may turn off. With playWhenReady false, only a
        // log line is written.
        @Deprecated("Deprecated in Java")
        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int
        ) {
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar!!.visibility = View.VISIBLE
            } else {
                progressBar!!.visibility = View.GONE
            }

            if (playWhenReady && playbackState == Player.STATE_READY) {
                exoView.hideController()
                if (overlayToShow) {
                    showOverlay(channelAux)
                    // Cleared after the overlay is shown; onChildClick sets it to the clicked
                    // channel.
                    channelDataCurrent = null
                } else {
                    overlayToShow = true
                }
                exoView.visibility = View.VISIBLE
                exoView.keepScreenOn = true
            } else if (playWhenReady) {
                exoView.keepScreenOn = false
            } else {
                Log.i(TAG, "State Changed")
            }
        }
    }

    /**
     * Zap path for quick UP/DOWN presses. It shows the overlay for the channel at actualPosition
     * right away. Each new call cancels the previous timer, so in a burst of presses only the last
     * channel reached gets played.
     */
    private fun multipleChannelChange() {
        val model =
            viewModel.channelList.value.second[viewModel.actualPosition].toChannelDTO()

        showOverlay(model)
        overlayChangeCountDown?.cancel()

        // The channel is only played once the user stops zapping for a moment
        overlayChangeCountDown =
            object : CountDownTimer(1250, 100) {
                // Fades the overlay during the last second: with 400 ms left its alpha is 0.4.
                override fun onTick(millisUntilFinished: Long) {
                    if (millisUntilFinished < 1000) {
                        overlayView!!.alpha = millisUntilFinished / 1000.0f
                    }
                }

                // While this timer is set, ENTER in onKeyUp cancels it, and then this play never
                // happens.
                override fun onFinish() {
                    try {
                        // The guide is attached before playing; a JSON failure prints a message
                        // and skips the play.
                        model.addEpg(getEpgChannel(model))
                        model.epg!!.currentProgram = 0

                        play(true, model.toChannelData())
                    } catch (e: JSONException) {
                        println("Can't get channel data!")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    }
                }
            }.start()
    }

    /**
     * Immediate zap path: attaches the guide, shows the overlay and plays the channel at
     * actualPosition. Any pending zap timer is cancelled so it cannot later play a different
     * channel over this one. Only JSONException is caught here; nextChannel and previousChannel
     * print any other exception that reaches them.
     */
    private fun oneChannelChange() {
        try {
            viewModel
                .channelList.value.second[viewModel.actualPosition].toChannelDTO()
                .let { model ->
                    model.addEpg(getEpgChannel(model))
                    model.epg!!.currentProgram = 0
                    showOverlay(model)
                    overlayChangeCountDown?.cancel()
                    play(true, model.toChannelData())
                }
        } catch (e: JSONException) {
            println("Can't get channel data!")
        }
    }

    /**
     * Starts a channel. A request whose name equals currentChannelName does nothing. A null
     * request, as from restoreChannel, never matches, because currentChannelName is not nullable.
     * Otherwise the channel is taken from the current list, its live stream is requested off the
     * main thread, and playback or the parental check follows on the main thread. setPlayer
     * becomes playWhenReady in proceedPlay unless "inProfile" is set.
     */
    @Throws(JSONException::class, UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    private fun play(
        setPlayer: Boolean,
        requestedChannel: ChannelData?,
    ) {
        // This also clears overlayToShow, so the next ready state only resets that flag; callers
        // that want the overlay call showOverlay themselves.
        hideOverlay()

        if (currentChannelName != requestedChannel?.name) {
            errorText!!.visibility = View.GONE
            onItemClicked = false

            exoView.visibility = View.VISIBLE
            overlayCountDown?.let {
                it.cancel()
                overlayView!!.alpha = 1.0f
            }

            // An empty list replaces this fragment with NoChannel.
            if (viewModel.channelList.value.second.isEmpty()) {
                parentFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, NoChannel())
                    .commit()
            } else {
                // Starts from the channel at actualPosition and switches to the list entry with
                // the requested id. A null request, or an id not in the list, plays the positioned
                // channel. Example: position 2 holds id 30 and the request has id 41 at index 5,
                // so id 41 plays.
                var channel = viewModel.getChannel(viewModel.actualPosition)

                viewModel.channelList.value.second.forEach {
                    if (requestedChannel != null && it.id == requestedChannel.id) {
                        channel = it
                    }
                }

                val model = channel.toChannelDTO().also { channelAux = it }

                // The stored id is read from actualPosition, not from the channel chosen above.
                lastWatchedChannelId = viewModel.getChannel(viewModel.actualPosition).id
                storeCurrentChannel()

                val config = Config(requireContext(), pref)
                val channelService = ChannelService(config)

                // A live response with success false leaves the screen as it is.
                lifecycleScope.launch(Dispatchers.IO) {
                    val liveRespDTO = channelService.live(LiveRequestDTO(model.id))

                    if (liveRespDTO.success) {
                        val childResponse = liveRespDTO.child

                        // Ratings below 18 play directly, and so does any channel once adult
                        // content is unlocked; the rest go to checkRestrict. The path picks the
                        // adaptive stream when abr is set: abr true with abrHls "x/i.m3u8" gives
                        // "/x/i.m3u8".
                        if (channel.rating < 18 || viewModel.unlockedAdultContent.value) {
                            val playerSource =
                                if (childResponse.abr) {
                                    "/${childResponse.abrHls}"
                                } else {
                                    "/${childResponse.hls}"
                                }

                            withContext(Dispatchers.Main) {
                                // A fresh player is built for every channel start and wired to
                                // exoView; the previous one is released first, so it stops playing.
                                exoPlayer?.release()
                                initExoplayer()
                                // A missing play token becomes an empty string.
                                proceedPlay(setPlayer, childResponse.token ?: "", playerSource)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                checkRestrict(channelAux!!.name)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the item to the current player and starts it if the device reports a network. Offline,
     * the player is stopped and isNetWorkOut is set; the retry dialog's dismiss handler reads that
     * flag to decide on another attempt. While the "inProfile" preference is true the player plays
     * regardless of setPlayer.
     */
    private fun proceedPlay(
        setPlayer: Boolean,
        token: String,
        source: String,
    ) {
        val mediaItem = buildMediaItem(token, source)
        exoPlayer!!.setMediaItem(mediaItem)

        if (isConnected()) {
            isNetWorkOut = false
            try {
                exoPlayer!!.prepare()
                if (!pref.getBoolean("inProfile", false)) {
                    exoPlayer!!.playWhenReady = setPlayer
                } else {
                    exoPlayer!!.playWhenReady = true
                }
            } catch (exception: Exception) {
                Log.i(TAG, exception.message.orEmpty())
                isNetWorkOut = true
            }
        } else {
            exoPlayer!!.stop()
            isNetWorkOut = true
        }
    }

    /**
     * Fills the activity's category list with all categories, using the configured base URL, and
     * makes this fragment its click target; it returns true unconditionally.
     */
    private fun showHideDropdown(): Boolean {
        mainActivity.categoryAdapter =
            CategoryAdapter(
                allCategories,
                mainActivity.config?.get(PropertiesEnum.BASE_URL).orEmpty(),
                mainActivity,
            )

        mainActivity.binding.categoryList.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE)
        mainActivity.binding.categoryList.adapter = mainActivity.categoryAdapter
        mainActivity.binding.categoryList.setHasFixedSize(true)

        mainActivity.categoryAdapter.clickListener = this
        return true
    }

    /**
     * Shows the overlay for channelOverlay for 11 seconds, fading it during the last one. It needs
     * the views from initOverlayView and a non-null channel, because the name and number are read
     * with !!.
     */
    fun showOverlay(channelOverlay: ChannelDTO?) {
        // A toast left from number entry is cancelled, and the guide texts are cleared before the
        // new overlay is filled.
        currentToast?.apply {
            clearEpg()
            currentToast!!.cancel()
            currentToast = null
        }

        try {
            // The logo URL is managerUrl plus logo plus "_200_200". Load failures are printed, and
            // the overlay is still shown.
            overlayChannelImg!!.load(managerUrl + channelOverlay!!.logo + "_200_200")
        } catch (ex: java.lang.Exception) {
            print(ex)
        }

        // The guide rows are filled only when the channel at actualPosition, not channelOverlay,
        // is rated under 18 or adult content is unlocked. A null rating leaves the unlock alone to
        // decide.
        val rating = viewModel.returnChannelDTO(viewModel.actualPosition).rating
        if ((rating != null && rating < 18) ||
            viewModel.unlockedAdultContent.value
        ) {
            loadEpg(channelOverlay)
        }

        overlayChannelName?.text = channelOverlay!!.name
        overlayChannelNumber?.text = channelOverlay!!.number.toString()
        overlayResolutionInfo?.text = getString(R.string.player_text_hd_resolution)

        overlayChannelImg?.scaleType = ImageView.ScaleType.FIT_CENTER
        overlayView!!.visibility = View.VISIBLE

        // Any running fade is stopped and full opacity restored, so the new countdown starts from
        // an opaque overlay.
        overlayCountDown?.let {
            it.cancel()
            overlayView!!.alpha = 1.0f
        }

        // 11000 ms timer ticking every 100 ms: the overlay stays opaque for 10 s and then fades
        // out.
        overlayCountDown =
            object : CountDownTimer(11000, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    if (millisUntilFinished < 1000) {
                        overlayView!!.alpha = millisUntilFinished / 1000.0f
                        // During the fade the guide position goes back to entry 0, so the next
                        // showing starts from the current program again.
                        channelOverlay!!.epg?.currentProgram = 0
                    }
                }

                // Hides the overlay and resets its alpha. Setting overlayToShow to false makes the
                // next ready state skip the overlay.
                override fun onFinish() {
                    overlayView!!.visibility = View.GONE
                    overlayView!!.alpha = 1.0f
                    overlayToShow = false
                }
            }.start()
    }

    /**
     * Applies the stored language to the activity. The default locale and a copied configuration
     * get it, through createConfigurationContext on Android N and later, or by updating the
     * activity resources in place before N. It runs on the first resume after a language change.
     */
    private fun updateLocale() {
        val selectedLang = pref.getString("SELECTED_LANGUAGE", "pt")
        LocaleHelper.applyLocale(mainActivity, selectedLang ?: "pt")

        val languageCode = mainActivity.preferences().getString("SELECTED_LANGUAGE", "pt")
        val locale = Locale(languageCode ?: "pt")

        Locale.setDefault(locale)

        val config = Configuration(mainActivity.resources.configuration)
        config.setLocale(locale)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mainActivity.createConfigurationContext(config)
        } else {
            mainActivity.resources.updateConfiguration(config, mainActivity.resources.displayMetrics)
        }
    }

    /**
     * When no channel was picked and an old list exists, the activity's channel list is rebuilt
     * from actualList. It is titled, focused after 500 ms and stored as picked, and the view model
     * goes back to that list so zapping steps through it again.
     */
    fun verifyChannelSelected() {
        if (!mainActivity.channelPicked && viewModel.oldChannelList.value.second.isNotEmpty()) {
            mainActivity.channelAdapter = ChannelAdapter(
                actualList.second,
                mainActivity,
                mainActivity.config?.get(PropertiesEnum.BASE_URL).orEmpty(),
                RememberFocusedChannel(mainActivity),
            )

            mainActivity.binding.channelList.adapter = mainActivity.channelAdapter
            mainActivity.binding.channelList.adapter?.notifyDataSetChanged()
            mainActivity.channelAdapter.clickListener = this

            mainActivity.setMenuTitle(actualList.first)
            Handler().postDelayed(FocusChannelList(mainActivity), 500)

            mainActivity.keepPickedChannels(actualList.first, actualList.second)
            viewModel.setChannels(
                actualList.second,
                actualList.first,
            )
        }
    }

    /**
     * Click on a channel in the drawer. If the drawer is closed, or an earlier click is still
     * being handled, it only opens the drawer. Otherwise the guide is reset, the picked list
     * becomes the zap list, the channel plays and the drawer closes.
     */
    override fun onChildClick(
        position: Int,
        model: ChannelData?,
    ) {
        clickedCategoryChannel = true

        if (mainActivity.isDrawerOpen() && !onItemClicked) {
            channelClicked = true
            clearEpg()
            viewModel.clearEPG()
            hideOverlay()
            // Each click launches another collector of currentEPG, which copies the current
            // program name into programNow.
            observeEPG()

            mainActivity.channelPicked = true
            // pickedChannels must already be set when a click arrives, since it is read with !!.
            viewModel.setChannels(
                mainActivity.pickedChannels!!.value,
                currentCategory?.name ?: "",
            )

            // Blocks further clicks until playMedia has played the channel and cleared the flag.
            onItemClicked = true
            channelDataCurrent = model

            playMedia(model, position)

            onChannelSelected(
                currentCategory?.name ?: "",
                viewModel.channelList.value.second,
            )

            mainActivity.markPlaying(model?.name ?: "")

            mainActivity.closeDrawer()
            // Remembers which category row to focus when the drawer opens again.
            mainActivity.focusedCategory = focusPositionCategory
        } else {
            mainActivity.openDrawer()
        }
    }

    /**
     * Click on a category. The current zap list is saved as the old list and the view model is
     * reset to every channel. The list is then narrowed to channels whose category ids contain
     * this category's id as a Long: category 7 keeps channels whose categories hold 7L. The
     * filtered list is shown in the drawer. A null model passes the first steps but throws at
     * model!! before the drawer is updated.
     */
    override fun onClickCategory(
        position: Int,
        model: Categories?,
    ) {
        // The name is stored at once, even when it is null or empty; the write at the end repeats
        // it only for a non-empty name.
        pref.edit().putString("categoryName", model?.name).apply()

        withinTheCategory = true
        mainActivity.channelPicked = false
        channelClicked = false
        // A non-empty old list is what lets verifyChannelSelected and observeStoppedFocus restore
        // the channels when the drawer closes without a pick.
        viewModel.setOldChannelList(
            viewModel.channelList.value.second,
            viewModel.channelList.value.first,
        )
        initChannels()

        this.currentCategory = model

        val channelsByCategory =
            viewModel.channelList.value.second.filter {
                it.categories.contains(model?.id?.toLong())
            }
        viewModel.setChannels(
            channelsByCategory,
            model?.name ?: viewModel.categories.value.firstOrNull()?.name ?: "",
        )

        mainActivity.keepPickedChannels(model?.name ?: "", channelsByCategory)
        mainActivity.showChannels(model!!, position, channelsByCategory, this)
        focusPositionCategory = position
        mainActivity.oldCategoryName = currentCategory!!.name

        if (model.name.isNotEmpty()) {
            pref.edit().putString("categoryName", model.name).apply()
        }
    }

    /**
     * Returns true when an active network is connected or still connecting, so a network that is
     * coming up counts as available. It uses the older NetworkInfo API.
     */
    private fun isConnected(): Boolean {
        val cm =
            requireActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE,
            ) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    /**
     * Needs a non-null channel. A missing or empty guide leaves the guide texts as they are.
     */
    private fun loadEpg(channel: ChannelDTO?) {
        if (channel!!.epg != null && channel.epg!!.programsList.isNotEmpty()) {
            fillEpg(channel.epg)
        }
    }

    /**
     * Builds the overlay once: a horizontal row anchored at the bottom, holding the channel info
     * and program info blocks on a partly transparent background, added hidden to the given
     * container. initChannelInfo and initProgramInfo run first because they create the views
     * placed here.
     */
    private fun initOverlayView(viewGroup: ViewGroup) {
        initChannelInfo()
        initProgramInfo()

        val overlayContainerViewParams =
            RelativeLayout.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT,
            )
        val overlayParams =
            RelativeLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT,
            )

        overlayParams.setMargins(0, 0, 0, 0)
        overlayContainerViewParams.setMargins(0, 0, 0, 0)

        val topTriangle =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(SECONDARY_COLOR))
                textSize = 25.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                text = "\u25b2"
            }

        val topTriangleLayout =
            LinearLayout(requireContext()).apply {
                addView(topTriangle)
            }

        val bottomTriangle =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(SECONDARY_COLOR))
                textSize = 25.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                text = "\u25b2"
            }

        val bottomTriangleLayout =
            LinearLayout(requireContext()).apply {
                addView(bottomTriangle)
                rotation = 180.0F
            }

        val overlayContainerView =
            LinearLayout(requireContext()).apply {
                addView(channelInfo)
                addView(programInfo)
                layoutParams = overlayParams
                setPadding(0, 15, 0, 55)
                setVerticalGravity(Gravity.CENTER)
                setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
            }

        overlayView =
            LinearLayout(requireContext()).apply {
                addView(overlayContainerView)
                visibility = View.GONE
                layoutParams = overlayContainerViewParams
                setHorizontalGravity(Gravity.START)
                setVerticalGravity(Gravity.BOTTOM)
                orientation = LinearLayout.HORIZONTAL
            }

        viewGroup.addView(overlayView)
    }

    /**
     * The order matters. The parental password is requested with the refresh token.
     * initChannelsData needs the user data loaded in onCreate and sets expire, which
     * initTokenRefresh then reads.
     */
    private fun initParams() {
        firstChannelChange = false
        viewModel.getParpass(rtoken)
        initChannelsData()
        initChannels()
        initTokenRefresh()
        initChannelsTimer()
    }

    /**
     * Copies the stored renewal response into fields. Because of the !!, onCreate must have found
     * "userData" in the preferences, or this throws. managerUrl becomes the base URL for streams,
     * logos and posters.
     */
    private fun initChannelsData() {
        token = authRenewResponseDTO!!.token
        expire = authRenewResponseDTO!!.expire
        economicMode = authRenewResponseDTO!!.economic
        parental = authRenewResponseDTO!!.parental
        setParpass()
        userRating = authRenewResponseDTO!!.rating
        managerUrl = Config(requireContext(), pref).get(PropertiesEnum.BASE_URL)
        isDemo = false
        version = "1.4.2"
        versionApp = "5"
        userAgent = "cdntv-stb"
        Log.i(TAG, "userAgent: $userAgent")
    }

    /**
     * Both timestamps start at the current time, so the first UP or DOWN press measures its gap
     * from the screen start.
     */
    private fun initChannelsTimer() {
        beginTime = System.currentTimeMillis()
        endTime = System.currentTimeMillis()
        diffTime = endTime - beginTime
    }

    /**
     * A tenth of the time left on the token, in milliseconds, since expire is compared with epoch
     * milliseconds: an hour left gives 360000 ms. An expired token gives a negative value, which
     * delay treats as no wait.
     */
    private fun initTokenRefresh() {
        tokenRenewTime = (((expire - now().time)) / 10)
    }

    /**
     * Builds the left block: an empty 50 x 50 spacer, the channel logo, then a column with number,
     * dash and name above the resolution line. The number view must exist before
     * initOverlayChannelImg runs, because that method sets its gravity.
     */
    private fun initChannelInfo() {
        initOverlayChannelName()
        initOverlayChannelNumber()
        initOverlayChannelImg()
        initOverlayResolutionInfo()

        val bullet =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(SECONDARY_COLOR))
                textSize = 25.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                text = " - "
            }

        val logo =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(SECONDARY_COLOR))
                layoutParams =
                    RelativeLayout.LayoutParams(
                        50,
                        50,
                    )
            }

        channelInfo =
            LinearLayout(requireContext()).also { it ->
                val channelNameInfo =
                    LinearLayout(requireContext()).run {
                        addView(overlayChannelNumber)
                        addView(bullet)
                        addView(overlayChannelName)
                        orientation = LinearLayout.HORIZONTAL
                        this
                    }

                val resolutionInfo =
                    LinearLayout(requireContext()).run {
                        addView(overlayResolutionInfo)
                        orientation = LinearLayout.HORIZONTAL
                        this
                    }

                LinearLayout(requireContext()).run {
                    addView(channelNameInfo)
                    addView(resolutionInfo)
                    orientation = LinearLayout.VERTICAL
                    this
                }.run {
                    it.addView(logo)
                    it.addView(overlayChannelImg)
                    it.addView(this)
                }

                it.orientation = LinearLayout.HORIZONTAL
                it.setPadding(
                    25,
                    0,
                    0,
                    25,
                )
            }
    }

    /**
     * Logo view of 150 x 100 px. Setting the number's gravity here overrides the START set in
     * initOverlayChannelNumber, which runs earlier.
     */
    @SuppressLint("RtlHardcoded")
    private fun initOverlayChannelImg() {
        overlayChannelImg =
            ImageView(requireContext()).apply {
                layoutParams =
                    RelativeLayout.LayoutParams(
                        150,
                        100,
                    )
            }
        overlayChannelNumber!!.gravity = Gravity.RIGHT
    }

    /**
     * The name stays on one line and is cut with an ellipsis when it is too long for the row.
     */
    private fun initOverlayChannelName() {
        overlayChannelName =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 25.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    25,
                    5,
                    0,
                    5,
                )
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
            }
    }

    private fun initOverlayChannelNumber() {
        overlayChannelNumber =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 25.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    25,
                    5,
                    25,
                    5,
                )
                layoutParams =
                    RelativeLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                    )
                gravity = Gravity.START
            }
    }

    /**
     * Resolution line in a smaller size; showOverlay fills it with a fixed resource string.
     */
    private fun initOverlayResolutionInfo() {
        overlayResolutionInfo =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    25,
                    5,
                    25,
                    5,
                )
                layoutParams =
                    RelativeLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                    )
                gravity = Gravity.START
            }
    }

    /**
     * Builds the guide block as a column: the label with id 1, the current program row, a 10 x 10
     * spacer, the next-programming label and the next program row. Each row shows start, dash,
     * stop and title. The six text views are created first so the rows can be assembled from them.
     */
    @SuppressLint("ResourceType")
    private fun initProgramInfo() {
        initOverlayProgramStart()
        initOverlayProgramTitle()
        initOverlayProgramStop()
        initOverlayProgramStartNext()
        initOverlayProgramTitleNext()
        initOverlayProgramStopNext()

        val mainTriangle =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(SECONDARY_COLOR))
                textSize = 25.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                text = "\u25b6"
            }

        val separatorItem1 =
            TextView(requireContext())
                .apply {
                    setTextColor(Color.parseColor(WHITE))
                    textSize = 15.0F
                    typeface =
                        Typeface
                            .createFromAsset(
                                requireActivity().assets,
                                "open_sans.ttf",
                            )
                    text = " - "
                }

        val separatorItem2 =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                text = " - "
            }

        // Looked up later by id 1 to switch between "live now" and "next" labels
        val programNowText =
            TextView(requireContext()).apply {
                id = 1
                setTextColor(Color.parseColor(WHITE))
                textSize = 8.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                text = programNow
            }

        val nextProgramText =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 8.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                // This label is fixed in upper case when it is built; only the label with id 1
                // changes afterwards.
                text = getString(R.string.player_text_next_programming).uppercase(Locale.ROOT)
            }

        val separatorItem3 =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(SECONDARY_COLOR))
                layoutParams =
                    RelativeLayout.LayoutParams(
                        10,
                        10,
                    )
            }

        programInfo =
            LinearLayout(requireContext()).apply {
                programInfoFirst =
                    LinearLayout(requireContext()).apply {
                        addView(overlayProgramStart)
                        addView(separatorItem1)
                        addView(overlayProgramStop)
                        addView(overlayProgramTitle)
                    }

                programInfoNext =
                    LinearLayout(requireContext()).apply {
                        addView(overlayProgramStartNext)
                        addView(separatorItem2)
                        addView(overlayProgramStopNext)
                        addView(overlayProgramTitleNext)
                    }

                addView(programNowText)
                addView(programInfoFirst)
                addView(separatorItem3)
                addView(nextProgramText)
                addView(programInfoNext)
                setPadding(
                    50,
                    0,
                    0,
                    0,
                )
                orientation = LinearLayout.VERTICAL
            }
    }

    private fun initOverlayProgramStart() {
        overlayProgramStart =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    0,
                    0,
                    0,
                    5,
                )
                layoutParams =
                    RelativeLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                    )
                gravity = Gravity.LEFT
            }
    }

    @SuppressLint("RtlHardcoded")
    private fun initOverlayProgramStartNext() {
        overlayProgramStartNext =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    0,
                    0,
                    0,
                    5,
                )
                layoutParams =
                    RelativeLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                    )
                gravity = Gravity.LEFT
            }
    }

    private fun initOverlayProgramStop() {
        overlayProgramStop =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    0,
                    0,
                    0,
                    5,
                )
                layoutParams =
                    RelativeLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                    )
                gravity = Gravity.CENTER
            }
    }

    private fun initOverlayProgramStopNext() {
        overlayProgramStopNext =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    0,
                    0,
                    0,
                    5,
                )
                layoutParams =
                    RelativeLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                    )
                gravity = Gravity.CENTER
            }
    }

    /**
     * Title texts stay on one line and end in an ellipsis, like the channel name.
     */
    private fun initOverlayProgramTitle() {
        overlayProgramTitle =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    25,
                    5,
                    25,
                    5,
                )
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
            }
    }

    private fun initOverlayProgramTitleNext() {
        overlayProgramTitleNext =
            TextView(requireContext()).apply {
                setTextColor(Color.parseColor(WHITE))
                textSize = 15.0F
                typeface =
                    Typeface
                        .createFromAsset(
                            requireActivity().assets,
                            "open_sans.ttf",
                        )
                setPadding(
                    25,
                    5,
                    25,
                    5,
                )
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
            }
    }

    /**
     * Blanks all six guide texts and requires the overlay views, since they are read with !!. The
     * block itself stays visible.
     */
    private fun clearEpg() {
        overlayProgramStart!!.text = ""
        overlayProgramTitle!!.text = ""
        overlayProgramStop!!.text = ""
        overlayProgramStartNext!!.text = ""
        overlayProgramTitleNext!!.text = ""
        overlayProgramStopNext!!.text = ""
    }

    /**
     * Shows the current program and the one after it from a non-null guide. With currentProgram at
     * or past the end, only the cleared texts remain. When the current entry is the last, the next
     * row repeats it: with 3 programs and currentProgram 2, both rows show entry 2. Each entry
     * destructures into start, finish and name.
     */
    private fun fillEpg(epg: Epg?) {
        clearEpg()

        if (epg!!.programsList.size > epg.currentProgram) {
            val (startDate, finishDate, name) = epg.programsList[epg.currentProgram]

            val (nextStartDate, nextFinishDate, nextProgramName) =
                if (epg.currentProgram + 1 < epg.programsList.size) {
                    epg.programsList[epg.currentProgram + 1]
                } else {
                    epg.programsList[epg.currentProgram]
                }

            overlayProgramStart!!.text = getFormattedTime(startDate)
            overlayProgramTitle!!.text = name
            overlayProgramStop!!.text = getFormattedTime(finishDate)
            overlayProgramStartNext!!.text = getFormattedTime(nextStartDate)
            overlayProgramTitleNext!!.text = nextProgramName
            overlayProgramStopNext!!.text = getFormattedTime(nextFinishDate)

            // Shown again here because nextChannel and previousChannel hide the block.
            programInfo!!.visibility = View.VISIBLE
        }
    }

    /**
     * Called when play() refuses a locked channel. In "hide" mode the guide is shown. If the
     * user's limit is above the positioned channel's rating, adult content is locked again and the
     * mode becomes "ask". In "ask" mode, a channel rated at or above the limit opens the password
     * dialog: limit 16 with rating 18 prompts, rating 12 does not.
     */
    fun checkRestrict(channelName: String) {
        if (parental == "hide") {
            fillEpg(
                viewModel
                    .returnChannelDTO(viewModel.actualPosition).epg,
            )

            if (userRating > viewModel.getChannel(viewModel.actualPosition).rating) {
                viewModel.setUnlockedAdultContent(false)
                parental = "ask"
            }
        } else if (userRating <= viewModel.getChannelFromName(channelName).rating &&
            parental == "ask"
        ) {
            showRestrictAccess()
        }
    }

    private fun isParentalPassword(password: EditText) {
        try {
            // The entered password is compared as a SHA-1 digest against parpass. A match unlocks
            // adult content and plays the channel at the current position.
            if (AeSimpleSHA1.SHA1(password.text.toString()) == parpass) {
                viewModel.setUnlockedAdultContent(true)
                clearEpg()
                parental = "hide"
                play(true, viewModel.getChannel(viewModel.actualPosition))
                restrictModeAlert?.dismiss()
                loadEpg(
                    viewModel.returnChannelDTO(viewModel.actualPosition),
                )
                return
            }
            // A wrong password clears the field, puts focus back on it and changes the dialog
            // message; the dialog stays open for another try.
            password.setText("")
            password.requestFocus()
            restrictModeAlert?.setMessage(getString(R.string.player_dialog_incorrect_password_text))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    fun onBackPressed() {
        // With mainActivity.menuLevel at 0 and the menu open, BACK only closes the menu.
        if (mainActivity.isPlayerOnScreen()) {
            if (mainActivity.menuLevel == 0 && mainActivity.isDrawerOpen()) {
                mainActivity.closeDrawer()
                return
            }
        }

        // A second BACK within 2 seconds finishes the activity and ends the process with status
        // -1; exitProcess does not return.
        if (doubleBackToExitPressedOnce) {
            requireActivity().finish()
            exitProcess(-1)
        }

        // The first press only arms the flag and shows the hint; the delayed reset disarms it
        // after 2000 ms.
        doubleBackToExitPressedOnce = true
        Snackbar.make(playerBinding.root, getString(R.string.player_click_to_close), Snackbar.LENGTH_SHORT).show()

        Handler()
            .postDelayed({
                doubleBackToExitPressedOnce = false
            }, 2000)
    }

    /**
     * Saves the id as text under "channel"; setCurrentChannel parses it back.
     */
    private fun storeCurrentChannel() {
        val prefEditor = pref.edit()
        val channelUid = lastWatchedChannelId.toString()
        prefEditor.putString("channel", channelUid)
        prefEditor.apply()
    }

    /**
     * Leaves currentChannel unchanged when nothing is stored. Stored text that is not a number
     * makes toInt throw NumberFormatException.
     */
    private fun setCurrentChannel() {
        pref.getString("channel", null)
            ?.let {
                currentChannel = it.toInt()
            }
    }

    /**
     * EventBus delivers each posted Event here while the fragment is registered. With the number
     * display open, digits extend the entry, CENTER or ENTER commit it, BACK cancels it, and other
     * keys are ignored. Otherwise each key maps to a menu, guide, zap or number-entry action, and
     * BACK only hides the overlay. The activity's BACK handling goes through callOnBackPressed.
     * Every path returns true.
     */
    @Subscribe
    @RequiresApi(Build.VERSION_CODES.N)
    fun onKeyUp(keyCode: Event): Boolean {
        // Remote keys are handled only when mainActivity.isDrawerOpen() is false. Otherwise every key
        // is swallowed by the final return.
        if (!mainActivity.isDrawerOpen()) {
            if (showingChannelsNumberSwitch) {
                when (keyCode.keyCode) {
                    KeyEvent.KEYCODE_0 -> updateChannelsNumberSwitch(0)
                    KeyEvent.KEYCODE_1 -> updateChannelsNumberSwitch(1)
                    KeyEvent.KEYCODE_2 -> updateChannelsNumberSwitch(2)
                    KeyEvent.KEYCODE_3 -> updateChannelsNumberSwitch(3)
                    KeyEvent.KEYCODE_4 -> updateChannelsNumberSwitch(4)
                    KeyEvent.KEYCODE_5 -> updateChannelsNumberSwitch(5)
                    KeyEvent.KEYCODE_6 -> updateChannelsNumberSwitch(6)
                    KeyEvent.KEYCODE_7 -> updateChannelsNumberSwitch(7)
                    KeyEvent.KEYCODE_8 -> updateChannelsNumberSwitch(8)
                    KeyEvent.KEYCODE_9 -> updateChannelsNumberSwitch(9)
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        firstChannelChange = true
                        finishChannelsNumberSwitch()
                    }
                    KeyEvent.KEYCODE_BACK -> cancelChannelsNumberSwitch()
                }
            } else if (keyCode.keyCode != KeyEvent.KEYCODE_BACK) {
                when (keyCode.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        pref.edit().putBoolean("inProfile", false).apply()
                        // While a zap timer is set, ENTER cancels it, dropping any pending play,
                        // and opens the menu with true; otherwise the menu opens with false.
                        if (overlayChangeCountDown != null) {
                            overlayChangeCountDown!!.cancel()
                            overlayChangeCountDown = null
                            mainActivity.openMenu(true)
                        } else {
                            // Only the first opening restores the remembered list, marks the
                            // restored channel as playing and selects it in the first category's
                            // view.
                            if (startedScreen) {
                                startedScreen = false
                                val channel = viewModel.channelList.value.first
                                val channels = viewModel.channelList.value.second
                                mainActivity.keepPickedChannels(channel, channels)
                                val restoredChannelName = viewModel.lastNameChannel
                                mainActivity.markPlaying(restoredChannelName)
                                mainActivity.openDrawer()
                                mainActivity.selectChannel(restoredChannelName)
                                mainActivity.showChannels(
                                    viewModel.categories.value[0],
                                    viewModel.positionRestoredChannel,
                                    viewModel.channelList.value.second,
                                    this,
                                )
                            }
                            mainActivity.openMenu(false)
                        }
                    }

                    KeyEvent.KEYCODE_MENU -> {
                        startMenu()
                        return true
                    }
                    // A digit starts number entry; later digits arrive through the number-entry
                    // branch above.
                    KeyEvent.KEYCODE_0 -> {
                        updateChannelsNumberSwitch(0)
                        return true
                    }
                    KeyEvent.KEYCODE_1 -> {
                        updateChannelsNumberSwitch(1)
                        return true
                    }
                    KeyEvent.KEYCODE_2 -> {
                        updateChannelsNumberSwitch(2)
                        return true
                    }
                    KeyEvent.KEYCODE_3 -> {
                        updateChannelsNumberSwitch(3)
                        return true
                    }
                    KeyEvent.KEYCODE_4 -> {
                        updateChannelsNumberSwitch(4)
                        return true
                    }
                    KeyEvent.KEYCODE_5 -> {
                        updateChannelsNumberSwitch(5)
                        return true
                    }
                    KeyEvent.KEYCODE_6 -> {
                        updateChannelsNumberSwitch(6)
                        return true
                    }
                    KeyEvent.KEYCODE_7 -> {
                        updateChannelsNumberSwitch(7)
                        return true
                    }
                    KeyEvent.KEYCODE_8 -> {
                        updateChannelsNumberSwitch(8)
                        return true
                    }
                    KeyEvent.KEYCODE_9 -> {
                        updateChannelsNumberSwitch(9)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // A key press at least one second after the previous one plays the channel at once
                        beginTime = endTime
                        endTime = System.currentTimeMillis()
                        diffTime = endTime - beginTime
                        firstChannelChange = diffTime >= 1000

                        programNow = getString(R.string.player_text_live_now).uppercase(Locale.ROOT)

                        // The label is set to live now, and previousProgram steps the current
                        // channel's guide back before the zap; UP then zaps forward through
                        // nextChannel.
                        previousProgram()

                        nextChannel()
                        return true
                    }
                    // DOWN measures the gap from the last endTime directly and leaves beginTime
                    // unchanged. If the last press was 1500 ms ago the zap plays at once; if it
                    // was 400 ms ago it waits for the zap timer.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        diffTime = System.currentTimeMillis() - endTime
                        firstChannelChange = diffTime >= 1000
                        endTime = System.currentTimeMillis()

                        programNow = getString(R.string.player_text_live_now).uppercase(Locale.ROOT)

                        previousProgram()

                        previousChannel()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        pref.edit().putBoolean("inProfile", false).apply()
                        // With the overlay up, LEFT steps back in the guide instead of opening the
                        // menu.
                        if (overlayView!!.isShown) {
                            previousProgram()
                            return true
                        }
                        if (startedScreen) {
                            startedScreen = false
                            val channel = viewModel.channelList.value.first
                            val channels = viewModel.channelList.value.second
                            mainActivity.keepPickedChannels(channel, channels)
                            val restoredChannelName = viewModel.lastNameChannel
                            mainActivity.markPlaying(restoredChannelName)
                            mainActivity.openDrawer()
                            mainActivity.selectChannel(restoredChannelName)
                            mainActivity.showChannels(
                                viewModel.categories.value[0],
                                viewModel.positionRestoredChannel,
                                viewModel.channelList.value.second,
                                this,
                            )
                        }
                        mainActivity.openMenu(false)
                    }
                    // RIGHT steps forward in the guide.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        nextProgram()
                        return true
                    }
                    else -> return true
                }
            } else {
                // BACK in normal mode only hides the overlay.
                if (overlayView!!.isShown) {
                    hideOverlay()
                }
            }
        }
        return true
    }

    /**
     * Steps the guide forward, but only when the current guide has more than two entries and at
     * least two entries follow the current one: with 5 entries it moves from 2 to 3, but not on
     * from 3. Each step sets the label to the next-programming text and shows the overlay again.
     * The label with id 1 is updated either way.
     */
    @SuppressLint("ResourceType")
    private fun nextProgram() {
        if (viewModel
                .currentEPG.value.programsList
                .size > 2
        ) {
            val channel = viewModel.returnChannelDTO(viewModel.actualPosition)

            if (channel.epg!!.programsList.size - 1 > channel.epg!!.currentProgram + 1) {
                programNow = getString(R.string.player_text_next_programming).uppercase(Locale.ROOT)
                channel.epg!!.nextProgram()
                showOverlay(channel)
            }
            programInfo!!.findViewById<TextView>(1).text = programNow
        }
    }

    /**
     * Steps the positioned channel's guide back and shows the overlay again. From entry 0 or 1 the
     * label is reset to live now before the step.
     */
    @SuppressLint("ResourceType")
    private fun previousProgram() {
        val channel = viewModel.returnChannelDTO(viewModel.actualPosition)

        if (channel.epg!!.currentProgram <= 1) {
            programNow = getString(R.string.player_text_live_now).uppercase(Locale.ROOT)
        }
        channel.epg!!.prevProgram()

        showOverlay(channel)
        programInfo!!.findViewById<TextView>(1).text = programNow
    }

    /**
     * Zaps forward. It hides the guide block, calls viewModel.nextChannel(), then plays at once or
     * through the zap timer depending on firstChannelChange. The label set here is the live-now
     * string as it is, not upper-cased as in the key handler. Any exception is printed and the zap
     * is dropped.
     */
    private fun nextChannel() {
        try {
            programInfo!!.visibility = View.GONE

            this.changeScrollCategory()
            viewModel.nextChannel()

            programNow = getString(R.string.player_text_live_now)

            if (firstChannelChange) {
                oneChannelChange()
            } else {
                multipleChannelChange()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Mirror of nextChannel in the other direction, calling viewModel.previousChannel().
     */
    private fun previousChannel() {
        try {
            programInfo!!.visibility = View.GONE

            changeScrollCategory()
            viewModel.previousChannel()
            programNow = getString(R.string.player_text_live_now)

            if (firstChannelChange) {
                oneChannelChange()
            } else {
                multipleChannelChange()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun changeScrollCategory() {
        if (categoryFocused) {
            mainActivity
        } else {
            mainActivity
        }
    }

    /**
     * Public so the menu side can clear the flag that startMenu sets.
     */
    fun stopMenu() {
        showingChannelsMenu = false
    }

    /**
     * Opens the menu, hides the overlay and records that the menu is showing.
     */
    private fun startMenu() {
        mainActivity.openMenu(false)
        hideOverlay()
        showingChannelsMenu = true
    }

    /**
     * Appends a digit to the typed channel number and shows it. Digits are taken while the value
     * is below 9999: 1, 2, 3 give 123, and 9998 followed by 7 gives 99987, after which further
     * digits are ignored. Each digit restarts a 5-second timer whose end commits the number. Any
     * toast and the overlay are removed first.
     */
    @SuppressLint("SetTextI18n")
    private fun updateChannelsNumberSwitch(buttonPressed: Int) {
        showingChannelsNumberSwitch = true
        if (channelNumberSwitchCountDown != null) channelNumberSwitchCountDown!!.cancel()

        if (currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }

        hideOverlay()

        if (channelToSwitch < 9999) {
            channelToSwitch = channelToSwitch * 10 + buttonPressed
            channelNumberSwitch?.text = channelToSwitch.toString()
            channelNumberSwitch?.visibility = View.VISIBLE
        }

        channelNumberSwitchCountDown =
            object : CountDownTimer(5000, 100) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    finishChannelsNumberSwitch()
                }
            }.start()
    }

    /**
     * Ends number entry: stops its timer, resets the value to 0 and hides the number.
     */
    @SuppressLint("SetTextI18n")
    private fun cancelChannelsNumberSwitch() {
        channelNumberSwitchCountDown?.cancel()
        showingChannelsNumberSwitch = false
        channelToSwitch = 0
        channelNumberSwitch?.text = ""
        channelNumberSwitch?.visibility = View.GONE
    }

    private fun finishChannelsNumberSwitch() {
        // The entered number is looked up in the list that UP/DOWN go through. A match plays as one
        // slow UP/DOWN does; any other number is reported as a missing channel. Ending the entry
        // (here or by BACK) stops its 5-second timer, so a finished or cancelled entry ends once.
        val position = viewModel.channelList.value.second.indexOfFirst { it.number == channelToSwitch }
        cancelChannelsNumberSwitch()
        if (position < 0) {
            toast(getString(R.string.channel_not_exists))
            return
        }
        // The found index becomes the current position before the immediate play.
        viewModel.setPosition(position)
        oneChannelChange()
    }

    /**
     * Keeps at most one toast: one that is still showing is cancelled before the new message
     * appears.
     */
    private fun toast(message: String) {
        if (currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }

        currentToast =
            Toast.makeText(
                requireContext(),
                message,
                Toast.LENGTH_SHORT,
            )
        currentToast?.show()
    }

    /**
     * Current time as a Date; token and guide timing compare its epoch milliseconds.
     */
    fun now(): Date = Calendar.getInstance().time

    /**
     * Hours and minutes in 24-hour form and the default time zone, e.g. 21:05. A new formatter is
     * made on each call, since SimpleDateFormat holds mutable state.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getFormattedTime(time: Date): String {
        val sdf: SimpleDateFormat = SimpleDateFormat("HH:mm")

        return sdf.format(time)
    }

    /**
     * Stops the fade timer and hides the overlay at full alpha. Clearing overlayToShow keeps the
     * next ready state from reopening it.
     */
    private fun hideOverlay() {
        overlayCountDown?.cancel()
        overlayView?.visibility = View.GONE
        overlayView?.alpha = 1.0f
        overlayToShow = false
    }

    /**
     * Runs before onCreateView and loads what it needs. The host activity must be MainActivity, or
     * the !! throws. It also reads the refresh token, the user name, the live-now label and the
     * stored renewal response, which is null when "userData" was never saved. Then it registers
     * the BACK callback and logs the Widevine security level.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = (ContextUtils.getActivity(context) as? MainActivity)!!
        rtoken = pref.getString("rtoken", "") ?: ""
        username = pref.getString("userName", "")
        programNow = getString(R.string.player_text_live_now).uppercase(Locale.ROOT)

        authRenewResponseDTO =
            PrefUtil
                .getObjectFromSharedPreferences(
                    pref,
                    "userData",
                    AuthRenewResponseDTO::class.java,
                )
        callOnBackPressed()
        checkWidevineLevel()
    }

    override fun onResume() {
        super.onResume()
        // Setup runs only on the first resume. Later resumes replay the channel and recheck the
        // token.
        if (!onResumed) {
            onResumed = true

            // The flag is cleared first, so this runs once per language change.
            if (pref.getBoolean("languageChanged", false)) {
                pref.edit().putBoolean("languageChanged", false).apply()

                updateLocale()

                val intentFilter = IntentFilter()
                intentFilter.addAction("CHANNEL_PLAYER")
                // onCreateView registered the receiver already; registered twice, it takes each key twice
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
                LocalBroadcastManager
                    .getInstance(requireContext())
                    .registerReceiver(receiver, intentFilter)
            }

            (activity as AppCompatActivity?)!!.supportActionBar!!.hide()

            Log.d(TAG, "onResume()")
            // The stored channel is read before setUpChannel plays the restored position.
            setCurrentChannel()
            try {
                setUpChannel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // This acts on the player from onCreateView, since play replaces it only after its
            // network request.
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
        } else {
            // onPause released the player and unregistered the keys: both start again here; a
            // still-watching prompt keeps playback stopped until it is answered
            if (!subscribed) {
                subscribed = true
                EventBus.getDefault().register(this)
            }
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter("CHANNEL_PLAYER"))
            if (stillWatchingAlert?.isShowing != true) restoreChannel()
        }
        // Token validity is checked on every resume.
        verifyToken()
    }

    fun onFocusItemCategory(isFocus: Boolean) {
        categoryFocused = isFocus
    }

    /**
     * Blocks the main thread with runBlocking while the restored channel is read. It then plays
     * that channel and, 500 ms later, shows its overlay and selects it in the activity's list. The
     * channel must have a name, read with !!. The Boolean result is what postDelayed returns.
     */
    @Throws(InterruptedException::class)
    private fun setUpChannel(): Boolean =
        runBlocking {
            val resultChannel = async {
                viewModel.getChannel(viewModel.positionRestoredChannel)
            }
            val channelData = resultChannel.await()
            val model = channelData.toChannelDTO()
            lastChannelName = model.name
            model.addEpg(getEpgChannel(model))
            model.epg!!.currentProgram = 0
            play(true, model.toChannelData())

            Handler().postDelayed({
                showOverlay(model)
                viewModel.positionRestoredChannel
                mainActivity.selectChannel(channelData.name!!)
            }, 500)
        }

    /**
     * The callback is tied to this fragment's lifecycle, so BACK reaches onBackPressed only while
     * the fragment is at least started.
     */
    private fun callOnBackPressed() {
        val callback = requireActivity().onBackPressedDispatcher.addCallback(this) {
            onBackPressed()
        }
        callback.isEnabled = true
    }

    /**
     * Plays the channel at actualPosition again through play with no requested channel; errors are
     * logged.
     */
    fun restoreChannel() {
        try {
            play(true, null)
        } catch (e: java.lang.Exception) {
            Log.i(TAG, e.message!!)
        }
    }

    /**
     * Stops renewal and releases the player when the screen is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        shouldKeepRenew = false
        stop()
    }

    /**
     * Registers for key events unless already registered, and allows token renewal again.
     */
    override fun onStart() {
        super.onStart()
        println("onStart was called")
        if (!subscribed) {
            subscribed = true
            EventBus.getDefault().register(this)
        }

        shouldKeepRenew = true
    }

    /**
     * Sleeps on its own thread for the time computed below, then picks one action on the UI
     * thread. That is the end of the demo, an app restart when the token was not renewed in the
     * meantime, the still-watching prompt in economic mode, or a replay. Example: 100 minutes left
     * gives an 80-minute sleep and a change time 64 minutes ahead, so the check after waking
     * passes while renewal is allowed.
     */
    fun checkTokenExpire() {
        object : Thread() {
            override fun run() {
                try {
                    val currentToken = token
                    val tokenExpire = expire
                    val date = now()
                    // Wake up when 80% of the remaining token lifetime has passed
                    val sleepTime = ((tokenExpire - date.time) * 0.8).toLong()
                    currentTokenExpire = tokenExpire
                    changeTokenTime = date.time + (sleepTime * 0.8).toLong()
                    // An expired token gives a negative sleep, so sleep throws
                    // IllegalArgumentException; the outer catch prints it and nothing else runs.
                    sleep(sleepTime.toInt().toLong())
                    if (now().time > changeTokenTime && shouldKeepRenew) {
                        requireActivity().runOnUiThread {
                            try {
                                if (isDemo) {
                                    demoFinished()
                                } else if (currentToken == token) {
                                    restartApp()
                                } else if (economicMode) {
                                    stillWatching()
                                } else {
                                    restart()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                    System.err.println(e)
                }
            }
        }.start()
    }

    /**
     * Reads the Widevine "securityLevel" property and only logs it; no playback setting here
     * depends on it. UnsupportedSchemeException, thrown when the device has no Widevine, is
     * printed.
     */
    private fun checkWidevineLevel() {
        try {
            val drm = MediaDrm(C.WIDEVINE_UUID)
            val securityLevel = drm.getPropertyString("securityLevel")
            Log.d("DRM Level", "Widevine Security Level: $securityLevel")
            if (securityLevel == "L3") {
                Log.d("DRM Check", "Device supports only L3. Playback may be blocked.")
            } else {
                Log.d("DRM Check", "Device supports L1. Secure playback enabled.")
            }
        } catch (e: UnsupportedSchemeException) {
            e.printStackTrace()
        }
    }

    /**
     * Stops and hides the player, then plays the positioned channel again through restoreChannel,
     * where play builds a fresh player.
     */
    fun restart() {
        exoPlayer!!.stop()
        exoView.visibility = View.GONE
        restoreChannel()
    }

    /**
     * Ends demo playback: the player is released and the error text replaces the video.
     */
    private fun demoFinished() {
        demoExpired = true
        stop()
        errorText!!.text = getString(R.string.demo_finished)
        errorText!!.visibility = View.VISIBLE
        exoView.visibility = View.GONE
        showingChannelsMenu = false
    }

    /**
     * Relaunches the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which clears activities
     * above it. The launch intent must exist, since it is read with !!.
     */
    fun restartApp() {
        val pm = requireContext().packageManager
        val launch = pm.getLaunchIntentForPackage(requireContext().packageName)!!
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(launch)
    }

    /**
     * Hides the video, blocks retries through shouldStopRetry and releases the player. The field
     * keeps pointing at the released player until play builds a new one.
     */
    private fun stop() {
        exoView.visibility = View.GONE

        shouldStopRetry = true

        exoPlayer?.release()
        exoPlayer?.pause()
        exoPlayer?.release()
    }

    /**
     * Key events and broadcasts are unregistered only if they were registered, which keeps
     * register and unregister calls paired.
     */
    override fun onPause() {
        super.onPause()

        if (subscribed) {
            subscribed = false
            EventBus.getDefault().unregister(this)

            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        }
        Log.d(TAG, "onPause")
        stop()
    }

    /**
     * Economic-mode prompt: playback stops, and only the watch button restarts the channel. A
     * dialog already on screen is kept and the new one dropped. onResume leaves playback stopped
     * while the prompt shows.
     */
    fun stillWatching() {
        stop()
        exoView.visibility = View.INVISIBLE
        val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        alertBuilder.setTitle("")
        alertBuilder.setMessage(getString(R.string.player_restore_still_connected))
        alertBuilder.setPositiveButton(
            getString(R.string.btwatch)
        ) { _, _ ->
            restoreChannel()
        }

        if (stillWatchingAlert != null && stillWatchingAlert!!.isShowing) {
            return
        }

        stillWatchingAlert = alertBuilder.create()
        if (stillWatchingAlert != null) {
            stillWatchingAlert!!.show()
        }
    }

    /**
     * Entry point after a playback error. It closes the drawer and stops playback, which also
     * stops further error retries. Then it shows the interruption dialog with a 10-second
     * countdown; once the dialog shows, its show listener replaces this countdown with a fresh
     * one.
     */
    fun retryReconnection() {
        mainActivity.closeDrawer()
        stop()
        exoView.visibility = View.INVISIBLE

        val tvAlert = buildTvAlertDialog()

        timerRetry(tvAlert).start()

        onRetry(tvAlert)
    }

    /**
     * Shows the interruption dialog unless one is already showing. On dismiss the countdown stops
     * and retries are re-armed. If the device is then online and the last play did not flag a
     * network loss, nothing more happens; otherwise the flag is cleared and the whole retry cycle
     * starts again. Offline, dismissing leads straight to another dialog.
     */
    private fun onRetry(builder: AlertDialog) {
        if (retryReconnectionAlert != null && retryReconnectionAlert!!.isShowing) {
            return
        }

        retryReconnectionAlert = builder

        // Starting the countdown on show ties it to the dialog actually on screen.
        builder.setOnShowListener({ dialog: DialogInterface? ->
            timerRetry(builder).start()
        })

        retryReconnectionAlert?.setOnDismissListener({ dialog: DialogInterface? ->
            timerRetry(builder).cancel()
            shouldStopRetry = false

            if (isConnected()) {
                if (!isNetWorkOut) {
                    return@setOnDismissListener
                }

                isNetWorkOut = false
            }

            retryReconnection()
        })

        retryReconnectionAlert?.show()
    }

    /**
     * Dialog with the interruption texts. The positive action replays the channel and hides the
     * overlay. The negative action stops retries and cancels the countdown, so its end does not
     * replay the channel.
     */
    private fun buildTvAlertDialog(): CustomTvAlertDialog {
        return CustomTvAlertDialog(
            requireContext(),
            getString(R.string.video_interrupted),
            getString(R.string.restarting_video),
            getString(R.string.video_interrupted_positive_button_label),
            getString(R.string.video_interrupted_negative_button_label),
            {
                restoreChannel()
                hideOverlay()
            },
            {
                shouldStopRetry = true
                // Cancelling ends this interruption's retries: on dismiss they are only re-armed
                // for the next channel played, and no retry runs
                retryReconnectionAlert?.setOnDismissListener { shouldStopRetry = false }
                retryTimer?.cancel()
            },
        )
    }

    /**
     * This returns a new timer on every call and cancels the one made before, so only one
     * countdown runs and cancelling the result in the dismiss listener stops it.
     */
    private fun timerRetry(builder: AlertDialog): CountDownTimer =
        object : CountDownTimer(10000, 1000) {
            @SuppressLint("StringFormatInvalid")
            override fun onTick(millisUntilFinished: Long) {
                if (retryReconnectionAlert != null) {
                    retryReconnectionAlert!!.setMessage(
                        String.format(
                            Locale.getDefault(),
                            getString(R.string.restarting_video),
                            TimeUnit.MILLISECONDS.toSeconds(
                                millisUntilFinished,
                            ),
                        ),
                    )
                }
            }

            // When the countdown ends with the dialog still showing, retries are re-armed, the
            // channel is replayed and the dialog is dismissed, which runs the dismiss listener set
            // in onRetry.
            override fun onFinish() {
                if (retryReconnectionAlert != null && retryReconnectionAlert!!.isShowing) {
                    shouldStopRetry = false
                    restoreChannel()
                    builder.dismiss()
                }
            }
        }.also {
            retryTimer?.cancel()
            retryTimer = it
        }

    /**
     * [Responsavel por setar o parpass do player]
     */
    private fun setParpass() {
        // Each call launches another collector in the fragment's lifecycle scope. Each one writes
        // the latest adultPassword into parpass until the scope ends.
        lifecycleScope.launch {
            viewModel.adultPassword.collect { it ->
                parpass = it
            }
        }
    }

    /**
     * Asks the view model to refresh with the refresh token, read fresh from the preferences.
     */
    private fun verifyToken() {
        viewModel.refreshToken(pref.getString("rtoken", "") ?: "")
    }

    /**
     * Waits delay milliseconds on the IO dispatcher, then refreshes only if renewal is still
     * allowed. The coroutine ends with the fragment's lifecycle.
     */
    fun refreshToken(delay: Long) {
        lifecycleScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(delay)
            if (shouldKeepRenew) {
                // The first call comes from onCreateView: the view model is looked up on the main
                // thread, as its lazy lookup races with onCreateView's otherwise.
                withContext(Dispatchers.Main) { viewModel.refreshToken(rtoken) }
            }
        }
    }

    /**
     * Stops playback and asks for the parental password in a masked numeric field, with only one
     * such dialog at a time. The positive button's click listener is replaced after show, so a
     * click checks the password without closing the dialog; isParentalPassword dismisses it on a
     * match.
     */
    fun showRestrictAccess() {
        exoPlayer!!.stop()

        val editText =
            EditText(
                requireContext(),
            ).apply {
                setTextColor(Color.BLACK)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                transformationMethod = PasswordTransformationMethod.getInstance()
            }

        val textTitle = getString(R.string.player_dialog_restrict)
        val textMessage = getString(R.string.restrict) + " \n "
        val btWatch = getString(R.string.btwatch)

        val builder =
            AlertDialog
                .Builder(requireContext())
                .apply {
                    setTitle(textTitle)
                    setMessage(textMessage)
                    setView(editText)
                    setPositiveButton(btWatch) { _, _ -> }
                }

        if (restrictModeAlert != null && restrictModeAlert!!.isShowing) {
            return
        }

        restrictModeAlert = builder.create()
        restrictModeAlert?.show()
        restrictModeAlert
            ?.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setOnClickListener {
                isParentalPassword(editText)
            }
    }

    /**
     * Renews the session on the IO dispatcher. On success the response is saved as "userData", and
     * the parental mode, password collector, economic mode and rating are updated on the main
     * thread. Failures are only printed.
     */
    override fun onPositiveButtonClick() {
        val authService = AuthService(requireContext(), pref)
        lifecycleScope.launch(Dispatchers.IO) {
            authService.renewToken(
                onSuccess = { authRenewResponse ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        PrefUtil.saveObjectToSharedPreferences(
                            sharedPreferences = pref,
                            key = "userData",
                            obj = authRenewResponse,
                        )
                        parental = authRenewResponse.parental
                        setParpass()
                        economicMode = authRenewResponse.economic
                        userRating = authRenewResponse.rating
                    }
                },
                onFailure = { exception ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        exception.printStackTrace()
                    }
                },
            )
        }
    }

    /**
     * Clears the stored guide, schedules a token refresh and starts a guide request for the
     * channel.
     */
    private fun getEpgChannel(channel: ChannelDTO): Epg? {
        refreshToken(tokenRenewTime)
        viewModel.clearEPG()
        try {
            // Times are Unix seconds sent as text: now 1700000000 gives an end of 1700043200.
            val now = System.currentTimeMillis() / 1000
            // Guide window of the next 12 hours
            val programTime = 43200L + now
            // The value computed from channel.guide loses its first 10 characters. A shorter
            // result throws StringIndexOutOfBoundsException, which is printed, and the request is
            // skipped.
            val guide = S3.l.S(6, channel.guide).substring(10)
            // Falls back to the stored user data's token when no token is set.
            viewModel.getGuide(guide, token ?: authRenewResponseDTO!!.token, now.toString(), programTime.toString())
        } catch (e: StringIndexOutOfBoundsException) {
            e.printStackTrace()
        }
        // getGuide is not awaited here, so the returned EPG is whatever currentEPG holds at this
        // moment: the cleared, empty guide until this channel's guide loads.
        return viewModel.currentEPG.value
    }

    /**
     * Sets the default locale to the stored language, "pt" when unset, and returns a context
     * configured with it.
     */
    private fun updateLanguage(context: Context): Context {
        val selectedLang = pref.getString("SELECTED_LANGUAGE", "pt")
        val languageCode = selectedLang ?: "pt"
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)

        return context.createConfigurationContext(config)
    }

    /**
     * Tied to the view's lifecycle scope, so the collector stops when the view is destroyed and
     * the next view starts a new one.
     */
    private fun updateTitleCategory() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.titleCategory.collect { title ->
                mainActivity.setMenuTitle(title)
            }
        }
    }

    /**
     * Records the category and list of a clicked channel for verifyChannelSelected. Category
     * clicks clear channelClicked, so they cannot overwrite it.
     */
    private fun onChannelSelected(
        category: String,
        channels: List<ChannelData>,
    ) {
        if (channelClicked) {
            actualList = category to channels
        }
    }

    /**
     * Plays a clicked channel unless there is none or the "inProfile" preference is set. The
     * position moves to the clicked index, the guide is cleared and fetched again, the label is
     * reset to live now, and play gets the clicked channel. Only after that is onItemClicked
     * released.
     */
    private fun playMedia(model: ChannelData?, position: Int) {
        if (model != null && !pref.getBoolean("inProfile", false)) {
            pref.edit().putBoolean("inProfile", false).apply()
            mainActivity.markPlaying(model.name!!)
            mainActivity.openMenu(false)
            viewModel.setPosition(position)
            viewModel.clearEPG()
            val channel = model.toChannelDTO()
            // An empty guide is set first, so the channel holds one before the fetched guide is
            // added.
            channel.epg = Epg(0, emptyList(), 0)
            channel.addEpg(getEpgChannel(channel))
            channel.epg?.currentProgram = 0
            programNow = getString(R.string.player_text_live_now).uppercase(Locale.ROOT)
            play(true, model)
            onItemClicked = false
        }
    }

    /**
     * Acts only when the drawer is open. The unpicked list is restored, the activity gets the old
     * category position when an old list exists, and the drawer closes.
     */
    private fun observeStoppedFocus() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (mainActivity.isDrawerOpen()) {
                verifyChannelSelected()
                if (viewModel.oldChannelList.value.second.isNotEmpty()) {
                    mainActivity.oldCategoryPosition = viewModel.oldCategoriesPosition
                }
                mainActivity.closeDrawer()
            }
        }
    }

    /**
     * Fetches the dynamic VOD layout on the IO dispatcher and hands its splits to the activity. A
     * successful response must carry child and splits, read with !!. A failed one leaves the
     * activity with an empty list.
     */
    private fun verifyVod() {
        val conf = Config(requireContext(), pref)
        val vodService = VodService(conf, pref)
        lifecycleScope.launch(Dispatchers.IO) {
            vodService.collectDynamicVod {
                if (it.success) {
                    mainActivity.vodSplitsData =
                        it.child!!.splits!!
                            .toMutableList()
                    mainActivity.initVodData()
                } else {
                    mainActivity.vodSplitsData = mutableListOf()
                }
            }
        }
    }

    /**
     * Copies the name of the guide's current entry into programNow whenever currentEPG changes.
     * currentProgram is used as a list index, so it must lie inside the list.
     */
    private fun observeEPG() {
        lifecycleScope.launch {
            viewModel.currentEPG.collectLatest { epg ->
                if (epg?.programsList?.isNotEmpty() == true) {
                    val defaultEpg = epg.programsList.get(epg.currentProgram)

                    if (defaultEpg != null) {
                        programNow = defaultEpg.name.toString()
                    }
                }
            }
        }
    }

    /**
     * Releases the player and clears the view model's data; clearSession also calls this directly.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        stop()
        viewModel.clearData()
    }

    /**
     * Colours are parsed by Color.parseColor as #RRGGBB, or as #AARRGGBB with a leading alpha
     * byte. LICENSE_KEY names the preference that getLicense reads.
     */
    companion object {
        const val BACKGROUND_COLOR = "#B3202529"
        const val LICENSE_KEY = "DRM_LICENSE"
        const val SECONDARY_COLOR = "#9fbfdf"
        const val TAG = "PlayerFragment"
        const val WHITE = "#ffffff"
    }
}
