/*
 * Builds the HTML group table from the groups of the GroupAdministrationService singleton. Each
 * group gets one row whose element id is the group id, and names, type labels and member labels
 * are HTML-escaped.
 */
package de.eq3.ccu.groupadministration.http.service;

import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;

/**
 * The WebUI's list of groups as HTML: each group with its serial number, name, type and members.
 */
public class GroupListPage {

	public String groupList(String bodyParams) {
		// The header cells hold ${...} placeholders, which this method leaves in the output as
		// they are.
		StringBuilder html = new StringBuilder("<table class=\"groupList\"><tr><th>${groupSerialNumber}</th><th>${groupName}</th>"
				+ "<th>${groupType}</th><th>${groupMembers}</th></tr>");
		for (IGroup group : GroupAdministrationService.getInstance().getAllGroups()) {
			html.append("<tr id=\"").append(group.getId()).append("\"><td>").append(GroupAdministrationService.getGroupSerialNumber(group.getId()))
					.append("</td><td>").append(escape(group.getName())).append("</td><td>").append(escape(group.getGroupType().getLabel())).append("</td><td>");
			for (GroupMember member : group.getGroupMembers()) {
				// Each member label is followed by a line break, so a group without members gets
				// an empty cell.
				html.append(escape(member.getLabel())).append("<br/>");
			}
			html.append("</td></tr>");
		}
		return html.append("</table>").toString();
	}

	private static String escape(String text) {
		// The ampersand is replaced first, so the ampersands of the entities added afterwards are
		// not escaped again. For example, a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
