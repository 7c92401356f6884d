/*
 * Hosts a full-screen AgentWeb WebView that loads one fixed site, adding the synced AID as a uid
 * query parameter when there is one. GameWebViewClient and GameWebChromeClient receive this
 * activity and call back into handleOverrideUrlLoading and the binding's progress bar. Whitelisted
 * hosts stay in the WebView, while other URLs go to CustomTabHelper, with NormalWebActivity as the
 * fallback. onCreate must inflate binding and initialize CustomTabHelper before initAgentWeb
 * starts loading. System bars are hidden at start and hidden again on resume whenever the insets
 * listener last saw a bottom inset.
 */
package com.tallanex.webgame.ui

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.tallanex.webgame.databinding.LayoutGameActivityBinding
import com.tallanex.webgame.utils.CustomTabHelper
import com.tallanex.webgame.utils.IdController
import com.tallanex.webgame.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared log tag, also used by GameWebViewClient.
 */
const val TAG = "Web-Game"

/**
 * Intent extra key that carries the URL handed to NormalWebActivity.
 */
const val WEBSITE = "website"

class GameActivity : AppCompatActivity() {

    /**
     * Stays null until initAgentWeb reaches go(), so back handling and onDestroy use safe calls
     * and do nothing before then.
     */
    private var agentWeb: AgentWeb? = null
    /**
     * Internal so both web clients can reach the progress bar; the clients only read it from
     * WebView callbacks, which come after onCreate has set it.
     */
    internal lateinit var binding: LayoutGameActivityBinding
    // 底部导航区域是否显示
    private var navigationBarShow = false
    // 底部导航区域控制器
    internal var insetsController: WindowInsetsControllerCompat? = null

    // 白名单
    private val domainWhitelist = arrayListOf("arcade-hub.example", "arcade-play.example")

    // 将使用WebView打开的网站
    private val openWebsite = "https://www.arcade-play.example/en"

    private val webChromeClient = GameWebChromeClient(this)
    private val webViewClient = GameWebViewClient(this)

    /**
     * Returns true when the URL is handled outside the WebView, which stops the WebView from
     * loading it, and false to let the WebView load it. A blank URL returns false and is left to
     * the WebView.
     */
    internal fun handleOverrideUrlLoading(url: String?, host: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }

        // 判断是否是白名单地址
        // 如果是白名单内的地址则使用WebView打开，否则尝试使用CustomTab打开
        val matchDomain = domainWhitelist.firstOrNull { isDomainMatch(host, it) }
        return if (matchDomain == null) {
            // Whether the Custom Tab or the NormalWebActivity fallback opens the page, true is
            // returned and the WebView stays on its current page.
            CustomTabHelper.openUrl(this, url) {
                // CustomTab无法打开时使用NormalWebActivity打开
                val intent = Intent(this, NormalWebActivity::class.java)
                intent.putExtra(WEBSITE, url)
                startActivity(intent)
            }
            true
        } else {
            // 白名单地址则使用WebView打开，不拦截
            false
        }
    }

    /**
     * Accepts the exact host or any subdomain, ignoring case: "play.arcade-hub.example" matches
     * "arcade-hub.example", but "xarcade-hub.example" does not, because the leading dot is
     * required.
     */
    private fun isDomainMatch(host: String?, domain: String): Boolean {
        if (host.isNullOrEmpty()) {
            return false
        }
        return host.equals(domain, ignoreCase = true) ||
                host.endsWith(".$domain", ignoreCase = true)
    }

    private fun initAgentWeb() {
        // Runs in lifecycleScope, so it is cancelled with the activity. If syncAIDFinish() returns
        // false, the WebView is built but nothing loads and agentWeb stays null.
        lifecycleScope.launch {
            val agentWebConfig = AgentWeb.with(this@GameActivity)
                .setAgentWebParent(
                    binding.flWebContainer,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                .closeIndicator()
                .setWebViewClient(webViewClient)
                .setWebChromeClient(webChromeClient)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .createAgentWeb()
                .ready()

            // 同步AID
            if (IdController.syncAIDFinish()) {
                // 有AID则需要带上
                val target = if (IdController.aid.isNotEmpty()) {
                    "$openWebsite?uid=${IdController.aid}"
                } else {
                    openWebsite
                }
                LogUtils.i(TAG, target)
                agentWeb = agentWebConfig.go(target)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutGameActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 沉浸式全屏，隐藏系统栏
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Kept so onResume can hide the bars again later.
        this.insetsController = insetsController
        // A nonzero bottom inset means the bars are currently shown. Returning CONSUMED stops
        // these insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, windowInsets ->
            // 监听沉浸式导航栏是否显示，如果显示则本页面获取焦点时需要自动隐藏导航区域
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            navigationBarShow = insets.bottom != 0
            WindowInsetsCompat.CONSUMED
        }

        // 返回上一页面
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (agentWeb?.webCreator?.webView?.canGoBack() == true) {
                    agentWeb?.webCreator?.webView?.goBack()
                } else {
                    moveTaskToBack(true)
                }
            }
        })

        // 初始化客户端工具类
        CustomTabHelper.init(applicationContext, lifecycleScope)
        // 连接WEB网站
        initAgentWeb()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets AgentWeb release its WebView; this does nothing if loading never started.
        agentWeb?.webLifeCycle?.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (navigationBarShow){

            // 如果底部导航区域默认堆叠则在获取焦点后不隐藏导航区域时需要手动隐藏一下
            lifecycleScope.launch(Dispatchers.IO) {
                delay(300)
                withContext(Dispatchers.Main){
                    insetsController?.hide(WindowInsetsCompat.Type.systemBars())
                }
            }

        }
    }


}
