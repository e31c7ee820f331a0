package com.evsavo.project.bean;

import java.util.List;

/**
 * A cooking profile: its name (for a default profile the text of a string resource id), its
 * entries and whether it is a default one (1) or added by the user (0). Equality stays by
 * identity.
 */
public class RecordInfo {

    private String name;
    private List<RecordEntry> recordEntrys;
    /**
     * 1 for a default profile, 0 for one the user added; read and written through getDefault and
     * setDefault.
     */
    private int isDefault;

    /**
     * Leaves name and entries null and isDefault 0, as for a user profile.
     */
    public RecordInfo() {
    }

    public RecordInfo(String _name, List<RecordEntry> _recordEntrys, int _default) {
        name = _name;
        recordEntrys = _recordEntrys;
        isDefault = _default;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RecordEntry> getRecordEntrys() {
        return recordEntrys;
    }

    public void setRecordEntrys(List<RecordEntry> recordEntrys) {
        this.recordEntrys = recordEntrys;
    }

    public int getDefault() {
        return isDefault;
    }

    public void setDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
