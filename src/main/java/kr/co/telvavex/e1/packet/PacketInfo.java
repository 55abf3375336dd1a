/*
 * Builds command and data frames for a device, sends them through a listener callback, and decodes
 * the device's replies one byte at a time. Command frames start with SOH and data frames with STX.
 * Each frame carries a length byte, a payload, a checksum that makes the bytes from the length
 * byte onward sum to zero modulo 256, and an ETX or ETB terminator. Each send records the command
 * in t_cmd and the current timer tick before calling the listener. Received bytes go to parser,
 * which fills the static _buf that getReturnCode, getInfo and getRaw read. Parser state, buffers,
 * counters and the timer are static, so every instance shares them.
 */
package kr.co.telvavex.e1.packet;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PacketInfo {
	private void LOG(String msg) { Log.d("TAG", "PACKET >> " + msg); };

	/**
	 * Gets each outgoing frame; only the first len bytes of buf belong to it, since the arrays
	 * built here are 128 or 1024 bytes long.
	 */
	public interface PACKETCALLBACK {
		void write(byte[] buf, int len);
	}
	/**
	 * Stays null until setListener is called, and every cmd method calls it directly, so sending
	 * before that throws NullPointerException.
	 */
	private PACKETCALLBACK pktCb = null;
	
	public void setListener(PACKETCALLBACK obj) { pktCb = obj; }
	
	public final static byte SOH  = 0x01;
	public final static byte STX  = 0x02;
	public final static byte ETX  = 0x03;
	public final static byte ETB  = 0x17;
	
	public final static byte ERR_NUMBER       = (byte) 0x04;
	public final static byte ERR_PARAMETER    = (byte) 0x05;
	public final static byte ERR_ACK          = (byte) 0x06;
	public final static byte ERR_CHECKSUM     = (byte) 0x07;
	public final static byte ERR_VERIFY       = (byte) 0x0F;
	public final static byte ERR_PROTECT      = (byte) 0x10;
	public final static byte ERR_NACK         = (byte) 0x15;
	public final static byte ERR_ERASE        = (byte) 0x1A;
	public final static byte ERR_IVERIFY_BLANK= (byte) 0x1B;
	public final static byte ERR_WRITE        = (byte) 0x1C;
	
	public final static byte MODE_SINGLEWIRE  = (byte) 0x3A;
	public final static byte MODE_TWOWIRE     = (byte) 0x00;
	
	public final static byte RESET            = (byte) 0x00;
	public final static byte BAUDRATE         = (byte) 0x9A;
	public final static byte BLOCKERASE       = (byte) 0x22;
	public final static byte PROGRAM          = (byte) 0x40;
	public final static byte VERIFY           = (byte) 0x13;
	public final static byte BLOCKBLANK       = (byte) 0x32;
	public final static byte SIGNATURE        = (byte) 0xC0;
	public final static byte SIGNATUREDATA    = (byte) 0x88;
	public final static byte CHECKSUM         = (byte) 0xB0;
	public final static byte CHECKSUMDATA     = (byte) 0x89;
	public final static byte SECURITYSET      = (byte) 0xA0;
	public final static byte SECURITYGET      = (byte) 0xA1;
	public final static byte SECURITYRELEASE  = (byte) 0xA2;
	public final static byte PROGRAMDATA      = (byte) 0xA4;
	public final static byte VERIFYDATA       = (byte) 0xA6;
	
	public final static int  ACK          = 0x3E6;//998
	public final static int  NACK         = 0x3E7;//999
	public final static int  ACK_SIGNATURE= 0x3E5;//997
	public final static int  ACK_SIGNATUREDATA= 0x3E4;//996
	
	/**
	 * The S_START to S_END values serve both as parser states and as parser return values; the
	 * rest are results only.
	 */
	public final static int S_START  = 1;
	public final static int S_LEN    = 2;
	public final static int S_CMD    = 3;
	public final static int S_PARAM  = 4;
	public final static int S_CHECKSUM = 5;
	public final static int S_END    = 6;
	public final static int S_NONE   = 7;
	public final static int S_ERROR  = 8;
	public final static int S_DATAS  = 9;
	public final static int S_COMPLETE   = 10;
	public final static int S_WAITING   = 11;
	public final static int S_COMPLETE_OK   = 12;
	public final static int S_COMPLETE_ERROR = 13;
	public final static int S_TIMEOUT  = 14;
	
	private static int _status=S_START;
	
	private static int _len=0;
	private static int _i=0;
	private static byte _checksum=0;
	
	/**
	 * After a reply is parsed, index 0 holds the length byte, followed by the payload and then the
	 * checksum byte.
	 */
	private static byte[] _buf = new byte[2048];
	/**
	 * The code of the last command sent; initTimer resets it to BAUDRATE.
	 */
	private static byte t_cmd = BAUDRATE;
	private static Timer timer = null;
	private static int  timerCount = 0;
	private static String devinfo = "";
	/**
	 * The value of timerCount when the last command or data frame was sent.
	 */
	private static int  timerWrite = 0;
	
	private final static int TIMER_TIMEOUT = 10;
	private static byte [] _raw = new byte[1024];

	public PacketInfo() {
		// The timer is static, so only the first instance creates it and later instances share its
		// ticks.
		if (timer == null) {
			timer = new Timer();
			
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// Counts seconds from 0 to 1023 and wraps, so 1023 is followed by 0.
					timerCount = (timerCount + 1) % 1024;
				}
			};
			
			timer.schedule(timerTask, 1000, 1000);
		}

		// Every new instance resets the shared parser state, counters and t_cmd, even when the
		// timer already exists.
		initTimer();
	};
	
	/**
	 * Resets only the parser state and keeps the counters and t_cmd, unlike initTimer.
	 */
	public void init() { _status = S_START; };
	
	public void initTimer() {
		// 초기화 Timer 초기화
		_status   = S_START;
		
		timerCount = 0;
		timerWrite = 0;
		
		t_cmd  = BAUDRATE;
	};
	
	/**
	 * ERR_ACK has no case here and any code without one is shown in signed decimal, so 0x06 gives
	 * "[ERR] UNKNOWN[6]".
	 */
	public String dispError(byte data) {
		if      (data == ERR_NUMBER       ) return "[ERR] NUMBER";
		else if (data == ERR_PARAMETER    ) return "[ERR] ERR_PARAMETER";
		else if (data == ERR_CHECKSUM     ) return "[ERR] ERR_CHECKSUM";
		else if (data == ERR_VERIFY       ) return "[ERR] ERR_VERIFY";
		else if (data == ERR_PROTECT      ) return "[ERR] ERR_PROTECT";
		else if (data == ERR_NACK         ) return "[ERR] ERR_NACK";
		else if (data == ERR_ERASE        ) return "[ERR] ERR_ERASE";
		else if (data == ERR_IVERIFY_BLANK) return "[ERR] ERR_IVERIFY_BLANK";
		else if (data == ERR_WRITE        ) return "[ERR] ERR_WRITE";
		else                                return "[ERR] UNKNOWN[" + data + "]";
	};
	
	/**
	 * Marks data as the last command sent at the current tick without writing anything.
	 */
	public void setCmd(byte data) { t_cmd=data; timerWrite=timerCount; };
	public byte getCmd() { return t_cmd; };
	
	/**
	 * Index 1 is the first payload byte after the length byte.
	 */
	public byte getReturnCode() { return _buf[1]; };
	
	private String getString(byte [] buf, int from, int len) {
		String data="";
		
		for (int i=0; i<len; i++) {
			// Reads from the shared _buf, not from buf, and turns each byte into one char with no
			// charset decoding.
			char temp = (char) _buf[from + i];
			data += temp;
		}
		
		return data;
	};

	/**
	 * Writes two lowercase hex digits per byte in buffer order: 0x0A becomes "0" + "a" = "0a", and
	 * 0xFF becomes "0ff", trimmed to "ff".
	 */
	private String getByte(byte [] buf, int from, int len) {
		String data="";
		
		for (int i=0; i<len; i++) {
			String temp = "0" + Integer.toHexString(buf[from + i] & 0xFF);
			temp = temp.substring(temp.length() - 2);
			data += temp;
		}
		
		return data;
	};
	
	/**
	 * Walks backward from index last, so bytes at 14, 15 and 16 holding 00 10 02 give "021000".
	 */
	private String getAddr(byte [] buf, int last, int len) {
		String addr="";
		
		for (int i=0; i<len; i++) {
			String temp = "0" + Integer.toHexString(buf[last - i] & 0xFF);
			temp = temp.substring(temp.length() - 2);
			addr += temp;
		}
		
		return addr;
	};
	
	/**
	 * Each byte is printed as signed decimal followed by V, so 1, 2, 3 gives "1V2V3V".
	 */
	private String getVer(byte [] buf, int from, int len) {
		String ver="";
		
		for (int i=0; i<len; i++) {
			byte temp = buf[from + i];
			ver += temp + "V";
		}
		
		return ver;
	};

	/**
	 * Reads fields from the last parsed reply: payload bytes 1 to 3 as hex, 10 characters from 4,
	 * two 3-byte values read backward from 16 and 19, and version bytes 20 to 22.
	 */
	public String getInfo() {
		String ersize = getByte(_buf, 1, 3);
		String devname = getString(_buf, 4, 10);
		String flsize = getAddr(_buf, 16, 3);
		String bootsize = getAddr(_buf, 19, 3);
		String version = getVer(_buf, 20, 3);
		
		devinfo = ersize + "/" + devname + "/" + flsize + "/" + bootsize + "/" + version;
		
		return devinfo;
	};

	/**
	 * Copies the first 32 bytes into the same shared _raw array on every call, so a caller holding
	 * the result sees it change on the next call.
	 */
	public byte [] getRaw() {
		for (int i=0; i<32; i++) {
			_raw[i] = _buf[i];
		}

		return _raw;
	};

	public int parser(byte data) {
		int result = S_START;
			
		// Bytes before an STX are dropped with S_WAITING; the STX itself returns S_START.
		if (_status == S_START) {
			if (data == STX) {
				_status = S_LEN;
			} else {
				return S_WAITING;
			}
		} else if (_status == S_LEN) {
			// Unsigned, and 0 stands for 256 as in cmdProgramData.
			_len = (data & 0xff) == 0 ? 256 : data & 0xff;
			_i=0;
			// The length byte is stored at index 0 so the final checksum covers it, just as the
			// sender's does.
			_buf[_i++] = data;
			_status = S_DATAS;
			result = S_LEN;
		} else if (_status == S_DATAS) {
			// With _len 3, payload bytes land at 1, 2 and 3; storing index 3 moves the state on to
			// the checksum.
			if (_i >= _len) {
				// STX, ETX 제외한 Packet 길이와 실제 읽은 byte가 같으면
				_status = S_CHECKSUM;
				_buf[_i++] = data;
				result = S_DATAS;
			} else {
				_buf[_i++] = data;
				result = S_DATAS;
			}
		} else if (_status == S_CHECKSUM) {
			_checksum = data;
			// _i is not advanced, so it keeps pointing at the checksum byte for the S_END sum.
			_buf[_i] = data;
			_status = S_END;
			result = S_CHECKSUM;
		} else if (_status == S_END) {
			_checksum = data;
			// The parser returns to S_START before the result is known, so the next STX begins a
			// new frame whether this one succeeds or fails.
			_status = S_START;
			if (data == ETX || data == ETB) {
				// Subtracting the length byte, the payload and the checksum gives zero only when
				// the checksum matches.
				byte temp = getCheckSum(_buf, 0, _i);
				if (temp != 0x00) {
					LOG("S_END ERROR " + _i + ":" + _len + "::" + data + ":::" + temp);
					for (int j=0; j<=_i; j++) { String k = String.format("%02X", _buf[j]); Log.d("TAG", "_>> " + j + ":" + k); }
					return S_COMPLETE_ERROR;
				} else {
					result = S_COMPLETE_OK;
				}
			} else {
				// This branch only logs the checksum outcome; it returns S_ERROR in both cases.
				if (_checksum == getCheckSum(_buf, 0, _len+1)) {
					LOG("[ERROR] ETX_ETB EXPECTED - CS OK");
				} else {
					LOG("[ERROR] ETX_ETB EXPECTED - CS ERROR");
				}
				result = S_ERROR;
			}
		} else {
			LOG("[ERROR] STATUS NOT DEFINED");
			result = S_ERROR;
		}
		
		return result;
	};
	
	/**
	 * Negates the sum of buf[from..to] inclusive with byte wraparound: bytes 0x01 and 0xC0 sum to
	 * 0xC1, giving 0x3F.
	 */
	private byte getCheckSum(byte [] buf, int from, int to) {
		byte sum = 0x00;
		
		for (int i=from; i<=to; i++) {
			sum -= buf[i];
		}
		
		return sum;
	};
	
	private void cmdVerifyData(byte [] packet, int len) {
		t_cmd = VERIFYDATA;
		timerWrite = timerCount;
		
		pktCb.write(packet, len);
	};

	private void cmdWriteData(byte [] packet, int len) {
		t_cmd = PROGRAMDATA;
		timerWrite = timerCount;
		
		pktCb.write(packet, len);
	};

	/**
	 * Every public command passes len of at least 5, so t_cmd takes the command byte at index 2.
	 */
	private void cmdWrite(byte [] packet, int len) {
		// 초기화 명령(SOH + return code) 인경우 t_cmd는 0x00
		if (len != 1) t_cmd = packet[2];
		else t_cmd = 0x00;
		
		timerWrite = timerCount;
		
		pktCb.write(packet, len);
	};

	public void cmdReset() {
		byte [] packet = new byte[128];
		
		// The length byte counts the command byte and its parameters: here 1, with checksum 0 - 1
		// - 0 = 0xFF.
		packet[0] = SOH;
		packet[1] = 0x01;
		packet[2] = RESET;
		packet[3] = getCheckSum(packet, 1, 2);
		packet[4] = ETX;
		
		cmdWrite(packet, 5);
	};
	
	public void cmdBaudrate() {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x03;
		
		packet[2] = BAUDRATE;
		packet[3] = 0x00;
		
		// The bytes 0x03, 0x9A, 0x00 and 0x24 sum to 0xC1, so the checksum is 0x3F.
		packet[4] = 0x24;
		packet[5] = getCheckSum(packet, 1, 4);
		packet[6] = ETX;
		
		cmdWrite(packet, 7);
	};

	public void cmdBlockerase(byte blockL, byte blockM, byte blockH) {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x04;
		packet[2] = BLOCKERASE;
		
		packet[3] = blockL;
		packet[4] = blockM;
		packet[5] = blockH;
		
		packet[6] = getCheckSum(packet, 1, 5);
		packet[7] = ETX;
		
		cmdWrite(packet, 8);
	};

	public void cmdProgram(byte addr0, byte addr1, byte addr2, byte datalen0, byte datalen1, byte datalen2) {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x07;
		packet[2] = PROGRAM;
		
		packet[3] = addr0;
		packet[4] = addr1;
		packet[5] = addr2;
		
		packet[6] = datalen0;
		packet[7] = datalen1;
		packet[8] = datalen2;
		
		packet[9] = getCheckSum(packet, 1, 8);
		packet[10] = ETX;
		
		cmdWrite(packet, 11);
	};
	
	public void cmdVerify(byte addr0, byte addr1, byte addr2, byte datalen0, byte datalen1, byte datalen2) {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x07;
		packet[2] = VERIFY;
		
		packet[3] = addr0;
		packet[4] = addr1;
		packet[5] = addr2;
		
		packet[6] = datalen0;
		packet[7] = datalen1;
		packet[8] = datalen2;
		
		packet[9] = getCheckSum(packet, 1, 8);
		packet[10] = ETX;
		
		cmdWrite(packet, 11);
	};
	
	public void cmdBlockblank(byte blockL, byte blockM, byte blockH, byte sizeL, byte sizeM, byte sizeH) {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x08;
		packet[2] = BLOCKBLANK;
		
		packet[3] = blockL;
		packet[4] = blockM;
		packet[5] = blockH;
		
		packet[6] = sizeL;
		packet[7] = sizeM;
		packet[8] = sizeH;
		
		// This trailing 0x01 counts toward the length of 8 and is covered by the checksum.
		packet[9] = 0x01;
		
		packet[10] = getCheckSum(packet, 1, 9);
		packet[11] = ETX;
		
		cmdWrite(packet, 12);
	};

	public void cmdSignature() {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x01;
		packet[2] = SIGNATURE;
		packet[3] = getCheckSum(packet, 1, 2);
		packet[4] = ETX;
		
		cmdWrite(packet, 5);
	};

	public void cmdChecksum(byte startAddrL, byte startAddrM, byte startAddrH, byte endAddrL, byte endAddrM, byte endAddrH) {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x07;
		packet[2] = CHECKSUM;
		
		packet[3] = startAddrL;
		packet[4] = startAddrM;
		packet[5] = startAddrH;
		
		packet[6] = endAddrL;
		packet[7] = endAddrM;
		packet[8] = endAddrH;
		
		packet[9] = getCheckSum(packet, 1, 8);
		packet[10] = ETX;
		
		cmdWrite(packet, 11);
	};
	
	public void cmdSecuritySet() {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x01;
		packet[2] = SECURITYSET;
		packet[3] = getCheckSum(packet, 1, 2);
		packet[4] = ETX;
		
		cmdWrite(packet, 5);
	};

	public void cmdSecurityGet() {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x01;
		packet[2] = SECURITYGET;
		packet[3] = getCheckSum(packet, 1, 2);
		packet[4] = ETX;
		
		cmdWrite(packet, 5);
	};

	public void cmdSecurityRelease() {
		byte [] packet = new byte[128];
		
		packet[0] = SOH;
		packet[1] = 0x01;
		packet[2] = SECURITYRELEASE;
		packet[3] = getCheckSum(packet, 1, 2);
		packet[4] = ETX;
		
		cmdWrite(packet, 5);
	};

	/**
	 * Builds an STX data frame and ends it with ETX when flag is set, or with ETB otherwise; the
	 * parser accepts either terminator.
	 */
	public void cmdProgramData(byte [] data, int len, boolean flag) {
		int count=0;
		byte [] packet = new byte[1024];
		
		packet[count++] = STX;
		// Only len % 256 fits in the length byte, so 256 is sent as 0, which the parser reads back
		// as 256.
		packet[count++] = (byte) (len % 256);
		
		for (int i=0; i<len; i++) {
			// Packet[]에 실제 데이터가 저장된 data[]를 copy한다.
			packet[count++] = data[i];
		}
		
		// The range reaches index count, which is still zero, so only the length and data bytes
		// affect the checksum.
		packet[count + 0] = getCheckSum(packet, 1, count);
		packet[count + 1] = flag ? ETX : ETB;
		
		cmdWriteData(packet, (count + 2));
	};

	/**
	 * Uses the same frame layout as cmdProgramData, but records VERIFYDATA as the last command.
	 */
	public void cmdVerifyData(byte [] data, int len, boolean flag) {
		int count=0;
		byte [] packet = new byte[1024];
		
		packet[count++] = STX;
		packet[count++] = (byte) (len % 256);
		
		for (int i=0; i<len; i++) {
			packet[count++] = data[i];
		}
		
		packet[count + 0] = getCheckSum(packet, 1, count);
		packet[count + 1] = flag ? ETX : ETB;
		
		cmdVerifyData(packet, (count + 2));
	};
}
