/*
 * Runs a client for a game server over a socket, on a worker thread that startSession or startSend
 * starts, with run picking the exchange from mode. Requests are mostly ASCII text ended by a zero
 * byte. Each reply is framed by a six-byte prefix that carries its decimal total length, and is
 * read by readResponse or receiveLoop. Shop mode keeps the connection open: run enters
 * receiveLoop, which decodes each reply into the public result fields, while sendCommand writes
 * further requests from the caller's thread. The other modes make one request, read at most one
 * reply, and then close. Callers poll getStatus, which stays CMD_NONE until a result is stored.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ProtocolSession implements Runnable {

	/**
	 * Values of mode, chosen by the caller of startSession or startSend and switched on in run.
	 */
	private static final int MODE_SHOP = 0;
	private static final int MODE_RANKING = 1;
	private static final int MODE_UPLOAD_SAVE = 2;
	private static final int MODE_DOWNLOAD_SAVE = 3;
	private static final int MODE_CLIENT_INFO = 100;

	/**
	 * Values of status; CMD_NONE means the current request is still pending.
	 */
	private static final int CMD_NONE = 0;
	private static final int CMD_OK = 1;
	private static final int CMD_FAIL = -1;
	// the server answered with 'N' or an empty list
	private static final int CMD_REJECTED = -2;

	/**
	 * Request kinds for sendCommand, also used by receiveLoop to tag a reply by its two header
	 * letters; CMD_DU is produced only by receiveLoop.
	 */
	private static final int CMD_LIST = 11;
	private static final int CMD_BUY_ITEM = 12;
	private static final int CMD_SEND_GIFT = 13;
	private static final int CMD_GIFT_LIST = 14;
	private static final int CMD_RECEIVE_GIFT = 15;
	private static final int CMD_GD = 16;
	private static final int CMD_DU = 17;
	
	private String host;
	private String port;
	

	/**
	 * Both streams come from the socket opened in connect; the shop worker reads input while
	 * sendCommand writes output from another thread.
	 */
	private InputStream input;
	private OutputStream output;

	private String recordName;
	/**
	 * Body of the last reply, without the six-byte prefix and three-byte header.
	 */
	private byte[] payload;

	private int mode;
	private int status;
	/**
	 * 0 after close, 1 while a worker is starting, 2 while replies are awaited; receiveLoop keeps
	 * looping only while it is 2.
	 */
	private int state;
	private boolean connected;

	/**
	 * connect returns one of these, the ASCII digits '0' and '1', and run compares its result with
	 * successByte.
	 */
	private final byte successByte = 48;
	private final byte failureByte = 49;

	
	/**
	 * Record count read before the first ';' of a list reply; it sizes entries.
	 */
	private int itemCount;

	/**
	 * Results of the last decoded reply, read by the caller once getStatus reports CMD_OK;
	 * errorMessage is set on CMD_REJECTED, and data is both the upload input of startSend and the
	 * download result.
	 */
	public QuestRecord[] entries;
	public int rewardType;
	public String recipient;
	public String sender;
	public String[] fields;
	public byte[] data;
	public String errorMessage;
	private boolean ready;

	public ProtocolSession(String host, String port) {
		this.host = host;
		this.port = port;

		this.status = CMD_NONE;
		this.ready = true;
	}

	/**
	 * Used for MODE_RANKING, whose request carries recordName. Each call starts a new worker
	 * thread running run, after resetting status so a poll cannot see the previous result.
	 */
	public void startSession(int mode, String recordName) {
		this.recordName = recordName;
		this.mode = mode;
		this.status = CMD_NONE;
		this.state = 1;
		new Thread(this).start();
	}

	/**
	 * Used for MODE_UPLOAD_SAVE, whose request carries data after an "SG:" prefix.
	 */
	public void startSend(int mode, byte[] data) {
		this.data = data;
		this.mode = mode;
		this.status = CMD_NONE;
		this.state = 1;
		new Thread(this).start();
	}

	/**
	 * Only writes the request; the shop worker in receiveLoop reads the reply and sets status. An
	 * unknown command sends nothing and leaves status at CMD_NONE. Example: CMD_BUY_ITEM with arg
	 * "7" sends the bytes of "IB:7" and a zero byte.
	 */
	public void sendCommand(int command, String arg) {
		this.state = 2;
		status = CMD_NONE;
		try {
			switch (command) {
				case CMD_LIST:
					sendString("IL");
					break;
				case CMD_BUY_ITEM:
					sendString("IB:" + arg);
					break;
				case CMD_SEND_GIFT:
					sendString("IG:" + arg);
					break;
				case CMD_GIFT_LIST:
					sendString("GL");
					break;
				case CMD_RECEIVE_GIFT:
					sendString("GY:" + arg);
					break;
				case CMD_GD:
					sendString("GD:" + arg);
					break;
			}
		} catch (Exception ex) {
			System.out.println("\u5355\u635e\u78d0 \u4ef7\u811a \u4fca\u77fe = " + ex);
			status = CMD_FAIL;
		}
	}

	/**
	 * Any exception, including a malformed address, gives failureByte with connected false, which
	 * turns a later close into a no-op.
	 */
	private byte connect() {
		try {
			// the system property tntj.server ("host:port") replaces the fixed address
			String server = System.getProperty("tntj.server");
			StreamConnection socket = (StreamConnection) Connector.open("socket://" + (server != null ? server : host + ":" + port));
			input = socket.openInputStream();
			output = socket.openOutputStream();
			connected = true;
			return successByte;
		} catch (Exception ex) {
			connected = false;
			return failureByte;
		}
	}

	public int getStatus() {
		return status;
	}

	// sends the text followed by a terminating zero byte
	private boolean sendString(String content) throws Exception {
		// Example: "GL" becomes the three bytes 'G', 'L', 0.
		byte[] contentBytes = content.getBytes();
		int len = contentBytes.length + 1;
		byte[] buffer = new byte[len];
		System.arraycopy(contentBytes, 0, buffer, 0, len - 1);
		buffer[len - 1] = 0;
		output.write(buffer);
		output.flush();
		return true;
	}

	/**
	 * Lays out content, then the raw data bytes, then a zero byte; with "SG:" and 100 bytes of
	 * data the buffer is 104 bytes.
	 */
	private boolean sendStringWithData(String content, byte[] data) throws Exception {
		int len = content.length() + data.length + 1;
		byte[] buffer = new byte[len];
		System.arraycopy(content.getBytes(), 0, buffer, 0, content.length());
		System.arraycopy(data, 0, buffer, content.length(), data.length);
		buffer[len - 1] = 0;
		output.write(buffer);
		output.flush();
		return true;
	}

	/**
	 * Bytes 2 to 5 of the prefix hold the total length in ASCII digits, cut short at the first
	 * byte below '0', and the total counts the prefix itself. Example: digits "0012" give 12, so 6
	 * more bytes are read and their first 3, the header, are dropped, which leaves a 3-byte body.
	 * Refusing totals under 9 keeps the body size from going negative.
	 */
	private byte[] readResponse() throws Exception {
		int len = 4;
		byte[] prefix = readBytes(6);
		// len stays 4 when all four digit bytes are at least '0'; a space or zero byte after "12"
		// gives len 2.
		for (int i = 0; i < 4; i++) {
			if (prefix[i + 2] < 48) {
				len = i;
				break;
			}
		}
		int total = parseDecimal(prefix, 2, len);
		if (total < 9) {
			throw new Exception("invalid message length: " + total);
		}
		byte[] chunk = readBytes(total - 6);
		byte[] result = new byte[chunk.length - 3];
		System.arraycopy(chunk, 3, result, 0, chunk.length - 3);
		return result;
	}

	/**
	 * Setting state to 0 first ends the receiveLoop loop at its next check. Each stream is closed
	 * in its own try, so a failure on input still closes output, and connected is cleared either
	 * way.
	 */
	public boolean close() {
		state = 0;
		if (!connected) {
			return false;
		}
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception ex) {
			} finally {
				connected = false;
			}
		}
		return true;
	}

	/**
	 * Serves the open shop connection until state leaves 2, decoding each reply by its header
	 * letters and storing results for the caller. A total of 7 or less is taken as a prefix-only
	 * message and leaves cmd at CMD_NONE, so nothing changes. Any exception, including one from a
	 * malformed reply, propagates to run, which closes the session and reports CMD_FAIL.
	 */
	private void receiveLoop() throws Exception {
		int len = 0;
		int i = 0;
		int cmd = CMD_NONE;

		while (state == 2) {
			cmd = CMD_NONE;
			len = 4;

			byte[] prefix = readBytes(6);
			for (i = 0; i < 4; i++) {
				if (prefix[i + 2] < 48) {
					len = i;
					break;
				}
			}

			int total = parseDecimal(prefix, 2, len);
			if (total > 7) {
				if (total < 9) {
					throw new Exception("invalid message length: " + total);
				}
				byte[] chunk = readBytes(total - 6);
				payload = new byte[chunk.length - 3];
				System.arraycopy(chunk, 3, payload, 0, chunk.length - 3);

				// Header letters 'I' with 'L', 'B' or 'G', and 'G' with 'L', 'Y' or 'D', map to
				// the request that produced them; "DU" is a server message answered below.
				if (chunk[0] == 73) {
					if (chunk[1] == 76) {
						cmd = CMD_LIST;
					} else if (chunk[1] == 66) {
						cmd = CMD_BUY_ITEM;
					} else if (chunk[1] == 71) {
						cmd = CMD_SEND_GIFT;
					}
				} else if (chunk[0] == 71) {
					if (chunk[1] == 76) {
						cmd = CMD_GIFT_LIST;
					} else if (chunk[1] == 89) {
						cmd = CMD_RECEIVE_GIFT;
					} else if (chunk[1] == 68) {
						cmd = CMD_GD;
					}
				} else if (chunk[0] == 68 && chunk[1] == 85) {
					System.out.println("-----------\u6b79\u56fa-------------");
					cmd = CMD_DU;
				}
			}

			// Each reply body ends with one trailing byte, which the parsers exclude by measuring
			// to payload.length - 1; a body starting with 'N' is a refusal whose text starts at
			// byte 2.
			switch (cmd) {
				case CMD_LIST:
					if (payload[0] == 78) {
						errorMessage = new String(payload, 2, payload.length - 2);
						status = CMD_REJECTED;
						break;
					}
					// A leading '0' means an empty list and sets a fixed message instead of
					// parsing.
					if (payload[0] == 48) {
						errorMessage = "\u9152\u635e\u888d\u635e \u7edd\u6f9c";
						status = CMD_REJECTED;
						break;
					}
					// List body: count, ';', then records separated by ';', each with six
					// ':'-ended fields followed by moneyPrice. Example: "1;3:T:X:L:U:50:200" plus
					// the trailing byte gives itemCount 1, index 3, spaceCoinPrice 50 and
					// moneyPrice 200, the last read between the final ':' and the trailing byte.
					int s = 0;
					int e = 0;
					int pos = 0;
					// The count must end within the first ten bytes.
					for (i = 0; i < 10; i++) {
						if (payload[i] == 59) {
							itemCount = parseDecimal(payload, 0, i);
							s = i + 1;
							break;
						}
					}
					e = s;
					// Counts below 1 are refused, and the entries allocation is capped at the body
					// length.
					if (itemCount < 1 || itemCount > payload.length) {
						throw new Exception("invalid item count: " + itemCount);
					}
					entries = new QuestRecord[itemCount];
					for (i = 0; i < itemCount; i++) {
						entries[i] = new QuestRecord();
					}
					int field = 0;
					for (i = s; i < payload.length; i++) {
						if (payload[i] == 58) {
							switch (field) {
								case 0:
									entries[pos].index = parseDecimal(payload, e, i - e);
									break;
								case 1:
									entries[pos].title = new String(payload, e, i - e);
									break;
								case 2:
									entries[pos].text = new String(payload, e, i - e);
									break;
								case 3:
									entries[pos].label = new String(payload, e, i - e);
									break;
								case 4:
									entries[pos].url = new String(payload, e, i - e);
									break;
								case 5:
									entries[pos].spaceCoinPrice = parseDecimal(payload, e, i - e);
									break;
							}
							// e marks the start of the next field, and field counts the ':'s seen
							// in the current record.
							e = i + 1;
							field++;
						} else if (payload[i] == 59) {
							entries[pos].moneyPrice = parseDecimal(payload, e, i - e);
							field = 0;
							e = i + 1;
							pos++;
						}
					}
					entries[pos].moneyPrice = parseDecimal(payload, e, payload.length - 1 - e);
					status = CMD_OK;
					break;
				case CMD_BUY_ITEM:
					if (payload[0] == 78) {
						errorMessage = new String(payload, 2, payload.length - 2);
						status = CMD_REJECTED;
						break;
					}
					// The whole body except the trailing byte is the number; "2" plus the trailing
					// byte gives rewardType 2.
					rewardType = parseDecimal(payload, 0, payload.length - 1);
					status = CMD_OK;
					break;
				case CMD_SEND_GIFT:
					if (payload[0] == 78) {
						errorMessage = new String(payload, 2, payload.length - 2);
						status = CMD_REJECTED;
						break;
					}
					// Body "rewardType:recipient"; "4:abc" plus the trailing byte gives 4 and
					// "abc".
					s = 0;
					for (i = 0; i < payload.length; i++) {
						if (payload[i] == 58) {
							rewardType = parseDecimal(payload, 0, i);
							s = i + 1;
							break;
						}
					}
					recipient = new String(payload, s, payload.length - s - 1);
					status = CMD_OK;
					break;
				case CMD_GIFT_LIST:
					if (payload[0] == 78) {
						errorMessage = new String(payload, 2, payload.length - 2);
						status = CMD_REJECTED;
						break;
					}
					if (payload[0] == 48) {
						errorMessage = "\u9152\u635e\u888d\u635e \u7edd\u56bc\u806a\u4fc3";
						status = CMD_REJECTED;
						break;
					}
					// Gift list records are index:description:rewardType, parsed the same way as
					// the item list.
					s = 0;
					e = 0;
					pos = 0;
					for (i = 0; i < 10; i++) {
						if (payload[i] == 59) {
							itemCount = parseDecimal(payload, 0, i);
							s = i + 1;
							break;
						}
					}
					e = s;
					if (itemCount < 1 || itemCount > payload.length) {
						throw new Exception("invalid item count: " + itemCount);
					}
					entries = new QuestRecord[itemCount];
					for (i = 0; i < itemCount; i++) {
						entries[i] = new QuestRecord();
					}
					field = 0;
					for (i = s; i < payload.length; i++) {
						if (payload[i] == 58) {
							switch (field) {
								case 0:
									entries[pos].index = parseDecimal(payload, e, i - e);
									break;
								case 1:
									entries[pos].description = new String(payload, e, i - e);
									break;
							}
							e = i + 1;
							field++;
						} else if (payload[i] == 59) {
							entries[pos].rewardType = parseDecimal(payload, e, i - e);
							field = 0;
							e = i + 1;
							pos++;
						}
					}
					entries[pos].rewardType = parseDecimal(payload, e, payload.length - 1 - e);
					status = CMD_OK;
					break;
				case CMD_RECEIVE_GIFT:
					if (payload[0] == 78) {
						errorMessage = new String(payload, 2, payload.length - 2);
						status = CMD_REJECTED;
						break;
					}
					// Body "rewardType:sender", parsed like the send-gift reply; CMD_GD below uses
					// the same layout.
					s = 0;
					for (i = 0; i < payload.length; i++) {
						if (payload[i] == 58) {
							rewardType = parseDecimal(payload, 0, i);
							s = i + 1;
							break;
						}
					}
					sender = new String(payload, s, payload.length - s - 1);
					status = CMD_OK;
					break;
				case CMD_GD:
					if (payload[0] == 78) {
						errorMessage = new String(payload, 2, payload.length - 2);
						status = CMD_REJECTED;
						break;
					}
					s = 0;
					for (i = 0; i < payload.length; i++) {
						if (payload[i] == 58) {
							rewardType = parseDecimal(payload, 0, i);
							s = i + 1;
							break;
						}
					}
					sender = new String(payload, s, payload.length - s - 1);
					status = CMD_OK;
					break;
				case CMD_DU:
					// Echoes "DU" back; status is left as it was.
					sendString("DU");
					System.out.println("\u6b79\u56fa \u7f50\u6f9c");
					break;
			}
		}
	}

	/**
	 * Each failure path calls close before storing CMD_FAIL, and successful one-shot modes also
	 * close first, so once status leaves CMD_NONE a one-shot connection is already closed. Shop
	 * mode instead reports CMD_OK and stays connected inside receiveLoop.
	 */
	public void run() {
		switch (mode) {
			case MODE_SHOP:
				if (connect() == successByte) {
					state = 2;
					try {
						// The first reply is read but not decoded; later replies go through
						// receiveLoop.
						sendString("RL:0");
						payload = readResponse();
						status = CMD_OK;
						receiveLoop();
					} catch (Exception ex) {
						close();
						status = CMD_FAIL;
					}
				} else {
					close();
					status = CMD_FAIL;
				}
				break;
			case MODE_RANKING:
				if (connect() == successByte) {
					try {
						// The body is split on both ':' and ';' into up to 17 fields, the last
						// ending before the trailing byte.
						fields = new String[17];
						sendString("RL:" + recordName);
						payload = readResponse();
						// 'N' reports CMD_FAIL here, whereas the download mode reports
						// CMD_REJECTED.
						if (payload[0] == 78) {
							status = CMD_FAIL;
						} else {
							int j = 0;
							int k = 0;
							for (int i = 0; i < payload.length; i++) {
								if (payload[i] == 58) {
									fields[j] = new String(payload, k, i - k);
									j++;
									k = i + 1;
								} else if (payload[i] == 59) {
									fields[j] = new String(payload, k, i - k);
									j++;
									k = i + 1;
								}
							}
							fields[j] = new String(payload, k, payload.length - k - 1);
							// The fields at 3, 6, 9, 12 and 15 keep only what follows their first
							// nine characters, behind "**"; "abcdefghi123" becomes "**123".
							for (j = 0; j < 5; j++) {
								fields[3 + j * 3] = "**" + fields[3 + j * 3].substring(9);
							}
							status = CMD_OK;
						}
						close();
					} catch (Exception ex) {
						System.out.println(" \u73d0\u6b27 \u7acb\u52a0 \u52b3\u5242\u8bb0  =" + ex);
						close();
						status = CMD_FAIL;
					}
				} else {
					System.out.println("\u73d0\u519c \u7acb\u52a0 \u89d2\u83e9");
					close();
					status = CMD_FAIL;
				}
				break;
			case MODE_UPLOAD_SAVE:
				if (connect() == successByte) {
					try {
						sendStringWithData("SG:", data);
						payload = readResponse();
						// Only a body starting with 'Y' counts as stored.
						if (payload[0] == 89) {
							close();
							status = CMD_OK;
						} else {
							close();
							status = CMD_FAIL;
						}
					} catch (Exception ex) {
						close();
						status = CMD_FAIL;
					}
				} else {
					close();
					status = CMD_FAIL;
				}
				break;
			case MODE_DOWNLOAD_SAVE:
				if (connect() == successByte) {
					try {
						sendString("LG");
						payload = readResponse();
						if (payload[0] == 78) {
							close();
							status = CMD_REJECTED;
						} else {
							// The whole body becomes data for the caller.
							data = payload;
							close();
							status = CMD_OK;
						}
					} catch (Exception ex) {
						close();
						status = CMD_FAIL;
					}
				} else {
					close();
					status = CMD_FAIL;
				}
				break;
			case MODE_CLIENT_INFO:
				if (connect() == successByte) {
					try {
						// The '|'-separated fields are written without a terminating zero, and no
						// reply is read.
						String requestText = "OJ" + "|" + "KTF" + "|" + "\u9e25\u70d9\u77e9\u629b\u8001\u4ee4" + "|" + "1.0.5" +
								"|" + "xxxx" + "|" + "xxxx" + "|" + "WIPI" + "|" + "OJ";
						output.write(requestText.getBytes());
						output.flush();
						close();
						status = CMD_OK;
					} catch (Exception ex) {
						close();
						status = CMD_FAIL;
					}
				} else {
					close();
					status = CMD_FAIL;
				}
				break;
		}
	}

	// a closed stream or a failed read ends the session instead of handing on a partial message
	private byte[] readBytes(int count) throws Exception {
		// read may return fewer bytes than asked, so the loop continues from offset until count
		// bytes have arrived.
		byte[] buffer = new byte[count];
		int offset = 0;
		try {
			while (offset < count) {
				int read = input.read(buffer, offset, count - offset);
				if (read < 0) {
					throw new Exception("connection closed");
				}
				offset += read;
			}
		} catch (Exception ex) {
			System.out.println("EEEEEEEEEEEEEEEEEEEEEe");
			throw ex;
		}
		return buffer;
	}

	// parses up to six ASCII digits; other lengths are returned unchanged
	private int parseDecimal(byte[] data, int offset, int len) {
		// Digits are weighted by position, so '0', '4', '2' with len 3 give 42; len 0 gives 0,
		// which is how an empty field reads.
		int value = len;
		if (len == 1) {
			value = data[offset] - 48;
		} else if (len == 2) {
			value = (data[offset] - 48) * 10 + (data[offset + 1] - 48);
		} else if (len == 3) {
			value = (data[offset] - 48) * 100 + (data[offset + 1] - 48) * 10 + (data[offset + 2] - 48);
		} else if (len == 4) {
			value = (data[offset] - 48) * 1000 + (data[offset + 1] - 48) * 100 + (data[offset + 2] - 48) * 10 + (data[offset + 3] - 48);
		} else if (len == 5) {
			value = (data[offset] - 48) * 10000 + (data[offset + 1] - 48) * 1000 + (data[offset + 2] - 48) * 100 + (data[offset + 3] - 48) * 10 + (data[offset + 4] - 48);
		} else if (len == 6) {
			value = (data[offset] - 48) * 100000 + (data[offset + 1] - 48) * 10000 + (data[offset + 2] - 48) * 1000 + (data[offset + 3] - 48) * 100 + (data[offset + 4] - 48) * 10 + (data[offset + 5] - 48);
		}
		return value;
	}
}
