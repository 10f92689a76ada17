/*
 * Declares an abstract base whose subclasses supply view, action-bar, text-input and typeface
 * behaviour, with a few open defaults that report false or null or throw, plus a companion of
 * static helpers. The helpers fall into groups: argument checks and small int mappings, Android
 * glue for emoji fonts, input-method extras, elevation, pending intents, styled attributes and
 * navigation graphs, and a coroutine-completion unwrapper. On the SOS path, sendSosAlarm prefixes
 * its payload and hands it to publishMessage, which checks stored contacts, gets an NtfyManager
 * for the stored user id and publishes on a new thread. The companion has no fields, so its
 * helpers need no call order. The file-level suppression lets the code reach kotlinx.coroutines
 * internals such as ScopeCoroutine, makeCompletingOnce and the completion state classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.sos

import kotlinx.coroutines.internal.ScopeCoroutine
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
import androidx.navigation.NavGraph
import androidx.navigation.NavDestination
import app.util.SosMessageType
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.CornerTreatment
import app.ntfy.NtfyManager
import androidx.core.provider.FontsContractCompat
import androidx.core.provider.FontRequest
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import app.data.database.SettingsStore
import app.sos.util.ConnectionRequestManager
import app.sos.util.SosUtils
import dorvarex.ricordamelo.services.ProtectionService
import kotlinx.coroutines.IncompleteStateBox
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import androidx.appcompat.app.ActionBar
import androidx.appcompat.view.ActionMode
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

abstract class AppCompatHelper {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(variant: Int)

    /**
     * These open queries default to false and createStrategyIfSupported to null, so a subclass
     * that overrides none of them reports every capability as absent.
     */
    open fun isAvailable(): Boolean = false

    open fun handleKeyEvent(event: KeyEvent?): Boolean = false

    open fun isSupported(): Boolean = false

    open fun isShowing(): Boolean = false

    open fun createStrategyIfSupported(callback: ActionMode.Callback?): ActionMode? = null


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

    abstract fun withListener(name: String?, listener: ActionBar.OnMenuVisibilityListener?): AppCompatHelper

    abstract fun setBackgroundDrawable(drawable: ColorDrawable?)

    abstract fun setCustomView(view: View?, params: ActionBar.LayoutParams?)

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

        /**
         * Checks a half-open range from fromIndex up to but not including toIndex against size:
         * (2, 5, 4) throws IndexOutOfBoundsException because 5 > 4, (3, 1, 4) passes the bounds
         * check and then fails as reversed, and equal indices such as (4, 4, 4) pass as an empty
         * range.
         */
        @JvmStatic
        fun checkRangeBounds(
            fromIndex: Int,
            toIndex: Int,
            size: Int
        ) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException(
                    "fromIndex: $fromIndex, toIndex: $toIndex, size: $size"
                )
            }
            // A reversed range is refused only after the bounds check above.
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        /**
         * Builds an EmojiCompat config that loads its font from the first content provider
         * answering the LOAD_EMOJI_FONT action whose app carries FLAG_SYSTEM. It returns null when
         * no such provider exists or when the provider's package cannot be found while its
         * signatures are read.
         */
        @JvmStatic
        fun createControllerWithColor(
            context: Context
        ): FontRequestEmojiCompatConfig? {
            // API 28 and later read package signatures through DefaultEmojiCompatConfigHelper_API28,
            // older releases through DefaultEmojiCompatConfigHelper.
            val signatureReader: DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28()
            } else {
                DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper()
            }
            val pm = context.packageManager
            SosUtils.requireNotNull(pm, "Package manager required to locate emoji font provider")

            // First provider of the emoji font action that belongs to a system app
            val providerInfo = Intent("androidx.content.action.LOAD_EMOJI_FONT")
                .let { intent ->
                    pm.queryIntentContentProviders(intent, 0)
                        .mapNotNull { it.providerInfo }
                        .firstOrNull { resolveInfo ->
                            val applicationInfo = resolveInfo.applicationInfo ?: return@firstOrNull false
                            // Masking with FLAG_SYSTEM and comparing to it passes over a provider
                            // from an app without that flag, even if it is listed first.
                            val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) ==
                                    ApplicationInfo.FLAG_SYSTEM
                            isSystemApp
                        }
                }

            val request: FontRequest? =
                providerInfo?.let { emojiProviderInfo ->
                    try {

                        val packageName = emojiProviderInfo.packageName
                        val providerAuthority = emojiProviderInfo.authority
                        val certificates =
                            signatureReader.getSigningSignatures(pm, packageName)
                        // The signature list is wrapped in a singleton outer list, giving the
                        // FontRequest one certificate set that holds every signing signature of
                        // the provider package.
                        FontRequest(
                            providerAuthority,
                            packageName,
                            "emojicompat-emoji-font",
                            ArrayList<ByteArray>()
                                .apply {
                                    certificates.forEach { signature ->
                                        add(signature.toByteArray())
                                    }
                                }.let { signatureList ->
                                    Collections.singletonList<List<ByteArray>>(signatureList)
                                }
                        )
                    } catch (e: PackageManager.NameNotFoundException) {
                        // A package that cannot be found when its signatures are read is logged
                        // and yields a null config rather than an exception.
                        Log.wtf(
                            "emoji2.text.DefaultEmojiConfig",
                            e
                        )
                        null
                    }
                }

            return request?.let { nonNullRequest ->
                FontRequestEmojiCompatConfig(
                        context,
                        nonNullRequest
                )
            }
        }

        @JvmStatic
        fun checkTypeRange(type: Int): Int {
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
                    throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$type")
                }
            }
        }

        /**
         * Appends times question marks separated by commas, so 3 gives ?,?,? with no trailing
         * comma. A count of zero or less appends nothing.
         */
        @JvmStatic
        fun appendPlaceholders(
            builder: StringBuilder,
            times: Int
        ) {
            for (j in 0 until times) {
                builder.append("?")
                if (j < times - 1) builder.append(",")
            }
        }

        // Invokes the block directly and unwraps the state the coroutine completes with
        @JvmStatic
        internal fun runBlockingCompat(
            coroutine: ScopeCoroutine<Any?>,
            receiver: ScopeCoroutine<Any?>,
            block: Function2<ScopeCoroutine<Any?>, ScopeCoroutine<Any?>, Any?>
        ): Any? {
            val result: Any? =
                try {
                    // The block receives receiver as its first argument and coroutine as its
                    // second.
                    block.invoke(receiver, coroutine)
                } catch (e: Throwable) {
                    // A thrown exception becomes a CompletedExceptionally state, so it passes
                    // through makeCompletingOnce like any result and is rethrown from its cause
                    // below.
                    CompletedExceptionally(e, false)
                }

            var outcome: Any? = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
            // A suspended block returns the suspension marker unchanged, and so does a completion
            // equal to COMPLETING_WAITING_CHILDREN.
            if (result !== outcome) {
                val normalized = coroutine.makeCompletingOnce(result)
                if (normalized !== COMPLETING_WAITING_CHILDREN) {
                    if (normalized is CompletedExceptionally) {
                        throw normalized.cause
                    }
                    // An IncompleteStateBox wraps a state that is itself incomplete. Its inner
                    // state is returned when it is non-null; otherwise the box itself becomes the
                    // outcome.
                    val box = normalized as? IncompleteStateBox
                    if (box != null) {
                        val inner = box.state
                        if (inner != null) {
                            return inner
                        }
                    }
                    outcome = normalized
                }
            }
            return outcome
        }

        /**
         * Stores the text and two ints in EditorInfo extras under the EditorInfoCompat
         * surrounding-text keys, creating the Bundle only when it is absent so existing extras are
         * kept. deleteCode goes to the selection-head key and insertCode to the selection-end key.
         */
        @JvmStatic
        fun putSurroundingText(
            info: EditorInfo,
            text: CharSequence?,
            deleteCode: Int,
            insertCode: Int
        ) {
            if (info.extras == null) {
                info.extras = Bundle()
            }
            info.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                if (text != null) {
                    // The text is copied into a SpannableStringBuilder so its spans go into the
                    // bundle. Null text stores a null entry under the key.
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

        /**
         * Does nothing for a null context. Otherwise it syncs ProtectionService and syncs the
         * pending connection request only when SosUtils reports stored contacts.
         */
        @JvmStatic
        fun startProtection(context: Context?) {
            if (context != null) {
                ProtectionService.syncService(context)
                if (SosUtils.hasStoredContacts(context)) {
                    ConnectionRequestManager.syncPendingRequest(context)
                }
            }
        }

        /**
         * Sums the elevation of each View ancestor, stopping at the first parent that is not a
         * View, and stores the total as the shape's parent elevation for its elevation overlay.
         * Ancestors at 2 and 4 give 6. Shapes without the overlay enabled are left unchanged.
         */
        @JvmStatic
        fun syncElevation(view: View, shape: MaterialShapeDrawable) {
            if (shape.isElevationOverlayEnabled) {
                var elevation = 0f
                var parent = view.parent

                while (parent is View) {
                    elevation += parent.elevation
                    parent = parent.parent
                }

                // Writing only on a change leaves the shape untouched when the total is the same.
                if (shape.parentAbsoluteElevation != elevation) {
                    shape.parentAbsoluteElevation = elevation
                }
            }
        }

        /**
         * Returns false for a null payload. Otherwise it adds the ALARM_SOS: prefix once, so both
         * x and ALARM_SOS:x publish ALARM_SOS:x, and it returns publishMessage's result with
         * isNewAction set to true.
         */
        @JvmStatic
        fun sendSosAlarm(context: Context, payload: String?): Boolean {
            if (payload == null) return false

            return publishMessage(
                context,
                if (payload.startsWith("ALARM_SOS:")) payload else "ALARM_SOS:" + payload,
                true
            )
        }

        @JvmStatic
        fun processNewType(requestModel: Int): CornerTreatment {
            return when (requestModel) {
                // 0 and any unknown value both give RoundedCornerTreatment.
                0 -> RoundedCornerTreatment()
                1 -> CutCornerTreatment()
                else -> RoundedCornerTreatment()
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

            // Per the log below, a parsed type of 0 marks a message outside the managed Ntfy
            // types.
            val typeResult = SosMessageType.parseType(message)

            if (typeResult == 0) {
                Log.w(
                    "NtfyManager",
                    "Aborting publish: message is outside of managed Ntfy types: $message"
                )
                return true
            }

            // Contacts are checked a second time, through the manager's own context, before
            // receiving starts.
            if (!SosUtils.hasStoredContacts(
                    manager.context
                )
            ) {
                Log.w(
                    "NtfyManager",
                    "No connected contacts found. Aborting publish."
                )
            } else {
                manager.startReceiving()

                // Publishing runs on a new plain thread after startReceiving, so this method
                // returns without waiting and does not learn whether the publish succeeded.
                Thread(
                    app.ntfy.SosPublishTask(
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
            val typedArray = context.obtainStyledAttributes(
                android.R.style.Animation_Activity,
                intArrayOf(attr)
            )
            val resourceId = typedArray.getResourceId(0, -1)
            typedArray.recycle()
            return resourceId
        }

        // Returns the last element of the generated sequence
        @JvmStatic
        fun findClick(sequence: NavGraph): NavDestination {
            // Starts at the graph and follows startDestinationId while the current node is a
            // NavGraph. A graph whose start is a nested graph that starts at a fragment therefore
            // yields that fragment. If findNode returns null, the sequence ends at the last graph
            // reached.
            val iterator = generateSequence(
                sequence as NavDestination,
                { (it as? NavGraph)?.findNode(it.startDestinationId) }
            ).iterator()
            if (!iterator.hasNext()) {
                throw NoSuchElementException("Sequence is empty.")
            }
            var last = iterator.next()
            while (iterator.hasNext()) {
                last = iterator.next()
            }
            return last
        }
    }

    /**
     * The default throws, so only a subclass that overrides it can build a typeface from a font
     * list with fallback.
     */
    open fun createTypefaceWithFallback(context: Context?, fonts: List<*>?, options: Int): Typeface? {
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    abstract fun createFromResource(context: Context?, resources: androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry?, menu: Resources?, resId: Int): Typeface?

    abstract fun createFromFiles(context: Context?, fonts: Array<FontsContractCompat.FontInfo?>?, style: Int): Typeface?

    abstract fun createFromAsset(context: Context?, resources: Resources?, resId: Int, path: String?): Typeface?

    open fun registerObserver() {}

}
