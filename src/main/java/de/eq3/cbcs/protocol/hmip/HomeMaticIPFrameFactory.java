package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ConditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionActionType;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionTime;
import de.eq3.cbcs.protocol.hmip.application.LevelCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.OemContainerFrame;
import de.eq3.cbcs.protocol.hmip.application.RequestStatusFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeInfoFrame;
import de.eq3.cbcs.protocol.hmip.application.UnconditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.CommitParameterSettingFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationDataRequestFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationLinkPartner;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationRequestType;
import de.eq3.cbcs.protocol.hmip.application.configuration.CreateLinkFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.RemoveLinkFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ReportConfigurationChangeFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ReportLinkPartnerProblemFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.RequestConfigUpdateFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.RequestLinkPartnerListFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.RequestReportSGTINFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseLinkPartnerListFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.SetParameterByIndexFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.SetParameterByOffsetFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.StartParameterSettingFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateAbortFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateDataPageEndFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateDataPartFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateEndFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateFrameType;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateInitFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.BackboneInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.BackboneInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionConcludeFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionReadyFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceExclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionConfirmationFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.NetworkManagementHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.PairingConfirmationFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.RetriggerDeviceInclusionFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteRequestFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.List;

/** <b>HomeMatic IP frame factory</b><br/>
 * A class for parsing HomeMaticIP frames from raw bytes and building HomeMaticIP frames
 */
public class HomeMaticIPFrameFactory
{
   /**
    * Parses the given byte array and returns the matching HomeMatic IP frame
    * @param data the frame data to parse
    * @return the parsed frame
    * @throws InvalidEnumValueException if the data contains a value that is not part within an enumeration of its index
    * @throws InvalidParameterLengthException if a byte array parameter contains less bytes then expected
    * @throws InvalidApplicationFramePayloadException if the parsing of an application frame payload fails
    */
   public static IHomeMaticIPFrame parseFrameData(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException, InvalidApplicationFramePayloadException
   {
      // The first byte selects the content type, so data must hold at least one byte; an empty
      // array fails here with ArrayIndexOutOfBoundsException and a null array with
      // NullPointerException.
      FrameContentType type = FrameContentType.getByValue(data[0]);
      IHomeMaticIPFrame frame = null;
      
      switch(type)
      {
         case HM_IP_APPLICATION:
            frame = parseApplicationFrame(data);
            break;
            
         case HM_IP_NETWORK_MANAGEMENT:
            frame = parseNetworkManagementFrame(data);
            break;
            
         case HM_IP_ROUTE_MANAGEMENT:
            frame = parseRouteManagementFrame(data);
            break;
            
         case COMPRESSED_ICMP:
            frame = parseICMPFrame(data);
            break;
         
         // Any content type not listed above is read as a bare MAC frame, keeping its header and
         // the undecoded rest of the bytes as payload.
         default:
            frame = parseMacFrame(data);
            break;
      }

      return frame;
   }
   
   /**
    * Creates a device inclusion request frame
    * @param source the source bytes for the frame
    * @param sgtin the SGTIN bytes that should be 20 byte long
    * @param manufacturerCode the 8 bit value of the manufacturer code 
    * @param manufacturerDeviceType the 8 bit value of the manufacturer device type
    * @param manufacturerFirmwareVersion the 8 bit value of the firmware version
    * @param testStatusNOK the boolean value of the test status
    * @param isAccessController the boolean value of the isAccessController flag
    * @param isRouter the boolean value of the isRouter flag
    * @param isPortableDevice the boolean value of the isPortableDevice flag
    * @param listenerMode the listener mode value
    * @param isPairingAccepted the boolean value of the isPairingAccepted flag
    * @param isDefaultKeyAccepted the boolean value of the isDefaultKeyAccepted flag
    * @param isDeviceLocalKeyAccepted the boolean value of the isDeviceLocalKeyAccepted flag
    * @param isDeviceMasterKeyAccepted the boolean value of the isDeviceMasterKeyAccepted flag
    * @param nonce the HMAC nonce bytes
    * @param micJD the HMAC of the joining device secret
    * @param joiningDeviceOTK the OTK bytes that should be 16 byte long
    * @return the complete frame
    */
   public static DeviceInclusionRequestFrame createDeviceInclusionRequest(byte[] source, byte[] sgtin, int manufacturerCode, int manufacturerDeviceType, int manufacturerFirmwareVersion,
         boolean testStatusNOK, boolean isAccessController, boolean isRouter, boolean isPortableDevice, ListenerMode listenerMode, boolean isPairingAccepted, boolean isDefaultKeyAccepted,
         boolean isDeviceLocalKeyAccepted, boolean isDeviceMasterKeyAccepted, byte[] nonce, byte[] micJD,byte[] joiningDeviceOTK)
   {
      // Inclusion requests take only a source address, with no destination. This variant carries a
      // single micJD, whereas the inclusion and backbone variants carry separate master and local
      // key MICs.
      DeviceInclusionRequestFrame frame = new DeviceInclusionRequestFrame(source);
      frame.setSGTIN(sgtin);
      frame.setManufacturerCode(manufacturerCode);
      frame.setManufacturerDeviceType(manufacturerDeviceType);
      frame.setManufacturerFirmwareVersion(manufacturerFirmwareVersion);
      frame.setTestStatusNOK(testStatusNOK);
      frame.setAcessController(isAccessController);
      frame.setRouter(isRouter);
      frame.setPortableDevice(isPortableDevice);
      frame.setListenerMode(listenerMode);
      frame.setPairingAccepted(isPairingAccepted);
      frame.setDefaultKeyInclusionAccepted(isDefaultKeyAccepted);
      frame.setDeviceLocalKeyInclusionAccepted(isDeviceLocalKeyAccepted);
      frame.setDevicaMasterKeyInclusionAccepted(isDeviceMasterKeyAccepted);
      frame.setNonce(nonce);
      frame.setMicJD(micJD);
      frame.setJoiningDeviceOTK(joiningDeviceOTK);
      return frame;
   }
   
   /**
    * Creates an inclusion request frame
    * @param source the source bytes for the frame
    * @param sgtin the SGTIN bytes that should be 20 byte long
    * @param manufacturerCode the 8 bit value of the manufacturer code 
    * @param manufacturerDeviceType the 8 bit value of the manufacturer device type
    * @param manufacturerFirmwareVersion the 8 bit value of the firmware version
    * @param testStatusNOK the boolean value of the test status
    * @param isAccessController the boolean value of the isAccessController flag
    * @param isRouter the boolean value of the isRouter flag
    * @param isPortableDevice the boolean value of the isPortableDevice flag
    * @param listenerMode the listener mode value
    * @param isPairingAccepted the boolean value of the isPairingAccepted flag
    * @param isDefaultKeyAccepted the boolean value of the isDefaultKeyAccepted flag
    * @param isDeviceLocalKeyAccepted the boolean value of the isDeviceLocalKeyAccepted flag
    * @param isDeviceMasterKeyAccepted the boolean value of the isDeviceMasterKeyAccepted flag
    * @param nonce the HMAC nonce bytes
    * @param micMasterKeyJD the HMAC of the joining device part of the network master key
    * @param micLocalKeyJD the HMAC of the joining device part of the network local key
    * @param joiningDeviceOTK the OTK bytes that should be 16 byte long
    * @return the complete frame
    */
   public static InclusionRequestFrame createInclusionRequest(byte[] source, byte[] sgtin, int manufacturerCode, int manufacturerDeviceType, int manufacturerFirmwareVersion, boolean testStatusNOK,
         boolean isAccessController, boolean isRouter, boolean isPortableDevice, ListenerMode listenerMode, boolean isPairingAccepted, boolean isDefaultKeyAccepted, boolean isDeviceLocalKeyAccepted,
         boolean isDeviceMasterKeyAccepted, byte[] nonce, byte[] micMasterKeyJD, byte[] micLocalKeyJD,byte[] joiningDeviceOTK)
   {
      InclusionRequestFrame frame = new InclusionRequestFrame(source);
      frame.setSGTIN(sgtin);
      frame.setManufacturerCode(manufacturerCode);
      frame.setManufacturerDeviceType(manufacturerDeviceType);
      frame.setManufacturerFirmwareVersion(manufacturerFirmwareVersion);
      frame.setTestStatusNOK(testStatusNOK);
      frame.setAcessController(isAccessController);
      frame.setRouter(isRouter);
      frame.setPortableDevice(isPortableDevice);
      frame.setListenerMode(listenerMode);
      frame.setPairingAccepted(isPairingAccepted);
      frame.setDefaultKeyInclusionAccepted(isDefaultKeyAccepted);
      frame.setDeviceLocalKeyInclusionAccepted(isDeviceLocalKeyAccepted);
      frame.setDevicaMasterKeyInclusionAccepted(isDeviceMasterKeyAccepted);
      frame.setNonce(nonce);
      frame.setMicMasterKeyJD(micMasterKeyJD);
      frame.setMicLocalKeyJD(micLocalKeyJD);
      frame.setJoiningDeviceOTK(joiningDeviceOTK);
      return frame;
   }
   
   /**
    * Creates a backbone inclusion request frame
    * @param source the source bytes for the frame
    * @param sgtin the SGTIN bytes that should be 20 byte long
    * @param manufacturerCode the 8 bit value of the manufacturer code 
    * @param manufacturerDeviceType the 8 bit value of the manufacturer device type
    * @param manufacturerFirmwareVersion the 8 bit value of the firmware version
    * @param testStatusNOK the boolean value of the test status
    * @param isAccessController the boolean value of the isAccessController flag
    * @param isRouter the boolean value of the isRouter flag
    * @param isPortableDevice the boolean value of the isPortableDevice flag
    * @param listenerMode the listener mode value
    * @param isPairingAccepted the boolean value of the isPairingAccepted flag
    * @param isDefaultKeyAccepted the boolean value of the isDefaultKeyAccepted flag
    * @param isDeviceLocalKeyAccepted the boolean value of the isDeviceLocalKeyAccepted flag
    * @param isDeviceMasterKeyAccepted the boolean value of the isDeviceMasterKeyAccepted flag
    * @param requestedInclusionData the requested inclusion data byte value
    * @param nonce the HMAC nonce bytes
    * @param micMasterKeyJD the HMAC of the joining device part of the network master key
    * @param micLocalKeyJD the HMAC of the joining device part of the network local key
    * @param joiningDeviceOTK the OTK bytes that should be 16 byte long
    * @return the complete frame
    */
   public static BackboneInclusionRequestFrame createBackboneInclusionRequest(byte[] source, byte[] sgtin, int manufacturerCode, int manufacturerDeviceType, int manufacturerFirmwareVersion,
         boolean testStatusNOK, boolean isAccessController, boolean isRouter, boolean isPortableDevice, ListenerMode listenerMode, boolean isPairingAccepted, boolean isDefaultKeyAccepted,
         boolean isDeviceLocalKeyAccepted, boolean isDeviceMasterKeyAccepted, byte requestedInclusionData, byte[] nonce, byte[] micMasterKeyJD, byte[] micLocalKeyJD,byte[] joiningDeviceOTK)
   {
      // This matches createInclusionRequest apart from the extra requested inclusion data byte.
      BackboneInclusionRequestFrame frame = new BackboneInclusionRequestFrame(source);
      frame.setSGTIN(sgtin);
      frame.setManufacturerCode(manufacturerCode);
      frame.setManufacturerDeviceType(manufacturerDeviceType);
      frame.setManufacturerFirmwareVersion(manufacturerFirmwareVersion);
      frame.setTestStatusNOK(testStatusNOK);
      frame.setAcessController(isAccessController);
      frame.setRouter(isRouter);
      frame.setPortableDevice(isPortableDevice);
      frame.setListenerMode(listenerMode);
      frame.setPairingAccepted(isPairingAccepted);
      frame.setDefaultKeyInclusionAccepted(isDefaultKeyAccepted);
      frame.setDeviceLocalKeyInclusionAccepted(isDeviceLocalKeyAccepted);
      frame.setDevicaMasterKeyInclusionAccepted(isDeviceMasterKeyAccepted);
      frame.setRequestedInclusionData(requestedInclusionData);
      frame.setNonce(nonce);
      frame.setMicMasterKeyJD(micMasterKeyJD);
      frame.setMicLocalKeyJD(micLocalKeyJD);
      frame.setJoiningDeviceOTK(joiningDeviceOTK);
      return frame;
   }
   
   /**
    * Creates a retrigger device inclusion frame
    * @param source the source bytes for the frame
    * @param sgtin the SGTIN bytes that should be 20 byte long
    * @return the complete frame
    */
   public static RetriggerDeviceInclusionFrame createRetriggerDeviceInclusion(byte[] source, byte[] sgtin)
   {
      RetriggerDeviceInclusionFrame frame = new RetriggerDeviceInclusionFrame(source);
      frame.setSGTIN(sgtin);
      return frame;
   }
   
   /**
    * Creates a device exclusion request
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @return the device exclusion request
    */
   public static DeviceExclusionRequestFrame createDeviceExclusionRequest(byte[] source, byte[] destination, MacSecurityControl macSecurityControl)
   {
      // The exclusion frames take the MAC security control from the caller instead of building an
      // application header.
      return new DeviceExclusionRequestFrame(source, destination, macSecurityControl);
   }
   
   /**
    * Creates a device exclusion ready frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @return the device exclusion ready frame
    */
   public static DeviceExclusionReadyFrame createDeviceExclusionReady(byte[] source, byte[] destination, MacSecurityControl macSecurityControl)
   {
      return new DeviceExclusionReadyFrame(source, destination,macSecurityControl);
   }
   
   /**
    * Creates a device exclusion conclude frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @return the device exclusion conclude frame
    */
   public static DeviceExclusionConcludeFrame createDeviceExclusionConclude(byte[] source, byte[] destination,MacSecurityControl macSecurityControl)
   {
      return new DeviceExclusionConcludeFrame(source,destination,macSecurityControl);
   }
   
   /**
    * Creates a create link frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param linkPartnerAddress the link partner address
    * @param dataA additional data A
    * @param dataB additional data B
    * @param operationMode the link partner operation mode
    * @return the create link frame
    */
   public static CreateLinkFrame createCreateLink(byte[] source, byte[] destination,boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress, byte dataA, byte dataB, byte operationMode)
   {
      // Configuration frames built by this factory always request an application response. The
      // header arguments are source, destination, response requested, stay awake, frame type and
      // sequence number.
      CreateLinkFrame frame = new CreateLinkFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      frame.setAdditionalDataA(dataA);
      frame.setAdditionalDataB(dataB);
      frame.setLinkPartnerOperationMode(operationMode);
      return frame;
   }
   
   /**
    * Creates a remove link frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param linkPartnerAddress the link partner address
    * @param dataA additional data A
    * @param dataB additional data B
    * @return the remove link frame
    */
   public static RemoveLinkFrame createRemoveLink(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress, byte dataA, byte dataB)
   {
      RemoveLinkFrame frame = new RemoveLinkFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      frame.setAdditionalDataA(dataA);
      frame.setAdditionalDataB(dataB);
      return frame;
   }
   
   /**
    * Creates a request link partner list frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param startIndex the index of the first link partner that should be provided 
    * @return the request link partner list frame
    */
   public static RequestLinkPartnerListFrame createRequestLinkPartnerList(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, byte startIndex)
   {
      RequestLinkPartnerListFrame frame = new RequestLinkPartnerListFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerListStartIndex(startIndex);
      return frame;
   }
   
   /**
    * Creates a configuration data request frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param linkPartnerAddress the address of the link partner that is the host for the required configuration
    * @param linkPartnerChannel the channel of the link partner that is the host for the required configuration
    * @param parameterListNumber the parameter list number
    * @param startParameterID the first parameter ID that should be provided 
    * @return the configuration data request frame
    */
   public static ConfigurationDataRequestFrame createConfigurationDataRequest(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannel, byte parameterListNumber, byte startParameterID)
   {
      ConfigurationDataRequestFrame frame = new ConfigurationDataRequestFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      frame.setLinkPartnerChannelNumber(linkPartnerChannel);
      frame.setParameterListNumber(parameterListNumber);
      frame.setParameterId(startParameterID);
      return frame;
   }
   
   /**
    * Creates a start parameter setting frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param linkPartnerAddress the address of the link partner that is the host for the required configuration
    * @param linkPartnerChannel the channel of the link partner that is the host for the required configuration
    * @param parameterListNumber the parameter list number
    * @param operationMode the CCD operation mode
    * @return the start parameter setting frame
    */
   public static StartParameterSettingFrame createStartParameterSetting(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannel, byte parameterListNumber, byte operationMode)
   {
      StartParameterSettingFrame frame = new StartParameterSettingFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      frame.setLinkPartnerChannelNumber(linkPartnerChannel);
      frame.setParameterListNumber(parameterListNumber);
      frame.setLinkPartnerOperationMode(operationMode);
      return frame;
   }
   
   /**
    * Creates a commit parameter setting frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @return the commit parameter setting frame
    */
   public static CommitParameterSettingFrame createCommitParameterSetting(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel)
   {
      CommitParameterSettingFrame frame = new CommitParameterSettingFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      return frame;
   }
   
   /**
    * Creates a set parameter by offset frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param offset the parameter offset
    * @param values the parameter values
    * @return the set parameter by offset frame
    */
   public static SetParameterByOffsetFrame createSetParameterByOffset(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel,byte offset,byte[] values)
   {
      SetParameterByOffsetFrame frame = new SetParameterByOffsetFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      // Offset and values are set together in a single call, so the frame receives them as one
      // parameter block.
      frame.setConfigurationParameters(offset, values);
      return frame;
   }
   
   /**
    * Creates a set parameter by index frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param configurationParameter an array of configuration parameters to set
    * @return the set parameter by index frame
    */
   public static SetParameterByIndexFrame createSetParameterByIndex(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel,ConfigurationData[] configurationParameter)
   {
      SetParameterByIndexFrame frame = new SetParameterByIndexFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setConfigurationParameters(configurationParameter);
      return frame;
   }
   
   /**
    * Creates a request SGTIN frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @return the request SGTIN frame
    */
   public static RequestReportSGTINFrame createRequestSGTIN(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel)
   {
      RequestReportSGTINFrame frame = new RequestReportSGTINFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      // Request and report SGTIN use the same frame class and differ only in this flag; a request
      // carries no SGTIN.
      frame.setRequest(true);
      return frame;
   }
   
   /**
    * Creates a response SGTIN frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param sgtin the SGTIN bytes of the device
    * @return the response SGTIN frame
    */
   public static RequestReportSGTINFrame createReportSGTIN(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, byte[] sgtin)
   {
      RequestReportSGTINFrame frame = new RequestReportSGTINFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      // A report must carry the device SGTIN, which is set after the flag is cleared.
      frame.setRequest(false);
      frame.setSGTIN(sgtin);
      return frame;
   }
   
   /**
    * Creates a response link partner list frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param lastPartnerNumber the last provided link partner number
    * @param lastFrame indicates if this frame will be the last provided frame for the link partner list 
    * @param configuredLinkPartners all configured link partners that shall be provided
    * @return the response link partner list frame
    */
   public static ResponseLinkPartnerListFrame createResponseLinkPartnerList(byte[] source,byte[] destination,boolean stayAwake,byte applicationSequenceNumber, byte channel, byte lastPartnerNumber, boolean lastFrame,List<ConfigurationLinkPartner> configuredLinkPartners)
   {
      if(lastFrame)
      {
         // The top bit of the last partner number marks the final frame of the list. For example 5
         // with lastFrame set becomes 0x85 (-123 as a byte). A caller value that already has this
         // bit set reads as the last frame even when lastFrame is false.
         lastPartnerNumber |= 0x80;
      }
      ResponseLinkPartnerListFrame frame = new ResponseLinkPartnerListFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLastPartnerNumber(lastPartnerNumber);
      frame.setConfiguredLinkPartners(configuredLinkPartners);
      return frame;
   }
   
   /**
    * Creates a response configuration data frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param linkPartnerAddress the link partner address of the host configuration
    * @param linkPartnerChannel the link partner channel number of the host configuration
    * @param parameterListNumber the parameter list number
    * @param lastID the last parameter ID
    * @param configurationParameter an array of configuration parameters that shall be provided
    * @return the response configuration data frame
    */
   public static ResponseConfigurationDataFrame createResponseConfigurationData(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannel, byte parameterListNumber, byte lastID,ConfigurationData[] configurationParameter)
   {
      ResponseConfigurationDataFrame frame = new ResponseConfigurationDataFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      frame.setLinkPartnerChannelNumber(linkPartnerChannel);
      frame.setParameterListNumber(parameterListNumber);
      frame.setLastParameterID(lastID);
      frame.setConfigurationParameters(configurationParameter);
      return frame;
   }
   
   /**
    * Creates a report the link partner problem frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param linkPartnerAddress the link partner address
    * @return the report link partner problem frame
    */
   public static ReportLinkPartnerProblemFrame createReportLinkPartnerProblem(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress)
   {
      ReportLinkPartnerProblemFrame frame = new ReportLinkPartnerProblemFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.CONFIGURATION, applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      return frame;
   }
   
   /**
    * Creates a request configuration update frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @return the request configuration update frame
    */
   public static RequestConfigUpdateFrame createRequestConfigUpdate(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel)
   {
      RequestConfigUpdateFrame frame = new RequestConfigUpdateFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      return frame;
   }
   
   /**
    * Creates an answer frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param configPending the configuration pending flag
    * @param answerType the type of the answer
    * @return the answer frame
    */
   public static AnswerFrame createAnswer(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber,boolean configPending, AnswerType answerType)
   {
      // Answer frames never request an application response themselves, and they carry no channel
      // number.
      AnswerFrame frame = new AnswerFrame(new ApplicationHeader(source, destination, false, stayAwake, ApplicationFrameType.ANSWER, applicationSequenceNumber));
      frame.setConfigPending(configPending);
      frame.setAnswerType(answerType);
      return frame;
   }
   
   /**
    * Creates a direct execution command frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param responseRequested application response requested
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param actionType the type of the action
    * @return  the direct execution command frame
    */
   public static DirectExecutionCommandFrame createDirectExecutionCommand(byte[] source, byte[] destination, boolean responseRequested, boolean stayAwake, byte applicationSequenceNumber, byte channel, DirectExecutionActionType actionType)
   {
      DirectExecutionCommandFrame frame = new DirectExecutionCommandFrame(new ApplicationHeader(source,destination,responseRequested,stayAwake,ApplicationFrameType.DIRECT_EXECUTION_COMMAND,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setActionType(actionType);
      return frame;
   }
   
   /**
    * Creates a direct execution start execution command frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param responseRequested application response requested
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param level the 8 bit target level value
    * @return the direct execution start execution command
    */
   public static DirectExecutionCommandFrame createDirectExecutionExecutionStartCommand(byte[] source, byte[] destination, boolean responseRequested, boolean stayAwake, byte applicationSequenceNumber, byte channel, byte level)
   {
      DirectExecutionCommandFrame frame = new DirectExecutionCommandFrame(new ApplicationHeader(source,destination,responseRequested,stayAwake,ApplicationFrameType.DIRECT_EXECUTION_COMMAND,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setActionType(DirectExecutionActionType.EXECUTION_START);
      frame.setLevel(level);
      return frame;
   }
   
   /**
    * Creates a direct execution identify command frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param responseRequested application response requested
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param identificationMode the identification mode
    * @param identifyTargetLevel the identification level
    * @return the direct execution identify command
    */
   public static DirectExecutionCommandFrame createDirectExecutionIdentifyCommand(byte[] source, byte[] destination, boolean responseRequested, boolean stayAwake, byte applicationSequenceNumber, byte channel, byte identificationMode, byte identifyTargetLevel)
   {
      DirectExecutionCommandFrame frame = new DirectExecutionCommandFrame(new ApplicationHeader(source,destination,responseRequested,stayAwake,ApplicationFrameType.DIRECT_EXECUTION_COMMAND,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setActionType(DirectExecutionActionType.IDENTIFY);
      frame.setIdentifyMode(identificationMode);
      // The identify target level uses the same level field as the execution start command.
      frame.setLevel(identifyTargetLevel);
      return frame;
   }
   
   /**
    * Creates a direct execution start execution command frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param responseRequested application response requested
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param level the 8 bit target level value
    * @param timeSpan the time span until the target level is reached
    * @return the direct execution start execution command
    */
   public static DirectExecutionCommandFrame createDirectExecutionExecutionStartCommand(byte[] source, byte[] destination, boolean responseRequested, boolean stayAwake, byte applicationSequenceNumber, byte channel, byte level, DirectExecutionTime timeSpan)
   {
      // This builds the frame through the overload without a time span and then adds the time
      // span, so both overloads produce the same header and level.
      DirectExecutionCommandFrame frame = createDirectExecutionExecutionStartCommand(source, destination, responseRequested, stayAwake, applicationSequenceNumber, channel, level);
      frame.setTimeSpan(timeSpan);
      return frame;
   }
   
   /**
    * Creates an unconditional switch command frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param isLongPress long key press value
    * @param keystrokeCounter the keystroke counter
    * @param applicationResponseRequested indicates if an application response is requested
    * @return the unconditional switch command frame
    */
   public static UnconditionalSwitchCommandFrame createUnconditionalSwitchCommand(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, boolean isLongPress, byte keystrokeCounter, boolean applicationResponseRequested)
   {
      // Here the response-requested flag is the caller's choice; the conditional and level command
      // factories always set it.
      UnconditionalSwitchCommandFrame frame = new UnconditionalSwitchCommandFrame(new ApplicationHeader(source,destination,applicationResponseRequested,stayAwake,ApplicationFrameType.UNCONDITIONAL_SWITCH_COMMAND,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLongPress(isLongPress);
      frame.setKeystrokeCounter(keystrokeCounter);
      return frame;
   }
   
   /**
    * Creates a conditional switch command frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param isLongPress long key press value
    * @param keystrokeCounter the keystroke counter
    * @param decisionValue the decision value
    * @return the create conditional switch command frame
    */
   public static ConditionalSwitchCommandFrame createConditionalSwitchCommand(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, boolean isLongPress, byte keystrokeCounter, byte decisionValue)
   {
      // Conditional switch commands always request an application response, while the
      // unconditional variant lets the caller choose.
      ConditionalSwitchCommandFrame frame = new ConditionalSwitchCommandFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONDITIONAL_SWITCH_COMMAND,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLongPress(isLongPress);
      frame.setKeystrokeCounter(keystrokeCounter);
      frame.setDecisionValue(decisionValue);
      return frame;
   }
   
   /**
    * Creates a level command frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channel the channel number
    * @param isLongPress long key press value
    * @param keystrokeCounter the keystroke counter
    * @param level the target level value
    * @return the level command frame
    */
   public static LevelCommandFrame createLevelCommand(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte channel, boolean isLongPress, byte keystrokeCounter, byte level)
   {
      LevelCommandFrame frame = new LevelCommandFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.LEVEL_COMMAND,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLongPress(isLongPress);
      frame.setKeystrokeCounter(keystrokeCounter);
      frame.setLevel(level);
      return frame;
   }
   
   /**
    * Creates an OEM container frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param oemId the ID of the OEM
    * @param oemData the data in the container frame
    * @return an OEM container frame
    */
   public static OemContainerFrame createOemContainerFrame(byte[] source, byte[] destination,boolean stayAwake, byte applicationSequenceNumber, byte oemId, byte[] oemData)
   {
      OemContainerFrame frame = new OemContainerFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.OEM_CONTAINER,applicationSequenceNumber));
      frame.setOemId(oemId);
      frame.setOemData(oemData);
      return frame;
   }
   
   /**
    * Creates a service frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param serviceType the service type
    * @param serviceData the service frame data
    * @return the service frame
    */
   public static ServiceFrame createServiceFrame(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, ServiceType serviceType, byte[] serviceData)
   {
      // Whether a response is requested comes from the service type rather than from a parameter,
      // so the header flag always matches the chosen service.
      ServiceFrame frame = new ServiceFrame(new ApplicationHeader(source,destination,serviceType.isApplicationResponseRequsted(),stayAwake,ApplicationFrameType.SERVICE,applicationSequenceNumber));
      frame.setServiceType(serviceType);
      frame.setServiceData(serviceData);
      return frame;
   }
   
   /**
    * Creates a status request frame
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param channelIndex the requested channel index
    * @return the status request frame
    */
   public static RequestStatusFrame createStausRequestFrame(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, int channelIndex)
   {
      RequestStatusFrame frame = new RequestStatusFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.STATUS_REQUEST,applicationSequenceNumber));
      // The int index is narrowed to a byte, so only its low eight bits are sent; for example 300
      // becomes 44.
      frame.setChannelIndex((byte) channelIndex);
      return frame;
   }
   
   /**
    * Creates a time info frame that contains the current date and time in the payload
    * @param source the source bytes for the frame
    * @param destination the destination bytes for the frame
    * @param stayAwake stay awake flag
    * @param applicationSequenceNumber the application sequence number
    * @param calendar the desired Java calendar instance
    * @param daylightSavingTime boolean flag for day light saving time
    * @return the time info frame
    */
   public static TimeInfoFrame createCurrentTimeFrame(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, GregorianCalendar calendar, boolean daylightSavingTime)
   {
      // Time info frames never request an application response.
      TimeInfoFrame frame = new TimeInfoFrame(new ApplicationHeader(source, destination, false, stayAwake, ApplicationFrameType.TIME_INFO, applicationSequenceNumber));
      frame.setTimeInfoToCurrentTime(calendar);
      // The calendar sets the time fields, but the daylight saving state comes only from the flag:
      // 2 when it is set and 1 otherwise. A value of 0 is never produced here.
      if(daylightSavingTime)
      {
         frame.setDaylightSavingState((byte) 2);
      }
      else
      {
         frame.setDaylightSavingState((byte) 1);
      }
      return frame;
   }
   /**
    * Creates a firmware update initialization frame
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param applicationSequenceNumber application sequence number
    * @param timeout the update timeout
    * @param firmwareMajor major firmware version
    * @param firmwareMinor minor firmware version 
    * @param firmwarePatch patch firmware version 
    * @param sgtin Serial Global Trade Item Number of the device under update
    * @return firmware update initialization frame instance
    */
   public static RemoteLiveUpdateInitFrame createRemoteLiveUpdateInitFrame(byte[] source, byte[] destination,byte applicationSequenceNumber, int timeout, int firmwareMajor, int firmwareMinor, int firmwarePatch,byte[] sgtin)
   {
      // Remote live update frames never set the stay awake flag. The init, data page end, end and
      // abort frames request a response, while data part frames do not.
      RemoteLiveUpdateInitFrame remoteLiveUpdateInitFrame = new RemoteLiveUpdateInitFrame(new ApplicationHeader(source, destination, true, false, ApplicationFrameType.REMOTE_LIVE_UPDATE, applicationSequenceNumber));
      remoteLiveUpdateInitFrame.setTimeout(timeout);
      remoteLiveUpdateInitFrame.setFirmwareVersionMajor(firmwareMajor);
      remoteLiveUpdateInitFrame.setFirmwareVersionMinor(firmwareMinor);
      remoteLiveUpdateInitFrame.setFirmwareVersionPatch(firmwarePatch);
      // The nonce field is always set to a newly allocated six-byte array; this factory gives
      // callers no way to supply nonces.
      remoteLiveUpdateInitFrame.setNonces(new byte[6]);
      remoteLiveUpdateInitFrame.setDeviceUnderUpdateSgtin(sgtin);
      return remoteLiveUpdateInitFrame;
   }
   
   /**
    * Creates Remote Firmware update data part frame
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param applicationSequenceNumber application sequence number
    * @param dataPart the array representing binary data of a firmware image file
    * @return remote firmware update data part instance
    */
   public static RemoteLiveUpdateDataPartFrame createRemoteLiveUpdateDataPartFrame(byte[] source, byte[] destination,byte applicationSequenceNumber,byte[] dataPart)
   {
      // Data part frames never request an application response, unlike the other remote live
      // update frames.
      RemoteLiveUpdateDataPartFrame remoteLiveUpdateDataPartFrame = new RemoteLiveUpdateDataPartFrame(new ApplicationHeader(source, destination, false, false, ApplicationFrameType.REMOTE_LIVE_UPDATE, applicationSequenceNumber));
      remoteLiveUpdateDataPartFrame.setDataPart(dataPart);
      return remoteLiveUpdateDataPartFrame;
   }
   
   /**
    * Creates Remote Firmware data page end part frame
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param applicationSequenceNumber application sequence number
    * @param dataPageEnd the data page end bytes
    * @return remote firmware update data page end frame
    */
   public static RemoteLiveUpdateDataPageEndFrame createRemoteLiveUpdateDataPageEndFrame(byte[] source, byte[] destination,byte applicationSequenceNumber,byte[] dataPageEnd)
   {
      RemoteLiveUpdateDataPageEndFrame remoteLiveUpdateDataPageEndFrame = new RemoteLiveUpdateDataPageEndFrame(new ApplicationHeader(source, destination, true, false, ApplicationFrameType.REMOTE_LIVE_UPDATE, applicationSequenceNumber));
      remoteLiveUpdateDataPageEndFrame.setDataPageEnd(dataPageEnd);
      return remoteLiveUpdateDataPageEndFrame;
   }
   
   /**
    * Creates Update end frame instance
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param applicationSequenceNumber application sequence number
    * @return remote firmware update end frame instance
    */
   public static RemoteLiveUpdateEndFrame createRemoteLiveUpdateEndFrame(byte[] source, byte[] destination,byte applicationSequenceNumber)
   {
      RemoteLiveUpdateEndFrame remoteLiveUpdateEndFrame = new RemoteLiveUpdateEndFrame(new ApplicationHeader(source, destination, true, false, ApplicationFrameType.REMOTE_LIVE_UPDATE, applicationSequenceNumber));
      return remoteLiveUpdateEndFrame;
   }
   
   /**
    * Creates Update abort frame instance
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param applicationSequenceNumber application sequence number
    * @return remote firmware update abort frame instance
    */
   public static RemoteLiveUpdateAbortFrame createRemoteLiveUpdateAbortFrame(byte[] source, byte[] destination,byte applicationSequenceNumber)
   {
      RemoteLiveUpdateAbortFrame remoteLiveUpdateAbortFrame = new RemoteLiveUpdateAbortFrame(new ApplicationHeader(source, destination, true, false, ApplicationFrameType.REMOTE_LIVE_UPDATE, applicationSequenceNumber));
      return remoteLiveUpdateAbortFrame;
   }
   
   /**
    * Creates a over-the-air firmware update initialization command
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag value
    * @param applicationSequenceNumber application sequence number
    * @param manufacturerCode the 16 bit value of the
    *        manufacturer code
    * @param deviceType the 16 bit value of the device type
    * @param newFirmwareVersionMajor the new major firmware
    *        version
    * @param newFirmwareVersionMinor the new minor firmware
    *        version
    * @param newFirmwareVersionPatch the new patch firmware
    *        version
    * @param dataSize the image size in byte
    * @param updateID the update ID
    * @param listenerMode the listener mode dedicated time span
    * @return OTAU initialization frame
    */
   public static OTAUFrame createOtauInitCommand(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, int manufacturerCode, int deviceType, int newFirmwareVersionMajor,
         int newFirmwareVersionMinor, int newFirmwareVersionPatch, int dataSize, byte updateID, ListenerMode listenerMode)
   {
      // The init, do-update and start commands always clear the pause flag. The data, continue and
      // end frames take it from the caller.
      OTAUFrame otauFrame = new OTAUFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.OTAU_COMMAD, applicationSequenceNumber));
      otauFrame.setPause(false);
      otauFrame.setOTAUFrameType(OTAUFrameType.UPDATE_INIT);
      otauFrame.setManufacturerCode(manufacturerCode);
      otauFrame.setDeviceType(deviceType);
      otauFrame.setFirmwareVersionMajor(newFirmwareVersionMajor);
      otauFrame.setFirmwareVersionMinor(newFirmwareVersionMinor);
      otauFrame.setFirmwareVersionPatch(newFirmwareVersionPatch);
      otauFrame.setDataSize(dataSize);
      otauFrame.setUpdateId(updateID);
      otauFrame.setListenerMode(listenerMode);
      
      return otauFrame;
   }
   
   /**
    * Creates an over-the-air firmware update initialization do
    * update frame, is optional for the initialization process
    * of an update
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag value
    * @param applicationSequenceNumber application sequence number
    * @param imageMac the MAC of the new firmware
    * @param listenerMode the listener mode dedicated time span
    * @return OTAU initialization do update frame
    */
   public static OTAUFrame createOtauDoUpdateCommandFrame(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte[] imageMac,ListenerMode listenerMode)
   {
      OTAUFrame otauFrame = new OTAUFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.OTAU_COMMAD, applicationSequenceNumber));
      otauFrame.setPause(false);
      otauFrame.setOTAUFrameType(OTAUFrameType.UPDATE_DO);
      otauFrame.setImageMac(imageMac);
      otauFrame.setListenerMode(listenerMode);
      
      return otauFrame;
   }
   
   /**
    * Creates an over-the-air firmware update data frame that
    * contains an image data chunk
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag value
    * @param applicationSequenceNumber application sequence number
    * @param updateID the update ID
    * @param pause the pause flag value
    * @param imageAddress the 24 bit image address of the new
    *        firmware
    * @param imageDataChunk the image data chunk
    * @param listenerMode the listener mode dedicated time span
    * @param applicationResponseRequested indicates whether an
    *        application response is requested
    * @return OTAU update data frame
    */
   public static OTAUFrame createOtauUpdateDataFrame(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte updateID, boolean pause, int imageAddress, byte[] imageDataChunk,
         ListenerMode listenerMode, boolean applicationResponseRequested)
   {
      // Only OTAU data frames let the caller decide whether an application response is requested;
      // the other OTAU frames always request one.
      OTAUFrame otauFrame = new OTAUFrame(new ApplicationHeader(source, destination, applicationResponseRequested, stayAwake, ApplicationFrameType.OTAU_COMMAD, applicationSequenceNumber));
      otauFrame.setPause(pause);
      otauFrame.setOTAUFrameType(OTAUFrameType.UPDATE_DATA);
      otauFrame.setUpdateFrameAddress(imageAddress);
      // ByteBuffer.wrap shares the caller's array rather than copying it, so changes to
      // imageDataChunk after this call show up in the frame.
      otauFrame.setUpdateData(ByteBuffer.wrap(imageDataChunk));
      otauFrame.setUpdateId(updateID);
      otauFrame.setListenerMode(listenerMode);
      
      return otauFrame;
   }
   
   /**
    * Creates an over-the-air firmware update initialization
    * continue frame which is the answer frame to a position
    * status request
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag value
    * @param applicationSequenceNumber application sequence number
    * @param updateID the update ID
    * @param pause the pause flag value
    * @param imageAddress the 24 bit image address of the new
    *        firmware
    * @param listenerMode the listener mode dedicated time span
    * @return OTAU update continue frame
    */
   public static OTAUFrame createOtauUpdateContinueFrame(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, int updateID, boolean pause,
         int imageAddress,ListenerMode listenerMode)
   {
      OTAUFrame otauFrame = new OTAUFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.OTAU_COMMAD, applicationSequenceNumber));
      otauFrame.setPause(pause);
      otauFrame.setOTAUFrameType(OTAUFrameType.UPDATE_CONTINUE);
      otauFrame.setUpdateFrameAddress(imageAddress);
      otauFrame.setUpdateId(updateID);
      otauFrame.setListenerMode(listenerMode);
      
      return otauFrame;
   }
   
   /**
    * Creates an over-the-air firmware update end frame
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag value
    * @param applicationSequenceNumber application sequence number
    * @param updateID the update ID
    * @param pause the pause flag value
    * @param listenerMode the listener mode dedicated time span
    * @return OTAU update end frame
    */
   public static OTAUFrame createOtauUpdateEndFrame(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, byte updateID, boolean pause,
         ListenerMode listenerMode)
   {
      OTAUFrame otauFrame = new OTAUFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.OTAU_COMMAD, applicationSequenceNumber));
      otauFrame.setPause(pause);
      otauFrame.setOTAUFrameType(OTAUFrameType.UPDATE_END);
      otauFrame.setUpdateId(updateID);
      otauFrame.setListenerMode(listenerMode);
      
      return otauFrame;
   }
   
   /**
    * Creates an over-the-air firmware update start command
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag value
    * @param applicationSequenceNumber application sequence number
    * @param newFirmwareVersion the firmware version as 24 bit
    * @param listenerMode the listener mode dedicated time span
    * @return OTAU update start frame
    */
   public static OTAUFrame createOtauUpdateStartCommand(byte[] source, byte[] destination, boolean stayAwake, byte applicationSequenceNumber, int newFirmwareVersion, ListenerMode listenerMode)
   {
      OTAUFrame otauFrame = new OTAUFrame(new ApplicationHeader(source, destination, true, stayAwake, ApplicationFrameType.OTAU_COMMAD, applicationSequenceNumber));
      otauFrame.setPause(false);
      otauFrame.setOTAUFrameType(OTAUFrameType.UPDATE_START);
      // The 24-bit version is split into three bytes, most significant first; for example 0x010203
      // gives major 1, minor 2 and patch 3. Bits above bit 23 are discarded.
      otauFrame.setFirmwareVersionMajor((newFirmwareVersion >> 16) & 0xFF);
      otauFrame.setFirmwareVersionMinor((newFirmwareVersion >> 8) & 0xFF);
      otauFrame.setFirmwareVersionPatch((newFirmwareVersion) & 0xFF);
      otauFrame.setListenerMode(listenerMode);
      
      return otauFrame;
   }

   private static IHomeMaticIPFrame parseMacFrame(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException
   {
      MacHeader header = new MacHeader();
      int payloadindex = header.parseBytes(data);

      IHomeMaticIPFrame frame = new MacFrame(header);
      // The whole remainder after the MAC header becomes the payload, and no type-specific
      // decoding takes place.
      frame.setPayload(ByteArrayUtils.readToEnd(data,payloadindex));
      
      return frame;
   }
   
   private static IHomeMaticIPFrame parseApplicationFrame(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException, InvalidApplicationFramePayloadException
   {
      ApplicationHeader header = new ApplicationHeader();
      
      // parseBytes returns the index of the first byte after the header; the application-type
      // dispatch below only looks at bytes from that index on.
      int payloadindex = header.parseBytes(data);
      
      byte[] payload = ByteArrayUtils.readToEnd(data, payloadindex);
      
      IHomeMaticIPFrame frame = null;
      
      switch(header.getFrameType())
      {
         case CONFIGURATION:
            frame = parseConfigurationFrame(header,payload);
            break;
            
         case ANSWER:
            frame = new AnswerFrame(header);
            break;
            
         case STATUS:
            frame = new StatusFrame(header);
            break;
            
         case DIRECT_EXECUTION_COMMAND:
            frame = new DirectExecutionCommandFrame(header);
            break;
            
         case UNCONDITIONAL_SWITCH_COMMAND:
            frame = new UnconditionalSwitchCommandFrame(header);
            break;
            
         case CONDITIONAL_SWITCH_COMMAND:
            frame = new ConditionalSwitchCommandFrame(header);
            break;
            
         case LEVEL_COMMAND:
            frame = new LevelCommandFrame(header);
            break;
            
         case OEM_CONTAINER:
            frame = new OemContainerFrame(header);
            break;
            
         case SERVICE:
            frame = new ServiceFrame(header);
            break;
            
         case TIME_INFO:
            frame = new TimeInfoFrame(header);
            break;
                     
         case REMOTE_LIVE_UPDATE:
            frame = parseRemoteLiveUpdateFrame(header, payload);
            break;
            
         case OTAU_COMMAD:
            frame = new OTAUFrame(header);
            break;
            
         // Frame types without a dedicated class still parse, as a MacFrame holding the
         // application header and the raw payload.
         default :
            frame = new MacFrame(header);
            break;
      }
      

      if(frame != null)
      {
         try
         {
            frame.setPayload(payload);

         }
         catch(Exception e)
         {
            // Any exception thrown while a frame decodes its payload is rethrown as
            // InvalidApplicationFramePayloadException carrying the parsed header, so callers see
            // one exception type for every application payload failure.
            throw new InvalidApplicationFramePayloadException(header,e.getMessage(),e.getCause());
         }
      }
      else
      {
         // A null frame only arrives here from parseRemoteLiveUpdateFrame, whose switch has no
         // default; every other branch above always constructs a frame.
         throw new InvalidApplicationFramePayloadException(header,"Frame is null");
      }
      return frame;
   }
   
   
   private static IHomeMaticIPFrame parseConfigurationFrame(ApplicationHeader header,byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException
   {
      
      if(payload != null && payload.length >= 2)
      {
         // The request type is the second payload byte, which is why at least two bytes are
         // required; the first byte plays no part in choosing the frame class.
         ConfigurationRequestType requestType = ConfigurationRequestType.getByValue((payload[1]));
         IHomeMaticIPFrame frame = null;
         
         switch(requestType)
         {
            case CREATE_LINK:
               frame = new CreateLinkFrame(header);
               break;
   
            case REMOVE_LINK:
               frame = new RemoveLinkFrame(header);
               break;
               
            case REQUEST_LINK_PARTNER_LIST:
               frame = new RequestLinkPartnerListFrame(header);
               break;
               
            case CONFIGURATION_DATA_REQUEST:
               frame = new ConfigurationDataRequestFrame(header);
               break;
   
            case START_PARAMETER_SETTING:
               frame = new StartParameterSettingFrame(header);
               break;
   
            case COMMIT_PARAMETER_SETTING:
               frame = new CommitParameterSettingFrame(header);
               break;
               
            case SET_PARAMETER_BY_OFFSET:
               frame = new SetParameterByOffsetFrame(header);
               break;
               
            case SET_PARAMETER_BY_INDEX:
               frame = new SetParameterByIndexFrame(header);
               break;
               
            case REQUEST_REPORT_SGTIN:
               frame = new RequestReportSGTINFrame(header);
               break;
               
            case RESPONSE_LINK_PARTNER_LIST:
               frame = new ResponseLinkPartnerListFrame(header);
               break;
               
            case RESPONSE_CONFIGURATION_DATA:
               frame = new ResponseConfigurationDataFrame(header);
               break;
               
            case REPORT_LINK_PARTNER_PROBLEM:
               frame = new ReportLinkPartnerProblemFrame(header);
               break;
               
            case REQUEST_CONFIG_UPDATE:
               frame = new RequestConfigUpdateFrame(header);
               break;
            
            case REPORT_CONFIGURATION_CHANGE:
               frame = new ReportConfigurationChangeFrame(header);
               break;
                  
            default :
               frame = new ConfigurationFrame(header);
               break;
         }
         return frame;
      }
      else
      {
         // This is thrown for a null payload as well as one shorter than two bytes, before any
         // frame is constructed.
         throw new InvalidParameterLengthException("The configuration frame payload must be atleast 2 byte");
      }
   }
   
   private static IHomeMaticIPFrame parseRemoteLiveUpdateFrame(ApplicationHeader header, byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException
   {
      if(payload != null && payload.length >= 1)
      {
         // Only the low four bits of the first payload byte select the frame type, so the upper
         // nibble is ignored here; for example 0x23 and 0x03 both look up type 3.
         RemoteLiveUpdateFrameType liveUpdateFrameType = RemoteLiveUpdateFrameType.getByValue(payload[0]&0xF);
         IHomeMaticIPFrame frame = null;
         
         switch(liveUpdateFrameType)
         {
            case REMOTE_UPDATE_ABORT:
               frame = new RemoteLiveUpdateAbortFrame(header);
               break;
               
            case REMOTE_UPDATE_DATA_PAGE_END:
               frame = new RemoteLiveUpdateDataPageEndFrame(header);
               break;
               
            case REMOTE_UPDATE_DATA_PART:
               frame = new RemoteLiveUpdateDataPartFrame(header);
               break;
               
            case REMOTE_UPDATE_END:
               frame = new RemoteLiveUpdateEndFrame(header);
               break;
               
            case REMOTE_UPDATE_INIT:
               frame = new RemoteLiveUpdateInitFrame(header);
               break;
               
            case REMOTE_UPDATE_STATUS_EVENT:
               frame = new RemoteLiveUpdateStatusEventFrame(header);
               break;
         }
         // When the type matches none of the cases, null is returned; parseApplicationFrame turns
         // that into InvalidApplicationFramePayloadException.
         return frame;
      }
      else
      {
         throw new InvalidParameterLengthException("The remote live updat frame payload must be atleast 1 byte");
      }
   }
   
   private static IHomeMaticIPFrame parseNetworkManagementFrame(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException
   {
      NetworkManagementHeader header = new NetworkManagementHeader();
      int payloadindex = header.parseBytes(data);
      byte[] payload = ByteArrayUtils.readToEnd(data,payloadindex);
      
      IHomeMaticIPFrame frame = null;
      
      switch(header.getFrameType())
      {
         case DEVICE_INCLUSION_REQUEST:
            frame = new DeviceInclusionRequestFrame(header);
            break;
             
         case INCLUSION_REQUEST:
            frame = new InclusionRequestFrame(header);
            break;
            
         case BACKBONE_INCLUSION_REQUEST:
            frame = new BackboneInclusionRequestFrame(header);
            break;
   
          
         case RETRIGGER_DEVICE_INCLUSION:
            frame = new RetriggerDeviceInclusionFrame(header);
            break;
            
         case DEVICE_INCLUSION_ACCEPT:
            frame = new DeviceInclusionAcceptFrame(header);
            break;
            
         case INCLUSION_ACCEPT:
            frame = new InclusionAcceptFrame(header);
            break;
            
         case BACKBONE_INCLUSION_ACCEPT:
            frame = new BackboneInclusionAcceptFrame(header);
            break;
                        
         case DEVICE_INCLUSION_CONFIRMATION:
            frame = new DeviceInclusionConfirmationFrame(header);
            break;
   
         case PAIRING_CONFIRMATION:
            frame = new PairingConfirmationFrame(header);
            break;
   
         case DEVICE_EXCLUDE_REQUEST:
            frame = new DeviceExclusionRequestFrame(header);
            break;
   
         case DEVICE_EXCLUDE_READY:
            frame = new DeviceExclusionReadyFrame(header);
            break;
            
         case DEVICE_EXCLUDE_CONCLUDE:
            frame = new DeviceExclusionConcludeFrame(header);
            break;
            
         default :
            frame = new MacFrame(header);
            break;
      }
      // Unlike application frames, exceptions from setPayload are not wrapped here and reach the
      // caller as thrown.
      frame.setPayload(payload);
      return frame;
   }
   
   private static IHomeMaticIPFrame parseRouteManagementFrame(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException
   {
      RouteManagementHeader header = new RouteManagementHeader();
      int payloadindex = header.parseBytes(data);
      byte[] payload = ByteArrayUtils.readToEnd(data,payloadindex);
      IHomeMaticIPFrame frame = null;
      // Protocol versions 0 and 1 use different dispatch fields in the header. Any other version
      // leaves frame null, so no payload is set and null is returned to the caller.
      if(header.getProtocolVersion()==0)
      {
         switch(header.getFrameType())
         {
            case ROUTE_REQUEST:
               frame = new RouteRequestFrame(header);
               break;
               
            case ROUTE_RESPONSE:
               frame = new RouteResponseFrame(header);
               break;
   
            case ROUTING_TABLE_REQUEST:
               frame = new RoutingTableRequestFrame(header);
               break;
   
            case ROUTING_TABLE_RESPONSE:
               frame = new RoutingTableResponseFrame(header);
               break;
               
            default :
               frame = new MacFrame(header);
               break;
         }
         frame.setPayload(payload);
      }
      else
         if(header.getProtocolVersion()==1)
         {
            // Version 1 has a dedicated class only for responses; requests and unknown command
            // types keep the header and raw payload as a plain MacFrame.
            switch (header.getCommandTypeVersionOne())
            {
               case REQUEST:
                  frame = new MacFrame(header);
                  break;
               case RESPONSE:
                  frame = new RouteManagementResponseFrame(header);
                  break;
               default:
                  frame = new MacFrame(header);
                  break;
            }
            frame.setPayload(payload);
         }
         return frame;
   }
   
   private static IHomeMaticIPFrame parseICMPFrame(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException
   {
      ICMPHeader header = new ICMPHeader();
      int payloadindex = header.parseBytes(data);
      byte[] payload = ByteArrayUtils.readToEnd(data,payloadindex);
      
      // Compressed ICMP data always maps to a single frame class, whatever the header contains.
      IHomeMaticIPFrame frame = new ICMPFrame(header);
      frame.setPayload(payload);
      return frame;
   }

   /**
    * Creates a report configuration change frame with explicit indices
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag
    * @param applicationSequenceNumber application sequence number
    * @param channel channel number
    * @param linkPartnerAddress link partner address
    * @param linkPartnerChannel link partner channel
    * @param parameterListNumber parameter list number
    * @param indexStart index start
    * @param indexEnd index end
    * @return the report configuration frame
    */
   public static ReportConfigurationChangeFrame createReportConfigurationChangeFrame(byte[] source, byte[] destination,boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannel, byte parameterListNumber, byte indexStart, byte indexEnd)
   {
      ReportConfigurationChangeFrame frame = new ReportConfigurationChangeFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      frame.setLinkPartnerChannelNumber(linkPartnerChannel);
      frame.setParameterListNumber(parameterListNumber);
      frame.setIndexStart(indexStart);
      frame.setIndexEnd(indexEnd);
      return frame;
   }
   
   /**
    * Creates a report configuration change frame without explicit indices
    * @param source source bytes for the frame
    * @param destination destination bytes for the frame
    * @param stayAwake the stay awake flag
    * @param applicationSequenceNumber application sequence number
    * @param channel channel number
    * @param linkPartnerAddress link partner address
    * @param linkPartnerChannel link partner channel
    * @param parameterListNumber parameter list number
    * @return the report configuration frame
    */
   public static ReportConfigurationChangeFrame createReportConfigurationChangeFrame(byte[] source, byte[] destination,boolean stayAwake, byte applicationSequenceNumber, byte channel, LinkPartnerAddress linkPartnerAddress, byte linkPartnerChannel, byte parameterListNumber)
   {
      // This overload leaves index start and end unset and otherwise matches the overload that
      // takes explicit indices.
      ReportConfigurationChangeFrame frame = new ReportConfigurationChangeFrame(new ApplicationHeader(source,destination,true,stayAwake,ApplicationFrameType.CONFIGURATION,applicationSequenceNumber));
      frame.setChannelNumber(channel);
      frame.setLinkPartnerAddress(linkPartnerAddress);
      frame.setLinkPartnerChannelNumber(linkPartnerChannel);
      frame.setParameterListNumber(parameterListNumber);
      return frame;
   }
}
