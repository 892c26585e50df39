/*
 * Plain role record with only string fields, so zoneId and roleLevel are held as text rather than
 * numbers; every field is null until its setter runs.
 */
package com.draviza.sdk.api.model;

/**
 * The last submitted role, stored as JSON under "sp_role_info"; field names are the JSON keys.
 */
public class RoleInfo {
    /**
     * No constructor is declared, so the default no-argument one creates an empty role.
     */
    private String roleId;
    private String roleName;
    private String zoneId;
    private String zoneName;
    private String roleLevel;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }
}
