/*
 * Holds one registry of group services and of groups keyed by numeric id, and mirrors each group
 * to the persistence address on the Vert.x event bus once init has supplied a Vertx. Registering a
 * service reads all persisted groups, rebuilds those of that service and hands them to its
 * propagation service. Create, delete, membership and property changes update memory under the
 * instance lock and send a write or delete command; create, delete and membership changes then
 * call the propagation service outside the lock. Member queries combine each service's member
 * provider with the allowed member types and maximum counts of the group definitions, and with
 * whether a member already sits in any group.
 */
package de.eq3.lib.groupadministration;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the groups of all registered group services, their members and assignments. The groups are persisted
 * over "Group.Persistence.Command": "write" stores the fields of a group under its serial number, "delete"
 * removes it, "read" without a group id answers all stored groups.
 */
public class GroupAdministrationService {

	/**
	 * Event bus address of every read, write and delete command sent here.
	 */
	public static final String PERSISTENCE_ADDRESS = "Group.Persistence.Command";

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(GroupAdministrationService.class);

	/**
	 * Created lazily by getInstance; the package-private constructor still lets code of this
	 * package build further instances.
	 */
	private static GroupAdministrationService instance;

	/**
	 * Insertion order is registration order, so where several services list a group type, the
	 * first registered one is chosen.
	 */
	private final Map<String, IGroupService> groupServices = new LinkedHashMap<>();
	/**
	 * Sorted by id, so lastKey in createGroup is the highest id in memory.
	 */
	private final Map<Integer, ServiceGroup> groups = new TreeMap<>();
	/**
	 * Highest id of any persisted entry, of every service, so a new id never repeats an id that is
	 * still in the file.
	 */
	private int highestStoredId;
	/**
	 * Null until init; while null, nothing is read, written or deleted on the event bus.
	 */
	private Vertx vertx;

	GroupAdministrationService() {
	}

	public static synchronized GroupAdministrationService getInstance() {
		if (instance == null) {
			instance = new GroupAdministrationService();
		}
		return instance;
	}

	/**
	 * @return the serial number of the group and of its virtual device, "INT" and the id in seven digits
	 */
	public static String getGroupSerialNumber(int groupId) {
		// Example: 42 gives "INT0000042". readGroups parses the text after the three-character
		// prefix back into the id.
		return String.format("INT%07d", groupId);
	}

	/**
	 * Persists the groups over the event bus of this Vert.x from now on.
	 */
	public synchronized void init(Vertx vertx) {
		this.vertx = vertx;
	}

	/**
	 * Registers a group service, reads its persisted groups and hands them to its propagation service.
	 *
	 * @return completes when the persisted groups of the service are known
	 */
	public Future<Void> registerGroupService(IGroupService groupService) {
		synchronized (this) {
			groupServices.put(groupService.getServiceId(), groupService);
		}
		Promise<Void> promise = Promise.promise();
		// Without a Vertx the service gets an empty list, and the future completes at once.
		if (vertx == null) {
			groupService.getGroupPropagationService().propagateExistingGroups(new ArrayList<>());
			promise.complete();
			return promise.future();
		}
		// The service is registered before this request, so until the reply arrives its groups are
		// missing from memory while its types already show in queries.
		vertx.eventBus().<JsonObject>request(PERSISTENCE_ADDRESS, new JsonObject().put("command", "read"), reply -> {
			List<IGroup> serviceGroups = new ArrayList<>();
			if (reply.succeeded()) {
				serviceGroups = readGroups(groupService, reply.result());
			} else {
				logger.error("The groups of service {} could not be read: {}", groupService.getServiceId(), reply.cause().getMessage());
			}
			// Called on failure too, with an empty list, and before the future is completed or
			// failed.
			groupService.getGroupPropagationService().propagateExistingGroups(serviceGroups);
			if (reply.succeeded()) {
				promise.complete();
			} else {
				promise.fail(reply.cause());
			}
		});
		return promise.future();
	}

	private synchronized List<IGroup> readGroups(IGroupService groupService, Message<JsonObject> reply) {
		List<IGroup> serviceGroups = new ArrayList<>();
		JsonArray stored = reply.body().getJsonArray("groups", new JsonArray());
		for (int i = 0; i < stored.size(); i++) {
			JsonObject entry = stored.getJsonObject(i);
			// Runs before the service filter, so entries of other services raise highestStoredId
			// as well. Example: "INT0000007" gives 7.
			highestStoredId = Math.max(highestStoredId, Integer.parseInt(entry.getString("group.id").substring(3)));
			if (!groupService.getServiceId().equals(entry.getString("group.service"))) {
				continue;
			}
			// Types are matched by id among this service's definitions; an entry of an unknown
			// type is skipped and stays only in the file.
			GroupDefinition definition = getGroupDefinition(groupService, entry.getString("group.type"));
			if (definition == null) {
				logger.warn("Group {} has the unknown type {}", entry.getString("group.id"), entry.getString("group.type"));
				continue;
			}
			int id = Integer.parseInt(entry.getString("group.id").substring(3));
			ServiceGroup group = new ServiceGroup(id, groupService.getServiceId(), copy(definition),
					new HashMap<>(entry.getJsonObject("group.properties", new JsonObject()).getMap()));
			JsonArray members = entry.getJsonArray("group.members", new JsonArray());
			for (int m = 0; m < members.size(); m++) {
				JsonObject member = members.getJsonObject(m);
				// Members are rebuilt from their id and type only.
				group.members.add(new GroupMember(new GroupMemberType(member.getString("type")), member.getString("id")));
			}
			// Replaces any group with the same id already in memory.
			groups.put(id, group);
			serviceGroups.add(group);
		}
		logger.info("{} groups of service {} read", serviceGroups.size(), groupService.getServiceId());
		return serviceGroups;
	}

	public synchronized IGroup getGroup(int groupId) {
		return groups.get(groupId);
	}

	public synchronized List<IGroup> getAllGroups() {
		return new ArrayList<>(groups.values());
	}

	public synchronized List<GroupType> getAllGroupTypes() {
		List<GroupType> groupTypes = new ArrayList<>();
		for (IGroupService groupService : groupServices.values()) {
			groupTypes.addAll(groupService.getGroupDefinitionProvider().getAllPossibleGroupTypes());
		}
		return groupTypes;
	}

	/**
	 * Creates a group of the type with the properties, persists it and propagates it.
	 */
	public IGroup createGroup(GroupType groupType, HashMap<String, Object> properties) {
		ServiceGroup group;
		IGroupService groupService;
		synchronized (this) {
			groupService = getGroupService(groupType);
			if (groupService == null) {
				throw new IllegalArgumentException("No group service knows the group type " + groupType);
			}
			// One above both the highest id in memory and the highest persisted id. Example:
			// groups 1 and 3 in memory and highestStoredId 5 give 6; with no groups and nothing
			// stored, 1.
			int id = Math.max(groups.isEmpty() ? 0 : ((TreeMap<Integer, ServiceGroup>) groups).lastKey(), highestStoredId) + 1;
			group = new ServiceGroup(id, groupService.getServiceId(), copy(getGroupDefinition(groupService, groupType.getId())), new HashMap<>(properties));
			groups.put(id, group);
			// Sent while the lock is held, so the command carries the state just built.
			persist(group);
		}
		logger.info("Group {} created: {}", group.getId(), group.getName());
		// Propagation runs outside the lock, so other threads can use this service while the
		// propagation service works.
		groupService.getGroupPropagationService().propagateNewGroup(group);
		return group;
	}

	public void deleteGroup(int groupId) {
		ServiceGroup group;
		synchronized (this) {
			group = groups.remove(groupId);
			if (group == null) {
				return;
			}
			if (vertx != null) {
				// Only sent, no reply is awaited, so a failed removal from the file is not seen
				// here.
				vertx.eventBus().send(PERSISTENCE_ADDRESS, new JsonObject().put("command", "delete").put("group.id", getGroupSerialNumber(groupId)));
			}
		}
		logger.info("Group {} deleted", groupId);
		// A group whose service is not registered is removed without propagation.
		IGroupService groupService = groupServices.get(group.serviceId);
		if (groupService != null) {
			groupService.getGroupPropagationService().propagateGroupDeleted(group);
		}
	}

	/**
	 * Persists the changed properties of the group.
	 */
	public synchronized void editGroupProperties(IGroup group) {
		// persist writes the properties of the held group with the same id, so changes must have
		// been set on that object, for example one taken from getGroup.
		ServiceGroup serviceGroup = groups.get(group.getId());
		if (serviceGroup != null) {
			persist(serviceGroup);
		}
	}

	/**
	 * Makes the members with the ids the members of the group: removed and added members are propagated.
	 */
	public void setGroupMembersOfGroup(List<String> groupMemberIds, int groupId) {
		ServiceGroup group;
		IGroupService groupService;
		List<GroupMember> newMembers = new ArrayList<>();
		synchronized (this) {
			group = groups.get(groupId);
			if (group == null) {
				throw new IllegalArgumentException("Unknown group " + groupId);
			}
			groupService = groupServices.get(group.serviceId);
			// Ids are checked in the given order, so beyond a type's maximum count the earlier ids
			// win; unknown or refused ids are logged, a repeated id is dropped silently.
			for (String id : groupMemberIds) {
				GroupMember member = findMember(group, groupService, id, newMembers);
				if (member == null) {
					logger.warn("Group member {} is unknown, not free or one too many of its type, not added to group {}", id, groupId);
				} else if (!newMembers.contains(member)) {
					newMembers.add(member);
				}
			}
		}
		IGroupPropagationService propagation = groupService.getGroupPropagationService();
		// Example: old members A and B, new list B and C give removed A and added C. Removals are
		// propagated first, then the new list is stored and persisted, then additions, then one
		// members-changed call if anything differed.
		List<GroupMember> removed = new ArrayList<>(group.getGroupMembers());
		removed.removeAll(newMembers);
		List<GroupMember> added = new ArrayList<>(newMembers);
		added.removeAll(group.getGroupMembers());
		for (GroupMember member : removed) {
			propagation.propagateGroupMemberRemoved(group, member);
		}
		synchronized (this) {
			// The member list is replaced in place under the lock, since ServiceGroup's list is
			// final.
			group.members.clear();
			group.members.addAll(newMembers);
			persist(group);
		}
		for (GroupMember member : added) {
			propagation.propagateGroupMemberAdded(group, member);
		}
		if (!removed.isEmpty() || !added.isEmpty()) {
			propagation.propagateGroupMembersChanged(group);
		}
	}

	/**
	 * @return the member of the group or the free member with the id, null if there is none or if the members
	 *         chosen so far have the type's maximum count already
	 */
	private GroupMember findMember(ServiceGroup group, IGroupService groupService, String id, List<GroupMember> chosen) {
		// A current member of the group is accepted even though it sits in a group; any other id
		// must be a free member, available, assignable and in no group.
		GroupMember found = null;
		for (GroupMember member : group.members) {
			if (member.getId().equals(id)) {
				found = member;
			}
		}
		if (found == null && groupService != null) {
			found = getFreeMember(groupService, id);
		}
		// A member whose type the group's own definition does not allow gives null.
		AllowedGroupMemberTypeDefinition allowed = found == null ? null : group.getGroupDefinition().getAllowedGroupMemberTypeDefinition(found.getGroupMemberType());
		if (allowed == null) {
			return null;
		}
		int count = 0;
		for (GroupMember member : chosen) {
			if (member.getGroupMemberType().equals(found.getGroupMemberType())) {
				count++;
			}
		}
		// Example: maximum count 2 with two chosen members of that type already gives null for a
		// third.
		return count < allowed.getMaxCount() ? found : null;
	}

	/**
	 * @return the available members whose type the group type allows
	 */
	public synchronized List<GroupMember> getAllSuitableGroupMembers(GroupType groupType) {
		IGroupService groupService = getGroupService(groupType);
		if (groupService == null) {
			return new ArrayList<>();
		}
		// Only members whose type the definition allows, without repeats.
		return filterSuitable(groupService.getGroupMemberProvider().getAllAvailableGroupMembers(), getGroupDefinition(groupService, groupType.getId()));
	}

	/**
	 * @return the suitable members that are not linked elsewhere and not member of a group yet
	 */
	public synchronized List<GroupMember> getAllAssignableGroupMembers(GroupType groupType) {
		IGroupService groupService = getGroupService(groupType);
		if (groupService == null) {
			return new ArrayList<>();
		}
		List<GroupMember> members = filterSuitable(groupService.getGroupMemberProvider().getAllAvailableAndAssignableGroupMembers(),
				getGroupDefinition(groupService, groupType.getId()));
		// Drops members already in any group of any service.
		members.removeIf(this::isInAnyGroup);
		return members;
	}

	public synchronized Map<GroupMember, IAssignmentInfo> getSuitableGroupMembersWithAssignmentInfo(GroupType groupType) {
		return getSuitableGroupMembersWithAssignmentInfo(groupType, null);
	}

	public synchronized Map<GroupMember, IAssignmentInfo> getSuitableGroupMembersWithAssignmentInfo(int groupId) {
		ServiceGroup group = groups.get(groupId);
		if (group == null) {
			return new LinkedHashMap<>();
		}
		return getSuitableGroupMembersWithAssignmentInfo(group.getGroupType(), group);
	}

	private Map<GroupMember, IAssignmentInfo> getSuitableGroupMembersWithAssignmentInfo(GroupType groupType, ServiceGroup group) {
		Map<GroupMember, IAssignmentInfo> result = new LinkedHashMap<>();
		// free means assignable and in no group; toExisting also needs room in the given group and
		// is false when no group is given.
		List<GroupMember> assignable = getAllAssignableGroupMembers(groupType);
		for (GroupMember member : getAllSuitableGroupMembers(groupType)) {
			boolean free = assignable.contains(member);
			boolean toExisting = group != null && free && hasRoomFor(group, member);
			result.put(member, new AssignmentInfo(toExisting, free));
		}
		return result;
	}

	/**
	 * @return the group types that a new group with the member may have
	 */
	public synchronized List<GroupType> getAllAssignableGroupTypes(String groupMemberId) {
		List<GroupType> groupTypes = new ArrayList<>();
		for (IGroupService groupService : groupServices.values()) {
			// Only a member that is free in this service makes its group types count.
			GroupMember member = getFreeMember(groupService, groupMemberId);
			if (member == null) {
				continue;
			}
			for (GroupDefinition definition : groupService.getGroupDefinitionProvider().getAllGroupDefinitions()) {
				if (definition.getAllowedGroupMemberTypeDefinition(member.getGroupMemberType()) != null) {
					groupTypes.add(definition.getGroupType());
				}
			}
		}
		return groupTypes;
	}

	/**
	 * @return the existing groups the member may join
	 */
	public synchronized List<IGroup> getAllAssignableGroups(String groupMemberId) {
		List<IGroup> result = new ArrayList<>();
		for (ServiceGroup group : groups.values()) {
			IGroupService groupService = groupServices.get(group.serviceId);
			GroupMember member = groupService == null ? null : getFreeMember(groupService, groupMemberId);
			// hasRoomFor counts the group's current members of the member's type against the
			// maximum.
			if (member != null && hasRoomFor(group, member)) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * @return for each known member id whether it can join an existing or a new group
	 */
	public synchronized Map<String, IAssignmentInfo> getAssignmentInfos(List<String> groupMemberIds) {
		Map<String, IAssignmentInfo> result = new HashMap<>();
		for (String id : groupMemberIds) {
			boolean known = false;
			for (IGroupService groupService : groupServices.values()) {
				// An id is known when any service's provider has it available; unknown ids get no
				// entry.
				if (groupService.getGroupMemberProvider().getAvailableGroupMember(id) != null) {
					known = true;
				}
			}
			if (known) {
				// First flag: some existing group has room; second: some group type allows a new
				// group with it.
				result.put(id, new AssignmentInfo(!getAllAssignableGroups(id).isEmpty(), !getAllAssignableGroupTypes(id).isEmpty()));
			}
		}
		return result;
	}

	/**
	 * Free means available and assignable in the provider and not in any group of this registry.
	 */
	private GroupMember getFreeMember(IGroupService groupService, String groupMemberId) {
		GroupMember member = groupService.getGroupMemberProvider().getAvailableAndAssignableGroupMember(groupMemberId);
		if (member == null || isInAnyGroup(member)) {
			return null;
		}
		return member;
	}

	private boolean hasRoomFor(ServiceGroup group, GroupMember member) {
		AllowedGroupMemberTypeDefinition allowed = group.getGroupDefinition().getAllowedGroupMemberTypeDefinition(member.getGroupMemberType());
		if (allowed == null) {
			return false;
		}
		int count = 0;
		for (GroupMember groupMember : group.members) {
			if (groupMember.getGroupMemberType().equals(member.getGroupMemberType())) {
				count++;
			}
		}
		return count < allowed.getMaxCount();
	}

	private boolean isInAnyGroup(GroupMember member) {
		for (ServiceGroup group : groups.values()) {
			// Compares with GroupMember.equals across every group of every service.
			if (group.members.contains(member)) {
				return true;
			}
		}
		return false;
	}

	private static List<GroupMember> filterSuitable(List<GroupMember> members, GroupDefinition definition) {
		List<GroupMember> result = new ArrayList<>();
		for (GroupMember member : members) {
			// A null definition gives an empty list.
			if (definition != null && definition.getAllowedGroupMemberTypeDefinition(member.getGroupMemberType()) != null && !result.contains(member)) {
				result.add(member);
			}
		}
		return result;
	}

	private IGroupService getGroupService(GroupType groupType) {
		if (groupType == null) {
			return null;
		}
		for (IGroupService groupService : groupServices.values()) {
			// First match in registration order.
			if (groupService.getGroupDefinitionProvider().getAllPossibleGroupTypes().contains(groupType)) {
				return groupService;
			}
		}
		return null;
	}

	private static GroupDefinition getGroupDefinition(IGroupService groupService, String groupTypeId) {
		for (GroupDefinition definition : groupService.getGroupDefinitionProvider().getAllGroupDefinitions()) {
			if (definition.getGroupType().getId().equals(groupTypeId)) {
				return definition;
			}
		}
		return null;
	}

	/** Each group has its own definition: the WebUI may change the type of one group. */
	private static GroupDefinition copy(GroupDefinition definition) {
		GroupDefinition copy = new GroupDefinition();
		copy.setGroupType(definition.getGroupType());
		copy.setAllowedGroupMemberTypeDefinitions(definition.getAllowedGroupMemberTypeDefinitions());
		return copy;
	}

	private void persist(ServiceGroup group) {
		// Without a Vertx groups live only in memory.
		if (vertx == null) {
			return;
		}
		JsonArray members = new JsonArray();
		for (GroupMember member : group.members) {
			members.add(new JsonObject().put("id", member.getId()).put("type", member.getGroupMemberType().getId()));
		}
		JsonObject command = new JsonObject();
		command.put("command", "write");
		command.put("group.id", getGroupSerialNumber(group.getId()));
		command.put("group.service", group.serviceId);
		command.put("group.type", group.getGroupType().getId());
		// A fresh map is wrapped, so later property changes of the group do not alter the sent
		// command.
		command.put("group.properties", new JsonObject(new HashMap<>(group.properties)));
		command.put("group.members", members);
		// Only sent, no reply is awaited, so a 500 from a failed file write is not seen here.
		vertx.eventBus().send(PERSISTENCE_ADDRESS, command);
	}

	private static class AssignmentInfo implements IAssignmentInfo {

		private final boolean assignableToExistingGroup;
		private final boolean assignableToNewGroup;

		AssignmentInfo(boolean assignableToExistingGroup, boolean assignableToNewGroup) {
			this.assignableToExistingGroup = assignableToExistingGroup;
			this.assignableToNewGroup = assignableToNewGroup;
		}

		@Override
		public boolean isAssignableToExistingGroup() {
			return assignableToExistingGroup;
		}

		@Override
		public boolean isAssignableToNewGroup() {
			return assignableToNewGroup;
		}
	}

	/**
	 * Its member list is changed only by the service, under the service's lock; getters hand out
	 * copies.
	 */
	private static class ServiceGroup implements IGroup {

		private final int id;
		private final String serviceId;
		private final GroupDefinition groupDefinition;
		private final List<GroupMember> members = new ArrayList<>();
		/**
		 * Replaced by setProperties without persisting; editGroupProperties writes the change.
		 */
		private HashMap<String, Object> properties;

		ServiceGroup(int id, String serviceId, GroupDefinition groupDefinition, HashMap<String, Object> properties) {
			this.id = id;
			this.serviceId = serviceId;
			this.groupDefinition = groupDefinition;
			this.properties = properties;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getName() {
			Object name = properties.get("NAME");
			// A missing NAME gives an empty name.
			return name == null ? "" : name.toString();
		}

		@Override
		public GroupDefinition getGroupDefinition() {
			return groupDefinition;
		}

		@Override
		public GroupType getGroupType() {
			return groupDefinition.getGroupType();
		}

		@Override
		public List<GroupMember> getGroupMembers() {
			return new ArrayList<>(members);
		}

		@Override
		public HashMap<String, Object> getProperties() {
			return new HashMap<>(properties);
		}

		@Override
		public void setProperties(HashMap<String, Object> properties) {
			this.properties = new HashMap<>(properties);
		}
	}
}
