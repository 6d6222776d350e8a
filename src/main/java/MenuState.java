/*
 * Sends one request to the server through `Connector` and feeds the reply into the script loop.
 * The request is either a handshake built by `buildPayload` or a message built by `buildBody`,
 * with an optional raw upload stream after it. `run` picks the kind, and `post` chooses URL scheme
 * and request type through `encodeMode`/`buildUrl`, may XTEA-encrypt the body, writes it, reads
 * the reply and then calls `finish` for screen updates and queued follow-up messages. Static state
 * is shared across instances: the active instance, pending XML, cookie, and a lock-guarded
 * timestamp and connection. `cancel` uses that state to make a running request stale.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

final class MenuState implements InputHandler, Runnable {

	/**
	 * Tag text sent after the pending XML in a normal request. `post` sets it to null once the
	 * body has been written.
	 */
	private String payload;
	/**
	 * Upload source used by the stream constructor; `post` copies `inputLength` bytes from it
	 * after the body and then closes it.
	 */
	private DataInputStream input;
	private long inputLength;
	/**
	 * Raw bytes appended after the encoded text by `buildBody`, only when `hasExtra` is set.
	 */
	private byte[] extraBody;
	/**
	 * Tags queued by `appendPending` for the next non-handshake body. `post` clears them only
	 * after a 200 reply, and only if the string was not replaced in the meantime.
	 */
	private static String pendingXml;
	boolean autoSend;
	boolean notifyOnSuccess;
	boolean skipCheck;
	/**
	 * Set by `openStartPage`. `post` stops before connecting when it sees this, and `finish` skips
	 * its follow-up work for non-handshake requests.
	 */
	private boolean aborted;
	/**
	 * Most recently constructed instance; `run` and `post` clear it only when it still refers to
	 * themselves.
	 */
	public static MenuState active;
	public boolean forceHttps;
	/**
	 * Starts at -1 and is never changed here. While it is negative, the `finally` in `post` closes
	 * everything and calls `finish`, and compact mode builds an overlay cache.
	 */
	private int pollIndex;
	OverlayNode cache;
	public static boolean busy;
	private boolean hasExtra;
	byte requestType;
	/**
	 * Connection of the latest non-handshake request, read and written under `lock` so that
	 * `cancel` can close it from another thread.
	 */
	private static HttpConnection activeConnection;
	private static Object lock;
	private OutputStream outStream;
	private InputStream inStream;
	/**
	 * Time stamp of the latest request or cancel. An instance whose `requestTime` differs from it
	 * is stale.
	 */
	private static long lastTimestamp;
	private long requestTime;
	private String targetUrl;
	public static boolean sessionStarted;
	public static boolean finished;
	public static boolean changed;
	public static boolean sending;
	private static boolean hostAssigned;
	public static String pendingTags;
	/**
	 * Accumulated `name=value` pairs from `set-cookie` headers, sent back in the `x-cookie`
	 * header.
	 */
	private static String cookie;
	/**
	 * Count of handshake failures. It drives the host fallback and is reset after a reply with
	 * content has been processed.
	 */
	private static int failCount;
	public static long lastLength;
	public static boolean forceRetry;
	public static long bytesSent;
	public static long totalSent;
	private boolean includedPending;
	private long contentLength;
	private int responseCode;
	private long responseTag;
	private Connection connection;
	/**
	 * Bit 0x1 is set for handshakes. Bit 0x2 is cleared at the start of `post` and tested before a
	 * session restart. Bit 0x4 ends the wait in `onKey`.
	 */
	private byte flags;
	public static String pendingResponse;

	static {
		MenuState.activeConnection = null;
		MenuState.lock = new Object();
	}

	/**
	 * Creates an instance with no payload or upload and registers it as the active request.
	 */
	MenuState() {
		input = null;
		inputLength = 0L;
		extraBody = null;
		autoSend = true;
		notifyOnSuccess = true;
		skipCheck = false;
		aborted = false;
		forceHttps = false;
		pollIndex = -1;
		requestType = 0;
		outStream = null;
		inStream = null;
		targetUrl = "";
		contentLength = 0L;
		responseCode = 0;
		responseTag = 0L;
		connection = null;
		flags = 0;
		MenuState.active = this;
	}

	/**
	 * Upload constructor. `lastLength` becomes the number of bytes to copy from `input`, and
	 * `value` is appended raw after the encoded tag text.
	 */
	public MenuState(final DataInputStream input, final byte[] value, final long lastLength) {
		this.input = null;
		inputLength = 0L;
		extraBody = null;
		autoSend = true;
		notifyOnSuccess = true;
		skipCheck = false;
		aborted = false;
		forceHttps = false;
		pollIndex = -1;
		requestType = 0;
		outStream = null;
		inStream = null;
		targetUrl = "";
		contentLength = 0L;
		responseCode = 0;
		responseTag = 0L;
		connection = null;
		flags = 0;
		this.input = input;
		inputLength = lastLength;
		extraBody = value;
		MenuState.active = this;
		hasExtra = true;
	}

	/**
	 * Creates a request that sends `payload` as tag text and no extra bytes.
	 */
	public MenuState(final String payload) {
		input = null;
		inputLength = 0L;
		extraBody = null;
		autoSend = true;
		notifyOnSuccess = true;
		skipCheck = false;
		aborted = false;
		forceHttps = false;
		pollIndex = -1;
		requestType = 0;
		outStream = null;
		inStream = null;
		targetUrl = "";
		contentLength = 0L;
		responseCode = 0;
		responseTag = 0L;
		connection = null;
		flags = 0;
		this.payload = payload;
		MenuState.active = this;
		hasExtra = false;
	}

	static String buildUrl(final String host, int type, final int scheme) {
		switch (scheme) {
		case 0: {
			return "http://" + host + ":80/cgi-bin/" + "thdoorkeeper" + "?" + type + "%20";
		}
		case 1: {
			return "https://" + host + ":443/cgi-bin/" + "thdoorkeeper" + "?" + type + "%20";
		}
		case 2: {
			return "socket://" + host + ":1080";
		}
		default: {
			return "http://" + host + ":80/cgi-bin/" + "thdoorkeeper" + "?" + type + "%20";
		}
		}
	}

	/**
	 * The old host is kept as `previousServer` only when it differs from the new one, so a later
	 * handshake failure can fall back to it. The profile name follows the host, and the state is
	 * saved.
	 */
	static void setServerHost(final String host) {
		MenuState.hostAssigned = true;
		if (InputState.serverHost != null && !InputState.serverHost.equals(host)) {
			InputState.previousServer = InputState.serverHost;
		}
		InputState.profileName = host;
		InputState.serverHost = host;
		InputState.save();
	}

	public static void showAlert(final Choice title, final Choice message) {
		THJava.canvas.clearScreen();
		DialogHelper.show(title, message, 2, 0, 0);
	}

	/**
	 * Returns to the start page for `tab`. When `abort` is set and `CanvasView.state` bit 0x2 is
	 * clear, the active request is marked aborted and any running script reader is released. If
	 * `enterPage` runs out of memory, memory is freed, the saved previous page and scroll bars are
	 * dropped, and the call is retried once. All errors are swallowed, and `finished` is set at
	 * the end in every case.
	 */
	public static void openStartPage(final int tab, final boolean abort) {
		if (CanvasView.activeScreen != null && CanvasView.activeScreen instanceof MenuScreen && !((MenuScreen) CanvasView.activeScreen).headerMode) {
			CanvasView.menuOpen = false;
			CanvasView.activeScreen.hide();
		}
		THJava.clearRootPage();
		try {
			TabItem.current = null;
			NetworkState.retryCount = 0;
			if (!CanvasView.ready) {
				return;
			}
			THJava.resetMenuState();
			// Bit 0x2 of `CanvasView.state` is tested again after the page is entered, so the
			// loading indicator is only cleared when an abort was actually possible.
			if ((CanvasView.state & 0x2) != 0x2 && abort) {
				if (MenuState.active != null) {
					MenuState.active.aborted = true;
				}
				if (THJava.session.running) {
					ScriptRunner.releaseReader();
				}
			}
			try {
				THJava.session.enterPage(tab);
			} catch (OutOfMemoryError outOfMemoryError) {
				THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
				if (ScriptRunner.previousPage != null) {
					ScriptRunner.previousPage = null;
					ScriptRunner.savedBottomScrollBar = null;
					ScriptRunner.savedRightScrollBar = null;
				}
				THJava.session.enterPage(tab);
			}
		} catch (Throwable t) {
		}
		try {
			// If a script loop was still running, the soft-key label is restored, the page is
			// completed, and the busy state is dropped before the repaint.
			if (THJava.session.running) {
				if (THJava.currentPage >= 0) {
					MenuController.bar.set(StringTable.get(25), 5, 1);
				} else {
					MenuController.bar.set(THJava.emptyString, 0, 1);
				}
				THJava.canvas.completePage();
				THJava.canvas.setBusy(false);
				THJava.session.running = false;
			}
			if ((CanvasView.state & 0x2) != 0x2 && abort) {
				ProgressBar.loading = false;
			}
			THJava.canvas.repaint();
			THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
			ScriptRunner.currentPage.refresh();
		} catch (Exception ex) {
		}
		MenuState.finished = true;
	}

	/**
	 * Only the part before the first ';' is kept, so cookie attributes are dropped. A pair already
	 * contained in `cookie` is not added again. For example, "sid=1; path=/" stores "sid=1", and a
	 * later "k=2" yields "sid=1; k=2".
	 */
	private static void captureCookie(final HttpConnection httpConnection) {
		try {
			final String setCookie = httpConnection.getHeaderField("set-cookie");
			if (setCookie != null) {
				final int index = setCookie.indexOf(';');
				String part;
				if (index == -1) {
					part = setCookie;
				} else {
					part = setCookie.substring(0, index);
				}
				if (MenuState.cookie != null) {
					if (MenuState.cookie.indexOf(part) < 0) {
						MenuState.cookie = MenuState.cookie + "; " + part;
					}
				} else {
					MenuState.cookie = part;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Records the URL as `ScriptRunner.lastUrl` and flags a refresh for HTTPS addresses. A null or
	 * empty URL yields an empty string, so callers can append the result unconditionally.
	 */
	public static String wrapUrl(final String url) {
		if (url != null && url.length() > 0) {
			ScriptRunner.lastUrl = url;
			if (url.toLowerCase().startsWith("https://")) {
				THJava.pendingRefresh = true;
			}
			return "<url," + url + ">\r\n";
		}
		return "";
	}

	static String buildOpenTag(final String url) {
		return "<FO," + url + ">\r\n";
	}

	/**
	 * Appends to the queue; `buildBody` sends it with the next non-handshake request.
	 */
	static void appendPending(final String tag) {
		if (MenuState.pendingXml == null) {
			MenuState.pendingXml = tag;
		} else {
			MenuState.pendingXml += tag;
		}
	}

	/**
	 * Removes every occurrence of `tag`, from its start through the next ">\r\n". An occurrence
	 * with no terminator after it stops the loop and stays in place. For example, removing "<A"
	 * from "<A,1>\r\n<B>\r\n" leaves "<B>\r\n".
	 */
	static void removePendingTag(final String tag) {
		if (MenuState.pendingXml == null) {
			return;
		}
		int i;
		while ((i = MenuState.pendingXml.indexOf(tag)) != -1) {
			final int index = MenuState.pendingXml.indexOf(">\r\n", i + tag.length());
			if (index == -1) {
				break;
			}
			MenuState.pendingXml = MenuState.pendingXml.substring(0, i) + MenuState.pendingXml.substring(index + 3);
		}
	}

	/**
	 * Entry point when the request runs on its own thread. Before a session exists it always
	 * performs the handshake. Payloads containing any of the listed tags, or any payload when
	 * `skipCheck` is set, are first stashed in `pendingTags` so that `buildPayload` carries them
	 * in the handshake. Exceptions are swallowed, and an out-of-memory error only frees memory.
	 */
	public final void run() {
		try {
			if (MenuState.sessionStarted) {
				this.post(false);
			} else {
				if (this.payload != null && (this.payload.indexOf("<WG") != -1 || this.payload.indexOf("<SE") != -1
						|| this.payload.indexOf("<EU") != -1 || this.payload.indexOf("<url") != -1 || this.skipCheck
						|| this.payload.indexOf("<FO") != -1 || this.payload.indexOf("<LN") != -1 || this.payload.indexOf("<BS") != -1
						|| this.payload.indexOf("<HDP") != -1 || this.payload.indexOf("<GI") != -1)) {
					MenuState.pendingTags = this.payload;
				}
				this.post(true);
			}
		} catch (Exception ex) {
		} catch (OutOfMemoryError outOfMemoryError) {
			THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
		}
		if (MenuState.active == this) {
			MenuState.active = null;
		}
	}

	/**
	 * Starts with the `<UI>` tag that echoes `lastResponse`. Pending XML is added unless lite mode
	 * is on and the payload carries `KD`, `IQ`, `SM` or `SE`. `includedPending` records that it
	 * was added, so `post` may clear the queue after success.
	 */
	private byte[] buildBody() {
		String body = "<UI " + THJava.instance.lastResponse + ">\r\n";
		if ((this.payload == null || (this.payload.indexOf("<KD>\r\n") < 0 && this.payload.indexOf("<IQ") < 0
				&& this.payload.indexOf("<SM") < 0 && this.payload.indexOf("<SE") < 0) || !THJava.liteMode)
				&& MenuState.pendingXml != null) {
			body += MenuState.pendingXml;
			this.includedPending = true;
		}
		if (this.payload != null) {
			body += this.payload;
		}
		// Outside lite mode, a body with `<IQ` but no `<url` gets the current page's URL appended.
		if (!THJava.liteMode && body.indexOf("<IQ") >= 0 && body.indexOf("<url") < 0 && ScriptRunner.currentPage != null
				&& ScriptRunner.currentPage.getUrl() != null) {
			body += wrapUrl(ScriptRunner.currentPage.getUrl());
		}
		final byte[] encoded = BitmapFont.encode(body);
		// The text is encoded first, then the raw extra bytes are copied after it unchanged. With
		// no extra body the array is just the encoded text.
		final byte[] bytes = new byte[encoded.length + ((this.extraBody != null && this.hasExtra) ? this.extraBody.length : 0)];
		System.arraycopy(encoded, 0, bytes, 0, encoded.length);
		if (this.extraBody != null && this.hasExtra) {
			System.arraycopy(this.extraBody, 0, bytes, encoded.length, this.extraBody.length);
		}
		return bytes;
	}

	/**
	 * Performs the whole exchange for one request. Its `finally` always closes the upload stream.
	 * The other streams, the connection and `finish` are handled only when `pollIndex` is negative
	 * or compact mode is off. An early `return` after a stale check still passes through that
	 * `finally`.
	 */
	public final void post(final boolean handshake) {
		HttpConnection connection = null;
		this.flags = (byte) (this.flags | (handshake ? 1 : 0));
		boolean emptyResponse = false;
		SendThread sendThread = null;
		boolean threadStarted = false;
		final CanvasView canvas = THJava.canvas;
		if (MenuState.forceRetry) {
			this.forceHttps = true;
		}
		// Bit 0x1 requests HTTPS and bit 0x2 marks an extra body. These are the bits `encodeMode`
		// reads.
		final int requestFlags = (this.forceHttps ? 1 : 0) | (this.hasExtra ? 2 : 0);
		this.flags &= 0xFFFFFFFD;
		int encrypt = 0;
		send: {
			try {
				// Stamping here makes any older in-flight request stale, so its `isValid` checks
				// fail and it stops processing its reply.
				this.requestTime = stampTime();
				// With a menu open, the progress thread starts immediately. Otherwise it starts
				// only when `notifyOnSuccess` is set, the session is not waiting for input, and no
				// upload stream is present. For uploads it is started after the upload instead.
				if (MenuController.activeMenu != null) {
					(sendThread = new SendThread(canvas, (byte) 2)).owner = this;
					sendThread.start();
					threadStarted = true;
				} else if (this.autoSend) {
					sendThread = new SendThread(canvas, (byte) 2);
					if (this.notifyOnSuccess && MenuController.activeMenu == null) {
						if (THJava.session.waitingForInput) {
							THJava.instance.onTimerTick();
							THJava.repaintNow();
						} else {
							final ProgressBar ticker = THJava.instance.ticker;
							ticker.status = 21;
							THJava.instance.onTimerTick();
							THJava.repaintNow();
							sendThread.owner = this;
							if (this.input == null) {
								sendThread.start();
							}
						}
					}
					if (this.aborted) {
						break send;
					}
				}
				// For a handshake only bit 0x4 of `requestFlags` is kept, so the HTTPS and
				// extra-body bits from the constructor do not apply to it.
				int mode = handshake ? (requestFlags & 0x4) : requestFlags;
				if (ScriptRunner.currentPage != null) {
					final String url = ScriptRunner.currentPage.getUrl();
					// An HTTPS current page forces a secure request outside lite mode, unless the
					// payload already names its own URL.
					if (url != null && url.startsWith("https://") && !THJava.liteMode && this.payload != null && this.payload.indexOf("<url") < 0) {
						this.forceHttps = true;
						mode |= 0x1;
					}
				}
				if (!this.forceHttps || InputState.mode != 1) {
					ScriptRunner.lastSentMessage = "";
				}
				// Bit 0x4 is stripped before the mode is chosen, so `encodeMode` never selects its
				// alternate scheme from here.
				final int connectionFlags = mode & 0xFFFFFFFB;
				final int encodeMode = encodeMode(connectionFlags);
				// Types 3 and 8 are encrypted. Before a session, `encodeMode` gives type 8, so the
				// handshake is encrypted. A session request that is not secure gets type 3 and is
				// encrypted; a secure one without auto-save gets type 0 and is sent as plain
				// HTTPS.
				encrypt = (((encodeMode & 0xFFFF) == 0x3 || (encodeMode & 0xFFFF) == 0x8) ? 1 : 0);
				int statusCode = THJava.instance.getStatusCode();
				// The key is the status code written four times into 16 bytes. Before a session
				// there is no custom key, and the status is -1.
				if (!MenuState.sessionStarted) {
					Util.customKey = null;
					statusCode = -1;
				} else if (statusCode != -1) {
					Util.customKey = new byte[16];
					Util.writeInt(statusCode, Util.customKey, 0);
					Util.writeInt(statusCode, Util.customKey, 4);
					Util.writeInt(statusCode, Util.customKey, 8);
					Util.writeInt(statusCode, Util.customKey, 12);
				}
				byte[] body;
				if (handshake) {
					body = buildPayload();
				} else {
					body = this.buildBody();
				}
				if (encrypt != 0) {
					body = Util.encryptXtea(body);
				}
				// Opening and registering under `lock` keeps `cancel` from seeing a half-set
				// connection. Handshake connections are not registered, so `cancel` does not close
				// them.
				synchronized (MenuState.lock) {
					connection = (HttpConnection) this.openConnection(connectionFlags);
					if (!handshake) {
						MenuState.activeConnection = connection;
					}
				}
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/xml");
				connection.setRequestProperty("User-Agent", StringTable.get(99).toString());
				String cookieHeader = "";
				// Encrypted requests announce the status code in a cookie value, or "00000" when
				// it is negative. A stored cookie goes in front, joined with '&'.
				if (encrypt != 0) {
					cookieHeader += "BOLTINFO=03" + ((statusCode < 0) ? "00000" : ("" + statusCode));
				}
				if (MenuState.cookie != null) {
					cookieHeader = MenuState.cookie + "&" + cookieHeader;
				}
				if (cookieHeader.length() > 0) {
					connection.setRequestProperty("x-cookie", cookieHeader);
				}
				this.outStream = connection.openOutputStream();
				this.outStream.write(body);
				// A typed request adds the type byte, a 4-byte big-endian length, the data, and
				// the terminator with a `<BW>` tag. Types 5 and 6 take the length from storage,
				// type 7 uses 0, and other types use 1. For example, a length of 300 is written as
				// 0, 0, 1, 44.
				if (this.requestType != 0) {
					final OutputStream out = this.outStream;
					out.write(this.requestType);
					int bodyLength = 0;
					if (this.requestType == 5 || this.requestType == 6) {
						bodyLength = ScriptRunner.storage.payloadLength;
					} else if (this.requestType != 7) {
						bodyLength = 1;
					}
					out.write(bodyLength >>> 24);
					out.write((bodyLength >> 16) & 0xFF);
					out.write((bodyLength >> 8) & 0xFF);
					out.write(bodyLength & 0xFF);
					if (this.requestType == 5 && InputState.settingsData != null) {
						out.write(InputState.settingsData);
					}
					if (this.requestType == 6) {
						writePackets(out);
					}
					if (this.requestType == 8 && this.input != null) {
						out.write(this.input.read());
					}
					out.write(">\r\n<BW>\r\n".getBytes());
				} else if (this.hasExtra && this.input != null) {
					// Copies the upload in chunks of up to 1024 bytes, with progress scaled to
					// 0–60. For example, with `inputLength` 2048, the first chunk reports
					// 1024*60/2048 = 30.
					int sent = 0;
					final byte[] buffer = new byte[1024];
					while (inputLength - sent > 0L) {
						if (ScriptRunner.stopRequested) {
							// upload cancelled by the user
							this.input.close();
							ScriptRunner.stopRequested = false;
							break send;
						}
						final int min = (int) Math.min(1024L, inputLength - sent);
						int read;
						try {
							read = this.input.read(buffer, 0, min);
						} catch (Exception ex) {
							throw ex;
						}
						this.outStream.write(buffer, 0, read);
						THJava.instance.updateProgress((int) ((sent += read) * 60 / inputLength));
					}
					// terminator followed by eight marker bytes
					final String trailer = ">\r\n";
					int length = ">\r\n".getBytes().length;
					System.arraycopy(trailer.getBytes(), 0, buffer, 0, length);
					for (int i = 0; i < 8; ++i) {
						buffer[length++] = (byte) i;
					}
					this.outStream.write(buffer, 0, length);
					// Moving the ticker base to 60 lets the progress thread continue from where
					// the upload scale ended.
					if (this.autoSend) {
						final ProgressBar uploadTicker = THJava.instance.ticker;
						uploadTicker.base = 60;
						if (!threadStarted) {
							sendThread.start();
						}
					}
					this.input.close();
					this.input = null;
				}
				final String pendingXml = MenuState.pendingXml;
				MenuState.sending = false;
				// A payload with `<QT` is only flushed and closed, and no reply is read.
				if (this.payload != null && this.payload.indexOf("<QT") >= 0) {
					try {
						this.outStream.flush();
						closeStreams(null, this.outStream);
					} catch (OutOfMemoryError outOfMemoryError) {
					} catch (Exception ex) {
					}
					this.payload = null;
					break send;
				}
				this.payload = null;
				if (this.autoSend) {
					if (ScriptRunner.stopRequested) {
						ScriptRunner.stopRequested = false;
					}
					this.responseCode = connection.getResponseCode();
					this.contentLength = connection.getHeaderFieldInt("content-length", 0);
					// Any status other than 200 throws, so the generic `catch` reports it using
					// the stored `responseCode`.
					if (this.responseCode != HttpConnection.HTTP_OK) {
						throw new IOException("Response status not OK");
					}
					this.inStream = connection.openInputStream();
					// A successful handshake starts the session. It clears `stateFlags` bit 0
					// (which stops `buildPayload` adding `<FO>`), drops the stashed tags, and
					// keeps the server cookie.
					if (handshake) {
						MenuState.sessionStarted = true;
						InputState.stateFlags &= 0xFFFFFFFE;
						if (MenuState.pendingTags != null) {
							MenuState.pendingTags = null;
						}
						captureCookie(connection);
					} else if (pendingXml != null && MenuState.pendingXml == pendingXml && this.includedPending) {
						MenuState.pendingXml = null;
					}
					MenuState.busy = false;
					// Byte counters are updated only while help items are shown.
					if (THJava.showHelpItems) {
						MenuState.lastLength = this.contentLength;
						final long bytesSent = MenuState.bytesSent;
						final long contentLength = this.contentLength;
						MenuState.bytesSent = bytesSent + contentLength;
						MenuState.totalSent += contentLength;
					}
					// An empty reply is flagged so that `finish` stops early, unless `skipCheck`
					// is set.
					if (this.contentLength < 1L) {
						if (!this.skipCheck) {
							emptyResponse = true;
						}
					} else {
						// Releases the reader of a running script loop and polls every 200 ms
						// until that loop ends, so that only one loop reads at a time.
						if (!THJava.session.waitingForInput && THJava.session.running) {
							ScriptRunner.releaseReader();
							do {
								Util.sleep(200);
							} while (THJava.session.running);
						}
						// Returns if `cancel` or a newer request restamped the clock during the
						// wait. The same check follows each slow step below.
						if (!this.isValid()) {
							return;
						}
						if (sendThread != null && sendThread.isAlive()) {
							sendThread.cancelled = true;
						}
						THJava.session.retries = 0;
						if (!this.isValid()) {
							return;
						}
						final StreamReader openReader = ScriptRunner.openReader(this.inStream);
						openReader.length = this.contentLength;
						if (this.pollIndex < 0 && THJava.useCompactMode && !THJava.session.waitingForInput) {
							this.cache = new OverlayNode();
						}
						ScriptRunner.startTime = this.requestTime;
						THJava.session.lastProgressTick = (ScriptRunner.tickCount = 0L);
						// Runs the script loop over the reply; its result tag is kept for the
						// one-byte check below.
						this.responseTag = THJava.session.runScriptLoop();
						if (!this.isValid()) {
							return;
						}
						MenuState.failCount = 0;
					}
					// A one-byte reply with tag 44 is treated like an empty reply.
					if (this.responseTag == 44L && (int) this.contentLength == 1) {
						emptyResponse = true;
					}
				} else {
					// A request goes out at the latest when its status is read; the reply is not used.
					connection.getResponseCode();
				}
				if (!handshake) {
					// For non-handshake requests, loading is cleared when this is still the
					// current request and notification applies.
					if ((MenuState.active == this || MenuState.active == null) && ProgressBar.loading) {
						this.notifyOnSuccess = true;
					}
					if (!THJava.session.waitingForInput && this.notifyOnSuccess) {
						ProgressBar.loading = false;
					}
					THJava.canvas.repaint();
				}
				break send;
			} catch (SecurityException ex) {
				if (MenuController.activeMenu != null) {
					DialogHelper.show(StringTable.get(51), StringTable.get(53), THJava.emptyString, 0, StringTable.get(18), 20);
				} else if (this.forceHttps && InputState.mode == 1) {
					DialogHelper.show(StringTable.get(161), StringTable.get(162), 3, 140, 0);
				} else if (handshake) {
					if (THJava.instance.lastResponse != null && MenuState.hostAssigned) {
						break send;
					}
					if ((InputState.flags & 0x1) == 1 && (InputState.flags & 0x4) == 0x4) {
						showAlert(StringTable.get(51), StringTable.get(53));
						break send;
					}
					THJava.canvas.clearScreen();
					DialogHelper.show(StringTable.get(51), StringTable.get(53), THJava.emptyString, 0, StringTable.get(18), 20);
				} else if (this.isValid()) {
					if (this.notifyOnSuccess) {
						ProgressBar.loading = false;
					}
					showAlert(StringTable.get(51), StringTable.get(53));
				}
				break send;
			} catch (OutOfMemoryError outOfMemoryError) {
				closeStreams(this.inStream, this.outStream);
				THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
				return;
			} catch (Exception ex) {
				// A handshake failing with an I/O or certificate error other than EOF or an
				// interrupt counts as a failure. The first failure switches to `previousServer`
				// when one is known; otherwise a fixed default host is used. The session restarts
				// only while `failCount` is at most 1 and flag 0x2 is clear.
				if (handshake && this.isValid()
						&& (ex instanceof IOException || ex instanceof CertificateException)
						&& !(ex instanceof EOFException) && !(ex instanceof InterruptedIOException)) {
					++MenuState.failCount;
					InputState.serverHost = null;
					if (MenuState.failCount == 1 && InputState.previousServer != null && InputState.previousServer.length() > 0) {
						setServerHost(InputState.previousServer);
						InputState.profileName = InputState.previousServer;
						InputState.save();
					} else {
						setServerHost("us.server.example");
						InputState.profileName = InputState.previousServer;
						InputState.save();
					}
					if (MenuState.failCount <= 1 && (this.flags & 0x2) == 0x0) {
						THJava.restartSession();
						return;
					}
				}
				// Errors are reported only while this request is still current, so a cancelled
				// request fails silently. An HTTP error status gets message 55. After an earlier
				// reply on an assigned host, plain, EOF and interrupted I/O errors are silent, and
				// certificate or HTTPS problems show the security dialog.
				if (this.isValid()) {
					if (this.notifyOnSuccess) {
						ProgressBar.loading = false;
					}
					final boolean menuOpen = MenuController.activeMenu != null;
					if (this.responseCode != 0 && this.responseCode != HttpConnection.HTTP_OK) {
						if ((InputState.flags & 0x4) == 0x4 && !menuOpen) {
							showAlert(StringTable.get(51), StringTable.get(55));
						} else {
							THJava.canvas.clearScreen();
							DialogHelper.show(StringTable.get(51), StringTable.get(55), THJava.emptyString, 0, StringTable.get(18), 20);
						}
					} else if (THJava.instance.lastResponse != null && MenuState.hostAssigned) {
						boolean showError = true;
						if (ex instanceof IOException && (ex instanceof EOFException || ex instanceof InterruptedIOException
								|| "java.io.IOException".equals(ex.getClass().getName()))) {
							showError = false;
						} else if (ex instanceof CertificateException) {
							((CertificateException) ex).getReason();
							DialogHelper.show(StringTable.get(161), StringTable.get(162), 3, 140, 0);
							showError = false;
						} else if (ex instanceof ConnectionNotFoundException && connection instanceof HttpsConnection) {
							DialogHelper.show(StringTable.get(161), StringTable.get(162), 3, 140, 0);
							showError = false;
						} else if (this.forceHttps && InputState.mode == 1) {
							DialogHelper.show(StringTable.get(161), StringTable.get(162), 3, 140, 0);
							showError = false;
						}
						if (showError) {
							// A message of "ALERT1" selects string 52 with no detail; other errors
							// show string 55 followed by the exception text.
							final Choice message = Choice.concat("ALERT1".equals(ex.getMessage()) ? StringTable.get(52) : StringTable.get(55), new Choice("ALERT1".equals(ex.getMessage()) ? "" : ex.toString()));
							showAlert(StringTable.get(51), message);
						}
					} else if ((InputState.flags & 0x4) == 0x4 && !menuOpen) {
						showAlert(StringTable.get(51), StringTable.get(52));
					} else {
						THJava.canvas.clearScreen();
						DialogHelper.show(StringTable.get(51), StringTable.get(52), THJava.emptyString, 0, StringTable.get(18), 20);
					}
				}
			} finally {
				try {
					// The upload stream is closed even when the rest of the cleanup is skipped.
					closeStreams(this.input, null);
					if (THJava.useCompactMode) {
						OverlayNode.cleared = false;
					}
					// Cleanup and `finish` are skipped when `pollIndex` is set in compact mode,
					// which leaves the reply streams and connection open.
					if (this.pollIndex < 0 || !THJava.useCompactMode) {
						closeStreams(this.inStream, this.outStream);
						synchronized (MenuState.lock) {
							closeConnection(connection);
						}
						this.finish(emptyResponse, handshake);
						if ((InputState.stateFlags & 0x10) != 0x0) {
							InputState.stateFlags &= 0xFFFFFFEF;
						}
						if (this == MenuState.active) {
							MenuState.active = null;
						}
						if (MenuState.active == null) {
							ProgressBar.loading = false;
						}
					}
				} catch (OutOfMemoryError outOfMemoryError) {
					THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
					CanvasView.resetScroll(0);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Under `lock`, true when `n` is no longer the latest stamp. `cancel` and each newer `post`
	 * make older stamps stale.
	 */
	static boolean isStale(final long n) {
		synchronized (MenuState.lock) {
			return n != MenuState.lastTimestamp;
		}
	}

	/**
	 * Records and returns the current time as the newest request stamp, under `lock` so that
	 * readers see a consistent value.
	 */
	static long stampTime() {
		synchronized (MenuState.lock) {
			MenuState.lastTimestamp = System.currentTimeMillis();
			return MenuState.lastTimestamp;
		}
	}

	private boolean isValid() {
		synchronized (MenuState.lock) {
			return !isStale(this.requestTime);
		}
	}

	// Stop: the current request becomes stale and its connection is closed.
	static void cancel() {
		// Stamping first makes the running request's `isValid` fail. When closing the connection
		// makes its read throw, the error is then swallowed instead of shown.
		stampTime();
		synchronized (MenuState.lock) {
			closeConnection(MenuState.activeConnection);
		}
	}

	/**
	 * A null connection only raises an exception that is swallowed. The shared reference is
	 * cleared only when it points to this connection.
	 */
	private static void closeConnection(final Connection connection) {
		try {
			connection.close();
		} catch (Exception ex) {
		}
		if (MenuState.activeConnection == connection) {
			MenuState.activeConnection = null;
		}
	}

	private static void closeStreams(final InputStream inputStream, final OutputStream outputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ex) {
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException ex) {
			}
		}
	}

	// Low 16 bits select the request type, high 16 bits the URL scheme.
	private static int encodeMode(final int n) {
		int secure;
		if ((n & 0x1) == 0x0) {
			secure = 0;
		} else {
			secure = 1;
		}
		final boolean autoSave = InputState.mode == 0 && THJava.autoSave;
		final boolean alternate = (n & 0x4) != 0x0;
		final boolean noSession = !MenuState.sessionStarted;
		int extra;
		if ((n & 0x2) == 0x0) {
			extra = 0;
		} else {
			extra = 1;
		}
		if (noSession) {
			int scheme = 0;
			if (alternate) {
				scheme = 2;
			}
			return 0x8 | scheme << 16;
		}
		if (extra != 0) {
			int scheme = 0;
			if (alternate) {
				scheme = 2;
			}
			return 0x6 | scheme << 16;
		}
		int scheme;
		int type;
		if (alternate && secure != 0 && !autoSave) {
			scheme = 1;
			type = 0;
		} else if (alternate && autoSave && secure != 0) {
			scheme = 2;
			type = 3;
		} else if (!autoSave && secure != 0) {
			scheme = 1;
			type = 0;
		} else if (alternate && secure == 0) {
			scheme = 2;
			type = 3;
		} else if (!alternate && autoSave && secure != 0) {
			scheme = 0;
			type = 3;
		} else {
			scheme = 0;
			type = 3;
		}
		return (type & 0xFFFF) | scheme << 16;
	}

	/**
	 * Splits the encoded mode into query type and scheme, and keeps the opened connection in the
	 * field as well as returning it.
	 */
	private Connection openConnection(final int n) throws IOException {
		final int encodeMode = encodeMode(n);
		this.connection = Connector.open(buildUrl(InputState.serverHost, encodeMode & 0xFFFF, (encodeMode >> 16) & 0xFFFF), Connector.READ_WRITE, true);
		return this.connection;
	}

	/**
	 * Picks the soft-key label by priority. Loading or an active positioned view comes first (this
	 * also resets the menu state). Next come mode 1 without a menu, or a positive platform mode.
	 * Then a shown page with no menu, labelled by lite mode, then an open menu, and finally the
	 * default label.
	 */
	public static void reportStatus() {
		if (ProgressBar.loading || (ViewHolder.active != null && ViewHolder.active.position >= 0)) {
			MenuController.bar.set(StringTable.get(27), 6, 1);
			THJava.resetMenuState();
		} else if ((THJava.currentMode == 1 && MenuController.activeMenu == null) || Util.getPlatformMode() > 0) {
			MenuController.bar.set(StringTable.get(29), 27, 1);
		} else if (MenuController.activeMenu == null && THJava.currentPage >= 0) {
			if (THJava.liteMode) {
				MenuController.bar.set(StringTable.get(25), 5, 1);
			} else {
				MenuController.bar.set(StringTable.get(26), 5, 1);
			}
		} else if (MenuController.activeMenu != null) {
			MenuController.bar.set(StringTable.get(20), 2, 1);
		} else {
			MenuController.bar.set(StringTable.get(39), 0, 1);
		}
	}

	/**
	 * Builds the handshake tags. As a side effect it rewrites `pendingTags` into the session tags
	 * that follow the device data.
	 */
	private static byte[] buildPayload() {
		final StringBuffer sb = new StringBuffer();
		// For example, a view width of 176 gives 2*(176-6) = 340.
		int width = 2 * (THJava.canvas.viewWidth - 6);
		if (InputState.deviceId != null && InputState.deviceId.length() > 0) {
			sb.append("<SD," + InputState.deviceId + ">\r\n");
		}
		if (InputState.profileName != null && InputState.profileName.length() > 0) {
			sb.append("<SP," + InputState.profileName + ">\r\n");
		}
		try {
			String profiles = System.getProperty("microedition.profiles");
			String configuration = System.getProperty("microedition.configuration");
			final String platform = Util.platform;
			if (profiles == null) {
				profiles = "";
			}
			if (configuration == null) {
				configuration = "";
			}
			final String platformName = (platform == null) ? "j2me" : platform;
			sb.append("<UQ " + profiles.length() + " " + profiles + " " + configuration.length() + " " + configuration + " "
					+ platformName.length() + " " + platformName + ">\r\n");
		} catch (Exception ex) {
		}
		String timestamp = null;
		try {
			timestamp = THJava.instance.getAppProperty("BOLT-TS");
		} catch (Exception ex) {
		}
		if (timestamp != null && timestamp.length() > 0) {
			sb.append("<TS " + timestamp + ">\r\n");
		}
		// Later certificate properties override earlier ones, then 5 is added. None gives 5, "1-1"
		// gives 6, "1-3" gives 7 and "2-1" gives 8.
		int certLevel = 0;
		try {
			if (THJava.instance.getAppProperty("MIDlet-Certificate-1-1") != null) {
				certLevel = 1;
			}
			if (THJava.instance.getAppProperty("MIDlet-Certificate-1-3") != null) {
				certLevel = 2;
			}
			if (THJava.instance.getAppProperty("MIDlet-Certificate-2-1") != null) {
				certLevel = 3;
			}
		} catch (Exception ex) {
		}
		certLevel += 5;
		String userAgentTag;
		try {
			String userAgent = THJava.instance.getAppProperty("BOLT-UA");
			if (userAgent == null && (userAgent = THJava.instance.getAppProperty("DOWNLOADED_WITH_USER_AGENT")) == null) {
				userAgent = "";
			}
			String wp = THJava.instance.getAppProperty("BOLT-WP");
			if (wp == null) {
				wp = "";
			}
			userAgentTag = "<UW " + userAgent.length() + " " + userAgent + " " + wp.length() + " " + wp + ">\r\n";
		} catch (Exception ex) {
			userAgentTag = "<UW 0 0>\r\n";
		}
		sb.append("<MD,4>\r\n<VNS " + ScriptRunner.appVersionString + " " + certLevel + ">\r\n");
		sb.append("<BI " + ScriptRunner.appVersionString + " " + "APP_ID_PLACEHOLDER" + ">\r\n");
		String text = "";
		try {
			text = ((ListItem) Storage.languages.elementAt(StringTable.selectedId)).title;
		} catch (Exception ex) {
		}
		if (!"".equals(text)) {
			sb.append("<CL," + text + ">\r\n");
		}
		sb.append("<FF,400," + THJava.canvas.fontSize + ">\r\n<TW," + width + ">\r\n<PT J2ME>\r\n<UA " + Integer.toHexString(InputState.userAgent.length())
				+ " " + InputState.userAgent + ">\r\n");
		sb.append("<PN," + THJava.canvas.pageNum + "," + THJava.canvas.pageCount + ">\r\n");
		String tags = "";
		if (MenuState.pendingTags != null) {
			tags = MenuState.pendingTags;
		}
		// Font and link tables are skipped when the stashed tags already carry `<FO`.
		if (tags.indexOf("<FO") == -1) {
			sb.append("<DFC " + ScriptRunner.getLowMemoryMode() + ">\r\n");
			final int[][] linkTable = BitmapFont.tokens();
			sb.append(THJava.buildFzTag(InputState.coverageMode, linkTable[0]));
			sb.append(THJava.buildLinkPages(linkTable));
		}
		sb.append("<IQ " + InputState.answer + ">\r\n" + "<JA " + THJava.imageSupportMode + ">\r\n");
		sb.append("<ZE 1>\r\n");
		sb.append(userAgentTag);
		// On first use with no favorites, the stashed tags are sent directly and replaced by init
		// tags. Without a `<url,` tag, lite mode is turned on.
		if (!InputState.suppressed && ScriptRunner.storage.favorites.size() == 0) {
			String initTags = "";
			boolean hasUrl = false;
			if (MenuState.pendingTags != null) {
				final String pendingTags = MenuState.pendingTags;
				sb.append(pendingTags);
				if (pendingTags.indexOf("<url,") >= 0) {
					hasUrl = true;
					initTags = "<FID>\r\n";
				}
			}
			if (!hasUrl) {
				THJava.liteMode = true;
				initTags = "<FID>\r\n<FIO>\r\n";
			}
			MenuState.pendingTags = initTags;
		}
		if (MenuState.pendingTags == null) {
			MenuState.pendingTags = "";
		}
		// The tags are prepended in reverse, so the final order is `MA`, `FS`, `SF`, `LP`,
		// followed by the earlier tags.
		MenuState.pendingTags = "<LP 0 " + Storage.fontPackVersion + ">\r\n" + MenuState.pendingTags;
		MenuState.pendingTags = "<SF " + Storage.sortFlag + ">\r\n" + MenuState.pendingTags;
		MenuState.pendingTags = "<FS " + Storage.fontStyle + ">\r\n" + MenuState.pendingTags;
		MenuState.pendingTags = "<MA " + MenuLayout.anchor + ">\r\n" + MenuState.pendingTags;
		// Without flag 0x1, the built tags are handed to `THJava.pendingMessage`, and only `<EU>`
		// is sent here.
		if ((InputState.flags & 0x1) != 0x1 && MenuState.pendingTags.indexOf("<EU") == -1) {
			THJava.pendingMessage = MenuState.pendingTags;
			MenuState.pendingTags = "<EU>\r\n";
		}
		// When no language tag is present, `<HL>` is added along with a language tag. Flag 0x4
		// decides whether the selected string table or the stored language id is used.
		if (MenuState.pendingTags.indexOf("<LN") == -1) {
			MenuState.pendingTags = "<HL>\r\n" + MenuState.pendingTags;
			if ((InputState.flags & 0x4) != 0x4) {
				MenuState.pendingTags = "<LN 1 10 " + StringTable.selectedId + ">\r\n" + MenuState.pendingTags;
			} else {
				MenuState.pendingTags = "<LN 0 10 " + Storage.languageId + ">\r\n" + MenuState.pendingTags;
			}
		}
		if (MenuState.pendingTags.indexOf("<DD") == -1) {
			final String deviceData = ScriptRunner.readDeviceData();
			// When the device data id is 0, the preceding tags are moved to `THJava.lastUrl`, and
			// only the `<DD>` tag remains.
			if (ScriptRunner.deviceDataId == 0) {
				THJava.lastUrl = MenuState.pendingTags;
				MenuState.pendingTags = "";
			}
			MenuState.pendingTags = "<DD " + ScriptRunner.deviceDataId + " " + deviceData.length() + " " + deviceData + ">\r\n"
					+ MenuState.pendingTags;
		}
		if (THJava.isNokia) {
			sb.append("<EC>\r\n");
		}
		sb.append("<LT " + Util.currentTimestamp() + ">\r\n");
		Vector find;
		int count;
		if ((find = NetworkState.find(StringTable.get(104).toString())) != null) {
			count = find.size();
		} else {
			count = 0;
		}
		// Bookmarks are listed from last to first, each with its formatted time stamp.
		if (count > 0) {
			sb.append("<LR");
			while (--count >= 0) {
				final Bookmark bookmark = (Bookmark) find.elementAt(count);
				sb.append(" (" + Util.formatTimestamp(bookmark.timestamp) + ")" + bookmark.value);
			}
			sb.append(">\r\n");
		}
		if (MenuState.pendingTags != null) {
			sb.append(MenuState.pendingTags);
		}
		if ((InputState.stateFlags & 0x1) == 0x1) {
			sb.append("<FO>\r\n");
		}
		return BitmapFont.encode(sb.toString());
	}

	/**
	 * Runs under `CanvasView.monitor`. It sets state bit 0x1 and waits while bit 0x2 is set. Its
	 * `finally` clears bit 0x1 and notifies a waiting thread. An early `return` inside the block
	 * skips the follow-up messages after it.
	 */
	private void finish(final boolean empty, final boolean handshake) {
		ScriptRunner.stopRequested = false;
		final Object monitor = CanvasView.monitor;
		synchronized (monitor) {
			try {
				CanvasView.state |= 0x1;
				if ((CanvasView.state & 0x2) == 0x2) {
					CanvasView.monitor.wait();
				}
				if (this.isValid()) {
					MenuState.busy = false;
				}
				if (!handshake) {
					// aborted or empty responses skip the follow-up messages below
					if (this.aborted) {
						return;
					}
					if (empty) {
						THJava.canvas.setBusy(false);
						return;
					}
				}
				if (!THJava.session.waitingForInput) {
					// Progress jumps to 100 only for an auto-sent, notifying request that is still
					// current.
					if (this.autoSend && this.notifyOnSuccess && this.isValid()) {
						THJava.instance.updateProgress(100);
					}
					if (this.notifyOnSuccess && MenuState.active == this) {
						ProgressBar.loading = false;
					}
					reportStatus();
					if ((THJava.session.running || CanvasView.renderPending) && !THJava.canvas.locked) {
						CanvasView.renderPending = true;
						if (THJava.session.running) {
							if (THJava.useCompactMode) {
								try {
									// In compact mode, the finished page is stored in the overlay
									// cache. Entries above `fbCounter` are removed first, and the
									// page's position is used as the priority.
									if (this.pollIndex < 0 && ScriptRunner.currentPage != null
											&& ScriptRunner.currentPage.pageKind != 7 && ScriptRunner.currentPage.pageKind != 8
											&& this.cache != null && THJava.currentMode != 1) {
										OverlayNode.removeAbove(THJava.fbCounter);
										if (ScriptRunner.currentPage != null) {
											this.cache.page = ScriptRunner.currentPage;
											this.cache.priority = THJava.currentPage;
											OverlayNode.insert(THJava.currentPage, this.cache);
											System.gc();
										}
										OverlayNode.select(-1);
									}
								} catch (OutOfMemoryError outOfMemoryError) {
									THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							THJava.canvas.redrawing = true;
							THJava.canvas.completePage();
							THJava.canvas.redrawing = false;
						}
						if (THJava.canvas.pendingRedraw != 0) {
							THJava.canvas.setHighlight(true);
							THJava.canvas.setFocus(false);
							THJava.canvas.setHighlight(false);
						}
					}
					THJava.session.running = false;
					THJava.canvas.setBusy(false);
					// A repaint is requested for the current request, when the active one does not
					// notify, or after a handshake.
					if (MenuState.active == this || (MenuState.active != null && !MenuState.active.notifyOnSuccess) || handshake) {
						THJava.canvas.repaint();
					}
					THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
					if (ScriptRunner.currentPage != null) {
						ScriptRunner.currentPage.refresh();
					}
					THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
				} else if (MenuState.active == null || MenuState.active == this) {
					THJava.canvas.setBusy(false);
				}
			} catch (OutOfMemoryError outOfMemoryError) {
				THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
			} catch (Exception ex) {
			} finally {
				try {
					CanvasView.state &= 0xFFFFFFFE;
					CanvasView.monitor.notify();
				} catch (Exception ex) {
				} catch (OutOfMemoryError outOfMemoryError) {
					THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
				}
			}
		}
		// Flag 0x8 sends a `<KS 0>` message and clears itself. Otherwise, if this is still the
		// active request, a queued response is sent. With flag 0x4 it goes through `sendMessage`
		// (mode 16 when it holds `<KS`); with flag 0x2 it goes through `sendTagged`.
		if ((InputState.stateFlags & 0x8) == 0x8) {
			THJava.instance.keyState = 2;
			THJava.sendMessage("<KS 0>\r\n", 0);
			InputState.stateFlags &= 0xFFFFFFF7;
		} else if (MenuState.active == this) {
			if ((InputState.stateFlags & 0x2) == 0x2 || (InputState.stateFlags & 0x4) == 0x4) {
				if (MenuState.pendingResponse != null) {
					MenuState.busy = true;
					if ((InputState.stateFlags & 0x4) == 0x4) {
						if (MenuState.pendingResponse.indexOf("<KS") >= 0) {
							THJava.sendMessage(MenuState.pendingResponse, 16);
						} else {
							THJava.sendMessage(MenuState.pendingResponse, 0);
						}
						InputState.stateFlags &= 0xFFFFFFFB;
					} else {
						THJava.sendTagged(MenuState.pendingResponse);
					}
					MenuState.pendingResponse = null;
				}
			}
			InputState.stateFlags &= 0xFFFFFFFD;
		}
	}

	/**
	 * Writes a 9 byte and a 2-byte count of bookmarks whose kind is not 2, then each of those as a
	 * 2-byte length plus its serialized data. Small records are batched in a 1024-byte buffer. A
	 * record of 1024 bytes or more flushes the buffer and is streamed directly. With a null stream
	 * it only computes the size, for example 3+(2+10)+(2+20) = 37 for two records.
	 */
	public static int writePackets(final OutputStream outputStream) throws IOException {
		int total = 0;
		int used = 0;
		int count = 0;
		final byte[] buffer = new byte[1024];
		for (int i = 0; i < ScriptRunner.storage.favorites.size(); ++i) {
			if (((Bookmark) ScriptRunner.storage.favorites.elementAt(i)).kind != 2) {
				++count;
			}
		}
		if (outputStream != null) {
			outputStream.write(9);
			writeLength(count, outputStream);
		}
		total += 3;
		for (int j = 0; j < ScriptRunner.storage.favorites.size(); ++j) {
			final Bookmark bookmark = (Bookmark) ScriptRunner.storage.favorites.elementAt(j);
			if (bookmark.kind != 2) {
				final byte[] data = Storage.serialize(bookmark, true);
				total += 2 + data.length;
				if (outputStream != null) {
					if (data.length >= 1024) {
						if (used > 0) {
							outputStream.write(buffer, 0, used);
							used = 0;
						}
						writeLength(data.length, outputStream);
						while (used < data.length) {
							final int min = Math.min(1024, data.length - used);
							System.arraycopy(data, used, buffer, 0, min);
							outputStream.write(buffer, 0, min);
							used += min;
						}
						used = 0;
					} else {
						if (used + 2 + data.length > 1024) {
							outputStream.write(buffer, 0, used);
							used = 0;
						}
						buffer[used] = (byte) (data.length >> 8);
						buffer[used + 1] = (byte) data.length;
						System.arraycopy(data, 0, buffer, used + 2, data.length);
						used += 2 + data.length;
					}
				}
			}
		}
		if (used > 0) {
			outputStream.write(buffer, 0, used);
		}
		return total;
	}

	/**
	 * Writes `n` as two big-endian bytes; only the low 16 bits are used.
	 */
	private static void writeLength(final int n, final OutputStream outputStream) throws IOException {
		outputStream.write((n >> 8) & 0xFF);
		outputStream.write(n);
	}

	/**
	 * Reads the format produced by `writePackets`. The first byte is held in
	 * `InputState.packetFlags` while the records are deserialized and is restored afterward. Kind
	 * 1 records need a non-empty title and a key not yet in `pendingKeys`; other records are added
	 * when no favorite has the same key and title. It returns true and saves whenever the count is
	 * positive, even if no record was added.
	 */
	public static boolean readPackets(final StreamReader streamReader) {
		boolean added = false;
		final int savedPacketFlags = InputState.packetFlags;
		InputState.packetFlags = streamReader.readUnsignedByte();
		final int count = (streamReader.readUnsignedByte() & 0xFF) << 8 | (streamReader.readUnsignedByte() & 0xFF);
		int i = 0;
		while (i < count) {
			final byte[] data = new byte[((streamReader.readUnsignedByte() & 0xFF) << 8) | (streamReader.readUnsignedByte() & 0xFF)];
			streamReader.readFully(data);
			final Bookmark bookmark = Storage.deserialize(data, true);
			if (bookmark != null && bookmark.value != null && bookmark.key != null) {
				if (1 != bookmark.kind) {
					if (NetworkState.find(ScriptRunner.storage.favorites, bookmark.key, bookmark.title) == null) {
						ScriptRunner.storage.favorites.addElement(bookmark);
					}
				} else if (!bookmark.title.equals("") && !ScriptRunner.storage.pendingKeys.contains(bookmark.key)) {
					ScriptRunner.storage.favorites.addElement(bookmark);
					ScriptRunner.storage.pendingKeys.addElement(bookmark.key);
				}
			}
			++i;
		}
		if (count > 0) {
			InputState.dirty = true;
			ScriptRunner.storage.save();
			added = true;
		}
		InputState.packetFlags = savedPacketFlags;
		return added;
	}

	/**
	 * Same test as `isValid`, but without taking the lock.
	 */
	public final boolean isActive() {
		return MenuState.lastTimestamp == this.requestTime;
	}

	/**
	 * Handles command 6, clears the forced retry, and runs the non-handshake completion as if a
	 * non-empty reply had arrived.
	 */
	public final void activate() {
		THJava.instance.handleCommand(6);
		MenuState.forceRetry = false;
		this.finish(false, false);
	}

	/**
	 * Key 3 opens `targetUrl`, which is empty unless set elsewhere. Key 6 polls every 200 ms, up
	 * to 50 times (10 s), and stops early when the request becomes stale, a stop is requested, or
	 * flag 0x4 is set. If none of these happens, it closes the reply streams.
	 */
	public final void onKey(final int n) {
		if (n == 3) {
			try {
				this.connection = Connector.open(this.targetUrl);
			} catch (Exception ex) {
			}
			return;
		}
		if (n == 6) {
			for (int i = 0; i < 50; ++i) {
				Util.sleep(200);
				if (this.requestTime != MenuState.lastTimestamp) {
					return;
				}
				if (ScriptRunner.stopRequested) {
					return;
				}
				if ((this.flags & 0x4) != 0x0) {
					return;
				}
			}
			if ((this.flags & 0x4) == 0x0) {
				closeStreams(this.inStream, this.outStream);
			}
		}
	}

}
