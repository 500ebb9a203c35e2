<#-- The members of a group, each to be configured on its own. -->
<div class="GroupConfigureDialog">
<#if devicesList?has_content>
  <table class="deviceList">
    <tr><th>Device</th><th>Type</th></tr>
  <#list devicesList as device>
    <tr class="groupDevice" data-serial-number="${device.id?html}">
      <td>${device.label?html}</td>
      <td>${device.groupMemberType.id?html}</td>
    </tr>
  </#list>
  </table>
<#else>
  <p class="noDevice">The group has no members.</p>
</#if>
</div>
