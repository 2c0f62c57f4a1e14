/*
 * Shows a launch screen that either resumes an app already running (the hot path) or opens it for
 * the first time (the cold path), based on AdControlManager.isMainActivityExist. On the cold path,
 * the privacy dialog must be accepted first. After that, third-party SDKs start, the ad
 * configuration is fetched under a 5 s timeout, and a 6 s progress animator polls the ad SDK and
 * loads the splash ad. On the hot path, a 0..100 animator loads the hot splash ad and then
 * finishes this activity instead of opening MainActivity. Every route to MainActivity goes through
 * jumpMainActivity. That method uses hasNavigated so the jump happens only once, and uses canJump
 * and jumpPending to hold the jump until onResume.
 */
package com.lanrania.module_host

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.LogUtils
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.lib_base_ad.SplashAdListener
import com.lanrania.module_ad_switch_manager.AdShowHelper
import com.lanrania.module_ad_switch_manager.control.AdControlManager
import com.lanrania.module_ad_switch_manager.control.GmAdManager
import com.lanrania.module_host.databinding.ActivitySplashLayoutBinding
import com.lanrania.module_host.dialog.PrivacyAgreementDialog

/**
 * 闪屏页面
 */
class SplashActivity : AppCompatActivity() {

    // 判断页面是否能直接跳转主页（页面不可见时延后到 onResume 再跳转）
    private var canJump = false
    /**
     * Set when a jump is requested while canJump is false, and read in onResume. It is never
     * cleared; hasNavigated stops it from triggering a second jump.
     */
    private var jumpPending = false
    /**
     * Several callers can request the jump: the animator end and cancel listeners,
     * splashAdListener.jumpToMain, the config failure callback and coldStartTimeout. This flag
     * makes only the first of them start MainActivity.
     */
    private var hasNavigated = false

    private var hasStartedLoadingSplashAd = false // 标记是否已经开始加载开屏广告
    private var animator: ValueAnimator? = null
    private var privacyDialog:PrivacyAgreementDialog? = null

    /**
     * Runs coldStartTimeout. jumpMainActivity and onDestroy both remove it, so it cannot fire
     * after navigation or teardown.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    companion object {
        // Used as the duration of both progress animators. If the animator is neither paused nor
        // cancelled, it ends after 6 s and its end listener leaves the screen.
        private const val SPLASH_AD_TIMEOUT_MS: Long = 6000
        // The timeout is posted only after privacy agreement, and the config success callback
        // removes it.
        private const val COLD_CONFIGURATION_TIMEOUT_MS: Long = 5000
    }
    private var lastLoadSplashAdTime = 0L
    
    // 上次检查广告SDK初始化状态的时间戳
    private var lastCheckTime = 0L
    /**
     * Update callbacks arrive about once per frame, so this throttles the SDK checks. Before init
     * they run at most every 200 ms, and after init every 1000 ms. Because lastCheckTime starts at
     * 0, the first frame always checks.
     */
    private val CHECK_INTERVAL = 200L // 每200ms检查一次

    // 使用 lazy 初始化 binding，避免重复创建
    private val binding by lazy {
        ActivitySplashLayoutBinding.inflate(layoutInflater)
    }
    /**
     * Fires 5 s after agreement unless the config success callback removed it first. It jumps only
     * if no splash ad load has begun.
     */
    private val coldStartTimeout = Runnable {
        if (!hasStartedLoadingSplashAd && !isFinishing && !isDestroyed) {
            // 没有能初始化成功，直接跳主页
            jumpMainActivity()
        }
    }

    // 开屏广告加载进度
    private val splashAdListener = object: SplashAdListener {
        // Calls jumpMainActivity, so this still respects hasNavigated and the deferral while the
        // screen is paused.
        override fun jumpToMain(){
            // 跳转到主页
            if (!isDestroyed && !isFinishing) {
                jumpMainActivity()
            }
        }

        override fun cancelLoadingProgress() {
            if (!isDestroyed && !isFinishing) {
                // Cancelling the current animator notifies its cancel listener and then its end
                // listener. On the cold path, both of those call jumpMainActivity. On the hot
                // path, both call finish.
                binding.progressLine.progress = 100
                // Animator 可能为 null
                animator?.cancel()
            }
        }

        override fun pauseLoadingProgress() {
            if (!isDestroyed && !isFinishing) {
                // While the animator is paused it cannot reach its end, so the 6 s cutoff does not
                // fire until resumeLoadingProgress is called.
                animator?.pause()
            }
        }

        override fun resumeLoadingProgress() {
            if (!isDestroyed && !isFinishing) {
                animator?.resume()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access to the lazy binding inflates the layout. Every later use of binding
        // shares this same view tree.
        setContentView(binding.root)

        // 主页已存在，热启动
        if(AdControlManager.isMainActivityExist){
            // 使用 OnLayoutChangeListener 确保布局完全完成后再启动广告
            // 先尝试直接启动，如果布局已完成则立即执行，否则等待布局完成
            val container = binding.adContainer
            // If the container already has a layout that is not stale, the ad starts at once.
            // Otherwise it waits for the next layout pass so the ad gets real dimensions.
            if (container.isLaidOut && !container.isLayoutRequested) {
                // 布局已完成，立即启动广告
                LogUtils.d("开屏启动模式：", "热启动" )
                startOpenHotSplashAd()
            } else {
                // 布局未完成，等待布局完成后再启动广告
                container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // 移除监听器，避免重复调用
                        v?.removeOnLayoutChangeListener(this)
                        // 布局已完成，启动广告加载
                        LogUtils.d("开屏启动模式：", "热启动" )
                        // The listener removes itself before starting, so later layout changes
                        // cannot create a second animator.
                        startOpenHotSplashAd()
                    }
                })
            }
        }else{
            // 首次进来，冷启动
            LogUtils.d("开屏启动模式：", "冷启动" )
            // All cold-start work waits behind the privacy dialog.
            waitAdConfigurationObtained()
        }
    }

    override fun onResume() {
        super.onResume()
        // A jump deferred while the page was hidden, or before its first onResume, runs here.
        canJump = true
        // canJump is set first so that this jumpMainActivity call goes through instead of only
        // re-marking the jump as pending.
        if(jumpPending){
            jumpMainActivity()
        }
    }

    override fun onPause() {
        super.onPause()
        // Any jump requested from now until the next onResume is only recorded as pending.
        canJump = false
    }

    /**
     * 关键：资源回收
     */
    override fun onDestroy() {
        // 取消可能挂起的初始化回调
        mainHandler.removeCallbacks(coldStartTimeout)

        // 关闭隐私协议弹窗
        privacyDialog?.let {
            // A failure while dismissing is logged and swallowed, so the rest of the teardown
            // still runs.
            try {
                if (it.isShowing) it.dismiss()
            } catch (e: Exception) {
                LogUtils.e("关闭PrivacyAgreementDialog失败: ${e.message}")
            }
        }
        privacyDialog = null

        // 停止并清理 Animator，避免内存泄漏和空指针
        animator?.let { anim ->
            if (anim.isRunning) {
                // Cancelling still notifies the listeners, which rely on their isDestroyed and
                // isFinishing checks. Removing the listeners afterwards drops the animator's
                // references to this activity.
                anim.cancel()
            }
            // 清理回调，避免引用当前 Activity
            anim.removeAllListeners()
            anim.removeAllUpdateListeners()
        }
        animator = null
        
        // 清理广告容器
        binding.adContainer.removeAllViews()
        
        // 重置状态
        hasStartedLoadingSplashAd = false
        // State resets so that no check or load flag carries over.
        lastLoadSplashAdTime = 0L
        lastCheckTime = 0L // 重置检查时间戳
        
        super.onDestroy()
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun jumpMainActivity() {
        if (hasNavigated) return
        // While paused, canJump is false, so every call only marks the jump as pending. The
        // following onResume sees it and performs the deferred jump.
        if(!canJump){
            // Nothing else happens here. The timeout and navigation are left to the later
            // onResume.
            jumpPending = true
            return
        }
        hasNavigated = true

        // Navigation is now underway, so the cold-start timeout must not fire afterwards.
        mainHandler.removeCallbacks(coldStartTimeout)
        MainActivity.start(this)
        // Finishing removes the splash screen from the back stack.
        finish()
    }

    /**
     * 显示「协议弹窗」
     */
    fun checkShowPrivacyDialog(onAgree: () -> Unit) {
        if (isDestroyed || isFinishing) return
        // The key defaults to false, so the dialog is shown until the user agrees. Once true is
        // saved, onAgree runs immediately.
        val first = MMKVUtils.get("FIRST_SHOW_PRIVACY", false)
        if (!first) {
            // 之前要是展示过，直接关闭
            privacyDialog?.dismiss()
            // 开始展示
            privacyDialog = PrivacyAgreementDialog(this).setListener { agree ->
                // 检查 Activity 状态
                if (isDestroyed || isFinishing) return@setListener
                
                // Only agreement is saved. Declining finishes the screen, so the dialog is shown
                // again on the next launch.
                if (agree) {
                    MMKVUtils.save("FIRST_SHOW_PRIVACY", true)
                    onAgree.invoke()
                } else {
                    // 拒绝则关闭页面
                    finish()
                }
                // 清理引用
                privacyDialog = null
            }
            privacyDialog?.show()
        } else {
            onAgree.invoke()
        }
    }

    /**
     * 等待广告配置获取成功，然后初始化
     *
     * 等待：
     * 1、广告配置获取结束，能够判断是否需要初始化广告SDK
     * 2、超时后直接跳转主页
     */
    private fun waitAdConfigurationObtained(){
        // Every cold-start step below waits until the user has agreed.
        checkShowPrivacyDialog {
            // 回调时再次检查 Activity 状态
            if (isDestroyed || isFinishing) return@checkShowPrivacyDialog
            
            // 当前用户已经同意
            binding.progressLine.progress = 10
            // 初始化三方SDK
            MsApplication.context?.initThirdSdk()

            // Removing the callback before posting leaves exactly one pending timeout, even if
            // this block runs more than once.
            mainHandler.removeCallbacks(coldStartTimeout)
            // On config success, the timeout is removed and the ad switches are initialised before
            // the animator starts. On failure, the screen goes straight to MainActivity.
            mainHandler.postDelayed(coldStartTimeout, COLD_CONFIGURATION_TIMEOUT_MS)

            // 获取广告配置信息
            AdControlManager.startObtainAdConfiguration(success = {
                // 回调时再次检查 Activity 状态
                if (isDestroyed || isFinishing) return@startObtainAdConfiguration
                
                mainHandler.removeCallbacks(coldStartTimeout)
                // 初始化广告开关
                AdControlManager.init()
                initAdSdkAndOpenSplashAd()
            }, failure = {
                // 配置获取失败，直接跳主页
                // 回调时再次检查 Activity 状态
                if (isDestroyed || isFinishing) return@startObtainAdConfiguration
                
                binding.progressLine.progress = 100
                jumpMainActivity()
            })
        }
    }

    /**
     * 初始化广告SDK，并加载开屏广告
     */
    private fun initAdSdkAndOpenSplashAd(){
        // 先确保之前的 animator 已被清理（防止重复赋值导致的问题）
        animator?.let { oldAnim ->
            if (oldAnim.isRunning) {
                // The old animator is cancelled and its listeners removed, so it cannot fire its
                // own cancel or end jump after the new animator is assigned.
                oldAnim.cancel()
            }
            oldAnim.removeAllListeners()
            oldAnim.removeAllUpdateListeners()
        }
        
        // The animator starts at 10 to continue from the progress value set when the user agreed.
        animator = ValueAnimator.ofInt(10, 100)
        animator?.duration = SPLASH_AD_TIMEOUT_MS
        animator?.interpolator = DecelerateInterpolator()

        // 监听动画进度，更新进度条并在广告SDK初始化后加载开屏广告
        animator?.addUpdateListener { animation ->
            // 每次回调先检查 Activity 状态，避免持有已销毁的 Activity 引用
            if (isDestroyed || isFinishing) {
                // 停止动画，避免内存泄漏
                animator?.cancel()
                return@addUpdateListener
            }
            
            // When this condition holds, the first frame ends the splash. Cancelling also fires
            // the cancel and end listeners, and hasNavigated keeps all three jump calls down to
            // one.
            if(!GmAdManager.isUseAdExp && AdControlManager.isFinalAdjustOpen){
                animator?.cancel()
                binding.progressLine.progress = 100
                jumpMainActivity()
                return@addUpdateListener
            }

            // The value is an Int because the animator was built with ofInt.
            val progress = animation.animatedValue as Int
            binding.progressLine.progress = progress

            // The value is read once per frame so that the throttled checks and the load decision
            // below use the same value.
            val isInitSuccess = AdControlManager.isInitAdSdk

            // 未初始化时每 CHECK_INTERVAL 检查一次，已初始化后每 CHECK_INTERVAL * 5 检查一次
            val currentTime = System.currentTimeMillis()
            if (!isInitSuccess) {
                if (currentTime - lastCheckTime >= CHECK_INTERVAL) {
                    lastCheckTime = currentTime
                    // Before init, each throttled tick also re-runs checkInitAdSdk until
                    // isInitAdSdk becomes true.
                    AdControlManager.checkHitApp()
                    AdControlManager.checkInitAdSdk()
                }
            }else{
                if (currentTime - lastCheckTime >= CHECK_INTERVAL * 5) {
                    lastCheckTime = currentTime
                    AdControlManager.checkHitApp()
                }
            }

            // 加载开屏广告（添加状态检查，避免重复加载）
            if (!hasStartedLoadingSplashAd && isInitSuccess) {
                // The flag is set before the call, so frames that arrive while the load is in
                // progress cannot start a second load.
                hasStartedLoadingSplashAd = true
                AdShowHelper.loadSplashAd(
                    activity = this@SplashActivity,
                    adContainer = binding.adContainer,
                    loadingPage = "splash_page_splash_ad",
                    splashAdListener = splashAdListener
                )
            }
        }
        // If the full 6 s passes with no pause or cancel, the bar is filled and the screen moves
        // on.
        animator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // 添加安全检查
                if (isDestroyed || isFinishing) return
                binding.progressLine.progress = 100
                jumpMainActivity()
            }

            // The end listener also runs after a cancel, and hasNavigated absorbs the duplicate
            // jump.
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                // 添加安全检查
                if (isDestroyed || isFinishing) return
                jumpMainActivity()
            }
        })
        // 在主线程启动动画（ValueAnimator 必须在主线程启动）
        runOnUiThread {
            // runOnUiThread runs the block immediately when already on the main thread and posts
            // it otherwise.
            animator?.start()
        }
    }


    /**
     * 处理热启动开屏广告
     */
    private fun startOpenHotSplashAd(){
        // 重置应用内广告启动点
        AdControlManager.resetFlag()
        // The hot path skips the config fetch and the privacy dialog.
        AdControlManager.startRiskTask()
        
        // The hot path has no earlier stage, so progress starts at 0.
        animator = ValueAnimator.ofInt(0, 100)
        animator?.duration = SPLASH_AD_TIMEOUT_MS
        animator?.interpolator = DecelerateInterpolator()

        // 监听动画进度，更新进度条并在广告SDK初始化后加载开屏广告
        animator?.addUpdateListener { animation ->
            // 每次回调先检查 Activity 状态，避免持有已销毁的 Activity 引用
            if (isDestroyed || isFinishing) {
                // 停止动画，避免内存泄漏
                animator?.cancel()
                return@addUpdateListener
            }
            
            // 更新UI
            val progress = animation.animatedValue as Int
            binding.progressLine.progress = progress

            // 加载开屏广告（添加状态检查，避免重复加载）
            if (!hasStartedLoadingSplashAd && AdControlManager.isInitAdSdk) {
                // The ad loads once, on the first frame after the SDK reports it is initialised.
                hasStartedLoadingSplashAd = true

                AdShowHelper.loadHotSplashAd(
                    activity = this@SplashActivity,
                    adContainer = binding.adContainer,
                    splashAdListener = splashAdListener
                )
            }
        }
        animator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // 添加安全检查
                if (isDestroyed || isFinishing) return
                binding.progressLine.progress = 100
                // On the hot path, finishing returns to the screens already running instead of
                // opening MainActivity.
                finish()
            }

            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                // 添加安全检查
                if (isDestroyed || isFinishing) return
                // A cancel, for example from cancelLoadingProgress, also closes the splash screen.
                finish()
            }
        })

        // 在主线程启动动画（ValueAnimator 必须在主线程启动）
        runOnUiThread {
            animator?.start()
        }
    }

    /**
     * 禁用返回键
     */
    override fun onBackPressed() {
        // 开屏页面不能返回，所以为空
    }
}
