package ai.evroza.videochat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Packet implements Serializable {

	private static final long serialVersionUID = 7772223629558484207L;

	public String label;

	private boolean pulse = true;
	private boolean recycled = false;
	private boolean encrypted = false;
	private boolean compressed = false;

	public long timeA = 0;
	public long timeB = 0;
	public long timeC = 32;

	public int packetLen = -1;
	public byte version = 1;
	public int flags = 0;;
	public short sequence = -1;
	public short ack = -1;
	public int extraLen = -1;
	public byte[] extra = null;
	public int payloadLen = -1;
	public byte[] payload = null;
	public short magic = 9999;
	public int pulseValue = 0;
	public ResultListener2 listener = null;
	public Object attachment = null;
	public String note = "";
	public long timeD = 0;
	public long timeE = 0;
	public transient int tag = 0;
	
	private Packet() {
		
	}
	
	public void addFlags(int flags) {
		this.flags = this.flags | flags;
	}
	
	public void setSequence(short seq) {
		this.pulse = false;
		this.flags |= 2;
		this.sequence = seq;
	}
	
	public void setAck(short ack) {
		this.pulse = false;
		this.flags |= 4;
		this.ack = ack;
	}
	
	public void setExtra(byte[] data) throws IOException {
		if (data == null || data.length > 64 * 1024) {
			throw new IOException("extra too large to transfer");
		}
		this.pulse = false;
		this.flags |= 8;
		this.extra = data;
		this.extraLen = this.extra.length;
	}
	
	public void setPayload(byte[] data) throws IOException {
		if (data == null || data.length > 64 * 1024) {
			throw new IOException("payload too large to transfer");
		}
		this.pulse = false;
		this.payload = data;
		this.payloadLen = this.payload.length;
	}
	
	public boolean hasSequence() {
		return (this.flags & 2) == 2;
	}
	
	public boolean hasAck() {
		return (this.flags & 4) == 4;
	}
	
	public synchronized void recycle() {
		if (this.recycled) {
			return;
		}
		this.reset();
		this.recycled = true;
		synchronized (POOL) {
			if (POOL.size() < 32) {
				POOL.addLast(this);
			}
		}
	}
	
	private void reset() {
		// reset the wire-level fields; listener, attachment, note and the other time fields are kept
		this.pulse = true;
		this.recycled = false;
		this.encrypted = false;
		this.compressed = false;
		this.timeB = 0;
		this.packetLen = -1;
		this.version = 1;
		this.flags = 0;
		this.sequence = -1;
		this.ack = -1;
		this.extraLen = -1;
		this.extra = null;
		this.payloadLen = -1;
		this.payload = null;
		this.magic = 9999;
		this.pulseValue = 0;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Packet [pL=");
		sb.append(packetLen);
		sb.append(", v=");
		sb.append(version);
		sb.append(", f=");
		sb.append(flags);
		sb.append(", s=");
		sb.append(sequence);
		sb.append(", a=");
		sb.append(ack);
		sb.append(", eLen=");
		sb.append(extraLen);
		sb.append(", len=");
		sb.append(payload == null ? 0 : payload.length);
		sb.append(", p=");
		sb.append(pulseValue);
		sb.append("]");
		if (!this.encrypted && !this.compressed) {
			try {
				sb.append(", s=" + (payload != null ? (new String(payload, "UTF-8")) : "null"));
			} catch (Throwable t) {
			}
		}
		return sb.toString();
	}
	
	static int readUnsignedShort(InputStream is) throws IOException {
		// read two bytes
		int tmp1 = is.read();
		int tmp2 = is.read();
		if (tmp1 < 0 || tmp2 < 0) {
			throw new IOException("end of stream: tmp1=" + tmp1 + ", tmp2=" + tmp2);
		}
		// convert to number
		return ((tmp1 << 8) & 0xFF00) | (tmp2 & 0xFF);
	}
	
	static void writeUnsignedShort(OutputStream os, int data) throws IOException {
		// convert to bytes
		byte[] tmp = new byte[2];
		tmp[0] = (byte)((data & 0xFF00) >> 8);
		tmp[1] = (byte)(data & 0xFF);
		// write them
		os.write(tmp);
	}
	
	static void readFully(InputStream is, byte[] buf) throws IOException {
		int len = buf.length;
		int off = 0;
		do {
			int nr = is.read(buf, off, len);
			if (nr < 0) {
				throw new IOException("end of stream");
			} else {
				off += nr;
				len -= nr;
			}
		} while (len > 0);
	}
	
	static void writeBytes(OutputStream os, byte[] data) throws IOException {
		os.write(data);
	}
	
	public static Packet read(InputStream is, PushCipher pushCipher) throws IOException {
		// make empty packet
		Packet data = Packet.obtain();
		
		// packet length
		data.packetLen = readUnsignedShort(is);
		if (data.packetLen < 0) {
			throw new IOException("bad packet: len: " + data.packetLen);
		}
		int remainLen = data.packetLen - 2;
		
		// is pulse packet ?
		if (data.packetLen == 3 || data.packetLen == 0) {
			data.pulse = true;
			data.flags = 0;
			data.pulseValue = is.read() & 0xFF;
			return data;
		}
		if (data.packetLen < 6) {
			FileLogger.error("possible error here!!! packetLen=" + data.packetLen);
		}
		
		// version and flags
		int vf = readUnsignedShort(is);
		remainLen -= 2;
		data.version = (byte)((vf & 0xF000) >> 12);
		if (data.version != 1) {
			throw new IOException("bad packet: version error: " + data.version + ", expecting: 1");
		}
		data.flags = vf & 0x0FFF;
		
		// sequence
		if ((data.flags & 0x02) == 0x02) {
			data.sequence = (short) readUnsignedShort(is);
			remainLen -= 2;
		}
		
		// ack
		if ((data.flags & 0x04) == 0x04) {
			data.ack = (short) readUnsignedShort(is);
			remainLen -= 2;
		}
		
		// encrypted and/or compressed ?
		boolean isCompressed = (data.flags & 0x20) == 0x20;
		boolean isEncrypted = (data.flags & 0x10) == 0x10;
		
		if (isCompressed || isEncrypted) {
			// read rest to block bytes
			if (remainLen < 0 || remainLen > (64 * 1024)) {
				throw new IOException("bad packet: combined payload error: " + remainLen);
			}
			int blockLen = remainLen - 2;
			if (blockLen < 0 || blockLen > (64 * 1024)) {
				throw new IOException("bad packet: raw payload error: " + blockLen);
			}
			byte[] block = new byte[blockLen];
			readFully(is, block);
			
			// only the magic remains now
			remainLen -= block.length;
			
			// is encrypted ?
			if (isEncrypted && pushCipher != null) {
				// create in stream
				ByteArrayInputStream bais = new ByteArrayInputStream(block);
				InputStream in = bais;
				try {
					// wrap it with internal decryptions stream
					in = pushCipher.createDecryptingStream(in);
				} catch (Exception e) {
					FileLogger.error("failed to decrypt packet");
					return null;
				}
				// read all bytes from it
				block = StreamUtils.readAll(in);
				// before close, update digest of decrypted block
				// to make sure read digest *synchronized* with write digest
				// strategy: each packet *sync*'s all digest info!!!
				pushCipher.updateReadDigest(block);
				// close all
				AppContext.closeStream(in);
			}
			
			// is compressed ?
			if (isCompressed) {
				// create in stream
				ByteArrayInputStream bais = new ByteArrayInputStream(block);
				Inflater infer = new Inflater(true);
				InflaterInputStream in = new InflaterInputStream(bais, infer);
				// read all bytes from it
				block = StreamUtils.readAll(in);
				// close all
				AppContext.closeStream(in);
			}
			
			// check block
			if (block == null || block.length == 0) {
				// decrypt failed, return null
				return null;
			}
			
			// extract block
			int dataOff = 0;
			int dataSize = 0;
			int innerLen = 0;;
			innerLen = ((block[dataOff++] << 8) & 0xFF00) | (block[dataOff++] & 0xFF);
			data.payloadLen = ((block[dataOff++] << 8) & 0xFF00) | (block[dataOff++] & 0xFF);
			dataSize = innerLen - 2 - 2;
			if (data.payloadLen < 0 || data.payloadLen > (64 * 1024)) {
				throw new IOException("bad packet: decode payload error: " + data.payloadLen);
			}
			data.payload = new byte[data.payloadLen];
			System.arraycopy(block, 4, data.payload, 0, data.payloadLen);
			dataOff += data.payloadLen;
			dataSize -= data.payloadLen;
			if (dataSize > 2) {
				data.extraLen = ((block[dataOff++] << 8) & 0xFF00) | (block[dataOff++] & 0xFF);
				dataSize -= 2;
				if (data.extraLen < 0 || data.extraLen > (64 * 1024)) {
					throw new IOException("bad packet: extra error: " + data.extraLen);
				}
				if (dataSize > 0) {
					data.extra = new byte[data.extraLen];
					System.arraycopy(block, dataOff, data.extra, 0, data.extraLen);
					dataSize -= data.extra.length;
					dataOff += data.extra.length;
				}
			}
			if (dataSize != 0) {
				// this should not happen ...
				FileLogger.info("remains in compressed/encrypted block: " + dataSize + ", total: " + innerLen + ", payload: " + data.payloadLen + ", extra; " + data.extraLen + ", block: " + block.length);
			}
		} else {
			// extra
			if ((data.flags & 0x08) == 0x08) {
				data.extraLen = readUnsignedShort(is);
				remainLen -= 2;
				if (data.extraLen < 0 || data.extraLen > (64 * 1024)) {
					throw new IOException("bad packet: extra error: " + data.extraLen);
				}
				data.extra = new byte[data.extraLen];
				readFully(is, data.extra);
				remainLen -= data.extra.length;
			}
			
			// data
			if (remainLen < 0 || remainLen > (64 * 1024)) {
				throw new IOException("bad packet: remaind len error: " + remainLen);
			}
			data.payloadLen = remainLen - 2;
			if (data.payloadLen < 0 || data.payloadLen > (64 * 1024)) {
				throw new IOException("bad packet: payload error: " + data.payloadLen);
			}
			data.payload = new byte[data.payloadLen];
			readFully(is, data.payload);
			remainLen -= data.payload.length;
		}
		
		// magic
		data.magic = (short)readUnsignedShort(is);
		remainLen -= 2;
		if (data.magic != 9999) {
			FileLogger.error("bad packet: bad magic: " + data.magic + ", expect=" + 9999 + ", " + data.toString());
			return null;
		}
		
		// save compressed/encrypted flags
		data.compressed = (data.flags & 0x20) == 0x20;
		data.encrypted = (data.flags & 0x10) == 0x10;
		
		// end of packet
		if (remainLen != 0) {
			// this should not happen ...
			FileLogger.error("warning: remaining: " + remainLen);
		}
		
		// finished
		return data;
	}
	
	public void write(OutputStream os, PushCipher pushCipher) throws IOException {
		// must be pulse ?
		if (this.pulse) {
			// yes, pulse only
			writeUnsignedShort(os, 3);
			os.write(this.pulseValue);
			return;
		}
		
		// extra data and extra flag must contain or not contain or exactly match
		if ((this.flags & 8) == 8) {
			if (this.extra == null || this.extra.length != this.extraLen) {
				this.extra = null;
				this.extraLen = -1;
				this.flags &= ~8;
			}
		}
		
		// payload must == data length
		if (this.payload == null || this.payload.length != this.payloadLen) {
			this.payload = null;
			this.payloadLen = -1;
			
			// drop all extra data
			if (this.extra != null || (this.flags & 8) == 8) {
				this.extra = null;
				this.extraLen = -1;
				this.flags &= ~8;
				FileLogger.info("a packet without payload could not be sent, convert to pulse packet");
			}
		}
		
		// pure control packet
		if (this.payload == null) {
			// un-flag compressed and encrypted flags
			this.flags &= ~0x20;
			this.flags &= ~0x10;
		}
		
		// extract some flags (must after above flag force to false)
		boolean includeExtra = (this.flags & 0x08) == 0x08;
		boolean shouldCompress = (this.flags & 0x20) == 0x20;
		boolean shouldEncrypt = (this.flags & 0x10) == 0x10;
		
		byte[] block = null;
		if (shouldCompress || shouldEncrypt) {
			// make output stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream(32 * 1024);
			// wrap output with encryption stream ?
			OutputStream out = baos;
			if (shouldEncrypt && pushCipher != null) {
				try {
					out = pushCipher.createEncryptingStream(out);
				} catch (Exception e) {
					FileLogger.error("failed to encrypt packet");
					throw new IOException("failed to encrypt packet", e);
				}
			}
			// wrap output with compression stream ?
			DeflaterOutputStream deflater = null;
			if (shouldCompress) {
				deflater = new DeflaterOutputStream(out, new Deflater(4, true));
				out = deflater;
			}
			// write all things in output
			int innerLen = 4 + this.payloadLen;
			if (includeExtra) {
				innerLen += 2 + this.extraLen;
			}
			writeUnsignedShort(out, innerLen);
			writeUnsignedShort(out, this.payloadLen);
			out.write(this.payload, 0, this.payloadLen);
			if (includeExtra) {
				writeUnsignedShort(out, this.extraLen);
				out.write(this.extra, 0, this.extraLen);
			}
			// flush and close the wrapping streams
			out.flush();
			out.close();
			// after close, update digest of encrypted block
			// to make sure write digest *synchronized* with read digest
			// strategy: each packet *sync*'s all digest info!!!
			if (shouldEncrypt && pushCipher != null) {
				pushCipher.updateWriteDigest();
			}
			// get output blocks
			block = baos.toByteArray();
		}
		
		// compute packet length
		this.packetLen = 4; // 2 bytes packet length + 2 bytes magic
		
		// sequence flag
		if ((this.flags & 0x02) == 0x02) {
			this.packetLen += 2;
		} else {
			this.sequence = -1;
		}
		
		// ack flag
		if ((this.flags & 0x04) == 0x04) {
			this.packetLen += 2;
		} else {
			this.ack = -1;
		}
		
		// compressed/encrypted
		if (shouldCompress || shouldEncrypt) {
			this.packetLen += block.length;
		} else {
			// extra flag
			if ((this.flags & 0x08) == 0x08) {
				if (this.extra == null || this.extra.length != this.extraLen) {
					// drop bad extra
					FileLogger.info("drop bad extra data ...");
					this.extra = null;
					this.extraLen = -1;
					this.flags &= ~8;
				} else {
					this.packetLen += 2 + this.extraLen;
				}
			} else {
				this.extra = null;
				this.extraLen = -1;
			}
			
			// data
			if (this.payload == null || this.payloadLen != this.payload.length) {
				// drop bad payload
				this.payload = null;
				this.payloadLen = -1;
			} else {
				this.packetLen += this.payloadLen;
			}
		}
		
		// write packet length
		this.packetLen += 2; // version and flags
		writeUnsignedShort(os, this.packetLen);
		
		// write version and flags
		int vf = 0;
		vf = ((this.version & 0x0F) << 12) | (this.flags & 0x0FFF);
		if (shouldCompress || shouldEncrypt) {
			// note: extra flag be cleared
			vf = ((this.version & 0x0F) << 12) | (this.flags & ~8 & 0x0FFF);
		}
		writeUnsignedShort(os, vf);
		
		// sequence flag
		if ((this.flags & 0x02) == 0x02) {
			writeUnsignedShort(os, this.sequence);
		}
		
		// ack flag
		if ((this.flags & 0x04) == 0x04) {
			writeUnsignedShort(os, this.ack);
		}
		
		// compressed/encrypted
		if (shouldCompress || shouldEncrypt) {
			if (block != null && block.length > 0) {
				writeBytes(os, block);
			}
		} else {
			// extra flag
			if ((this.flags & 0x08) == 0x08) {
				writeUnsignedShort(os, this.extraLen);
				writeBytes(os, this.extra);
			}
			
			// data
			if (this.payload != null && this.payloadLen > 0) {
				writeBytes(os, this.payload);
			}
		}
		
		// be sure to write magic at end
		writeUnsignedShort(os, 9999);
	}
	
	public static Packet obtain() {
		Packet pkt = null;
		synchronized (POOL) {
			if (!POOL.isEmpty()) {
				pkt = POOL.pollLast();
			}
		}
		if (pkt == null) {
			pkt = new Packet();
		}
		pkt.recycled = false;
		pkt.pulse = true;
		return pkt;
	}
	
	/*
	========================================
	======== Pool Manager Routines
	========================================
	*/
	
	static CircularDeque<Packet> POOL = new CircularDeque<Packet>();
}
