/*
 * Cuts an encrypted firmware into 56-byte radio chunks. Each page is its data followed by its MAC,
 * with a two-byte big-endian length in front; every chunk but the last of a page is a full 56
 * bytes, and the last, full or short, closes the page. createUpdateSequence wraps the chunks in
 * init, part, page-closing and end frames. splitFirmwareToUpdateParts returns only numbered parts,
 * with no init or end frame.
 */
package de.eq3.cbcs.server.core.live_otau.util;

import de.eq3.cbcs.firmware.common.EncryptedFirmware;
import de.eq3.cbcs.firmware.common.FirmwarePage;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateEndFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateInitFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdatePartFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class FirmwareUpdateSequenceFactory {

	private static final int UPDATE_PART_SIZE_RF = 56;
	/**
	 * Chunk size both methods use.
	 */
	private static final int UPDATE_PART_SIZE_REMOTE_LIVE_UPDATE = 56;
	
	
	
  public static List<FirmwareUpdateFrame> createUpdateSequence(EncryptedFirmware firmware, byte[] address, int protocolVersion) {
	List<FirmwareUpdateFrame> updateSequence = new ArrayList<>();
	// A byte, counted once for the init frame and once per page, so all part frames of a page
	// share its number; past 127 it wraps to negative values.
	byte frameCount = 0;

	// Total size is the image size plus every page's MAC length; only the init frame for non-zero
	// protocol versions carries it, as four bytes.
	int firmwareSize = firmware.getImageSize();
    for(int i = 0; i < firmware.getFirmwarePages().length; i++){
        de.eq3.cbcs.firmware.common.FirmwarePage page = firmware.getFirmwarePages()[i];
        firmwareSize += page.getPageMAC().length;
    }

	// Only the first three bytes are filled, with the firmware version.
	byte[] nonce = new byte[9];
	nonce[0] = (byte) firmware.getVersionMajor();
	nonce[1] = (byte) firmware.getVersionMinor();
	nonce[2] = (byte) firmware.getVersionPatch();

	// Version 0 sends an init frame without size and firmware MAC; any other version adds both.
	if (protocolVersion == 0) {
		updateSequence.add(new UpdateInitFrame(frameCount, address, nonce, false));
	}else{
		updateSequence.add(new UpdateInitFrame(frameCount, address, nonce, false, ByteArrayUtils.getBytes(firmwareSize,4), firmware.getFirmwareMAC()));
	}
	frameCount++;
	
	FirmwarePage[] pages = firmware.getFirmwarePages();
	
	int updatePartSize = UPDATE_PART_SIZE_REMOTE_LIVE_UPDATE;
	for (int i = 0; i < pages.length; i++) {
		FirmwarePage currentPage = pages[i];
		byte[] pageData = currentPage.getPageData();
		byte[] pageMac = currentPage.getPageMAC();
		byte[] page = ArrayUtils.addAll(pageData, pageMac);
		// For example, 256 data bytes plus a 16-byte MAC give 272, encoded as 0x01 0x10; lengths
		// over 65535 lose their high bits.
		byte[] pageLength = new byte[] { (byte) (page.length >>> 8), (byte) page.length };

		byte[] pageDataWithLength = ArrayUtils.addAll(pageLength, page);

		// Trace: 274 bytes give partCount 4 and remain 50, so four 56-byte part frames, then a
		// 50-byte closing frame; 280 bytes give 5 and 0, so four part frames, then the fifth
		// 56-byte chunk closes the page.
		int partCount = pageDataWithLength.length / updatePartSize;
		int remain = pageDataWithLength.length % updatePartSize;

		byte[] tempData = new byte[updatePartSize];
		for (int j = 0; j < partCount; j++) {
			// When the page divides evenly, the last full chunk is held back here.
			if(remain != 0 || j!= partCount - 1){
				System.arraycopy(pageDataWithLength, updatePartSize*j, tempData, 0, updatePartSize);
				updateSequence.add(new UpdatePartFrame(frameCount, address, tempData, false));
			}
		}
		// The length prefix makes each page at least two bytes long, so remain 0 implies partCount
		// is at least 1 and the index partCount - 1 is valid.
		if(remain == 0){
			// the last full part was skipped above and is sent as the closing frame of the page
			System.arraycopy(pageDataWithLength, updatePartSize*(partCount - 1), tempData, 0, updatePartSize);
		}else{
			tempData = new byte[remain];
			System.arraycopy(pageDataWithLength, updatePartSize*partCount, tempData, 0, tempData.length);
		}
		// The closing frame of each page uses the page's frame number, then the counter advances.
		updateSequence.add(new UpdateFrame(frameCount, address, tempData, false));
		frameCount++;
	}
	// The end frame's number is the page count plus one.
	updateSequence.add(new UpdateEndFrame(frameCount, address, false));
	return updateSequence;
	
	}
	
	/**
	 * create a List of Frames without an end frame.
	 */
  public static List<FirmwareUpdatePart> splitFirmwareToUpdateParts(EncryptedFirmware encryptedImage){
	List<FirmwareUpdatePart> updateParts = new ArrayList<>();
	// An int that advances per part across all pages: a 274-byte page yields parts 0 to 4, and the
	// next page starts at 5.
	int frameCount = 0;
	
	FirmwarePage[] pages = encryptedImage.getFirmwarePages();
	int updatePartSize = UPDATE_PART_SIZE_REMOTE_LIVE_UPDATE;
	for (int i = 0; i < pages.length; i++) {
		FirmwarePage currentPage = pages[i];
		byte[] pageData = currentPage.getPageData();
		byte[] pageMac = currentPage.getPageMAC();
		byte[] page = ArrayUtils.addAll(pageData, pageMac);
		byte[] pageLength = new byte[] { (byte) (page.length >>> 8), (byte) page.length };

		byte[] pageDataWithLength = ArrayUtils.addAll(pageLength, page);

		int partCount = pageDataWithLength.length / updatePartSize;
		int remain = pageDataWithLength.length % updatePartSize;

		byte[] tempData = new byte[updatePartSize];
		for (int j = 0; j < partCount; j++) {
			if(remain != 0 || j!= partCount - 1){
				System.arraycopy(pageDataWithLength, updatePartSize*j, tempData, 0, updatePartSize);
				updateParts.add(new FirmwareUpdatePart(frameCount, tempData, false));
				frameCount++;
			}
			// A fresh buffer on each pass gives every part its own array, and leaves a new one
			// ready for the remain 0 branch.
			tempData = new byte[updatePartSize];
		}
		if(remain == 0){
			// the last full part was skipped above and is sent as the closing part of the page
			System.arraycopy(pageDataWithLength, updatePartSize*(partCount - 1), tempData, 0, updatePartSize);
		}else{
			tempData = new byte[remain];
			System.arraycopy(pageDataWithLength, updatePartSize*partCount, tempData, 0, tempData.length);
		}
		// True marks the part that closes its page.
		updateParts.add(new FirmwareUpdatePart(frameCount, tempData, true));
		frameCount++;
	}
	return updateParts;
  }

}
