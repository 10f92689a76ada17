/*
 * Keeps a list of SOS contacts as one JSON array string in private SharedPreferences, plus static
 * helpers for files, colours, typefaces, Bundles and argument checks. Each change to the list
 * follows the same path: getContacts loads and parses the whole list, the copy is edited in
 * memory, and saveAndBroadcast writes it back and sends a broadcast limited to this app's own
 * package. The mutating methods are @Synchronized, so their read-modify-write cycles do not
 * interleave within the process. The same preferences file also holds a JSON object that maps
 * sender ids to the time a connection request was handled. The remaining helpers do not depend on
 * each other, and the abstract members are left for subclasses to implement.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.sos.util

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.AttrRes
import androidx.lifecycle.ViewModel
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat

import app.data.alarm.CallbackHandler
import app.data.database.SettingsStore


import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.regex.Pattern

import androidx.navigation.NavType
import androidx.window.core.Version
import com.google.android.material.resources.MaterialAttributes

import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException


abstract class SosUtils {

        companion object {

            /**
             * Name of the preferences file that holds both the contact array and the
             * handled-request map.
             */
            private val SOS_PREFS = "sos_contacts_prefs"
            private val KEY_CONTACTS = "sos_contacts"
            /**
             * Per-thread scratch array for isLightColor, so each thread reuses its own three
             * doubles instead of allocating on every call.
             */
            private val TEMP_XYZ = ThreadLocal<DoubleArray?>()

            /**
             * Never throws. A missing key reads as "[]" and gives an empty list. If parsing fails
             * partway, the contacts already added stay in the returned list and the error is only
             * logged.
             */
            @JvmStatic fun loadContacts(c: Context) : ArrayList<Contact>{
                var contacts = ArrayList<Contact>()
                val prefs = c.getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE)
                val json = prefs.getString(KEY_CONTACTS, "[]")
                try {
                    val array = JSONArray(json)
                    for (i in 0 until array.length()) {
                        contacts.add(Contact.fromJson(array.getJSONObject(i)))
                    }
                } catch (e: Exception) {
                    Log.e("SOSContactsManager", "Error loading contacts", e)
                }

                return contacts
            }

            /**
             * Replaces the whole stored array with the given list, in its current order. apply()
             * updates the in-memory preferences at once and writes to disk in the background, so
             * the next load already sees the new list.
             */
            @JvmStatic fun saveContacts(c: Context, contacts: ArrayList<Contact>) {
                try {
                    val prefs = c.getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE)

                    val array = JSONArray()
                    contacts.forEach{ contact -> array.put(contact.toJson()) }

                    prefs.edit().putString(KEY_CONTACTS, array.toString()).apply()
                } catch (e: Exception) {
                    Log.e("SOSContactsManager", "Error saving contacts", e)
                }
            }

            /**
             * A null context gives a new empty list. Every call parses the stored JSON again, so
             * callers get fresh objects that are not linked to storage.
             */
            @JvmStatic @Synchronized fun getContacts(context: Context?): ArrayList<Contact> {
                if (context == null) return ArrayList()
                return loadContacts(context)
            }

            /**
             * Saves before broadcasting, so receivers that reload the list on the broadcast
             * already read the new contents.
             */
            @JvmStatic @Synchronized fun saveAndBroadcast(context: Context, contacts: ArrayList<Contact>) {
                saveContacts(context, contacts)
                broadcastContactsUpdated(context)
            }

            /**
             * Contacts without a topic are ignored. Any entry with the same topic is removed first
             * and the new one goes to index 0, so adding an existing topic replaces it and moves
             * it to the front.
             */
            @JvmStatic @Synchronized fun addContact(context: Context?, contact: Contact) {
                if (context == null || contact.topic == null) return
                val contacts = getContacts(context)
                removeByTopic(contacts, contact.topic)
                contacts.add(0, contact)
                saveAndBroadcast(context, contacts)
            }

            /**
             * A contact matches when its topic equals sourceTopic, or when sourceTopic is this
             * user's own uuid, in which case every contact matches. Each match gets the message,
             * the time, and its own saveSosMessage call under its topic. Example: for a self-sent
             * message with three contacts, all three are updated and saveSosMessage runs three
             * times.
             */
            @JvmStatic @Synchronized fun updateContactStatus(context: Context?, sourceTopic: String?, message: String?, icon: String?) {
                if (context == null || sourceTopic == null || message == null) return

                val now = System.currentTimeMillis()
                val store = SettingsStore.getInstance(context)
                val myUuid = store.getUserUuid()

                val contacts = getContacts(context)
                var changed = false

                contacts.forEach{ contact ->
                    if (sourceTopic == contact.topic || myUuid == sourceTopic) {
                        contact.lastMsg = message
                        contact.lastMsgTime = now
                        changed = true

                        CallbackHandler.getInstance(context).saveSosMessage(contact.topic, message, icon, now)
                    }
                }

                // With no matching contact, nothing is written to the contact list, but the
                // message is still saved once under sourceTopic.
                if (changed) {
                    saveAndBroadcast(context, contacts)
                } else {
                    CallbackHandler.getInstance(context).saveSosMessage(sourceTopic, message, icon, now)
                }
            }

            /**
             * Sets pingAt on every contact whose topic matches. When none matches, nothing is
             * saved or broadcast.
             */
            @JvmStatic @Synchronized fun updateContactTimestamp(context: Context?, topic: String?, timestamp: Long) {
                if (context == null || topic == null) return
                val contacts = getContacts(context)
                var changed = false
                contacts.forEach{ contact ->
                    if(topic == contact.topic) {
                        contact.pingAt = timestamp
                        changed = true
                    }
                }

                if (changed) {
                    saveAndBroadcast(context, contacts)
                }
            }

            /**
             * Returns true only when at least one entry was removed; only then is the list saved
             * and broadcast.
             */
            @JvmStatic @Synchronized fun removeContact(context: Context?, topic: String?): Boolean {
                if (context == null || topic == null) return false
                val contacts = getContacts(context)
                val removed = removeByTopic(contacts, topic)
                if (removed) saveAndBroadcast(context, contacts)
                return removed
            }

            /**
             * Blank labels are rejected. Contacts whose key already equals newLabel are skipped,
             * so an unchanged label causes no write or broadcast.
             */
            @JvmStatic @Synchronized fun updateContactLabel(context: Context?, topic: String?, newLabel: String) {
                if (context == null || topic == null || newLabel.trim().isEmpty()) return
                val contacts = getContacts(context)
                var changed = false
                contacts.forEach{ contact ->
                    if(topic == contact.topic && newLabel != contact.key) {
                        contact.key = newLabel
                        changed = true
                    }
                }
                if (changed) saveAndBroadcast(context, contacts)
            }

            /**
             * Returns the first match from a freshly loaded list. Changing the returned object
             * does not persist it; it has to be passed back through a saving method.
             */
            @JvmStatic fun findContact(context: Context?, topic: String?): Contact? {
                if (context == null || topic == null) return null
                val contacts = getContacts(context)
                contacts.forEach{ contact ->
                    if (topic == contact.topic) return contact
                }
                return null
            }

            /**
             * Checks the raw string length without parsing it. "[]" or a missing key gives false,
             * and any stored string longer than four characters gives true.
             */
            @JvmStatic fun hasStoredContacts(context: Context?): Boolean {
                if (context == null) return false
                val json = context.getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE).getString(KEY_CONTACTS, "[]")
                return json != null && json.length > 4
            }

            /**
             * A blank uuid is rejected. The uuid fills two constructor slots, the status strings
             * are fixed, both timestamps are the current time, and a null icon becomes an empty
             * string. addContact then replaces any entry with the same topic.
             */
            @JvmStatic fun addMutualContact(context: Context?, uuid: String, name: String, senderKey: String, senderIcon: String?) {
                if (context == null || uuid.trim().isEmpty()) return

                val contact = Contact(
                    uuid,
                    name,
                    uuid,
                    senderKey,
                    "MUTUAL",
                    "APPROVED",
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    "",
                    0L,
                    senderIcon ?: ""
                )

                addContact(context, contact)
            }

            /**
             *  SharedPreferences for Handled Connection Requests
             */

            private val KEY_HANDLED_REQUESTS = "handled_connection_requests"

            /**
             * A null context counts as handled. A failure reading the map counts as not handled.
             */
            @JvmStatic fun isRequestHandled(context: Context?, senderUuid: String?, sentAt: Long): Boolean {
                if (context == null) return true

                val handledAt = try {
                    val prefs = context.getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE)
                    val handledMapJson = prefs.getString(KEY_HANDLED_REQUESTS, "{}") ?: "{}"
                    val handledMap = JSONObject(handledMapJson)
                    handledMap.optLong(senderUuid, 0L)
                } catch (e: Exception) {
                    Log.e("SOSContactsManager", "Error checking handled request", e)
                    return false
                }

                // Example: handledAt 1000 and sentAt 2000 gives false, because this request is
                // newer than the one recorded. sentAt 0 with any positive handledAt gives true,
                // and no recorded entry gives false.
                return if (handledAt <= 0L) {
                    false
                } else if (sentAt > 0L && handledAt < sentAt) {
                    false
                } else {
                    true
                }
            }

            /**
             * Stores one timestamp per sender and overwrites any earlier entry, so only the latest
             * handled time is kept.
             */
            @JvmStatic fun markRequestHandled(context: Context?, senderUuid: String?, sentAt: Long) {
                if (context == null || senderUuid == null) return

                // A non-positive sentAt is replaced by the current time, so isRequestHandled later
                // sees a positive handledAt.
                val handledAt = if (sentAt > 0L) sentAt else System.currentTimeMillis()
                try {
                    val prefs = context.getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE)
                    val handledMapJson = prefs.getString(KEY_HANDLED_REQUESTS, "{}") ?: "{}"
                    val handledMap = JSONObject(handledMapJson)
                    handledMap.put(senderUuid, handledAt)
                    prefs.edit().putString(KEY_HANDLED_REQUESTS, handledMap.toString()).apply()
                } catch (e: Exception) {
                    Log.e("SOSContactsManager", "Error marking request handled", e)
                }
            }

            /**
             * Removes every entry with this topic, not only the first, and reports whether any
             * were removed.
             */
            @JvmStatic fun removeByTopic(contacts: ArrayList<Contact>, topic: String?): Boolean {
                if (topic == null) return false
                var removed = false

                // Walks from the end, so removeAt does not shift the indices that are still to be
                // visited.
                for (i in contacts.indices.reversed()) {
                    if (topic == contacts[i].topic) {
                        contacts.removeAt(i)
                        removed = true
                    }
                }

                return removed
            }

            /**
             * setPackage limits delivery to receivers in this app's own package. Failures to send
             * are logged and not thrown.
             */
            @JvmStatic fun broadcastContactsUpdated(c: Context?) {
                if (c == null) return
                try {
                    val intent = Intent("dorvarex.ricordamelo.ACTION_SOS_CONTACTS_UPDATED").apply {
                        setPackage(c.packageName)
                    }
                    c.sendBroadcast(intent)
                } catch (e: Exception) {
                    Log.e("SOSContactsManager", "Error sending contacts update broadcast", e)
                }
            }

            /**
             * Contacts are matched by senderUuid against their topic. The topic parameter is used
             * only in the log line.
             */
            @JvmStatic @Synchronized fun handleNameUpdate(context: Context?, senderUuid: String?, topic: String?, remoteName: String) {
                if (context == null || remoteName.trim().isEmpty() || senderUuid == null) {
                    return
                }

                val myUuid = SettingsStore.getInstance(context).getUserUuid()
                // Messages from this user's own uuid are dropped, so the user's own name never
                // overwrites a contact.
                if (myUuid == senderUuid) {
                    Log.d("SOSContactsManager", "Ignoring self-echoed NAME_UPDATE_SOS in handleNameUpdate")
                    return
                }

                Log.d("SOSContactsManager", "handleNameUpdate senderUuid=$senderUuid streamTopic=$topic newName=$remoteName")

                // The stored name is trimmed, and every contact with a matching topic gets it.
                val finalName = remoteName.trim()
                val contacts = getContacts(context)
                var updated = false

                contacts.forEach{ contact ->
                    if (senderUuid == contact.topic) {
                        contact.name = finalName
                        updated = true
                    }
                }

                if (updated) {
                    saveAndBroadcast(context, contacts)
                    Log.d("SOSContactsManager", "Contact name updated to '$finalName' for uuid=$senderUuid")
                    broadcastContactsUpdated(context)
                }
            }

            /**
             * Returns null when there is no cache directory or when all 100 candidate names
             * already exist or fail to be created.
             */
            @JvmStatic fun createTempFontFile(context: Context): File? {
                val cacheDir = context.cacheDir
                if (cacheDir == null) {
                    return null
                }
            
                // Adding the process and thread ids keeps concurrent callers from racing for the
                // same names. The leading dot makes the files hidden.
                val prefix = ".font${android.os.Process.myPid()}-${android.os.Process.myTid()}-"
                for (i in 0..99) {
                    val file = File(cacheDir, prefix + i)
                    try {
                        // createNewFile creates the file atomically and returns false if it
                        // already exists. An IOException is ignored and the next index is tried.
                        if (file.createNewFile()) {
                            return file
                        }
                    } catch (e: IOException) {
                    }
                }
            
                return null
            }

            /**
             * Copies the contents of an InputStream into the destination File.
             *
             */
            @JvmStatic fun copyStreamToFile(dest: File, src: InputStream): Boolean {
                // Disk writes are allowed for this thread only while copying. The previous policy
                // is returned here and restored in finally on both success and failure.
                val oldPolicy = StrictMode.allowThreadDiskWrites()
                var outputStream: FileOutputStream? = null
                try {
                    // Opens without append, so any existing content in dest is overwritten. src is
                    // not closed here; the caller keeps ownership of it.
                    outputStream = FileOutputStream(dest, false)
                    val buffer = ByteArray(1024)
                    var length: Int
                    // read returns -1 at end of stream. Each chunk is up to 1024 bytes, and only
                    // the bytes actually read are written.
                    while (src.read(buffer).also { length = it } != -1) {
                        outputStream.write(buffer, 0, length)
                    }
            
                    return true
                } catch (e: IOException) {
                    Log.e(
                        "TypefaceCompatUtil",
                        "Error copying resource contents to temp file: " + e.message
                    )
            
                    return false
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close()
                        } catch (e: IOException) {
                        }
                    }
                    StrictMode.setThreadPolicy(oldPolicy)
                }
            }


            /**
             * Uses the declared no-argument constructor. Without one, the call fails with
             * NoSuchMethodException, which is wrapped.
             */
            @JvmStatic fun createInstance(clazz: Class<*>): ViewModel? {
                try {
                    // Only the three reflection failures are wrapped in a RuntimeException. A class
                    // that is not a ViewModel throws ClassCastException to the caller.
                    return clazz.getDeclaredConstructor().newInstance() as ViewModel
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException("Cannot create an instance of " + clazz, e)
                } catch (e: InstantiationException) {
                    throw RuntimeException("Cannot create an instance of " + clazz, e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Cannot create an instance of " + clazz, e)
                }
                return null
            }

            /**
             * Logs under the simple name of the tag class and shows a long Toast. Only the log
             * line includes the exception's message.
             */
            @JvmStatic fun showError(context: Context, tag : Class<*>, msg: String?, e: Exception){
                // A null or empty msg is replaced by a fixed default text. A newline is always
                // appended.
                val sb = StringBuilder( if(TextUtils.isEmpty(msg)) "Si è verificato un errore. Riprovare" else msg).append("\n")
                Log.e(tag.getSimpleName(), sb.toString() + ". Detail: " + e.message)
                Toast.makeText(
                    context,
                    sb.toString(),
                    Toast.LENGTH_LONG
                ).show()
            }

            /**
             * Returns fmin when fl is below it, otherwise the smaller of fl and fmax. If fmin is
             * greater than fmax, any fl at or above fmin gives fmax.
             */
            @JvmStatic fun clampFloat(fl : Float, fmin : Float, fmax : Float) : Float{
                return if (fl < fmin) fmin else fl.coerceAtMost(fmax)
            }

            /**
             * Same rule for Int. Example: clampInt(1200, 1, 1000) gives 1000, and clampInt(-5, 1,
             * 1000) gives 1.
             */
            @JvmStatic fun clampInt(nu: Int, nmin: Int, nmax: Int) : Int{
                return if (nu < nmin) nmin else nu.coerceAtMost(nmax)
            }

            /**
             * factor acts as a 0 to 255 scale on the existing alpha, using integer division.
             * Example: alpha 200 with factor 128 gives 25600 / 255 = 100.
             */
            @JvmStatic fun scaleAlpha(color: Int, factor: Int): Int {
                val alpha: Int = Color.alpha(color) * factor / 255
                return ColorUtils.setAlphaComponent(color, alpha)
            }

            /**
             * The overlay's own alpha is scaled by alpha and rounded, then the overlay is
             * composited over the background. Example: overlay alpha 255 with alpha 0.5 rounds
             * 127.5 to 128.
             */
            @JvmStatic fun blendColorOver(backgroundColor: Int, overlayColor: Int, alpha: Float): Int {
                val newOverlay = ColorUtils.setAlphaComponent(
                    overlayColor, Math.round(Color.alpha(overlayColor) * alpha)
                )
                return ColorUtils.compositeColors(newOverlay, backgroundColor)
            }

            /**
             * Returns null when nothing changes: below Android S, with an undefined or zero
             * adjustment, or with a null typeface. The caller then keeps its original typeface.
             */
            @JvmStatic fun adjustTypefaceWeight(
                configuration: Configuration,
                typeface: Typeface?
            ): Typeface? {
                var result: Typeface? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (configuration.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED
                        && configuration.fontWeightAdjustment != 0 && typeface != null
                    ) {
                        // The weight is clamped to 1 to 1000. Example: weight 400 with adjustment
                        // 300 gives 700, and weight 900 with adjustment 300 gives 1000.
                        val newWeight = clampInt(
                            typeface.weight + configuration.fontWeightAdjustment, 1, 1000
                        )
                        result = Typeface.create(typeface, newWeight, typeface.isItalic)
                    }
                }
                return result
            }

            @JvmStatic
            @Throws(XmlPullParserException::class)
            fun checkTypeMatch(
                data: TypedValue,
                original: NavType<*>?, match: NavType<*>,
                originalName: String, expectationName: String
            ): NavType<*> {
                // The first type seen is adopted when none is set, and the same instance is
                // accepted again. Any other type throws, and the message includes the raw data
                // value.
                return if (original == null) {
                    match
                } else if (original === match) {
                    original
                } else {
                    throw XmlPullParserException(
                        "Type is " +
                                originalName +
                                " but found " + expectationName + ": " + data.data
                    )
                }
            }

            /**
             * Compares the two Bundles key by key. Nested Bundles are compared recursively, object
             * arrays deeply, and primitive arrays by content.
             */
            @JvmStatic fun bundlesEqual(bundle: Bundle, other: Bundle): Boolean {
                if (bundle === other) {
                    return true
                }

                // Equal sizes plus a match for every key in bundle mean the two key sets agree,
                // unless a key is present with a null value while missing from other.
                if (bundle.size() != other.size()) {
                    return false
                }

                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    val otherValue = other.get(key)
                    // The same reference, including two nulls, is a match. Exactly one null is a
                    // mismatch.
                    if (value === otherValue) continue else if (value == null || otherValue == null) {
                        return false
                    } else if (value is Bundle && otherValue is Bundle) {
                        if (!bundlesEqual(value, otherValue)) {
                            return false
                        }
                    } else if (value is Array<*> && otherValue is Array<*>) {
                        if (!value.contentDeepEquals(otherValue)) {
                            return false
                        }
                    } else if (value is ByteArray && otherValue is ByteArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else if (value is ShortArray && otherValue is ShortArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else if (value is IntArray && otherValue is IntArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else if (value is LongArray && otherValue is LongArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else if (value is FloatArray && otherValue is FloatArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else if (value is DoubleArray && otherValue is DoubleArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else if (value is CharArray && otherValue is CharArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else if (value is BooleanArray && otherValue is BooleanArray) {
                        if (!otherValue.contentEquals(value)) {
                            return false
                        }
                    } else {
                        // Values of mismatched types, such as an IntArray against a LongArray,
                        // fall through to equals and compare unequal.
                        if (value != otherValue) {
                            //Ones or both are other type of arrays or just different
                            return false
                        }
                    }
                }

                return true
            }

            /**
             * Arrays are hashed by content, so this stays consistent with bundlesEqual. Keys
             * themselves add nothing; each key only multiplies the running result by 31.
             */
            @JvmStatic fun bundleHashCode(bundle: Bundle): Int {
                var result = 1
                for (key in bundle.keySet()) {
                    // Example: a single key holding IntArray [1] gives 31 * 1 +
                    // Arrays.hashCode([1]) = 31 + 32 = 63.
                    result = 31 * result
                    val value = bundle[key]
                    result += if (value is Bundle) {
                        bundleHashCode(value)
                    } else if (value is Array<*>) {
                        value.contentDeepHashCode()
                    } else if (value is ByteArray) {
                        java.util.Arrays.hashCode(value)
                    } else if (value is ShortArray) {
                        java.util.Arrays.hashCode(value)
                    } else if (value is IntArray) {
                        java.util.Arrays.hashCode(value)
                    } else if (value is LongArray) {
                        java.util.Arrays.hashCode(value)
                    } else if (value is FloatArray) {
                        java.util.Arrays.hashCode(value)
                    } else if (value is DoubleArray) {
                        java.util.Arrays.hashCode(value)
                    } else if (value is CharArray) {
                        java.util.Arrays.hashCode(value)
                    } else if (value is BooleanArray) {
                        java.util.Arrays.hashCode(value)
                    } else {
                        // A null value contributes 0.
                        value?.hashCode() ?: 0
                    }
                }
                return result
            }

            /**
             * Maps the whole content read-only. Returns null when no descriptor is available or on
             * any IOException; other exceptions reach the caller.
             */
            @JvmStatic fun mapUriToBuffer(context: Context, uri: Uri): MappedByteBuffer? {
                try {
                    // use closes the descriptor and then the stream when the block exits, but the
                    // mapped buffer stays valid after its channel is closed.
                    context.getContentResolver().openFileDescriptor(uri, "r", null).use { fd ->
                        if (fd == null) {
                            return null
                        }
                        FileInputStream(fd.getFileDescriptor()).use { inputStream ->
                            val channel = inputStream.getChannel()
                            return channel.map(
                                FileChannel.MapMode.READ_ONLY, 0, channel.size()
                            )
                        }
                    }
                } catch (e: IOException) {
                    return null
                }
            }

            /**
             * Throws when the attribute cannot be resolved, using the view's class name in the
             * message.
             */
            @JvmStatic fun resolveViewColor(view: View, @AttrRes color: Int): Int {
                val context: Context = view.context
                val value: TypedValue = MaterialAttributes.resolveTypedValueOrThrow(
                    view.context, color, view.javaClass.canonicalName
                )
                // A non-zero resourceId means the attribute points to a colour resource, which
                // getColor resolves. Otherwise data already holds the colour value.
                if (value.resourceId != 0) {
                    return context.getColor(value.resourceId)
                }
                return value.data
            }

            /**
             * Same resolution as resolveViewColor, but an unresolved attribute returns
             * defaultColor instead of throwing.
             */
            @JvmStatic fun resolveThemeColor(
                context: Context,
                @AttrRes color: Int,
                defaultColor : Int
            ): Int {
                val value = MaterialAttributes.resolve(context, color)
                val c = if (value != null) {
                    if (value.resourceId != 0) {
                        context.getColor(value.resourceId)
                    } else value.data
                } else {
                    null
                }
                return c ?: defaultColor
            }

            /**
             * Fully transparent is never light. Otherwise the colour counts as light when its
             * relative luminance Y is above 50 on a 0 to 100 scale.
             */
            @JvmStatic fun isLightColor(color: Int): Boolean {
                if (color == Color.TRANSPARENT) {
                    return false
                }
                // Converts the colour to CIE XYZ; Y is its relative luminance
                @Suppress("UNCHECKED_CAST")
                val tempXyz = TEMP_XYZ
                // The first call on each thread allocates the array and stores it. Later calls on
                // that thread reuse and overwrite it.
                var xyz = tempXyz.get()
                if (xyz == null) {
                    xyz = DoubleArray(3)
                    tempXyz.set(xyz)
                }
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                if (xyz.size != 3) {
                    throw IllegalArgumentException("outXyz must have a length of 3.")
                }
                // Converts each 8-bit channel from sRGB to linear light: a straight division below
                // 0.04045 and a power curve above it. Example: channel 128 gives 0.502, which
                // linearises to about 0.216.
                val sr = red / 255.0
                val linearRed = if (sr < 0.04045) sr / 12.92 else Math.pow((sr + 0.055) / 1.055, 2.4)
                val sg = green / 255.0
                val linearGreen = if (sg < 0.04045) sg / 12.92 else Math.pow((sg + 0.055) / 1.055, 2.4)
                val sb = blue / 255.0
                val linearBlue = if (sb < 0.04045) sb / 12.92 else Math.pow((sb + 0.055) / 1.055, 2.4)
                xyz[0] = (0.1805 * linearBlue + (0.3576 * linearGreen + 0.4124 * linearRed)) * 100.0
                // Only Y decides the result. Example: white gives Y = 100, which is light, while
                // mid grey 128,128,128 gives about 21.6, which is not.
                xyz[1] = (0.0722 * linearBlue + (0.7152 * linearGreen + 0.2126 * linearRed)) * 100.0
                xyz[2] = (linearBlue * 0.9505 + (linearGreen * 0.1192 + linearRed * 0.0193)) * 100.0
                return xyz[1] / 100.0 > 0.5
            }

            /**
             * Blank or null input gives null.
             */
            @JvmStatic internal fun parseVersion(vString: String?): Version? {
                if (vString == null || vString.isBlank()) return null

                val pattern = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")
                val matcher = pattern.matcher(vString)
                return if (matcher.matches()) {
                    // A digit run too large for Int makes toInt throw NumberFormatException, which
                    // is not caught here.
                    val major = matcher.group(1)?.toInt() ?: return null
                    val minor = matcher.group(2)?.toInt() ?: return null
                    val patch = matcher.group(3)?.toInt() ?: return null
                    val extra = matcher.group(4) ?: ""

                    // The whole original string, suffix included, is what gets parsed.
                    Version.parse(vString)
                } else {
                    null
                }
            }

            /**
             * Zero is accepted. Negative values throw an IllegalArgumentException with no message.
             */
            @JvmStatic fun requireNonNegative(resource: Int) {
                if (resource < 0) {
                    throw IllegalArgumentException()
                }
            }

            /**
             * The message comes first and the condition second. The exception is thrown only when
             * the condition is false.
             */
            @JvmStatic fun requireCondition(message: String, condition: Boolean) {
                if (!condition) {
                    throw IllegalArgumentException(message)
                }
            }

            /**
             * Throws a NullPointerException with the given message only when obj is null.
             */
            @JvmStatic fun requireNotNull(obj: Any?, message: String) {
                if (obj == null) {
                    throw NullPointerException(message)
                }
            }

            @JvmStatic fun addSuppressedCompat(e: Throwable, other: Throwable) {
                // Throwable.addSuppressed throws IllegalArgumentException when a throwable
                // suppresses itself, so the self case is skipped.
                if (e !== other) {
                    val apiVersion: Int? = Build.VERSION.SDK_INT
                    if (apiVersion != null && apiVersion < 19) {
                        // Older platforms: Throwable.addSuppressed is called through reflection
                        val method = Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
                        method?.invoke(e, other)
                    } else {
                        e.addSuppressed(other)
                    }
                }
            }

            /**
             * Example: "(abc)" matches "abc" and "( abc )" also matches "abc", while "(a)(b)"
             * fails and "abc" matches only "abc" exactly.
             */
            @JvmStatic fun matchesSignature(realSignature: String, backportedSignature: String?): Boolean {
                // 1. exact match
                if (realSignature == backportedSignature) return true

                // 2. check for missing parenthesis
                if (realSignature.isEmpty()) return false   // can't be backported without parentheses.

                // Check for unwrapped parentheses
                var parentDepth = 0
                // forEachIndexed is inline, so each return false inside the lambda exits
                // matchesSignature itself.
                realSignature.forEachIndexed { index, elem ->
                    val firstChar = index == 0
                    if (firstChar && elem != '(') return false

                    when (elem) {
                        '(' -> parentDepth++
                        ')' -> {
                            if (--parentDepth == 0 && index != realSignature.length - 1)
                                return false    // only matching parentheses MUST be at the end of the String
                        }
                    }
                }

                if (parentDepth != 0) return false  // unbalanced parentheses

                // 3. All parentheses are at the beginning and the end of a String and there are no leading nor trailing whitespaces.
                return (realSignature.substring(1, realSignature.length - 1).trim() == backportedSignature)
            }

            @JvmStatic fun findViewParent(info: EditorInfo, ic: InputConnection?, et: TextView) {
                if (ic != null && info.hintText == null) {
                    if (et.getParent() is View) {
                        var v = et as View
                        while (v.getParent() is View) {
                            v = v.getParent() as View
                        }
                    }
                }
            }

        }

    /**
     * Members for subclasses to implement. None of the companion helpers above calls them.
     */
    abstract fun setVisibleState(state: Int)

    abstract fun isAttached(): Boolean

    abstract fun onError(throwable: Throwable?)

    abstract fun findViewById(id: Int): View

    abstract fun isFullscreen(): Boolean

    abstract fun setTransitionListener(listener: WindowInsetsControllerCompat.OnControllableInsetsChangedListener?)

    abstract fun setEnabledState(enabled: Boolean)

    abstract fun setNavigationBarVisible(visible: Boolean)

    abstract fun onDestroyed()
}
