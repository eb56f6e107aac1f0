/*
 * Runs a background thread that fetches high-score data over HTTP and writes the results into
 * GameState. A caller sets request, normally through setType, which builds a query from GameState
 * fields and percent-encodes it. The polling loop in run sees the non-null request and calls
 * fetch. fetch opens the connection, either directly or through a fixed gateway with the host sent
 * in a header. readResponse then collects and decodes the body, and parseResult pulls tagged
 * values out of it. The static status and GameState.netStatus report progress and failures, and
 * request is cleared once the try count reaches zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class NetworkTask extends Thread {

	/**
	 * Progress marker shared by all instances: 1 while connecting, 2 while reading the body, 3
	 * once the text is decoded, and 4 when the request is finished or abandoned.
	 */
	public static int status;
	private String response = null;
	public String request = null;
	public byte type = -1;
	
	/**
	 * When true, the request is appended to scheme and used as a full URL; when false, fetch sends
	 * it through the gateway branch.
	 */
	public static boolean useCustomHost = false;
	/**
	 * Selects the text handling in both directions. When true, encodeUrl and readResponse use
	 * standard UTF-8; when false, encodeUrl converts UTF-16 to UTF-8 by hand and readResponse
	 * decodes with readUTF.
	 */
	public static boolean useUtf8 = false;
	public String proxyHost = "hiscore.example";
	public String scheme = "http://";
	
	DataInputStream in;
	HttpConnection con = null;

	boolean goOn = true;

	/**
	 * Attempts remaining for the current request. Each fetch and each parsed SUCCESS tag take one,
	 * and reaching zero clears request.
	 */
	int trysLeft = 2;
	static String cachedForSend = "";

	/**
	 * Starts the polling thread at once, so run begins before any request is set.
	 */
	public NetworkTask() {
		start();
	}

	public void run() {
		while (goOn) {
			// Sleeps 80 ms per check until a request is set, and returns as soon as goOn turns
			// false.
			do {
				Thread.yield();
				try {
					Thread.sleep(80);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				if (!goOn)
					return;
			} while (request == null);

			try {
				// Exceptions that escape fetch are printed and the loop keeps polling; request
				// stays set unless fetch cleared it, so the request is tried again.
				fetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void fetch() {
		in = null;
		boolean netTimeOut = false;
		try {
			status = 1;
			// Counts this attempt. Starting from 2, a response without a SUCCESS tag leaves 1, so
			// run calls fetch once more.
			trysLeft--;
			String url;
			if (useCustomHost) {
				url = scheme + request;
				XConnection smsConnection = new XConnection();
				Connection connection;
				// The connection object built above is used only when the URL starts with sms.
				// With the default scheme every URL starts with http, so Connector.open is taken.
				if (url.startsWith("sms")) {
					connection = smsConnection;
				} else {
					connection = Connector.open(url, Connector.READ, true);
				}
				con = (HttpConnection) connection;

			} else {
				// the request starts with the host, which is replaced by the gateway address
				url = "http://" + "10.0.0.172:80/" + request.substring(16);
				// The default proxyHost is 15 characters, so substring(16) drops exactly that host
				// and its slash from a setType request. The path that remains starts at integral/.
				XConnection smsConnection = new XConnection();
				Connection connection;
				if (url.startsWith("sms")) {
					connection = smsConnection;
				} else {
					connection = Connector.open(url, Connector.READ, true);
				}
				con = (HttpConnection) connection;
				// The dropped host is sent in the X-Online-Host header instead, naming the
				// destination for the gateway.
				con.setRequestProperty("X-Online-Host", proxyHost);
			}

			// Method and headers must be set before getResponseCode, which sends the request and
			// moves the connection out of its setup state.
			con.setRequestMethod("GET");
			con.setRequestProperty("Connection", "close");
			if (con.getResponseCode() == HttpConnection.HTTP_OK) {
				// From here on, a failure is reported as netStatus 2 in the catch below instead of
				// 1.
				netTimeOut = true;
				in = con.openDataInputStream();
				readResponse();
			} else {
				// A non-OK status ends the request with no retry; the return still runs the
				// finally block.
				trysLeft = 0;
				response = null;
				GameState.netStatus = 1;
				return;
			}
		} catch (UnsupportedEncodingException e1) {
			trysLeft = 0;
			response = null;
			GameState.netStatus = 3;
			return;
		} catch (Exception e) {
			response = null;
			trysLeft = 0;
			// netTimeOut separates failures before an OK response (1) from failures while reading
			// or parsing the body (2). The second group includes a malformed number in a SUCCESS
			// or HIGHSCORE tag.
			if (netTimeOut == false) {
				GameState.netStatus = 1;
			} else {
				GameState.netStatus = 2;
			}
			return;
		} finally {
			// Runs on every exit path. Once tries are used up, request is cleared so run goes back
			// to waiting; the stream and connection are always closed and dropped.
			if (trysLeft <= 0) {
				status = 4;
				request = null;
				trysLeft = 0;
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			in = null;
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
			}
			con = null;
		}
	}

	/**
	 * Type 0 builds an upload of the player's score and type 1 a page query, each from current
	 * GameState values. The result is percent-encoded and assigned to request last, since a
	 * non-null request is what makes run call fetch.
	 */
	public void setType(byte _type) {
		type = _type;
		String base = proxyHost + "/integral/";
		String _request = null;
		switch (type) {
		case 0:
			_request = base + "?type=upload" + "&realname=" + GameState.playerName
					+ "&gameid=" + GameState.gameId + "&cmode="
					+ GameState.cMode + "&integral=" + GameState.integral
					+ "&pagesize=" + GameState.pageSize + "&proid="
					+ GameState.proId + "&mobile=" + GameState.phoneNumber;
			break;
		case 1:
			_request = base + "?type=query" + "&gameid=" + GameState.gameId
					+ "&pagesize=" + GameState.pageSize + "&page="
					+ GameState.page + "&mobile=" + GameState.phoneNumber;
			break;
		}
		request = encodeUrl(_request);
	}

	/**
	 * readUTF expects a two-byte big-endian length before the bytes, so the body is copied behind
	 * such a prefix; for a 300-byte body the prefix is 0x01, 0x2C. A malformed body makes readUTF
	 * throw, and null is returned.
	 */
	public static String decodeUtf(byte in[]) {
		byte in0[] = new byte[in.length + 2];
		in0[0] = (byte) (in.length >> 8);
		in0[1] = (byte) (in.length);
		System.arraycopy(in, 0, in0, 2, in.length);
		try {
			return new DataInputStream(new ByteArrayInputStream(in0)).readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Encode a unicode characters to UTF-8 encoded.
	 * 
	 * @param hi
	 *            hi-byte of unicode
	 * @param lo
	 *            lo-byte of unicode
	 * @return an byte array that contains 1 to 3 bytes
	 */
	public static byte[] encodeUtf8Char(byte hi, byte lo) {
		byte[] encoded;
		if (hi == 0 && (lo & 0x80) == 0) {
			/*
			 * 0x00000000 0x0000007F: 0000,0000 0zzz.zzzz UTF-8: 0zzz.zzzz
			 * ::::::::::::::::::::::::::::::::::::::  zzzz zzzz
			 */
			encoded = new byte[1];
			encoded[0] = lo;
		} else if ((hi & 0xf8) == 0) {
			/*
			 * 0x00000080 0x000007FF: 0000,0yyy yyzz zzzz UTF-8: 110y.yyyy
			 * 10zz.zzzz ::::::::::::::::::::::::::::::::::::::
			 * yyyy yzzz zzzz
			 */
			encoded = new byte[2];
			// Example U+00E9: hi 0x00 and lo 0xE9 give 0xC0 | 0 | 3 = 0xC3, then 0x80 | 0x29 =
			// 0xA9.
			encoded[0] = (byte) (0xC0 | ((hi & 0x07) << 2) | ((lo & 0xc0) >> 6));// 6
			encoded[1] = (byte) (0x80 | (lo & 0x3f));//
		} else {
			/*
			 * 0x00000800 0x0000FFFF: xxxx,yyyy yyzz zzzz UTF-8: 1110.xxxx
			 * 10yy.yyyy 10zz.zzzz ::::::::::::::::::::::::::::::::::::::
			 * xxxx yyyy yyzz zzzz
			 */
			encoded = new byte[3];
			// Example U+4E2D: hi 0x4E and lo 0x2D give 0xE4, then 0x80 | 0x38 | 0 = 0xB8, then
			// 0xAD.
			encoded[0] = (byte) (0xe0 | ((hi & 0xf0) >> 4));// 4
			encoded[1] = (byte) (0x80 | ((hi & 0x0f) << 2) | ((lo & 0xc0) >> 6));// 4+2
			encoded[2] = (byte) (0x80 | (lo & 0x3f));// 6
		}
		return encoded;
	}

	/**
	 * Convert a String to a byte array of UTF-16 encoded. And the order of byte
	 * is little-endian.
	 * 
	 * @param utf16String
	 *            String to be converted
	 * @return an byte array of UTF-16 encoded
	 */
	public static byte[] toUtf16Bytes(String utf16String) {
		int len = utf16String.length();
		byte[] utf16Bytes = new byte[len << 1];
		int index = 0;
		for (int i = 0; i < len; i++) {
			char c = utf16String.charAt(i);
			// Low byte first, so the low byte of char i lands at index 2i and c >> 8 at 2i + 1.
			utf16Bytes[index++] = (byte) (c & 0xff);
			utf16Bytes[index++] = (byte) (c >> 8);
		}
		return utf16Bytes;
	}

	/**
	 * Percent-encodes only bytes at or above 0x80 and copies ASCII bytes as they are, so the
	 * query's ?, & and = separators survive. For example, é becomes %c3%a9 with lowercase hex.
	 */
	public String encodeUrl(String url) {
		String rtn = "";
		int nn = 0;
		try {
			byte u8field[] = null;
			if (NetworkTask.useUtf8) {
				u8field = url.getBytes("UTF-8");
				int i = 0;
				nn = u8field.length;
				while (i < nn) {
					if ((u8field[i] & 0x80) == 0) {
						rtn += (char) (u8field[i]);
					} else {
						// The byte is negative here because its top bit is set, so toHexString
						// gives eight digits such as ffffffc3, and the last two are kept.
						String hex = Integer.toHexString(u8field[i]);
						int hexLen = hex.length();
						if (hexLen > 2) {
							hex = hex.substring(hexLen - 2, hexLen);
						}
						rtn += "%" + hex;
					}
					i++;
				}
			} else {
				byte u16field[] = toUtf16Bytes(url);
				nn = u16field.length;
				for (int i = 0; i < nn; i += 2) {
					// Each little-endian pair is passed back as hi then lo to rebuild the char's
					// UTF-8 bytes.
					u8field = encodeUtf8Char(u16field[i + 1], u16field[i]);
					if (u8field.length == 1) {
						rtn += (char) (u8field[0]);
					} else {
						for (int j = 0; j < u8field.length; j++) {
							String hex = Integer.toHexString(u8field[j]);
							int hexLen = hex.length();
							if (hexLen > 2) {
								hex = hex.substring(hexLen - 2, hexLen);
							}
							rtn += "%" + hex;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Returns at once if a response is still held. Otherwise it reads the whole stream byte by
	 * byte to the end before decoding, and clears response after parsing so the next fetch can
	 * proceed.
	 */
	public void readResponse() throws IOException {
		if (response != null)
			return;
		status = 2;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b = 0;
		while ((b = in.read()) != -1) {
			bos.write(b);
		}
		byte[] body = bos.toByteArray();
		String text;
		if (useUtf8) {
			text = new String(body, "UTF-8");
		} else {
			text = decodeUtf(body);
		}
		// Only decodeUtf can give null here; the method then returns with status left at 2 and no
		// parsing.
		if (text == null) {
			response = null;
			return;
		}
		response = text.trim();
		status = 3;

		parseResult();

		// parseResult may have spent the last try, in which case the request is reported finished.
		if (trysLeft <= 0) {
			status = 4;
		}

		try {
			bos.close();
		} catch (Exception e2) {
		}
		response = null;
	}

	/**
	 * Returns without spending a try when no SUCCESS tag is present, which lets run fetch again.
	 * Otherwise a try is spent: 0 marks failure as netStatus 2, and any other number applies the
	 * HIGHSCORE and YOURPLACE sections.
	 */
	public void parseResult() {
		String success = extractTag("<SUCCESS>", "</SUCCESS>");
		if (success == null) {
			return;
		}
		trysLeft--;
		if (Integer.parseInt(success) == 0) {
			GameState.netStatus = 2;
			return;
		}

		String highscore = extractTag("<HIGHSCORE>", "</HIGHSCORE>");
		if (highscore != null) {
			parseHighScores(highscore);
		}

		String yourplace = extractTag("<YOURPLACE>", "</YOURPLACE>");
		if (yourplace != null) {
			showRank(yourplace);
		}
	}

	/**
	 * The first $-separated segment holds page|pageCount, and each later one is a row split on |.
	 * For 1|3$a|500$b|400, page is 1, pageCount is 3, and two rows are appended.
	 */
	private void parseHighScores(String rank) {
		String[] segments = split(rank, "$");
		for (int i = 0; i < segments.length; i++) {
			String segment = segments[i];
			if (i == 0) {
				String[] fields = split(segment, "|");
				GameState.page = Integer.parseInt(fields[0]);
				GameState.pageCount = Integer.parseInt(fields[1]);
			} else {
				String[] fields = split(segment, "|");
				GameState.highScores.addElement(fields);
			}
		}
	}

	/**
	 * A blank section leaves rankText unchanged. Otherwise the first |-separated field is placed
	 * into a Chinese message stating the player's online rank.
	 */
	private void showRank(String yourplace) {
		if (yourplace.trim().equals("")) {
			return;
		}
		String[] fields = split(yourplace, "|");
		GameState.rankText = "您在网上的排名为第" + fields[0] + "名";
	}

	/**
	 * Uses the first occurrence of each tag and returns the text between them, or null when the
	 * closing tag is absent.
	 */
	public String extractTag(String headerTags, String footerTags) {
		String data = "";
		String s = response;
		int begintag = s.indexOf(headerTags) + headerTags.length();
		int endtag = s.indexOf(footerTags);
		if (endtag == -1) {
			return null;
		}

		data = s.substring(begintag, endtag);

		return data;
	}

	/**
	 * Splits on a literal separator and keeps empty fields, including a trailing one: a||b| split
	 * on | gives a, empty, b, empty. Text without the separator yields a one-element array.
	 */
	public String[] split(String original, String separator) {
		Vector nodes = new Vector();
		int index = original.indexOf(separator);
		int p = 0;
		while (index >= 0) {
			nodes.addElement(original.substring(p, index));
			p = index + separator.length();
			index = original.indexOf(separator, p);
		}
		nodes.addElement(original.substring(p, original.length()));

		String[] result = new String[nodes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) nodes.elementAt(i);
		}
		return result;
	}
}
