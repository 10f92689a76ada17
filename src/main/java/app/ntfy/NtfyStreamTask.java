/*
 * Runs one of two jobs chosen by kind. Kind 0 keeps reading a newline-delimited JSON stream for
 * the manager's topic until its receiving flag is cleared. It reconnects after errors, ended
 * streams or bad responses, and resumes from the last message id saved in the ntfy_prefs
 * preferences. Each new message event is checked against the shared recentMessages map, its id is
 * saved, and its text is handed to the manager. Any other kind broadcasts a contacts update for
 * the manager's context.
 */
package app.ntfy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.data.database.SettingsStore;
import app.sos.util.SosUtils;

import app.alarm.ForceIpv4SocketFactory;

import org.json.JSONObject;

public final class NtfyStreamTask implements Runnable {

	public final NtfyManager subscription;

	public final int kind;


	public NtfyStreamTask(NtfyManager subscription, int kind) {
		this.kind = kind;
		this.subscription = subscription;
	}

	/**
	 * Kind 0 keeps an Ntfy stream open and reconnects while receiving; any other kind broadcasts a contacts update
	 */

	@Override
	public void run() {
		switch (this.kind) {
			case 0:
				NtfyManager ntfyManager = this.subscription;
				while (ntfyManager.receiving) {
					HttpURLConnection currentCon = null;
					try {
						String topic = ntfyManager.topic;
						Context context = ntfyManager.context;
						String lastId = null;
						if (context != null && topic != null) {
							SharedPreferences prefs = context.getSharedPreferences("ntfy_prefs", Context.MODE_PRIVATE);
							lastId = prefs.getString("last_msg_id_" + topic, null);
						}
						String endpoint;
						// A saved id of abc gives topic + /json?since=abc. A missing or blank id,
						// or a null context or topic, asks for the last 24h instead.
						if (lastId != null && !lastId.trim().isEmpty()) {
							endpoint = ntfyManager.topic + "/json?since=" + lastId;
						} else {
							endpoint = ntfyManager.topic + "/json?since=24h";
						}
						currentCon = (HttpURLConnection) new URL(SettingsStore.getInstance(context).getServerUrl() + endpoint).openConnection();
						ForceIpv4SocketFactory.applyTo(currentCon);
						currentCon.setRequestMethod("GET");
						currentCon.setRequestProperty("Accept", "text/event-stream");
						currentCon.setConnectTimeout(15000);
						// A stream that stays silent for longer than 75 s throws a read timeout,
						// which is handled below as a disconnect and retried after 5 s.
						currentCon.setReadTimeout(75000);

						// Published before the blocking response call and cleared in finally, so
						// the manager holds only the connection in use.
						ntfyManager.connection = currentCon;
						int responseCode = currentCon.getResponseCode();
						if (responseCode == 429) {
							Log.w("NtfyManager", "Ntfy rate limited (429) for endpoint " + endpoint + ", backing off 20s.");
							currentCon.disconnect();
							try {
								Thread.sleep(20000);
							} catch (InterruptedException e) {
							}
							// continue still runs finally but skips the 5 s pause at the loop's
							// end, so a 429 waits 20 s in total. An interrupt only cuts the sleep
							// short.
							continue;
						} else if (responseCode != 200) {
							Log.w("NtfyManager", "Ntfy response code " + responseCode + " for endpoint " + endpoint);
							currentCon.disconnect();
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							}
							continue;
						}

						try (InputStream is = currentCon.getInputStream();
						     BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
							String line;
							Log.d("NtfyManager", "Connected to Ntfy stream for topic: " + ntfyManager.topic + " (endpoint: " + endpoint + ")");
							// receiving is rechecked only between lines, so a stop takes effect
							// once a line arrives or the read ends.
							while (ntfyManager.receiving && (line = reader.readLine()) != null) {
								if (line.trim().isEmpty()) continue;
								try {
									JSONObject json = new JSONObject(line);
									String event = json.optString("event");
									if ("message".equals(event)) {
										String msgId = json.optString("id");
										long timestamp = json.optLong("time", 0L);
										// optString yields an empty string for a missing id, so
										// such messages skip deduplication and saving but are
										// still delivered.
										if (msgId != null && !msgId.trim().isEmpty()) {
											if (NtfyManager.recentMessages.containsKey(msgId)) {
												continue;
											}
											// The id is marked and saved before delivery, so a
											// later repeat of this id is skipped even if handling
											// then throws.
											NtfyManager.recentMessages.put(msgId, Boolean.TRUE);
											ntfyManager.saveLastMessageId(ntfyManager.topic, msgId);
										}
										String message = json.optString("message");
										ntfyManager.handleIncoming(message, timestamp);
									}
								} catch (Exception e) {
									Log.e("NtfyManager", "Error parsing JSON stream line", e);
								}
							}
						}

					} catch (Exception e) {
						if (!ntfyManager.receiving) {
							Log.d("NtfyManager", "Ntfy stream closed cleanly for topic: " + ntfyManager.topic);
						} else if (e instanceof SocketException || e instanceof IOException) {
							Log.w("NtfyManager", "Ntfy stream disconnected (" + e.getMessage() + ") for topic: " + ntfyManager.topic + ", reconnecting in 5s");
						} else {
							Log.e("NtfyManager", "Ntfy Receive Error for topic: " + ntfyManager.topic, e);
						}
					} finally {
						ntfyManager.connection = null;
						if (currentCon != null) {
							try {
								currentCon.disconnect();
							} catch (Exception e) {
							}
						}
					}
					if (ntfyManager.receiving) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
					}

				}
				break;
			default:
				SosUtils.broadcastContactsUpdated(this.subscription.context);
				break;
		}
	}
}
