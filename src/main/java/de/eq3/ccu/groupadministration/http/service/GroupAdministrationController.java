package de.eq3.ccu.groupadministration.http.service;

import com.google.gson.Gson;

import de.eq3.ccu.groupadministration.http.service.dto.Group;
import de.eq3.ccu.groupadministration.http.service.dto.GroupAssignmentDto;
import de.eq3.ccu.groupadministration.http.service.dto.GroupAssignmentsDto;
import de.eq3.ccu.groupadministration.http.service.dto.SuitableGroupMembersDto;
import de.eq3.ccu.http.service.JsonResponseFactory;
import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IAssignmentInfo;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.util.Eq3Logger;
import de.eq3.lib.webui.WebUIDetailPage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Handles the WebUI's AJAX requests for group administration. Every public method first checks the
 * session id, then reads its arguments from a JSON body parsed into a raw Map.
 */
public class GroupAdministrationController {

	private static Eq3Logger log = new Eq3Logger(GroupAdministrationController.class);

	private GroupAdministrationService groupAdministrationService;

	Gson gson;

	public GroupAdministrationController() {
		groupAdministrationService = GroupAdministrationService.getInstance();
		gson = new Gson();
	}

	/**
	 * Is called via an AJAX call triggered by the JavaScript part of the
	 * WebUI to delete a group.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            The bodyParams to read the groupId.
	 * @return a JSON response This includes all devices with details so that
	 *         the webui can update those states.
	 */
	public String delete(String sid, String bodyParams) {

		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}

		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);
		// Gson reads JSON numbers in a raw Map as Double, so toString gives e.g. "5.0". Parsing
		// that as a double and casting yields 5. A missing key throws NullPointerException.
		int groupId = (int) Double.parseDouble(parameter.get("groupId").toString());

		IGroup group = groupAdministrationService.getGroup(groupId);

		List<GroupMember> groupMembers = group.getGroupMembers();
		// The sort runs in place on the list returned by getGroupMembers.
		Collections.sort(groupMembers, new GroupMemberComparator());
		List<Device> deviceList = new LinkedList<Device>();
		for (GroupMember groupMember : groupMembers) {
			deviceList.add(new Device(groupMember.getId(), groupMember.getLabel(), groupMember.getGroupMemberType().getId()));
		}

		// The members are read and copied into the device list before the group is deleted, so the
		// response can still report them to the WebUI.
		groupAdministrationService.deleteGroup(groupId);

		return JsonResponseFactory.getInstance().getValidResponse(gson.toJson(deviceList)).toJson();

	}

	/**
	 * Returns all group members that are suitable for the selected group
	 * type, grouped by assignable and leftover groupmembers. This function
	 * might be called via an AJAX call when the group type is changed via
	 * the WebUI.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            For an AJAX Call, here the groupTypeID can be found.
	 * @return All group members that are suitable for the selected group
	 *         type, grouped by assignable and leftover groupmembers in JSON
	 */
	public String suitableGroupMembers(String sid, String bodyParams) {
		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}
		GroupType selectedGroupType = null;

		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);
		String groupTypeParameter = parameter.get("groupTypeId").toString();
		selectedGroupType = getGroupTypeFromID(groupTypeParameter);

		// get assignable and suitable group members for the group type
		List<GroupMember> assignableGroupMembers = groupAdministrationService.getAllAssignableGroupMembers(selectedGroupType);
		List<GroupMember> suitableGroupMembers = groupAdministrationService.getAllSuitableGroupMembers(selectedGroupType);

		// sort lists
		Collections.sort(assignableGroupMembers, new GroupMemberComparator());
		Collections.sort(suitableGroupMembers, new GroupMemberComparator());

		SuitableGroupMembersDto suitableGroupMembersDto = new SuitableGroupMembersDto();

		// Only suitable members are reported. Each goes to assignable if it is also in the
		// assignable list and otherwise to leftover. contains depends on GroupMember equality, and
		// the output keeps the comparator order of the suitable list.
		for (GroupMember groupMember : suitableGroupMembers) {
			if (assignableGroupMembers.contains(groupMember)) {
				suitableGroupMembersDto.addAssignableGroupMember(new BidCosGroupMember(groupMember.getLabel(), groupMember.getId(),
						groupMember.getGroupMemberType().getId()));
			} else {
				suitableGroupMembersDto.addLeftoverGroupMember(new BidCosGroupMember(groupMember.getLabel(), groupMember.getId(),
						groupMember.getGroupMemberType().getId()));
			}
		}
		// The DTO is returned as plain JSON, not wrapped by JsonResponseFactory as in delete or
		// save.
		return gson.toJson(suitableGroupMembersDto);
	}

	/**
	 * If a change of the group type is called via an AJAX call for an
	 * existing group that has already assigned group members, get these
	 * group members.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            A Map with following parameter: "groupSN"
	 * @return a JSON answer with the assignedGroupMembers in JSON format.
	 */
	public String assignedGroupMembers(String sid, String bodyParams) {
		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}
		log.debug("GROUP: assignedGroupMembers called {}", bodyParams);
		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);
		String groupSerialNumber = parameter.get("groupSN").toString();

		List<BidCosGroupMember> assignedGroupMembers = new ArrayList<BidCosGroupMember>();
		// The first three characters of the serial number are skipped and the rest must be decimal
		// digits, e.g. "XXX0042" gives 42. A shorter or non-numeric value throws.
		IGroup group = groupAdministrationService.getGroup(Integer.parseInt(groupSerialNumber.substring(3)));
		if (group != null) {
			for (GroupMember groupMember : group.getGroupMembers()) {
				assignedGroupMembers.add(new BidCosGroupMember(groupMember.getLabel(), groupMember.getId(), groupMember.getGroupMemberType().getId()));
			}
		}
		Collections.sort(assignedGroupMembers, new BidCosGroupMemberComparator());

		// Plain JSON array, sorted by BidCosGroupMemberComparator. An unknown group gives an empty
		// array.
		return gson.toJson(assignedGroupMembers);
	}

	/**
	 * Is called via an AJAX call triggered by the JavaScript part of the
	 * WebUI to save a group.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            All the data from the webui.
	 * @return A JSON answer containing the id of the saved group.
	 */
	public String save(String sid, String bodyParams) {

		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}
		log.debug("GROUP: save called {}", bodyParams);
		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);
		int groupId = (int) Double.parseDouble(parameter.get("groupId").toString());
		String groupNameParameter = parameter.get("groupName").toString();
		String groupDeviceNameParameter = parameter.get("groupDeviceName").toString();
		try {

			// If decoding fails, the error is only logged and the raw, still encoded name is used.
			// A '+' in the input becomes a space.
			groupNameParameter = URLDecoder.decode(groupNameParameter, "ISO-8859-1");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			log.error("The group name could not be decoded", e);

		}
		try {
			// Same fallback as for the group name: the undecoded value is kept on failure.
			groupDeviceNameParameter = URLDecoder.decode(groupDeviceNameParameter, "ISO-8859-1");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			log.error("The group device name could not be decoded", e);

		}
		String groupTypeParameter = parameter.get("groupTypeId").toString();
		// Gson gives JSON booleans as Boolean, whose toString is "true" or "false". parseBoolean
		// treats any other text, e.g. "1" or "yes", as false.
		boolean isNewGroup = Boolean.parseBoolean(parameter.get("isNewGroup").toString());
		boolean forbidSingleOperation = Boolean.parseBoolean(parameter.get("forbidSingleOperation").toString());

		GroupType selectedGroupType = getGroupTypeFromID(groupTypeParameter);

		IGroup group = null;
		if (isNewGroup) {
			HashMap<String, Object> propertyMap = new HashMap<String, Object>();
			propertyMap.put("NAME", groupNameParameter);
			propertyMap.put("FORBID_SINGLE_OPERATION", forbidSingleOperation);
			propertyMap.put("GROUP_DEVICE_NAME", groupDeviceNameParameter);
			group = groupAdministrationService.createGroup(selectedGroupType, propertyMap);
		} else {
			group = groupAdministrationService.getGroup(groupId);

			// The group type is only replaced when its id differs from the selected one.
			if (!group.getGroupDefinition().getGroupType().getId().equals(selectedGroupType.getId())) {
				group.getGroupDefinition().setGroupType(selectedGroupType);

			}
			// Each helper writes the group's properties through editGroupProperties on its own, so
			// an edit of an existing group stores them three times.
			changeNameOfGroup(groupNameParameter, group);
			changeForbidSingleOperation(forbidSingleOperation, group);
			changeGroupDeviceName(groupDeviceNameParameter, group);
		}
		// The value is read again as JSON from its string form, so a client may send the ids as a
		// string holding a JSON array.
		String assignedDevicesIdParameter = parameter.get("assignedDevicesIds").toString();
		@SuppressWarnings("unchecked")
		List<String> assignedDevicesIds = gson.fromJson(assignedDevicesIdParameter, List.class);

		// Members are set only after the group exists, so a new group uses the id returned by
		// createGroup, not the groupId parameter.
		groupAdministrationService.setGroupMembersOfGroup(assignedDevicesIds, group.getId());

		return JsonResponseFactory.getInstance().getValidResponse(String.valueOf(group.getId())).toJson();
	}

	/**
	 * Is called via an AJAX call triggered by the JavaScript part of the
	 * WebUI to open a group.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            All the data from the webui.
	 * @return A JSON answer with the GroupEditPage for the group.
	 */
	public String edit(String sid, String bodyParams) {

		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}

		log.debug("GROUP: edit called {}", bodyParams);

		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);
		int groupId = (int) Double.parseDouble(parameter.get("groupId").toString());
		String groupDeviceName = parameter.get("groupDeviceName").toString();

		IGroup group = groupAdministrationService.getGroup(groupId);

		changeGroupDeviceName(groupDeviceName, group);

		Group groupDto = new Group(group);
		List<GroupMember> allAssignableGroupMembers = new LinkedList<GroupMember>();
		List<GroupMember> allLeftoverGroupMembers = new LinkedList<GroupMember>();
		Map<GroupMember, IAssignmentInfo> suitableGroupMembersWithAssignmentInfo = groupAdministrationService.getSuitableGroupMembersWithAssignmentInfo(groupId);
		for (GroupMember groupMember : suitableGroupMembersWithAssignmentInfo.keySet()) {
			IAssignmentInfo groupMemberAssignmentInfo = suitableGroupMembersWithAssignmentInfo.get(groupMember);

			// Members that can join an existing group become assignable. The others become
			// leftover, except members already in this group.
			if (groupMemberAssignmentInfo.isAssignableToExistingGroup()) {
				allAssignableGroupMembers.add(groupMember);
			} else if (!groupMemberAssignmentInfo.isAssignableToExistingGroup() && !group.getGroupMembers().contains(groupMember)) {
				allLeftoverGroupMembers.add(groupMember);
			}
		}

		return JsonResponseFactory.getInstance()
				.getValidResponse(
						new GroupEditPage().post(false, groupDto, groupAdministrationService.getAllGroupTypes(), allAssignableGroupMembers, allLeftoverGroupMembers, false, ""))
				.toJson();

	}

	/**
	 * Is called via an AJAX call triggered by the JavaScript part of the
	 * WebUI to administrate a new device for a specific group.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            A Map with following parameter: "serialNumber", "groupId"
	 *            and "regaID".
	 * @return respond with the GroupEditPage and the possible group members
	 *         to add.
	 */
	public String addDevice(String sid, String bodyParams) {

		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}
		log.debug("GROUP: addDevice called {}", bodyParams);
		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);

		// All three keys are required. Otherwise error code "43" is returned.
		if (parameter.containsKey("serialNumber") && parameter.containsKey("groupId") && parameter.containsKey("regaID")) {
			int groupId = (int) Double.parseDouble(parameter.get("groupId").toString());
			String serialNumber = parameter.get("serialNumber").toString();
			String regaId = parameter.get("regaID").toString();

			IGroup group = groupAdministrationService.getGroup(groupId);
			List<GroupMember> possibleDevices = groupAdministrationService.getAllAssignableGroupMembers(group.getGroupDefinition().getGroupType());
			List<GroupMember> possibleDevicesWithoutGroupDevice = new LinkedList<GroupMember>();
			List<GroupMember> groupMembers = new LinkedList<GroupMember>();
			for (GroupMember possibleDevice : possibleDevices) {
				// When an assignable member has the requested serial number, the group's current
				// members plus that device form the member list. If none matches, the page gets a
				// group with no members.
				if (serialNumber.equals(possibleDevice.getId())) {
					for (GroupMember groupMember : group.getGroupMembers()) {
						groupMembers.add(groupMember);
					}
					groupMembers.add(possibleDevice);

				} else {
					possibleDevicesWithoutGroupDevice.add(possibleDevice);
				}
			}

			// The DTO is built from the edited member list, not from the stored group, so the new
			// device shows as a member before saving.
			Group groupDto = new Group(groupId, group.getName(), groupMembers, group.getGroupDefinition().getGroupType());

			return JsonResponseFactory
					.getInstance()
					.getValidResponse(
							new GroupEditPage().post(groupDto, false, possibleDevicesWithoutGroupDevice, groupAdministrationService.getAllGroupTypes(), groupAdministrationService
									.getAllSuitableGroupMembers(group.getGroupDefinition().getGroupType()), true, regaId)).toJson();

		}
		return JsonResponseFactory.getInstance().getInvalidResponse("43", "no valid serialNumber").toJson();

	}

	/**
	 * Is called via an AJAX call triggered by the JavaScript part of the
	 * WebUI to open a new group.
	 * 
	 * @param sid
	 *            The session id.
	 * @return A JSON answer with the GroupEditPage for the new group.
	 */
	public String create(String sid) {
		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}
		log.debug("GROUP: create called");

		// Id 0 is passed for a group that has not been saved yet.
		int groupId = 0;
		GroupDefinition definition = new GroupDefinition();
		List<GroupType> allGroupTypes = groupAdministrationService.getAllGroupTypes();
		// With no group types there is nothing to preselect, so error code "44" is returned.
		if (allGroupTypes.size() == 0) {
			return JsonResponseFactory.getInstance().getInvalidResponse("44", "errorNoGroupDefinitions").toJson();
		}
		// The first group type is the default selection for the new group.
		definition.setGroupType(allGroupTypes.get(0));

		Group groupDto = new Group(groupId, "", new LinkedList<GroupMember>(), definition.getGroupType());

		List<GroupMember> allAssignableGroupMembers = new LinkedList<GroupMember>();
		List<GroupMember> allLeftoverGroupMembers = new LinkedList<GroupMember>();
		Map<GroupMember, IAssignmentInfo> suitableGroupMembersWithAssignmentInfo = groupAdministrationService.getSuitableGroupMembersWithAssignmentInfo(definition.getGroupType());
		for (GroupMember groupMember : suitableGroupMembersWithAssignmentInfo.keySet()) {
			IAssignmentInfo groupMemberAssignmentInfo = suitableGroupMembersWithAssignmentInfo.get(groupMember);
			// For a new group, members split by isAssignableToNewGroup only. None are excluded,
			// because the group has no members yet.
			if (groupMemberAssignmentInfo.isAssignableToNewGroup()) {
				allAssignableGroupMembers.add(groupMember);
			} else if (!groupMemberAssignmentInfo.isAssignableToNewGroup()) {
				allLeftoverGroupMembers.add(groupMember);
			}
		}

		return JsonResponseFactory
				.getInstance()
				.getValidResponse(
						new GroupEditPage().post(true, groupDto, allGroupTypes, allAssignableGroupMembers, allLeftoverGroupMembers, false, ""))
				.toJson();
	}

	/**
	 * Is called via an AJAX call triggered by the JavaScript part of the
	 * WebUI to open a new group that already contains a specific group
	 * member, using the first group type the member can be assigned to.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            A Map with following parameter: "serialNumber" and
	 *            "regaID".
	 * @return A JSON answer with the GroupEditPage for the new group.
	 */
	public String createGroupWithGroupMember(String sid, String bodyParams) {
		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}
		log.debug("GROUP: createGroupWithGroupMember called {}", bodyParams);
		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);

		if (parameter.containsKey("serialNumber") && parameter.containsKey("regaID")) {
			String serialNumber = parameter.get("serialNumber").toString();
			String regaId = parameter.get("regaID").toString();
			// Only group types this serial number can be assigned to are offered, and the first
			// one is preselected.
			List<GroupType> allPossibleGroupTypes = groupAdministrationService.getAllAssignableGroupTypes(serialNumber);
			if (allPossibleGroupTypes.size() == 0) {
				return JsonResponseFactory.getInstance().getInvalidResponse("44", "errorNoGroupDefinitions").toJson();
			}

			GroupDefinition definition = new GroupDefinition();
			definition.setGroupType(allPossibleGroupTypes.get(0));

			Group groupDto = new Group(0, "", new LinkedList<GroupMember>(), definition.getGroupType());

			List<GroupMember> allAssignableGroupMembers = new LinkedList<GroupMember>();
			List<GroupMember> allLeftoverGroupMembers = new LinkedList<GroupMember>();
			Map<GroupMember, IAssignmentInfo> suitableGroupMembersWithAssignmentInfo = groupAdministrationService.getSuitableGroupMembersWithAssignmentInfo(definition.getGroupType());
			for (GroupMember groupMember : suitableGroupMembersWithAssignmentInfo.keySet()) {
				IAssignmentInfo groupMemberAssignmentInfo = suitableGroupMembersWithAssignmentInfo.get(groupMember);
				// The member with the requested serial number is put into the group right away and
				// is not listed as assignable or leftover.
				if (groupMember.getId().equals(serialNumber)) {
					groupDto.addGroupMember(groupMember);
				} else if (groupMemberAssignmentInfo.isAssignableToNewGroup()) {
					allAssignableGroupMembers.add(groupMember);
				} else if (!groupMemberAssignmentInfo.isAssignableToNewGroup() && !groupDto.getGroupMembers().contains(groupMember)) {
					allLeftoverGroupMembers.add(groupMember);
				}
			}

			return JsonResponseFactory
					.getInstance()
					.getValidResponse(
							new GroupEditPage().post(true, groupDto, allPossibleGroupTypes, allAssignableGroupMembers, allLeftoverGroupMembers, true, regaId)).toJson();

		}
		// Both serialNumber and regaID are required. Otherwise error code "43" is returned.
		return JsonResponseFactory.getInstance().getInvalidResponse("43", "some parameters are wrong").toJson();
	}

	/**
	 * Is called via an AJAX call triggered by the JavaScript part of the
	 * WebUI to view the group list page. It just opens the GroupListPage.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            Passed on to the group list page.
	 * @return The view for the group list.
	 */
	public String list(String sid, String bodyParams) {

		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			// This endpoint returns HTML, so an expired session gets a page with a link to the
			// start page instead of a JSON error. The ${...} placeholders are filled in by
			// translatePage.
			return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
		}
		log.debug("GROUP: list called {}", bodyParams);
		return new GroupListPage().groupList(bodyParams);
	}

	/**
	 * Get the possible groups that the group member can transfer to and
	 * show the webpage (GroupChooseDialog.ftl) with the possible groups.
	 * This returns the html for the webpage.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            For an AJAX Call, here the serial number and the rega id
	 *            of the device can be found.
	 * @return The view for GroupChooseDialog.ftl in HTML.
	 */
	public String listPossibleGroups(String sid, String bodyParams) {
		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			// The HTML dialogs return an empty string for an expired session or missing
			// parameters.
			return "";
		}
		log.debug("GROUP: listPossibleGroups called {}", bodyParams);
		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);

		if (parameter.containsKey("serialNumber") && parameter.containsKey("regaID")) {
			String serialNumber = parameter.get("serialNumber").toString();
			String regaID = parameter.get("regaID").toString();
			List<IGroup> allPossibleGroups = groupAdministrationService.getAllAssignableGroups(serialNumber);

			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("possibleGroupsList", allPossibleGroups);
			dataMap.put("serialNumber", serialNumber);
			dataMap.put("regaID", regaID);

			WebUIDetailPage webUIDetailPage = new WebUIDetailPage("GroupChooseDialog", null, "GroupChooseDialog.ftl");

			return webUIDetailPage.toHTML(dataMap);
		}
		return "";
	}

	/**
	 * Get the devices of the selected group and show the webpage
	 * (GroupConfigureDialog.ftl) with the devices of the selected group.
	 * This returns the html for the webpage.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            For an AJAX Call, here the serial number of the virtual
	 *            device can be found.
	 * @return The view for GroupConfigureDialog.ftl in HTML.
	 */
	public String configureDevices(String sid, String bodyParams) {
		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return "";
		}
		log.debug("GROUP: configureDevices called {}", bodyParams);
		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);

		if (parameter.containsKey("virtualDeviceSerialNumber")) {
			String virtualDeviceSerialNumber = parameter.get("virtualDeviceSerialNumber").toString();
			int groupId = getGroupIdFromVirtualDeviceSerialNumber(virtualDeviceSerialNumber);
			IGroup group = groupAdministrationService.getGroup(groupId);
			// An unknown group id renders nothing.
			if (group == null) {
				return "";
			}
			List<GroupMember> groupMembers = group.getGroupMembers();

			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("devicesList", groupMembers);

			WebUIDetailPage webUIDetailPage = new WebUIDetailPage("GroupConfigureDialog", null, "GroupConfigureDialog.ftl");

			return webUIDetailPage.toHTML(dataMap);

		}
		return "";
	}

	private int getGroupIdFromVirtualDeviceSerialNumber(String virtualDeviceSerialNumber) {
		// Same rule as for groupSN: skip three characters and parse the rest, so "XXX0042" gives
		// group 42. Bad input throws.
		return Integer.parseInt(virtualDeviceSerialNumber.substring(3));
	}

	/**
	 * Checks for each serial number whether the group member can be
	 * assigned to an existing or to a new group.
	 * 
	 * @param sid
	 *            The session id.
	 * @param bodyParams
	 *            A Map with following parameter: "serialNumbers"
	 * @return For each serialNumber the assignment info in JSON format.
	 */
	public String checkGroupAssignment(String sid, String bodyParams) {
		if (!SessionVerifier.getInstance().isSessionAlive(sid)) {
			return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
		}
		log.debug("GROUP: checkGroupAssignment called {}", bodyParams);
		@SuppressWarnings("rawtypes")
		Map parameter = gson.fromJson(bodyParams, Map.class);

		if (parameter.containsKey("serialNumbers")) {

			GroupAssignmentsDto groupAssignments = new GroupAssignmentsDto();

			// The list is read again as JSON from its string form, as for assignedDevicesIds in
			// save.
			String serialNumbersObject = parameter.get("serialNumbers").toString();
			@SuppressWarnings("unchecked")
			List<String> serialNumbers = gson.fromJson(serialNumbersObject, List.class);

			Map<String, IAssignmentInfo> assignmentInfos = groupAdministrationService.getAssignmentInfos(serialNumbers);

			for (String serialNumber : serialNumbers) {
				// Serial numbers without assignment info are reported as assignable neither to an
				// existing nor to a new group.
				if (assignmentInfos.containsKey(serialNumber)) {
					IAssignmentInfo assignmentInfo = assignmentInfos.get(serialNumber);
					groupAssignments.addGroupAssignment(new GroupAssignmentDto(serialNumber, assignmentInfo.isAssignableToExistingGroup(), assignmentInfo.isAssignableToNewGroup()));
				} else {
					groupAssignments.addGroupAssignment(new GroupAssignmentDto(serialNumber, false, false));
				}
			}

			return JsonResponseFactory.getInstance().getValidResponse(gson.toJson(groupAssignments)).toJson();
		}

		return JsonResponseFactory.getInstance().getInvalidResponse("43", "no valid serialNumber").toJson();
	}

	/**
	 * The property map is read from the group, changed, set back and then stored through the
	 * service.
	 */
	private void changeNameOfGroup(String groupName, IGroup group) {
		log.debug("changeNameOfGroup: " + groupName);

		HashMap<String, Object> propertyMap = group.getProperties();
		propertyMap.put("NAME", groupName);
		group.setProperties(propertyMap);
		groupAdministrationService.editGroupProperties(group);
	}

	private void changeForbidSingleOperation(boolean value, IGroup group) {
		log.debug("changeForbidSingleOperation: " + value);

		HashMap<String, Object> propertyMap = group.getProperties();
		propertyMap.put("FORBID_SINGLE_OPERATION", value);
		group.setProperties(propertyMap);
		groupAdministrationService.editGroupProperties(group);
	}

	private void changeGroupDeviceName(String groupDeviceName, IGroup group) {
		log.debug("changeGroupDeviceName: " + groupDeviceName);

		HashMap<String, Object> propertyMap = group.getProperties();
		propertyMap.put("GROUP_DEVICE_NAME", groupDeviceName);
		group.setProperties(propertyMap);
		groupAdministrationService.editGroupProperties(group);
	}

	/**
	 * Returns null if no group type has this id. Callers pass the result on unchanged.
	 */
	private GroupType getGroupTypeFromID(String groupTypeParameter) {
		List<GroupType> groupTypes = groupAdministrationService.getAllGroupTypes();

		GroupType selectedGroupType = null;
		for (GroupType groupType : groupTypes) {
			if (groupType.getId().equals(groupTypeParameter)) {
				selectedGroupType = groupType;
				break;
			}
		}
		return selectedGroupType;
	}

}
