package app.sos

import a5.t_2
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.method.TransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import f2.b_2
import k1.x_2
import app.callback.p_2
import messages.MessageTypes
import n3.e_2
import n3.i_2
import n3.k_2
import app.ntfy.NtfyManager
import o0.h_2
import r0.u_2
import app.data.database.SettingsStore
import app.sos.util.ConnectionRequestManager
import app.sos.util.SosUtils
import dorvarex.ricordamelo.services.ProtectionService
import v4.l0_2
import v4.m_2
import v4.w_2
import y0.c_2
import y0.q_2
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

abstract class AppCompatHelper {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(variant: Int)

    open fun isAvailable(): Boolean = false

    open fun handleKeyEvent(event: KeyEvent?): Boolean = false

    open fun isSupported(): Boolean = false

    open fun isShowing(): Boolean = false

    open fun createStrategyIfSupported(callback: m5.e_2?): m.a_2? = null


    abstract fun getContext(): Context

    abstract fun isAttached(): Boolean

    abstract fun getView(): View

    abstract fun setEnabledState(enabled: Boolean)

    abstract fun dispatchEvent()

    abstract fun release()

    abstract fun setLoading(visible: Boolean)

    abstract fun isLoaded(): Boolean

    abstract fun apply(typeface: Typeface?, animate: Boolean)

    abstract fun setMode(mode: Int)

    abstract fun handleKeyCode(keyCode: Int, event: KeyEvent?): Boolean

    abstract fun withListener(name: String?, listener: m4.l_2?): AppCompatHelper

    abstract fun setBackgroundDrawable(drawable: ColorDrawable?)

    abstract fun setCustomView(view: View?, params: i.a_2?)

    abstract fun setVisible(visible: Boolean)

    abstract fun setExpanded(expanded: Boolean)

    abstract fun setHighlighted(highlighted: Boolean)

    abstract fun setAnimated(animated: Boolean)

    abstract fun setIconDrawable(drawable: Drawable?)

    abstract fun setPinned(pinned: Boolean)

    abstract fun setTitle(title: CharSequence?)

    abstract fun setValue(target: Any?, value: Float)

    abstract fun setSubtitle(subtitle: CharSequence?)

    abstract fun wrapTransformation(method: TransformationMethod?): TransformationMethod?

    abstract fun getState(): Any?

    abstract fun setActive(active: Boolean)

    abstract fun getSize(): Int

    abstract fun wrapFilters(filters: Array<InputFilter>?): Array<InputFilter>?

    abstract fun getValue(target: Any?): Float

    companion object {

        @JvmStatic
        fun checkRangeBounds(
            fromIndex: Int,
            toIndex: Int,
            size: Int
        ) {
            // An empty range with equal indices passes; a negative start or an end past size
            // throws here.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException(
                    "fromIndex: $fromIndex, toIndex: $toIndex, size: $size"
                )
            }
            // A reversed range is handed to b_2.m rather than thrown here, after the bounds check
            // above.
            if (fromIndex > toIndex) {
                b_2.m("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        @JvmStatic
        fun createControllerWithColor(
            context: Context
        ): q_2? {
            // API 28 and later read package signatures through c_2, older releases through u_2.
            val signatureReader: u_2 = if (Build.VERSION.SDK_INT >= 28) {
                c_2()
            } else {
                u_2()
            }
            val pm = context.packageManager
            // Provider lookup needs the package manager, so a missing one fails before any query.
            SosUtils.checkNotNull(pm, "Package manager required to locate emoji font provider")

            // First provider of the emoji font action that belongs to a system app
            val providerInfo = Intent("androidx.content.action.LOAD_EMOJI_FONT")
                .let { intent ->
                    pm.queryIntentContentProviders(intent, 0)
                        .mapNotNull { it.providerInfo }
                        .firstOrNull { resolveInfo ->
                            val applicationInfo = resolveInfo.applicationInfo ?: return@firstOrNull false
                            // Only providers from apps flagged as system apps qualify, so an
                            // installed third-party provider is never picked.
                            val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) ==
                                    ApplicationInfo.FLAG_SYSTEM
                            isSystemApp
                        }
                }

            val request: o0.c_2? =
                providerInfo?.let { emojiProviderInfo ->
                    try {

                        val packageName = emojiProviderInfo.packageName
                        val providerAuthority = emojiProviderInfo.authority
                        val certificates =
                            signatureReader.b(pm, packageName)
                        // All signatures of the provider package go into a single certificate set,
                        // wrapped in a one-element list.
                        o0.c_2(
                            providerAuthority,
                            packageName,
                            "emojicompat-emoji-font",
                            ArrayList<ByteArray>()
                                .apply {
                                    certificates.forEach { signature ->
                                        add(signature.toByteArray())
                                    }
                                }.let { signatureList ->
                                    Collections.singletonList(signatureList)
                                },
                            null,
                            null
                        )
                    } catch (e: PackageManager.NameNotFoundException) {
                        // If the package vanished between query and signature lookup, no request
                        // is built and null is returned.
                        Log.wtf(
                            "emoji2.text.DefaultEmojiConfig",
                            e
                        )
                        null
                    }
                }

            // Returns null when no system provider was found or its package lookup failed.
            return request?.let { nonNullRequest ->
                q_2(
                    y0.p_2(
                        context,
                        nonNullRequest
                    )
                )
            }
        }

        @JvmStatic
        fun checkTypeRange(type: Int): Int {
            // Maps a single-bit flag to its bit position, e.g. 16 gives 4 and 512 gives 9.
            // Combined flags such as 3, zero and higher bits fall to the else branch.
            return when (type) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                512 -> 9
                else -> {
                    b_2.m("type needs to be >= FIRST and <= LAST, type=$type")
                    0
                }
            }
        }

        @JvmStatic
        fun appendPlaceholders(
            builder: StringBuilder,
            times: Int
        ) {
            // Three placeholders give "?,?,?", with no trailing comma; zero or a negative count
            // appends nothing.
            for (j in 0 until times) {
                builder.append("?")
                if (j < times - 1) builder.append(",")
            }
        }

        // Invokes the block directly and unwraps the state the coroutine completes with
        @JvmStatic
        fun runBlockingCompat(
            coroutine: t_2,
            receiver: t_2,
            block: p_2
        ): Any? {
            val result: Any? =
                try {
                    block.invoke(receiver, coroutine)
                } catch (e: Throwable) {
                    // A throw from the block is wrapped so it goes through the same completion
                    // path as a normal result.
                    m_2(false, e)
                }

            var outcome: Any? = e4.a_2.COROUTINE_SUSPENDED
            // A suspended block returns the suspension marker unchanged, and so does a completion
            // equal to w_2.d.
            if (result !== outcome) {
                val normalized = coroutine.F(result)
                if (normalized !== w_2.d) {
                    // A completion holding a failure rethrows its cause to the caller.
                    if (normalized is m_2) {
                        throw normalized.a
                    }
                    val box = normalized as? l0_2
                    // A box with a null inner value is returned as the box itself, not as null.
                    if (box != null) {
                        val inner = box.a
                        if (inner != null) {
                            return inner
                        }
                    }
                    outcome = normalized
                }
            }
            return outcome
        }

        @JvmStatic
        fun putSurroundingText(
            info: EditorInfo,
            text: CharSequence?,
            deleteCode: Int,
            insertCode: Int
        ) {
            // Extras may be absent on a fresh EditorInfo, so they are created before the puts
            // below.
            if (info.extras == null) {
                info.extras = Bundle()
            }
            info.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                if (text != null) {
                    // The text is copied, so later edits to the caller's text do not change what
                    // is stored.
                    SpannableStringBuilder(text)
                } else {
                    null
                }
            )
            info.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD",
                deleteCode
            )
            info.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END",
                insertCode
            )
        }

        @JvmStatic
        fun startProtection(context: Context?) {
            // A null context does nothing. The service sync always runs, the pending request sync
            // only when contacts are stored.
            if (context != null) {
                ProtectionService.syncService(context)
                if (SosUtils.hasStoredContacts(context)) {
                    ConnectionRequestManager.syncPendingRequest(context)
                }
            }
        }

        @JvmStatic
        fun syncElevation(view: View, shape: i_2) {
            val elevationSpec = shape.h.c
            if (elevationSpec != null && elevationSpec.a) {
                var elevation = 0f
                var parent = view.parent

                // Sums the elevation of every View ancestor, e.g. parents at 4 and 2 give 6.
                while (parent is View) {
                    elevation += parent.elevation
                    parent = parent.parent
                }

                val strokeColor = shape.h
                // The shape is refreshed only when the summed elevation changed.
                if (strokeColor.m != elevation) {
                    strokeColor.m = elevation
                    shape.A()
                }
            }
        }

        @JvmStatic
        fun sendSosAlarm(context: Context, payload: String?): Boolean {
            // Null is rejected without publishing; otherwise the prefix is added once, so "x"
            // becomes "ALARM_SOS:x".
            if (payload == null) return false

            return publishMessage(
                context,
                if (payload.startsWith("ALARM_SOS:")) payload else "ALARM_SOS:" + payload,
                true
            )
        }

        @JvmStatic
        fun processNewType(requestModel: Int): v5.b_2 {
            return when (requestModel) {
                // 0 and any unknown value both give k_2.
                0 -> k_2()
                1 -> e_2()
                else -> k_2()
            }
        }

        @JvmStatic
        fun throwMissingSavedState(key: String) {
            throw IllegalArgumentException(
                "No valid saved state was found for the key '$key'. " +
                        "It may be missing, null, or not of the expected type. " +
                        "This can occur if the value was saved with a different type " +
                        "or if the saved state was modified unexpectedly."
            )
        }

        @JvmStatic
        fun getBroadcastPendingIntent(
            context: Context,
            requestCode: Int,
            intent: Intent,
            isMutable: Boolean
        ): PendingIntent {
            val flags =
                PendingIntent.FLAG_UPDATE_CURRENT
            val finalFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags or
                            (if (isMutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)
                } else {
                    flags
                }


            return PendingIntent.getBroadcast(context, requestCode, intent, finalFlags)
        }

        @JvmStatic
        fun publishMessage(
            context: Context,
            message: String,
            isNewAction: Boolean
        ): Boolean {
            val contacts =
                SosUtils.getContacts(context)

            // An empty contact list is the only case that returns false.
            if (contacts.isEmpty()) {
                Log.w(
                    "SOSManager",
                    "No connected contacts available. Message will not be sent."
                )
                return false
            }

            val manager =
                NtfyManager.getInstance(
                    context,
                    SettingsStore.getInstance(context)
                        .userUuid
                )

            val typeResult = MessageTypes.parseMessageType(message)

            // Messages outside the managed types are dropped but still report true.
            if (typeResult == 0) {
                Log.w(
                    "NtfyManager",
                    "Aborting publish: message is outside of managed Ntfy types: $message"
                )
                return true
            }

            // When the manager's context has no stored contacts, nothing is sent, yet true is
            // still returned.
            if (!SosUtils.hasStoredContacts(
                    manager.context
                )
            ) {
                Log.w(
                    "NtfyManager",
                    "No connected contacts found. Aborting publish."
                )
            } else {
                // Receiving starts before the publish thread, which runs the send asynchronously.
                // True means queued, not delivered.
                manager.startReceiving()

                Thread(
                    androidx.work.impl.a_2(
                        1,
                        manager,
                        message,
                        isNewAction
                    )
                ).start()
            }

            return true
        }

        @JvmStatic
        fun resolveResourceId(context: Context, attr: Int): Int {
            // Reads the attribute from the platform activity animation style.
            val typedArray = context.obtainStyledAttributes(
                android.R.style.Animation_Activity,
                intArrayOf(attr)
            )
            // -1 when the style does not define the attribute.
            val resourceId = typedArray.getResourceId(0, -1)
            typedArray.recycle()
            return resourceId
        }

        // Returns the last element of the generated sequence
        @JvmStatic
        fun findClick(sequence: x_2): k1.w_2 {
            val iterator = t4.g_2.d0(
                sequence,
                k1.a_2(6)
            ).iterator()
            // An empty sequence throws instead of returning null; otherwise the whole sequence is
            // walked to its end.
            if (!iterator.hasNext()) {
                throw NoSuchElementException("Sequence is empty.")
            }
            var last = iterator.next()
            while (iterator.hasNext()) {
                last = iterator.next()
            }
            return last as k1.w_2
        }
    }

    /**
     * Only overrides for API 29 and later may be used; this default always throws.
     */
    open fun createTypefaceWithFallback(context: Context?, fonts: List<*>?, options: Int): Typeface? {
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    abstract fun createFromResource(context: Context?, resources: i0.e_2?, menu: Resources?, resId: Int): Typeface?

    abstract fun createFromFiles(context: Context?, fonts: Array<h_2?>?, style: Int): Typeface?

    abstract fun createFromAsset(context: Context?, resources: Resources?, resId: Int, path: String?): Typeface?

    open fun registerObserver() {}

}
