/*
 * Parses an Intel HEX text file into a 512 KiB byte image prefilled with 0xFF, tracking the lowest
 * and highest addresses written. It then hands fixed-size slices of that image to a listener to
 * write or verify. readHex must run first, because getData, getTotalSize, endOfPacket, getCheckSum
 * and both push methods read the image and the bounds it sets. The image and bounds are static, so
 * every instance shares the last file loaded. The push methods also need setListener to have been
 * called.
 */
package kr.co.telvavex.tool.hex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Hex2bin {
	/**
	 * Keeps only bits 16-19 of a linear base, so a linear physical base stays below 0x100000.
	 */
	private static final int ADDRESS_MASK			= 0x0f0000;		// ADDRESS MASK 

	private static final int MEMORY_SIZE			= 0x00080000;	// 512kByte
	private static final int NO_ADDRESS_TYPE_SELECTED = 0;			// Linear or Segment not selected
	private static final int LINEAR_ADDRESS			= 1;			// Linear base address type
	private static final int SEGMENTED_ADDRESS		= 2;			// Segmented base address type
	
	public static final int ERROR_NONE				= 110;
	public static final int ERROR_CHECKSUM			= 100;
	public static final int ERROR_FILENOTFOUND		= 120;
	public static final int ERROR_IOEXCEPTION		= 130;
	public static final int ERROR_ADDRESSOVERFLOW	= 140;
	public static final int ERROR_MALFUNCTION		= 150;
	
	private static byte[] image	=new byte[MEMORY_SIZE];
	private static int addr,type;
	private static int lowest_address = 0x07ffff;
	private static int highest_address = 0x000000;
	private static int start_address = 0x000000;
	
	
	public interface HEX2BINCALLBACK{
		void verifyPacket(byte buff[], int ln, boolean endofdata);
		void writePacket(byte buff[], int ln, boolean endofdata);
	}
	/**
	 * Stays null until setListener is called.
	 */
	private HEX2BINCALLBACK listener=null;
	public void setListener(HEX2BINCALLBACK data)	{
		listener=data;
	}
	
	private void disp(String a){
		Log.d("TAG", "PKT >> "+ a);
	}	
	
	/**
	 * Maps '0'-'9' and 'A'-'F' to 0-15; for example, 'C' gives 10+2=12.
	 */
	public int getIntFromChar(char a)
	{
		if (a>='0' && a<='9') {
			return a-'0';
		} else {
			return 10+a-'A';
		}
	}	
	
	/**
	 * Record text after the leading colon is read by position: chars 1-2 are the length, 3-6 the
	 * address, 7-8 the type, and data then the checksum start at char 9.
	 */
	private int getSize(char[] p)	{
		int i=1;
		int size=  (getIntFromChar(p[i++]) << 4) | getIntFromChar(p[i++]);		
		size &= 0xff;			
		return size;	
	}

	private int getAddr(char[] p)	{
		int i=3;
		int addr=(getIntFromChar(p[i++])<<12)|(getIntFromChar(p[i++])<<8)|
				(getIntFromChar(p[i++])<<4)|getIntFromChar(p[i++]);
		addr&=0xffff;			
		return addr;
	} 	

	private int getType(char[] p)	{
		int i=7;
		int type=  (getIntFromChar(p[i++]) << 4) | getIntFromChar(p[i++]);		
		type &= 0xff;			
		return type;	
	}
	
	// Reads the data bytes plus the trailing checksum byte
	private byte[] getBuf(char[] p,int len) {
		// Holds len data bytes plus the checksum byte, read from 2*(len+1) hex characters starting
		// at index 9.
		byte temp[]	=new byte[len+1];
			int i=9;
			for (int j=0;j<=len;j++) {
				int data=getIntFromChar(p[i++])<<4;
				data|=	getIntFromChar(p[i++]);
				data&=0xff;
				temp[j]=(byte) data;
			}
		return temp;
	}

	/**
	 * Reads the first two data bytes as one 16-bit value, which type 02 and 04 records use as a
	 * base.
	 */
	private int getSegment(char[] p) {
		int i=9;
		int segment=(getIntFromChar(p[i++])<<12)|(getIntFromChar(p[i++])<<8)|
					(getIntFromChar(p[i++])<<4)|getIntFromChar(p[i++]);		
		segment&=0xffff;			
		return segment;		
	}
	
	/**
	 * Sums length, both address bytes, type and every buffer byte, including the record checksum,
	 * in a wrapping byte. A valid record totals 0 mod 256; for example, 0x10+0x01+0x00+0x00 plus
	 * data and checksum wraps to 0.
	 */
	private boolean checkSum(int size,int addr,int type,byte buf[]) {
		byte checksum=0;
		checksum+=size&0xff;
		checksum+=addr>>8;
		checksum+=addr&0xff;
		checksum+=type&0xff;
		
			int i;
			for(i=0;i<buf.length;i++) {
				checksum+=buf[i];
				checksum&=0xff;
			}
			if (checksum==0x00) 	return true;
			else 					return false;
	}
	
	
	public int readHex(String path) {
		boolean errorChecksum=false;
		
		BufferedReader fin=null;
		int linear_upper_address=0;
		int segmented_address=0;
		int seg_lin_select=NO_ADDRESS_TYPE_SELECTED;

		// Bounds are reset so the first data record sets both of them.
		lowest_address  = MEMORY_SIZE - 1;
		highest_address = 0;
		start_address=0;
		// Bytes no record writes stay 0xFF, including gaps inside the written range.
		for (int i = 0; i < image.length; i++){
			image[i] = (byte) 0xff;
		}		
		
		try {
			fin = new BufferedReader(new FileReader(path));
			while(true) {
				String temp=fin.readLine();
				if (temp==null) break;
				char ch[]	=temp.toCharArray();
				
				int size=	getSize(ch);		//size			
				addr	=	getAddr(ch);			//addr
				type=		getType(ch);			//type				

				// The end record stops parsing before its data or checksum are read.
				if (type==0x01) {			//type==01 마지막레코드 ":00000001FF"
					disp("\nEnd of File");
					break;
				}

				byte buf[]	=	getBuf(ch,size);						//type 결과값은 buf

				if (checkSum(size,addr,type,buf)==false) {	//checkSum
					disp("\n[ERROR] CHECKSUM\n");
					fin.close();
					return ERROR_CHECKSUM;
				}

				switch(type) {
					case 0:						// type==00	Data Record
						int phys_addr; // 실제 물리적 메모리에 쓸 주소      
						int log_addr; //Hex record 의 주소

						// Until an extended record appears, the linear branch runs with base 0, so
						// the record address is used as is.
						log_addr	=addr;

						// A segment base is segment*16, so segment 0x0800 gives 0x8000; a linear base
						// keeps only bits 16-19, so linear 0x0005 gives 0x50000.
						if (seg_lin_select==SEGMENTED_ADDRESS)								//SEGMENTED_ADDRESS Mode   (Extended Segment adderss Record)
							phys_addr=(segmented_address<<4)+log_addr;
						else 																//LINEAR_ADDRESS Mode      (Extended Linear 	adderss Record)
							phys_addr=((linear_upper_address<<16)&ADDRESS_MASK)+log_addr;

						// 에러 체크.. (범위
						if (phys_addr+size>MEMORY_SIZE){
							// An out-of-range record aborts the whole load. At 0x7FFF0, a 16-byte
							// record ends exactly at 0x80000 and fits, but a 17-byte one returns
							// ERROR_ADDRESSOVERFLOW.
							if (seg_lin_select==SEGMENTED_ADDRESS){
								disp("DATA SKIPPED "+"@"+segmented_address+":"+log_addr);
							}
							else{
								disp("DATA SKIPPED "+"@"+phys_addr);
							}
							fin.close();
							return ERROR_ADDRESSOVERFLOW;
						}

						// 최대, 최소 주소 저장.
						if (phys_addr<lowest_address) {
							lowest_address=phys_addr;
						}
						// t is the last byte written; for example, 16 bytes at 0x100 give 0x10F.
						int t=phys_addr+size-1;
						if (t>highest_address) {
							highest_address=t;
						}

						for(int c=0;c<size;c++) {
							image[phys_addr++]=buf[c];
						}
						break;
					case 0x02: //Set Extended Segment adderss Record
						// The first extended record, type 02 or 04, fixes the mode for the rest of
						// the file, and later records of the other kind are ignored.
						if (seg_lin_select==NO_ADDRESS_TYPE_SELECTED)//Initialize At Start
							seg_lin_select=SEGMENTED_ADDRESS;
						if (seg_lin_select==SEGMENTED_ADDRESS) {
							segmented_address=getSegment(ch);
						}
						break;
					case 0x03:
						start_address=addr;
						break;
					case 0x04://Set Extended Linear Address Record
						if (seg_lin_select==NO_ADDRESS_TYPE_SELECTED)//Initialize At Start
							seg_lin_select=LINEAR_ADDRESS;
						if (seg_lin_select==LINEAR_ADDRESS) {
							linear_upper_address=getSegment(ch);
						}
						break;
					case 0x05: // Start Linear Address Record: the image does not need it
						break;
					default:
						disp("\nCRITICAL ERROR : UNDEFINED TYPE\n"+type);
						fin.close();
						return ERROR_ADDRESSOVERFLOW;
				}
			}// while end
			fin.close();
		}catch(FileNotFoundException e) {
			e.printStackTrace();
			return ERROR_FILENOTFOUND;
		}catch(IOException e) {
			e.printStackTrace();
			try { if (fin!=null) fin.close(); } catch(IOException e2) {}
			return ERROR_IOEXCEPTION;
		}
		
		
		if (errorChecksum) 
			return ERROR_CHECKSUM;
		return ERROR_NONE;
	}

	
	public void dispDataHeader() {
		// Logs the first 128 image bytes regardless of where data was loaded.
		for(int i=0;i<128;i++) {
			String t2=String.format("%02X",image[i]);
			Log.d("TAG", "D>> "+ i + ":"+t2);
		}
	}
	
	/**
	 * addr and size are image offsets; a range past 512 KiB throws ArrayIndexOutOfBoundsException.
	 */
	public byte[] getData(int addr, int size)	{
		byte p[]=new byte[size];
		for(int i=0;i<size;i++)	{
			p[i]=image[addr+i];
		}
		return p;
	}

	/**
	 * Returns true once the slice reaches past highest_address; with highest 0x12B, addr 0x100 and
	 * size 0x40 end at 0x140, so it returns true.
	 */
	public boolean getEndOfData(int addr, int size)	{
		if (addr+size<=highest_address) return false;
		else return true;
	}

	/**
	 * Counts inclusive bytes from the lowest to the highest written address, gaps included.
	 */
	public int getTotalSize(){		
		return highest_address-lowest_address+1;
	}

	public void pushVerifySerial(int id,int pktSize){		
		// Packet ids start at 1 and slice from image offset 0, not from lowest_address, so packet
		// 3 of 64 bytes starts at offset 128.
		byte p[]=getData((id-1)*pktSize, pktSize);
		listener.verifyPacket(p,pktSize,endOfPacket(id,pktSize));
	}
	
	public void pushSerial(int id,int pktSize)	{
		byte p[]=getData((id-1)*pktSize, pktSize);
		listener.writePacket(p,pktSize,endOfPacket(id,pktSize));
	}
	
	public boolean endOfPacket(int id,int pktSize){
		// Rounded up, so a total of 300 with size 64 makes id 5 the last; its tail past the image is 0xFF.
		int last =(getTotalSize()+pktSize-1)/pktSize;
		if (id==last) return true;
		else return false;
	}
	
	
	/**
	 * Subtracts each byte of the written range and keeps 16 bits; bytes 0x01 and 0x02 give -3,
	 * which becomes 0xFFFD.
	 */
	public int getCheckSum()	{
		int cs=0;
		for(int j=lowest_address;j<=highest_address;j++) cs-=image[j]&0xff;
		cs &=0xffff;
		return cs;
	}


}
