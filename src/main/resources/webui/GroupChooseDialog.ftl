<#-- The groups that the device ${serialNumber} can join; the WebUI adds it to the chosen one (addDevice). -->
<div class="GroupChooseDialog" data-serial-number="${serialNumber?html}" data-rega-id="${regaID?html}">
<#if possibleGroupsList?has_content>
  <table class="groupList">
    <tr><th>Group</th><th>Name</th><th>Type</th></tr>
  <#list possibleGroupsList as group>
    <tr class="possibleGroup" data-group-id="${group.id?c}">
      <td><input type="radio" name="groupId" value="${group.id?c}"<#if group?is_first> checked</#if>/></td>
      <td>${group.name?html}</td>
      <td>${group.groupType.label?html}</td>
    </tr>
  </#list>
  </table>
<#else>
  <p class="noGroup">No group can take the device ${serialNumber?html}.</p>
</#if>
</div>
