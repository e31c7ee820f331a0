package com.evsavo.project.bean;

/**
 * A ring from the MediaStore: its id, title and file path (data).
 */
public class RingInfo {

    private String id;
    private String name;
    private String data;

    /**
     * All fields are set only here; there are no setters.
     */
    public RingInfo(String _id, String _name, String _data) {
        id = _id;
        name = _name;
        data = _data;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
