package dataSource;

import Channels.ChanelDetails;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.StreamFileIndex;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import src.com.quarch.utils.DebugUtil;

/*
 * The StreamHeader_V2 provides channel grouping information by extending the StreamHeaderBase<br> 
 * by mapping different streams of data within a single channel file<br>
 * (i.e. multiple streams of data sets may exist within on single file).
 * <p>
 * StreamHeaderBase sub-classes provide the client with parsed utilized information about<br>
 * channel usage. 
 */
public class StreamHeader_V2 extends StreamHeaderBase {
	
	/**
	 * constructor for StreamHeader_V2 of type V1 and V2
	 * 
	 * @param header
	 */
	public StreamHeader_V2(List<String> header) {
		origHeader = header;

		DebugUtil.debugMsgln("");
		DebugUtil.debugMsgln("Source Header:");
		for(String s : header) {
			DebugUtil.debugMsgln(s);
		}

		try {
			// The prefixes are fixed: line 0 drops 9 characters, line 1 drops 8 and line 2 drops
			// 9, so the value must start right after them or Integer.valueOf throws and the header
			// is marked invalid.
			setVersion(Integer.valueOf(header.get(0).substring(9)));
			setLegacyChannels(Integer.valueOf(header.get(1).substring(8)));
			setAverage(Integer.valueOf(header.get(2).substring(9)));

			// Sample period is 2^average times 4, e.g. average 3 gives 8 * 4 = 32.
			setSamplePeriod( (int)Math.pow(2, getAverage()) );
			setSamplePeriod( getSamplePeriod() * 4); // we step through all 4 channels

			int idx;
			int i;
			String name;
			String group;
			String units;
			String parsed[];
			
			idx = 0;
			while((idx < header.size()) && !(header.get(idx).toLowerCase().startsWith("@channels"))) ++idx;
			
			// The scan starts on the "@channels" line itself; it has no three space-separated
			// fields, so it is skipped by the length check below.
			for(i = idx ; (i < header.size()) && !(header.get(i).toLowerCase().startsWith("@channels_end")) ; ++i) {
				parsed = header.get(i).split(" ");
				
				if(parsed.length == 3) {
					name  = parsed[0];
					group = parsed[1];
					units = parsed[2];
					
					// Only status, 5v and 12v entries become records; any other three-field line
					// is ignored.
					if(	name.toLowerCase().equals("status") ||
						name.toLowerCase().equals("5v") ||
						name.toLowerCase().equals("12v")) {
							getDetailsList().add(new ChannelInfoRecord(name, units, group, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true));
						}
				}
			}
			// The header is valid only if at least one recognised channel was found; the data
			// group is still added when it is empty.
			isValid = (getDetailsList().size() > 0);

			StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod(), getDetailsList());
			addDataGroup(dataGroup);
		} catch (NumberFormatException e) {
			isValid = false;
		}
	}

	/**
	 * constructor for StreamHeader_V2 of type V3
	 * 
	 * @param header
	 * @param dummyIsXML
	 */
	public StreamHeader_V2(List<String> header, boolean dummyIsXML) {
		origHeader = header;

		DebugUtil.debugMsgln("");
		DebugUtil.debugMsgln("Source Header:");
		for(String s : header) {
			DebugUtil.debugMsgln(s);
		}

		StringBuffer xmlStr = new StringBuffer();

		boolean haveXMLStart = false;
		for(String str : header) {
			// Once the XML declaration is seen, every later line is collected until a line
			// starting with ">" ends the block.
			haveXMLStart |= str.startsWith("<?xml version");
			if(str.startsWith(">")) break;
			if(haveXMLStart) {
				xmlStr.append(str);
			}
		}

	    try {
	        JAXBContext jaxbContext = JAXBContext.newInstance(StreamHeaderBaseData.class);
	        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
	        
	    	StringReader sr = new StringReader(xmlStr.toString());
	    	// parse without DTDs or external entities
	    	XMLInputFactory xif = XMLInputFactory.newFactory();
	    	// DTDs and external entities are turned off before the reader is created, so header
	    	// text cannot pull in outside content.
	    	xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	    	xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	    	XMLStreamReader xsr = xif.createXMLStreamReader(sr);
	    	data = (StreamHeaderBaseData) jaxbUnmarshaller.unmarshal(xsr);
	        data.postXMLInit();
	        
			// Validity here depends on postXMLInit having filled the details list from the parsed
			// data.
			isValid = (getDetailsList().size() > 0);
			
			// Add additional group information if required
	        ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = data.channelGroupList;

			StreamDataGroup_V2 dataGroup;
	        for(int i=0;i<channelGroupList.size();++i) {
	        	// One data group per parsed channel group, all sharing the same sample period.
	        	dataGroup = new StreamDataGroup_V2(getSamplePeriod(), channelGroupList.get(i).detailsList);
				addDataGroup(dataGroup);
	        }
	    }
	    catch (JAXBException | XMLStreamException e) {
	        e.printStackTrace();
	    	System.out.println("Is fixture detected?");
	    	isValid = false;
	    }
	    
	}
	
	/**
	 * constructor for reading old style stream header
	 * 
	 * @param sh
	 */
	public StreamHeader_V2(StreamHeader sh) {
		initialiseHeader();
		setVersion(sh.version);
		setAverage(sh.average);
		setLegacyChannels(sh.channels);

		setSamplePeriod(  (int)Math.pow(2, getAverage()) );
		setSamplePeriod( getSamplePeriod() * 4); // we step through all 4 channels

		String group;
		for(ChanelDetails cd : sh.detailsList) {
			// Group is inferred from the unit prefix: mV means Voltage, mA means Current, anything
			// else Status.
			if(cd.channelUnits.toLowerCase().startsWith("mv")) {
				group = "Voltage";
			}
			else if (cd.channelUnits.toLowerCase().startsWith("ma")) {
				group = "Current";
			}
			else {
				group = "Status";
			}
			getDetailsList().add(new ChannelInfoRecord(cd.channelName, cd.channelUnits, group, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true));
		}

		StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod(), getDetailsList());
		addDataGroup(dataGroup);
	}

	/**
	 * constructor for a header serialised by toByteBufferList
	 * 
	 * @param bb
	 */
	public StreamHeader_V2(ByteBuffer bb) {
		initialiseHeader();
		// Reading starts at position zero whatever the caller left, in the order written by
		// toByteBufferList: version, average, channels, period, count, then per entry a field
		// count and its strings.
		bb.rewind(); // ensure correct position
		setVersion(bb.getInt());
		setAverage(bb.getInt());
		setLegacyChannels(bb.getInt());
		setSamplePeriod(bb.getInt());
		
		int nEntries = bb.getInt();
		for(int i=0;i<nEntries;++i) {
			int nFields = bb.getInt();
			String[] fields = new String[nFields];
			for(int j=0;j<nFields;++j) {
				fields[j] = bbToString(bb);
			}
			getDetailsList().add(new ChannelInfoRecord(fields, nFields, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true));
		}

		StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod(), getDetailsList());
		addDataGroup(dataGroup);
	}
	
	/**
	 * constructor for recorded streams, built from the .idx files in a directory
	 * 
	 * @param directoryPath
	 */
	public StreamHeader_V2(String directoryPath) {
		File directory = new File(directoryPath);

		File [] files = directory.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.toLowerCase().endsWith(".idx");
		    }
		});

		// listFiles returns null if the path is not a readable directory, which would throw here.
		// Sorted so that group n is data000, data101, ... as IndexedFileSet names them.
		Arrays.sort(files);
		for (File file : files) {
	        String path = file.getPath();
	        String fileName = file.getName();
	        indexFileNames.add(fileName);
	        StreamFileIndex streamFileIndex;
			try {
				streamFileIndex = new StreamFileIndex(path);
				// Only the first data group of each index file is used; an unreadable index is
				// skipped after logging.
				addDataGroup((StreamDataGroup_V2)streamFileIndex.getDataGroups().get(0));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		initFromDataGroups();
	}

	/**
	 * helper function to read a string from a given byteBuffer
	 * 
	 * @param bb
	 * @return
	 */
	private String bbToString(ByteBuffer bb) {
		// Length is a signed byte, so strings of 128 bytes or more read as a negative size and
		// fail.
		int len = (int) bb.get();
		byte[] retVal = new byte[len];
		bb.get(retVal);
		String newString = new String(retVal, StandardCharsets.UTF_8);
		return newString;
	}
	
	/**
	 * Shared across all instances, so indices stay unique over every header built in the process;
	 * the increment is not synchronised.
	 */
	private static int uniqueIdx = 0;
	private int getUniqueIdx() {
		return uniqueIdx++;
	}

		
	/**
	 * serialises the header fields and the detail records of a group into bbList
	 * 
	 * @return the total number of bytes added
	 */
	public int toByteBufferList(List<ByteBuffer> bbList, int groupId) {
		int retVal = -1;
		ArrayList<ChannelInfoRecord> channelDetailsList = getDetailsList(groupId);
		ByteBuffer bb;
		
		// Any previous contents of bbList are discarded.
		bbList.clear();
		
		// Five ints of four bytes each: version, average, channels, period and record count.
		bb = ByteBuffer.allocate(5 * 4);
		bb.putInt(getVersion());
		bb.putInt(getAverage());
		bb.putInt(getLegacyChannels());
		bb.putInt(getSamplePeriod());
		bb.putInt(channelDetailsList.size());
		bb.rewind();
		
		bbList.add(bb);
		retVal = bb.capacity();
		
		for (ChannelInfoRecord cdr : channelDetailsList) {
			bb = ByteBuffer.allocate(4);
			// Each record is written as five strings: group, name, units, prefix flag and
			// maxTValue.
			bb.putInt(5);
			bb.rewind();
			
			bbList.add(bb);
			retVal += bb.capacity();

			bb = strToBB(cdr.getGroup());
			bbList.add(bb);
			retVal += bb.capacity();

			bb = strToBB(cdr.name);
			bbList.add(bb);
			retVal += bb.capacity();

			bb = strToBB(cdr.getUnits());
			bbList.add(bb);
			retVal += bb.capacity();

			bb = strToBB(Boolean.toString(cdr.isUsePrefixStr()));
			bbList.add(bb);
			retVal += bb.capacity();

			bb = strToBB(Long.toString(cdr.maxTValue));
			bbList.add(bb);
			retVal += bb.capacity();
		}
		
		return retVal;
	}

	private ByteBuffer strToBB(String s) {
		// The length is a single byte and each char is cut to one byte, so this round-trips with
		// bbToString only for ASCII strings under 128 characters.
		byte len = (byte) s.length();
		ByteBuffer retVal = ByteBuffer.allocate(len + 1);
		retVal.put(len);
		for(int i=0;i<len;++i) {
			retVal.put((byte)s.charAt(i));
		}
		retVal.rewind();
		return retVal;
	}
}
